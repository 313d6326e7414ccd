/*
 * Stand-in for the Octopus reader's serial JNI library libjniocrl.so (served by no registry):
 * the simulated reader of ocrl.c behind com.brabeto.ocrl.OcrlJNI.
 */
#include "ocrl.c"

JNIEXPORT jint JNICALL Java_com_brabeto_ocrl_OcrlJNI_connect(JNIEnv *env, jobject self, jstring port) {
    return Java_com_brabeto_tech_ocrl_OcrlLib_connect(env, NULL, port);
}

JNIEXPORT jint JNICALL Java_com_brabeto_ocrl_OcrlJNI_cmdExchange(JNIEnv *env, jobject self, jbyteArray req, jbyteArray rsp, jint len) {
    return exchange_arrays(env, req, rsp, len);
}

JNIEXPORT void JNICALL Java_com_brabeto_ocrl_OcrlJNI_disconnect(JNIEnv *env, jobject self) { connected = 0; }
