/*
 * Stand-in for libOS, the native library of package os: shared part.
 * The handle table (small positive numbers given to Java, never pointers), the worker threads that
 * the parts run, and the callback helper that attaches a thread to the JVM, holds the Java object
 * as a global reference and calls its methods by name and signature. No served package is used here.
 */
#ifndef OS_COMMON_H
#define OS_COMMON_H

#include <jni.h>
#include <pthread.h>
#include <time.h>

extern JavaVM *g_jvm;

/* milliseconds since the library was loaded */
long long now_ms(void);

/* the JNIEnv of this thread, attaching it as a daemon when it is not yet attached */
JNIEnv *jenv(void);

/* a new Java byte array holding length bytes */
jbyteArray java_bytes(JNIEnv *env, const void *bytes, int length);

/* a malloc'ed copy of a Java byte array (with room for one 16-bit sample more); its length in *length */
void *java_copy(JNIEnv *env, jbyteArray array, int *length);

/* malloc'ed value of a Java system property, or NULL */
char *java_property(JNIEnv *env, const char *name);

/* handle table: each entry keeps its object and the function that frees it */
jlong handle_new(void *obj, int kind, void (*release)(void *));
void *handle_get(jlong handle, int kind);
/* removes the handle and gives its object back (the caller frees it), NULL when unknown */
void *handle_take(jlong handle, int kind);
/* frees every object of the table */
void handle_release_all(void);

enum { H_MP3 = 1, H_RESAMPLER, H_G722, H_VIDEO, H_AEC, H_LEVEL, H_CAPTURE, H_PLAYBACK,
       H_DUPLEX, H_FILEPLAYER, H_SOCKET, H_WINDOW, H_VIEW };

/* a Java object that a native thread calls back, with the class that declares its methods */
typedef struct {
    jobject obj;
    jclass cls;
} callback_t;

int cb_init(JNIEnv *env, callback_t *cb, jobject obj, const char *cls);
void cb_free(JNIEnv *env, callback_t *cb);
void cb_call_void(JNIEnv *env, callback_t *cb, const char *name, const char *sig, ...);
jint cb_call_int(JNIEnv *env, callback_t *cb, const char *name, const char *sig, ...);
jobject cb_call_object(JNIEnv *env, callback_t *cb, const char *name, const char *sig, ...);

/*
 * A thread that runs until stopped. A stop from another thread waits for it to end; a stop from
 * the thread itself (within a callback) does not wait, and a free asked for there is done by the
 * thread when it ends.
 */
typedef struct {
    pthread_t thread;
    volatile int running;
    volatile int alive;
    int started;
    int detached;
    void (*free_at_exit)(void *);
    void *arg;
} worker_t;

int worker_start(worker_t *w, void *(*run)(void *), void *arg);
void worker_stop(worker_t *w);
/* frees obj through release now, or when the worker's thread ends if this is that thread */
void worker_release(worker_t *w, void (*release)(void *), void *obj);
/* called last by the worker's thread; detaches it from the JVM */
void *worker_end(worker_t *w);

/* sleeps until the absolute time *next (CLOCK_MONOTONIC), then moves it on by ms */
void pace(struct timespec *next, int ms);

#endif
