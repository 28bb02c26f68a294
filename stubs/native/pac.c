/*
 * Stand-in for libOS, the native library of package os: Pac.readPac.
 * pacparser runs the PAC script's FindProxyForURL.
 */
#include <pacparser.h>
#include "common.h"

/* pacparser keeps one engine for the whole process */
static pthread_mutex_t g_pac = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jstring JNICALL Java_os_Pac_readPac(JNIEnv *env, jclass cls, jstring script, jstring url,
                                              jstring host)
{
    jstring result = NULL;
    if (script == NULL || url == NULL || host == NULL)
        return NULL;
    const char *s = (*env)->GetStringUTFChars(env, script, NULL);
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    pthread_mutex_lock(&g_pac);
    if (pacparser_init()) {
        if (pacparser_parse_pac_string(s)) {
            char *proxies = pacparser_find_proxy(u, h);
            if (proxies != NULL)
                result = (*env)->NewStringUTF(env, proxies);
        }
        pacparser_cleanup();
    }
    pthread_mutex_unlock(&g_pac);
    (*env)->ReleaseStringUTFChars(env, script, s);
    (*env)->ReleaseStringUTFChars(env, url, u);
    (*env)->ReleaseStringUTFChars(env, host, h);
    return result;
}
