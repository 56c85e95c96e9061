/*
 * Stand-in for the FMOD engine library (libfmod.so). The real engine is not available: this
 * library exists only so that System.loadLibrary("fmod") succeeds. It plays nothing and applies
 * no effect; the JNI methods ResultActivity declares are in example.c.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
