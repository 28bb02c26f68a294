/*
 * Stand-in for libOS, the native library of package os: video capture (OSVideoUtils,
 * JNIVideoPanel). No camera can be had here: the one camera, "Camera" with the input "Video" at
 * index 0, shows the binary PPM picture that the Java property os.video.in names, read again for
 * each frame and scaled to it (black without one). No served package is used.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "common.h"

static const char *CAMERA = "Camera";

static struct {
    pthread_mutex_t lock;
    int width, height;           /* the size that initializeCapture opened it at */
    int rect_width, rect_height; /* the size that setVideoRect asked for */
    char *picture;               /* os.video.in */
} g_camera = { PTHREAD_MUTEX_INITIALIZER };

JNIEXPORT void JNICALL Java_os_video_OSVideoUtils_createDevicesList(JNIEnv *env, jobject self)
{
    callback_t utils = { self, (*env)->FindClass(env, "os/video/OSVideoUtils") };
    jstring device = (*env)->NewStringUTF(env, CAMERA), input = (*env)->NewStringUTF(env, "Video");
    cb_call_void(env, &utils, "detectedDevice", "(Ljava/lang/String;Ljava/lang/String;I)V", device,
                 input, 0);
}

JNIEXPORT jboolean JNICALL Java_os_video_OSVideoUtils_setVideoRect(JNIEnv *env, jobject self,
        jstring name, jint input, jint w, jint h)
{
    if (name == NULL || input != 0)
        return JNI_FALSE;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int camera = strcmp(n, CAMERA) == 0;
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (camera) {
        g_camera.rect_width = w;
        g_camera.rect_height = h;
    }
    return camera;
}

JNIEXPORT void JNICALL Java_os_video_capture_JNIVideoPanel_initializeCapture(JNIEnv *env,
        jobject self, jint width, jint height)
{
    pthread_mutex_lock(&g_camera.lock);
    free(g_camera.picture);
    g_camera.picture = java_property(env, "os.video.in");
    g_camera.width = width > 0 ? width : 0;
    g_camera.height = height > 0 ? height : 0;
    pthread_mutex_unlock(&g_camera.lock);
}

JNIEXPORT void JNICALL Java_os_video_capture_JNIVideoPanel_destroyCapture(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_camera.lock);
    free(g_camera.picture);
    g_camera.picture = NULL;
    g_camera.width = g_camera.height = 0;
    pthread_mutex_unlock(&g_camera.lock);
}

/* the next number of a PPM header, past white space and comments; -1 when there is none */
static int ppm_number(FILE *f)
{
    int c, n = -1;
    while ((c = fgetc(f)) != EOF) {
        if (c == '#')
            while ((c = fgetc(f)) != EOF && c != '\n')
                ;
        else if (c >= '0' && c <= '9')
            n = (n < 0 ? 0 : n * 10) + c - '0';
        else if (n >= 0)
            break;
    }
    return n;
}

/* one frame of width x height ARGB pixels: the picture scaled to the frame, black without it */
static jint *frame(int *count)
{
    pthread_mutex_lock(&g_camera.lock);
    int w = g_camera.width, h = g_camera.height;
    jint *pixels = malloc((size_t)w * h * sizeof(jint) + 1);
    for (int i = 0; i < w * h; i++)
        pixels[i] = 0xFF000000;
    FILE *f = g_camera.picture != NULL ? fopen(g_camera.picture, "rb") : NULL;
    pthread_mutex_unlock(&g_camera.lock);
    *count = w * h;
    if (f == NULL)
        return pixels;
    int pw = -1, ph = -1, max = -1;
    if (fgetc(f) == 'P' && fgetc(f) == '6') {
        pw = ppm_number(f);
        ph = ppm_number(f);
        max = ppm_number(f);
    }
    unsigned char *rgb = pw > 0 && ph > 0 && max > 0 && max < 256 ? malloc((size_t)pw * ph * 3) : NULL;
    if (rgb != NULL && fread(rgb, 3, (size_t)pw * ph, f) == (size_t)pw * ph) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                unsigned char *p = rgb + ((size_t)(y * ph / h) * pw + x * pw / w) * 3;
                pixels[y * w + x] = 0xFF000000 | (p[0] * 255 / max) << 16 | (p[1] * 255 / max) << 8
                                    | (p[2] * 255 / max);
            }
    }
    free(rgb);
    fclose(f);
    return pixels;
}

JNIEXPORT void JNICALL Java_os_video_capture_JNIVideoPanel_fillIntImageArray(JNIEnv *env,
        jobject self, jintArray pixels)
{
    int count;
    jint *f = frame(&count);
    if (pixels != NULL && (*env)->GetArrayLength(env, pixels) >= count)
        (*env)->SetIntArrayRegion(env, pixels, 0, count, f);
    free(f);
}

JNIEXPORT jintArray JNICALL Java_os_video_capture_JNIVideoPanel_returnImageIntArray(JNIEnv *env,
        jobject self)
{
    int count;
    jint *f = frame(&count);
    jintArray a = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, a, 0, count, f);
    free(f);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_os_video_capture_JNIVideoPanel_returnImageByteArray(JNIEnv *env,
        jobject self)
{
    int count;
    jint *f = frame(&count);
    unsigned char *rgb = malloc((size_t)count * 3 + 1);
    for (int i = 0; i < count; i++) {
        rgb[3 * i] = f[i] >> 16;
        rgb[3 * i + 1] = f[i] >> 8;
        rgb[3 * i + 2] = f[i];
    }
    jbyteArray a = java_bytes(env, rgb, count * 3);
    free(rgb);
    free(f);
    return a;
}
