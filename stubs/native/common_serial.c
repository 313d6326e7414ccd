/*
 * Stand-in for the board SDK's serial port library libcommon_serial.so (a vendor's native library,
 * served by no registry) behind org.evlanex.serial.utils.SerialPort: opens the device read-write,
 * sets a terminal raw at the given speed, hands the descriptor to Java, and closes it.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed_of(jint baud) {
    switch (baud) {
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 460800: return B460800;
        default: return 0;
    }
}

JNIEXPORT jobject JNICALL Java_org_evlanex_serial_utils_SerialPort_open(JNIEnv *env, jobject self, jstring path, jint baud, jint flags) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return NULL;
    struct termios cfg;
    if (tcgetattr(fd, &cfg) == 0) {  /* a terminal: raw, at the given speed */
        cfmakeraw(&cfg);
        speed_t speed = speed_of(baud);
        if (speed) {
            cfsetispeed(&cfg, speed);
            cfsetospeed(&cfg, speed);
        }
        tcsetattr(fd, TCSANOW, &cfg);
    }
    jclass descriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject result = (*env)->NewObject(env, descriptor, (*env)->GetMethodID(env, descriptor, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, descriptor, "fd", "I"), fd);
    return result;
}

JNIEXPORT void JNICALL Java_org_evlanex_serial_utils_SerialPort_close(JNIEnv *env, jobject self) {
    jobject fd = (*env)->GetObjectField(env, self,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mFd", "Ljava/io/FileDescriptor;"));
    if (fd == NULL) return;
    jclass descriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
    close((*env)->GetIntField(env, fd, (*env)->GetFieldID(env, descriptor, "fd", "I")));
}
