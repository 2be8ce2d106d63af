/* Stand-in for the game engine's native library, libBS1R, which is not ours. Of the engine it
 * implements only what the Java code calls: networkStatusChange, which logs the status it is told
 * under the activity's log tag, so that a run shows what the engine was told. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_uk_co_prineno_napp_epic_MainActivity_networkStatusChange(JNIEnv *env, jobject activity, jboolean connected)
{
    jclass activityClass = (*env)->GetObjectClass(env, activity);
    jmethodID getLogTag = (*env)->GetMethodID(env, activityClass, "getLogTag", "()Ljava/lang/String;");
    jobject tag = (*env)->CallObjectMethod(env, activity, getLogTag);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring message = (*env)->NewStringUTF(env, connected ? "networkStatusChange: connected"
                                                          : "networkStatusChange: not connected");
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
}
