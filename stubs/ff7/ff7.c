/*
 * Stand-in for the game engine libff7.so (the real one is a native port of the PC game and is not
 * rebuilt here). It implements the JNI calls GameActivity makes and appends each call to
 * <root>/ff7.log, where <root> is the folder nativeStart() names; calls that come before the start
 * are kept and written out when it comes. A trigger rising from 0 queues one rumble of that
 * strength for 100 ms, which nativeRumbleWait() hands out packed as (ms << 8) | amplitude.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <errno.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t rumbled = PTHREAD_COND_INITIALIZER;
static char logPath[4096];
static char early[16384];
static int lastLt, lastRt;
static int queue[16];
static int queued;

static void note(const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    pthread_mutex_lock(&lock);
    if (!logPath[0]) {
        if (strlen(early) + strlen(line) + 2 < sizeof early) strcat(strcat(early, line), "\n");
    } else {
        FILE *f = fopen(logPath, "a");
        if (f) {
            fputs(early, f);
            fprintf(f, "%s\n", line);
            fclose(f);
            early[0] = 0;
        }
    }
    pthread_mutex_unlock(&lock);
}

static void rumble(int amplitude) {
    pthread_mutex_lock(&lock);
    if (queued < 16) queue[queued++] = (100 << 8) | amplitude;
    pthread_cond_signal(&rumbled);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_velrilix_GameActivity_nativeStart(JNIEnv *env, jclass cls,
        jstring gameDir, jstring rootDir) {
    const char *game = (*env)->GetStringUTFChars(env, gameDir, NULL);
    const char *root = (*env)->GetStringUTFChars(env, rootDir, NULL);
    pthread_mutex_lock(&lock);
    snprintf(logPath, sizeof logPath, "%s/ff7.log", root);
    pthread_mutex_unlock(&lock);
    note("start %s %s", game, root);
    (*env)->ReleaseStringUTFChars(env, gameDir, game);
    (*env)->ReleaseStringUTFChars(env, rootDir, root);
}

JNIEXPORT void JNICALL Java_com_velrilix_GameActivity_nativeSetSurface(JNIEnv *env, jclass cls,
        jobject surface, jint width, jint height) {
    note("surface %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_velrilix_GameActivity_nativeSetCompanionSurface(JNIEnv *env,
        jclass cls, jobject surface, jint width, jint height) {
    if (width > 0 && height > 0) note("companion %dx%d", width, height);
    else note("companion none");
}

JNIEXPORT void JNICALL Java_com_velrilix_GameActivity_nativePad(JNIEnv *env, jclass cls,
        jint buttons, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
    note("pad %d %d %d %d %d %d %d", buttons, lt, rt, lx, ly, rx, ry);
    if (lastLt == 0 && lt > 0) rumble(lt);
    if (lastRt == 0 && rt > 0) rumble(rt);
    lastLt = lt;
    lastRt = rt;
}

JNIEXPORT jint JNICALL Java_com_velrilix_GameActivity_nativeRumbleWait(JNIEnv *env, jclass cls,
        jint millis) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += millis / 1000;
    until.tv_nsec += (millis % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
    int packed = -1;
    pthread_mutex_lock(&lock);
    while (!queued && pthread_cond_timedwait(&rumbled, &lock, &until) != ETIMEDOUT) {}
    if (queued) {
        packed = queue[0];
        memmove(queue, queue + 1, --queued * sizeof queue[0]);
    }
    pthread_mutex_unlock(&lock);
    return packed;
}
