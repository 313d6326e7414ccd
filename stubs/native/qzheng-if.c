/*
 * Stand-in for the QZ industrial board's native library libqzheng-if.so (served by no registry).
 * It holds the one JNI function the project declares (QZhengIFManager.set_pwm_duty): a device,
 * so it only keeps the duty it was given, accepting 0..100 as the board does.
 */
#include <jni.h>

static jint pwm_duty = -1;

JNIEXPORT jboolean JNICALL Java_com_mellavex_QZhengIFManager_set_1pwm_1duty(JNIEnv *env, jobject self, jint duty) {
    if (duty < 0 || duty > 100) return JNI_FALSE;
    pwm_duty = duty;
    return JNI_TRUE;
}
