/* Stand-in for libMediaToolJNI, the app's native media library (not to be had here). No decoder: packets go to Java
 * as they are, and the Java side's MediaCodec decodes them.
 * - WebSocketUtil.nativeGetHash: the lowercase hex MD5 of its input's UTF-8 bytes, through java.security.MessageDigest.
 * - MediaExtractor demuxes a plain MPEG-TS: 188-byte packets (sync byte 0x47), PAT/PMT not read, fixed PIDs 0x1E3
 *   H.264 Annex-B video (whose adaptation fields carry the PCR TsCaptureRecorder counts), 0x1E4 ADTS AAC audio and
 *   0x1E5 GPS (the 16-byte record TrackPointParser reads). Each PES is one packet to onExtractorMsg (through the
 *   direct buffer), stamped with its PTS in ms from the first PTS; the audio config text, built from the first ADTS
 *   header, comes before the first audio packet. A file (the url, "file://" stripped) first gives its duration (last
 *   minus first PTS, int32 LE), is read paced by its timestamps, and ends with the end-of-file event; seek(ms) restarts
 *   from the first packet at or after ms. "cb://" demuxes what writeBuffer pushes (no duration, no pacing).
 * - MediaProcess CONVERT copies the input file, or what writeInput streams, to the output file, reporting progress
 *   0..100 through nativeCallback; start() returns when it is done. THUMBNAIL needs a decoder: its start() fails. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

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

#define UNIT (1 << 20)

typedef struct {
    JavaVM *vm;
    jobject self, buf;
    jmethodID onMsg;
    unsigned char *out;
    int outSize, push, started, duration, configSent, skipBefore;
    volatile int running, seekMs;
    char path[4096];
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    unsigned char *in;                    /* pushed bytes: in[inPos..inLen) not yet demuxed */
    size_t inPos, inLen, inCap;
    long long firstPts, clock0, unitPts[3];
    int unitLen[3];
    unsigned char unit[3][UNIT];          /* the PES being gathered for video, audio, GPS */
} Extractor;

static const int unitType[3] = {2, 1, 3};

static long long nowMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static Extractor *extractorOf(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeContext", "J");
    return (Extractor *) (intptr_t) (*env)->GetLongField(env, self, f);
}

