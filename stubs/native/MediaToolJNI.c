/* Stand-in for libMediaToolJNI, the app's native media library (not to be had here).
 * nativeGetHash: the lowercase hex MD5 of its input's UTF-8 bytes, through java.security.MessageDigest. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_car_cloud_WebSocketUtil_nativeGetHash(JNIEnv *env, jobject self, jstring text) {
    if (text == NULL) return NULL;
    jclass strClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, strClass, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    jclass mdClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, mdClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject md = (*env)->CallStaticObjectMethod(env, mdClass, getInstance, (*env)->NewStringUTF(env, "MD5"));
    jmethodID digest = (*env)->GetMethodID(env, mdClass, "digest", "([B)[B");
    jbyteArray sum = (*env)->CallObjectMethod(env, md, digest, bytes);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyte d[16];
    (*env)->GetByteArrayRegion(env, sum, 0, 16, d);
    char hex[33];
    for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) d[i]);
    return (*env)->NewStringUTF(env, hex);
}
