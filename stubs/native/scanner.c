/* Stand-in for libscanner, the native media folder scanner behind com.car.control.jni.MediaDirScanner
 * (not to be had here). It walks each root it is given and reports every folder holding media, and every
 * photo or video file of at least the minimum size, through MediaDirScanner.postEventFromNative. */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

static int minSize;
static volatile int cancelled;

static int isMedia(const char *name) {
    static const char *ext[] = {".jpg", ".jpeg", ".png", ".mp4", ".ts", ".3gp", ".mov"};
    const char *dot = strrchr(name, '.');
    if (dot == NULL) return 0;
    for (unsigned i = 0; i < sizeof(ext) / sizeof(ext[0]); i++)
        if (strcasecmp(dot, ext[i]) == 0) return 1;
    return 0;
}

static void post(JNIEnv *env, jclass cls, int msg, int seq, const char *path) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(IIILjava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, path);
    (*env)->CallStaticVoidMethod(env, cls, m, msg, 0, seq, s);
    (*env)->DeleteLocalRef(env, s);
}

static void scan(JNIEnv *env, jclass cls, const char *dir, int seq, int depth) {
    DIR *d = opendir(dir);
    if (d == NULL || depth > 16) { if (d) closedir(d); return; }
    struct dirent *e;
    int folderPosted = 0;
    char path[4096];
    while (!cancelled && (e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.') continue;
        snprintf(path, sizeof(path), "%s/%s", dir, e->d_name);
        struct stat st;
        if (stat(path, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) {
            scan(env, cls, path, seq, depth + 1);
        } else if (isMedia(e->d_name) && st.st_size >= minSize) {
            if (!folderPosted) { post(env, cls, 1, seq, dir); folderPosted = 1; }
            post(env, cls, 2, seq, path);
        }
    }
    closedir(d);
}

JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeSetMinSize(JNIEnv *env, jclass cls, jint size) {
    minSize = size;
}

JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeCancelScanDir(JNIEnv *env, jclass cls, jint seq) {
    cancelled = 1;
}

JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeScanDir(JNIEnv *env, jclass cls, jobject roots, jint seq) {
    cancelled = 0;
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jint n = (*env)->CallIntMethod(env, roots, size);
    for (jint i = 0; i < n && !cancelled; i++) {
        jobject user = (*env)->CallObjectMethod(env, roots, get, i);
        jmethodID name = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, user), "getUserName", "()Ljava/lang/String;");
        jstring root = (*env)->CallObjectMethod(env, user, name);
        const char *p = (*env)->GetStringUTFChars(env, root, NULL);
        scan(env, cls, p, seq, 0);
        (*env)->ReleaseStringUTFChars(env, root, p);
    }
}