static void post(JNIEnv *env, Extractor *x, int type, int ts, const void *data, int size) {
    if (!x->running || x->out == NULL) return;
    if (size > x->outSize) size = x->outSize;
    memcpy(x->out, data, size);
    (*env)->CallVoidMethod(env, x->self, x->onMsg, type, ts, size);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* The PTS of a packet that starts a PES with one on a known PID, else -1; *payload gets the payload offset. */
static long long packetPts(const unsigned char *p, int *payload) {
    int off = 4 + ((p[3] & 0x20) ? 1 + p[4] : 0);
    const unsigned char *h = p + off;
    *payload = off;
    if (p[0] != 0x47 || !(p[1] & 0x40) || off + 14 > 188 || h[0] || h[1] || h[2] != 1 || !(h[7] & 0x80)) return -1;
    *payload = off + 9 + h[8];
    return ((long long) (h[9] & 0x0E) << 29) | (h[10] << 22) | ((h[11] & 0xFE) << 14) | (h[12] << 7) | (h[13] >> 1);
}

/* File mode: waits until the wall clock reaches ts; 0 if a stop or a seek came first. */
static int pace(Extractor *x, int ts) {
    pthread_mutex_lock(&x->lock);
    if (x->clock0 < 0) x->clock0 = nowMs() - ts;
    while (x->running && x->seekMs < 0 && nowMs() - x->clock0 < ts) {
        struct timespec t;
        clock_gettime(CLOCK_REALTIME, &t);
        t.tv_nsec += 10000000;
        if (t.tv_nsec >= 1000000000) { t.tv_sec++; t.tv_nsec -= 1000000000; }
        pthread_cond_timedwait(&x->cond, &x->lock, &t);
    }
    int go = x->running && x->seekMs < 0;
    pthread_mutex_unlock(&x->lock);
    return go;
}

static void emit(JNIEnv *env, Extractor *x, int i) {
    int n = x->unitLen[i];
    long long pts = x->unitPts[i];
    x->unitLen[i] = 0;
    x->unitPts[i] = -1;
    if (n == 0 || pts < 0) return;
    int ts = pts > x->firstPts ? (int) ((pts - x->firstPts) / 90) : 0;
    if (ts < x->skipBefore || (!x->push && !pace(x, ts))) return;
    const unsigned char *u = x->unit[i];
    if (unitType[i] == 1 && !x->configSent && n >= 4) {
        static const int rates[16] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        char cfg[64];
        int len = snprintf(cfg, sizeof(cfg), "codec_id:86018,samplerate:%d,channel:%d",
                           rates[(u[2] >> 2) & 0x0F], ((u[2] & 1) << 2) | (u[3] >> 6));
        post(env, x, 100000, 0, cfg, len);
        x->configSent = 1;
    }
    post(env, x, unitType[i], ts, u, n);
}

static void demux(JNIEnv *env, Extractor *x, const unsigned char *p) {
    int pid = ((p[1] & 0x1F) << 8) | p[2], off;
    int i = pid == 0x1E3 ? 0 : pid == 0x1E4 ? 1 : pid == 0x1E5 ? 2 : -1;
    if (p[0] != 0x47 || i < 0 || !(p[3] & 0x10)) return;
    long long pts = packetPts(p, &off);
    if (p[1] & 0x40) {                    /* a new PES: the one before it is whole */
        emit(env, x, i);
        if (pts >= 0 && x->firstPts < 0) x->firstPts = pts;
        x->unitPts[i] = pts;
    }
    int n = 188 - off;
    if (x->unitPts[i] < 0 || n <= 0) return;
    if (n > UNIT - x->unitLen[i]) n = UNIT - x->unitLen[i];
    memcpy(x->unit[i] + x->unitLen[i], p + off, n);
    x->unitLen[i] += n;
}

static void readFile(JNIEnv *env, Extractor *x) {
    unsigned char p[188];
    FILE *f = fopen(x->path, "rb");
    if (f == NULL) { post(env, x, -1, 0, "", 0); return; }
    long long lo = -1, hi = -1, t;
    int off;
    while (fread(p, 1, 188, f) == 188)
        if ((t = packetPts(p, &off)) >= 0) { if (lo < 0 || t < lo) lo = t; if (t > hi) hi = t; }
    x->firstPts = lo;
    x->duration = lo < 0 ? 0 : (int) ((hi - lo) / 90);
    unsigned char d[4] = {x->duration, x->duration >> 8, x->duration >> 16, x->duration >> 24};
    post(env, x, 100002, 0, d, 4);
    while (x->running) {
        pthread_mutex_lock(&x->lock);
        x->skipBefore = x->seekMs < 0 ? 0 : x->seekMs;
        x->seekMs = -1;
        x->clock0 = -1;
        pthread_mutex_unlock(&x->lock);
        for (int i = 0; i < 3; i++) x->unitLen[i] = 0, x->unitPts[i] = -1;
        fseek(f, 0, SEEK_SET);
        while (x->running && x->seekMs < 0 && fread(p, 1, 188, f) == 188) demux(env, x, p);
        for (int i = 0; i < 3 && x->seekMs < 0; i++) emit(env, x, i);
        if (!x->running || x->seekMs >= 0) continue;
        unsigned char eof = 1;
        post(env, x, 100003, 0, &eof, 1);
        pthread_mutex_lock(&x->lock);
        while (x->running && x->seekMs < 0) pthread_cond_wait(&x->cond, &x->lock);
        pthread_mutex_unlock(&x->lock);
    }
    fclose(f);
}

static void readPushed(JNIEnv *env, Extractor *x) {
    unsigned char p[188];
    for (;;) {
        pthread_mutex_lock(&x->lock);
        while (x->running && x->inLen - x->inPos < 188) pthread_cond_wait(&x->cond, &x->lock);
        if (!x->running) { pthread_mutex_unlock(&x->lock); return; }
        if (x->in[x->inPos] != 0x47) { x->inPos++; pthread_mutex_unlock(&x->lock); continue; }
        memcpy(p, x->in + x->inPos, 188);
        x->inPos += 188;
        pthread_mutex_unlock(&x->lock);
        demux(env, x, p);
    }
}

static void *extract(void *arg) {
    Extractor *x = arg;
    JNIEnv *env;
    (*x->vm)->AttachCurrentThread(x->vm, (void **) &env, NULL);
    if (x->push) readPushed(env, x); else readFile(env, x);
    (*x->vm)->DetachCurrentThread(x->vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_setDataSource(JNIEnv *env, jobject self, jstring url) {
    Extractor *x = calloc(1, sizeof(Extractor));
    if (x == NULL || url == NULL) { free(x); return -1; }
    (*env)->GetJavaVM(env, &x->vm);
    x->self = (*env)->NewGlobalRef(env, self);
    x->onMsg = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onExtractorMsg", "(III)V");
    pthread_mutex_init(&x->lock, NULL);
    pthread_cond_init(&x->cond, NULL);
    x->seekMs = -1;
    x->firstPts = -1;
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    x->push = strncmp(u, "cb://", 5) == 0;
    snprintf(x->path, sizeof(x->path), "%s", strncmp(u, "file://", 7) == 0 ? u + 7 : u);
    (*env)->ReleaseStringUTFChars(env, url, u);
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeContext", "J");
    (*env)->SetLongField(env, self, f, (jlong) (intptr_t) x);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_nativeSetOutputBuffer(JNIEnv *env, jobject self, jobject buf, jint size) {
    Extractor *x = extractorOf(env, self);
    if (x == NULL) return -1;
    x->buf = (*env)->NewGlobalRef(env, buf);
    x->out = (*env)->GetDirectBufferAddress(env, buf);
    x->outSize = size;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_start(JNIEnv *env, jobject self) {
    Extractor *x = extractorOf(env, self);
    if (x == NULL) return -1;
    if (x->started) return 0;
    x->running = x->started = 1;
    return pthread_create(&x->thread, NULL, extract, x) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_stop(JNIEnv *env, jobject self) {
    Extractor *x = extractorOf(env, self);
    if (x == NULL) return 0;
    pthread_mutex_lock(&x->lock);
    x->running = 0;
    pthread_cond_broadcast(&x->cond);
    pthread_mutex_unlock(&x->lock);
    if (x->started) pthread_join(x->thread, NULL);
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeContext", "J");
    (*env)->SetLongField(env, self, f, 0);
    (*env)->DeleteGlobalRef(env, x->self);
    if (x->buf) (*env)->DeleteGlobalRef(env, x->buf);
    free(x->in);
    free(x);
    return 0;
}

/* ms, as PlayerController passes it */
JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_seek(JNIEnv *env, jobject self, jint ms) {
    Extractor *x = extractorOf(env, self);
    if (x == NULL || x->push) return -1;
    pthread_mutex_lock(&x->lock);
    x->seekMs = ms < 0 ? 0 : ms;
    pthread_cond_broadcast(&x->cond);
    pthread_mutex_unlock(&x->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_flush(JNIEnv *env, jobject self) {
    Extractor *x = extractorOf(env, self);
    if (x == NULL) return -1;
    pthread_mutex_lock(&x->lock);
    x->inPos = x->inLen = 0;
    pthread_mutex_unlock(&x->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_getDuration(JNIEnv *env, jobject self) {
    Extractor *x = extractorOf(env, self);
    return x == NULL ? 0 : x->duration;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_writeBuffer(JNIEnv *env, jobject self, jbyteArray data) {
    Extractor *x = extractorOf(env, self);
    if (x == NULL || data == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&x->lock);
    memmove(x->in, x->in + x->inPos, x->inLen - x->inPos);
    x->inLen -= x->inPos;
    x->inPos = 0;
    if (x->inLen + n > x->inCap) {
        x->inCap = (x->inLen + n) * 2;
        x->in = realloc(x->in, x->inCap);
    }
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) x->in + x->inLen);
    x->inLen += n;
    pthread_cond_broadcast(&x->cond);
    pthread_mutex_unlock(&x->lock);
    return n;
}

typedef struct {
    int type;
    volatile int stopped;
    char in[4096], out[4096];
    FILE *stream;                         /* the output, while writeInput streams the input */
} Process;

static jfieldID processField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mMediaProcess", "J");
}

static Process *processOf(JNIEnv *env, jobject self) {
    return (Process *) (intptr_t) (*env)->GetLongField(env, self, processField(env, self));
}

static void progress(JNIEnv *env, jobject self, int percent) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "nativeCallback", "(IIILjava/lang/Object;)V");
    (*env)->CallVoidMethod(env, self, m, 1, percent, 0, NULL);
}

static jint setName(JNIEnv *env, char *to, jstring name) {
    if (name == NULL) return -1;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(to, 4096, "%s", s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return 0;
}

JNIEXPORT void JNICALL Java_com_media_tool_MediaProcess_create(JNIEnv *env, jobject self, jint type) {
    Process *m = calloc(1, sizeof(Process));
    m->type = type;
    (*env)->SetLongField(env, self, processField(env, self), (jlong) (intptr_t) m);
}

JNIEXPORT void JNICALL Java_com_media_tool_MediaProcess_destroy(JNIEnv *env, jobject self) {
    Process *m = processOf(env, self);
    if (m == NULL) return;
    if (m->stream) fclose(m->stream);
    free(m);
    (*env)->SetLongField(env, self, processField(env, self), 0);
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setInputFile(JNIEnv *env, jobject self, jstring name) {
    Process *m = processOf(env, self);
    return m == NULL ? -1 : setName(env, m->in, name);
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setOutFile(JNIEnv *env, jobject self, jstring name) {
    Process *m = processOf(env, self);
    return m == NULL ? -1 : setName(env, m->out, name);
}

/* A copy keeps the input's size, clip and audio: these settings are taken and not used. */
JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setOutResolution(JNIEnv *env, jobject self, jint w, jint h) { return 0; }
JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setOutClip(JNIEnv *env, jobject self, jint start, jint end) { return 0; }
JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setOutAudio(JNIEnv *env, jobject self, jboolean copy, jstring format, jint rate, jint bitRate) { return 0; }
JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setThumbnailInfo(JNIEnv *env, jobject self, jint w, jint h) { return 0; }

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_writeInput(JNIEnv *env, jobject self, jbyteArray data, jint offset, jint size) {
    Process *m = processOf(env, self);
    if (m == NULL || data == NULL || m->type != 1) return -1;
    if (m->stream == NULL && (m->stream = fopen(m->out, "wb")) == NULL) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    size_t n = fwrite(b + offset, 1, size, m->stream);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return (jint) n;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_start(JNIEnv *env, jobject self) {
    Process *m = processOf(env, self);
    if (m == NULL || m->type != 1) return -1;
    if (m->stream) {                      /* the input was streamed: it is all written */
        fclose(m->stream);
        m->stream = NULL;
        progress(env, self, 100);
        return 0;
    }
    FILE *in = fopen(m->in, "rb"), *out = in ? fopen(m->out, "wb") : NULL;
    if (out == NULL) { if (in) fclose(in); return -1; }
    fseek(in, 0, SEEK_END);
    long size = ftell(in), done = 0;
    fseek(in, 0, SEEK_SET);
    char buf[65536];
    size_t n;
    while (!m->stopped && (n = fread(buf, 1, sizeof(buf), in)) > 0) {
        fwrite(buf, 1, n, out);
        done += n;
        progress(env, self, (int) (done * 100 / size));
    }
    if (size == 0) progress(env, self, 100);
    fclose(in);
    fclose(out);
    return m->stopped ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_stop(JNIEnv *env, jobject self) {
    Process *m = processOf(env, self);
    if (m == NULL) return -1;
    m->stopped = 1;
    return 0;
}
