/*
 * Stand-in for the renderer's native library (not rebuilt; the 3D renderer is a plain Java
 * stand-in in stubs/thunderheadeng/scene3d): the JNI entry points that merlin.MerlinApp calls.
 * They hand folders to the renderer, which draws nothing, so they keep nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_merlin_MerlinApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir) {
}

JNIEXPORT void JNICALL Java_merlin_MerlinApp_addNativeResourceDir(JNIEnv *env, jclass cls, jstring dir) {
}
