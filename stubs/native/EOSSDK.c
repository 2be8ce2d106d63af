/* Stand-in for the online-services SDK's native library, libEOSSDK, which is not ours: it only
 * gives System.loadLibrary("EOSSDK") a library to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
