/*
 * Stand-in for libOS, the native library of package os: OSManager's natives. They stand in for
 * the library's own start and shutdown, so no served package does their work.
 */
#include "common.h"

JNIEXPORT void JNICALL Java_os_OSManager_initMethodIDs(JNIEnv *env, jclass cls)
{
    /* the stand-in looks its callbacks up when it calls them: nothing to keep */
}

JNIEXPORT void JNICALL Java_os_OSManager_destroy(JNIEnv *env, jclass cls)
{
    /* stops every stream, player and socket and frees every codec and window handle */
    handle_release_all();
}
