/*
 * Stand-in for libOS, the native library of package os: shared part (see common.h). It stands in
 * for the library's own plumbing, so no served package does its work.
 */
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "common.h"

JavaVM *g_jvm = NULL;

static struct timespec g_loaded;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_jvm = vm;
    clock_gettime(CLOCK_MONOTONIC, &g_loaded);
    return JNI_VERSION_1_6;
}

long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (t.tv_sec - g_loaded.tv_sec) * 1000LL + (t.tv_nsec - g_loaded.tv_nsec) / 1000000;
}

JNIEnv *jenv(void)
{
    JNIEnv *env = NULL;
    if ((*g_jvm)->GetEnv(g_jvm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        (*g_jvm)->AttachCurrentThreadAsDaemon(g_jvm, (void **)&env, NULL);
    return env;
}

jbyteArray java_bytes(JNIEnv *env, const void *bytes, int length)
{
    jbyteArray a = (*env)->NewByteArray(env, length);
    if (a != NULL && length > 0)
        (*env)->SetByteArrayRegion(env, a, 0, length, bytes);
    return a;
}

void *java_copy(JNIEnv *env, jbyteArray array, int *length)
{
    *length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    void *bytes = malloc(*length + 2);
    if (*length > 0)
        (*env)->GetByteArrayRegion(env, array, 0, *length, bytes);
    return bytes;
}

char *java_property(JNIEnv *env, const char *name)
{
    char *value = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring s = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        s = NULL;
    }
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        value = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    return value;
}

/* ---------------------------------------------------------------- handles */

typedef struct {
    jlong id;
    void *obj;
    int kind;
    void (*release)(void *);
} entry_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static entry_t *g_entries = NULL;
static int g_count = 0, g_size = 0;
static jlong g_next = 1;

jlong handle_new(void *obj, int kind, void (*release)(void *))
{
    jlong id = 0;
    pthread_mutex_lock(&g_lock);
    if (g_count == g_size) {
        int size = g_size ? g_size * 2 : 64;
        entry_t *e = realloc(g_entries, size * sizeof(entry_t));
        if (e != NULL) {
            g_entries = e;
            g_size = size;
        }
    }
    if (g_count < g_size) {
        /* numbers are never given twice, so a destroyed handle stays unknown */
        id = g_next++;
        g_entries[g_count++] = (entry_t){ id, obj, kind, release };
    }
    pthread_mutex_unlock(&g_lock);
    return id;
}

static int find(jlong handle, int kind)
{
    for (int i = 0; i < g_count; i++)
        if (g_entries[i].id == handle && g_entries[i].kind == kind)
            return i;
    return -1;
}

void *handle_get(jlong handle, int kind)
{
    pthread_mutex_lock(&g_lock);
    int i = find(handle, kind);
    void *obj = i < 0 ? NULL : g_entries[i].obj;
    pthread_mutex_unlock(&g_lock);
    return obj;
}

void *handle_take(jlong handle, int kind)
{
    pthread_mutex_lock(&g_lock);
    int i = find(handle, kind);
    void *obj = NULL;
    if (i >= 0) {
        obj = g_entries[i].obj;
        g_entries[i] = g_entries[--g_count];
    }
    pthread_mutex_unlock(&g_lock);
    return obj;
}

void handle_release_all(void)
{
    for (;;) {
        pthread_mutex_lock(&g_lock);
        if (g_count == 0) {
            pthread_mutex_unlock(&g_lock);
            return;
        }
        entry_t e = g_entries[--g_count];
        pthread_mutex_unlock(&g_lock);
        e.release(e.obj);
    }
}

/* ---------------------------------------------------------------- callbacks */

int cb_init(JNIEnv *env, callback_t *cb, jobject obj, const char *cls)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL)
        return 0;
    cb->cls = (*env)->NewGlobalRef(env, c);
    cb->obj = (*env)->NewGlobalRef(env, obj);
    (*env)->DeleteLocalRef(env, c);
    return 1;
}

void cb_free(JNIEnv *env, callback_t *cb)
{
    if (cb->obj != NULL)
        (*env)->DeleteGlobalRef(env, cb->obj);
    if (cb->cls != NULL)
        (*env)->DeleteGlobalRef(env, cb->cls);
    cb->obj = cb->cls = NULL;
}

static jmethodID method(JNIEnv *env, callback_t *cb, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetMethodID(env, cb->cls, name, sig);
    if (m == NULL)
        (*env)->ExceptionClear(env);
    return m;
}

/* an exception thrown by the Java method is printed and cleared, so the caller goes on */
static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

void cb_call_void(JNIEnv *env, callback_t *cb, const char *name, const char *sig, ...)
{
    jmethodID m = method(env, cb, name, sig);
    if (m == NULL)
        return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, cb->obj, m, args);
    va_end(args);
    check(env);
}

jint cb_call_int(JNIEnv *env, callback_t *cb, const char *name, const char *sig, ...)
{
    jmethodID m = method(env, cb, name, sig);
    if (m == NULL)
        return 0;
    va_list args;
    va_start(args, sig);
    jint r = (*env)->CallIntMethodV(env, cb->obj, m, args);
    va_end(args);
    check(env);
    return r;
}

jobject cb_call_object(JNIEnv *env, callback_t *cb, const char *name, const char *sig, ...)
{
    jmethodID m = method(env, cb, name, sig);
    if (m == NULL)
        return NULL;
    va_list args;
    va_start(args, sig);
    jobject r = (*env)->CallObjectMethodV(env, cb->obj, m, args);
    va_end(args);
    check(env);
    return r;
}

/* ---------------------------------------------------------------- workers */

int worker_start(worker_t *w, void *(*run)(void *), void *arg)
{
    worker_stop(w);
    w->running = 1;
    w->alive = 1;
    w->detached = 0;
    w->free_at_exit = NULL;
    if (pthread_create(&w->thread, NULL, run, arg) != 0) {
        w->running = w->alive = 0;
        return 0;
    }
    w->started = 1;
    return 1;
}

void worker_stop(worker_t *w)
{
    if (!w->started)
        return;
    w->running = 0;
    if (pthread_equal(pthread_self(), w->thread)) {
        /* called within a callback of this thread: it ends when the callback returns */
        if (!w->detached) {
            pthread_detach(w->thread);
            w->detached = 1;
        }
        return;
    }
    if (!w->detached)
        pthread_join(w->thread, NULL);
    else
        while (w->alive)
            usleep(1000);
    w->started = 0;
}

void worker_release(worker_t *w, void (*release)(void *), void *obj)
{
    worker_stop(w);
    if (w->started && pthread_equal(pthread_self(), w->thread)) {
        w->free_at_exit = release;
        w->arg = obj;
    } else {
        release(obj);
    }
}

void *worker_end(worker_t *w)
{
    void (*release)(void *) = w->free_at_exit;
    if (release != NULL)
        release(w->arg);
    else
        w->alive = 0;   /* the last touch of w: a waiting stop may free it now */
    (*g_jvm)->DetachCurrentThread(g_jvm);
    return NULL;
}

void pace(struct timespec *next, int ms)
{
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, next, NULL);
    next->tv_nsec += ms * 1000000L;
    while (next->tv_nsec >= 1000000000L) {
        next->tv_nsec -= 1000000000L;
        next->tv_sec++;
    }
}
