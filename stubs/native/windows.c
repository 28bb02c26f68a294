/*
 * Stand-in for libOS, the native library of package os: the macOS window styling of OsFrame,
 * OsDialog and the dock (alpha, opacity, shadow, resize control), and the native web view of
 * JWebView (OSNativePanel). A native window system and web engine can't be had here, so these
 * are plain: the windows get handles and keep no styling, setHandCursor sets AWT's hand cursor,
 * and the web view keeps the last message that it was sent. No served package is used.
 */
#include <stdlib.h>
#include "common.h"

typedef struct {
    int id;
    jobject message;
} view_t;

static jlong window_new(void)
{
    return handle_new(malloc(1), H_WINDOW, free);
}

static void hand_cursor(JNIEnv *env, jobject window)
{
    jclass cursor = (*env)->FindClass(env, "java/awt/Cursor");
    jmethodID predefined = (*env)->GetStaticMethodID(env, cursor, "getPredefinedCursor",
                                                     "(I)Ljava/awt/Cursor;");
    jfieldID hand = (*env)->GetStaticFieldID(env, cursor, "HAND_CURSOR", "I");
    jobject c = (*env)->CallStaticObjectMethod(env, cursor, predefined,
                                               (*env)->GetStaticIntField(env, cursor, hand));
    if ((*env)->ExceptionCheck(env))
        return;
    callback_t w = { window, (*env)->FindClass(env, "java/awt/Component") };
    cb_call_void(env, &w, "setCursor", "(Ljava/awt/Cursor;)V", c);
}

/* ---------------------------------------------------------------- OsFrame */

JNIEXPORT jlong JNICALL Java_os_ui_OsFrame_initNative(JNIEnv *env, jobject self)
{
    return window_new();
}

JNIEXPORT jlong JNICALL Java_os_ui_OsFrame_initDock(JNIEnv *env, jobject self, jobject panel)
{
    return window_new();
}

JNIEXPORT void JNICALL Java_os_ui_OsFrame_setHandCursor(JNIEnv *env, jobject self)
{
    hand_cursor(env, self);
}

/* the styling that a native window system would apply: nothing is kept */
JNIEXPORT void JNICALL Java_os_ui_OsFrame_opaque(JNIEnv *env, jobject self, jboolean opaque) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_showShadow(JNIEnv *env, jobject self, jboolean show) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_showResizeControl(JNIEnv *env, jobject self, jboolean show) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_setMaxSize(JNIEnv *env, jobject self, jint w, jint h) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_setMinSize(JNIEnv *env, jobject self, jint w, jint h) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_setAlpha(JNIEnv *env, jobject self, jfloat alpha) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_setClearBackground(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_invalidateShadow(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_setWindowIcon(JNIEnv *env, jobject self, jstring icon) {}
JNIEXPORT void JNICALL Java_os_ui_OsFrame_setWindowTitle(JNIEnv *env, jobject self, jstring title) {}

/* ---------------------------------------------------------------- OsDialog */

JNIEXPORT jlong JNICALL Java_os_ui_OsDialog_initDialog(JNIEnv *env, jobject self)
{
    return window_new();
}

JNIEXPORT void JNICALL Java_os_ui_OsDialog_setHandCursor(JNIEnv *env, jobject self)
{
    hand_cursor(env, self);
}

JNIEXPORT void JNICALL Java_os_ui_OsDialog_setDialogAlphaValue(JNIEnv *env, jobject self,
                                                               jfloat alpha) {}
JNIEXPORT void JNICALL Java_os_ui_OsDialog_setDialogClearBackground(JNIEnv *env, jobject self,
        jint r, jint g, jint b, jfloat alpha) {}
JNIEXPORT void JNICALL Java_os_ui_OsDialog_setDialogTransparentBackground(JNIEnv *env, jobject self) {}

/* ---------------------------------------------------------------- the web view */

static void view_free(void *p)
{
    view_t *v = p;
    if (v->message != NULL)
        (*jenv())->DeleteGlobalRef(jenv(), v->message);
    free(v);
}

JNIEXPORT jlong JNICALL Java_os_ui_JWebView_createNSViewLong(JNIEnv *env, jobject self)
{
    return handle_new(calloc(1, sizeof(view_t)), H_VIEW, view_free);
}

JNIEXPORT void JNICALL Java_os_ui_OSNativePanel_sendMessage(JNIEnv *env, jobject self, jlong view,
        jint messageID, jobject message)
{
    view_t *v = handle_get(view, H_VIEW);
    if (v == NULL)
        return;
    if (v->message != NULL)
        (*env)->DeleteGlobalRef(env, v->message);
    v->id = messageID;
    v->message = message != NULL ? (*env)->NewGlobalRef(env, message) : NULL;
}
