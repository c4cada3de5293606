/*
 * Stand-in for the native RTK engine "taxusrtk" behind pl.com.norveno.android.libs.rtk.RtklibManager
 * (the engine, an RTK solver with its NTRIP client, cannot be had). It keeps a server handle with
 * its connection string, measure mode and running flag; the state it reports is the position last
 * handed to ManuallyUpdatePositionNative, as a single (non-RTK) solution, with no satellites.
 * Rover logging writes the reported positions to the given file. Built by the build with gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <time.h>
#include <stdint.h>

#define SOLUTION_NONE 0
#define SOLUTION_SINGLE 5

typedef struct {
    int running;
    int measureMode;
    int hasPosition;
    double lat, lon, alt;
    char connection[512];
} rtk_server;

static FILE *roverLog = NULL;

#define FN(name) Java_pl_com_norveno_android_libs_rtk_RtklibManager_##name

JNIEXPORT jlong JNICALL FN(InitializeNative)(JNIEnv *env, jobject self) {
    rtk_server *srv = calloc(1, sizeof(rtk_server));
    return (jlong) (intptr_t) srv;
}

JNIEXPORT void JNICALL FN(DestroyNative)(JNIEnv *env, jobject self, jlong ptr) {
    free((rtk_server *) (intptr_t) ptr);
}

JNIEXPORT jint JNICALL FN(StartNative)(JNIEnv *env, jobject self, jlong ptr, jstring ntrip,
                                       jobject serverConfig, jobject signalConfig) {
    rtk_server *srv = (rtk_server *) (intptr_t) ptr;
    if (srv == NULL || ntrip == NULL) return 0;
    const char *conn = (*env)->GetStringUTFChars(env, ntrip, NULL);
    strncpy(srv->connection, conn, sizeof(srv->connection) - 1);
    (*env)->ReleaseStringUTFChars(env, ntrip, conn);
    srv->running = 1;
    return 1;
}

JNIEXPORT jint JNICALL FN(StopNative)(JNIEnv *env, jobject self, jlong ptr) {
    rtk_server *srv = (rtk_server *) (intptr_t) ptr;
    if (srv == NULL) return 0;
    srv->running = 0;
    return 1;
}

static void setDouble(JNIEnv *env, jobject obj, jclass cls, const char *name, double v) {
    jfieldID f = (*env)->GetFieldID(env, cls, name, "D");
    if (f) (*env)->SetDoubleField(env, obj, f, v);
}

JNIEXPORT jint JNICALL FN(UpdateStateNative)(JNIEnv *env, jobject self, jlong ptr, jobject state) {
    rtk_server *srv = (rtk_server *) (intptr_t) ptr;
    if (srv == NULL || !srv->running || state == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, state);
    jfieldID posField = (*env)->GetFieldID(env, cls, "_position", "[D");
    if (posField == NULL) return 0;
    jdoubleArray pos = (jdoubleArray) (*env)->GetObjectField(env, state, posField);
    if (srv->hasPosition) {
        jdouble values[3] = {srv->lat * M_PI / 180.0, srv->lon * M_PI / 180.0, srv->alt};
        (*env)->SetDoubleArrayRegion(env, pos, 0, 3, values);
    }
    jfieldID status = (*env)->GetFieldID(env, cls, "_solutionStatus", "I");
    (*env)->SetIntField(env, state, status, srv->hasPosition ? SOLUTION_SINGLE : SOLUTION_NONE);
    setDouble(env, state, cls, "_timestamp", (double) time(NULL));
    jfieldID msg = (*env)->GetFieldID(env, cls, "_streamMessage", "Ljava/lang/String;");
    if (msg) (*env)->SetObjectField(env, state, msg, (*env)->NewStringUTF(env, srv->connection));
    if (roverLog != NULL && srv->hasPosition) {
        fprintf(roverLog, "%ld %.9f %.9f %.3f\n", (long) time(NULL), srv->lat, srv->lon, srv->alt);
        fflush(roverLog);
    }
    return 1;
}

JNIEXPORT jint JNICALL FN(GetNumberOfSatelitesNative)(JNIEnv *env, jobject self, jlong ptr, jint type) {
    return 0;
}

JNIEXPORT jint JNICALL FN(GetServerStateNative)(JNIEnv *env, jobject self, jlong ptr) {
    rtk_server *srv = (rtk_server *) (intptr_t) ptr;
    return srv != NULL && srv->running ? 1 : 0;
}

JNIEXPORT void JNICALL FN(ManuallyUpdatePositionNative)(JNIEnv *env, jobject self, jlong ptr,
                                                        jdouble lat, jdouble lon, jdouble alt) {
    rtk_server *srv = (rtk_server *) (intptr_t) ptr;
    if (srv == NULL) return;
    srv->lat = lat;
    srv->lon = lon;
    srv->alt = alt;
    srv->hasPosition = 1;
}

JNIEXPORT void JNICALL FN(startLoggingRoverData)(JNIEnv *env, jobject self, jstring path) {
    if (roverLog != NULL || path == NULL) return;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    roverLog = fopen(p, "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL FN(stopLoggingRoverData)(JNIEnv *env, jobject self) {
    if (roverLog != NULL) {
        fclose(roverLog);
        roverLog = NULL;
    }
}

JNIEXPORT void JNICALL FN(SetMeasureModeNative)(JNIEnv *env, jobject self, jlong ptr, jint mode) {
    rtk_server *srv = (rtk_server *) (intptr_t) ptr;
    if (srv != NULL) srv->measureMode = mode;
}
