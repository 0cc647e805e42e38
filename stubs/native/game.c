/*
 * Stand-in for the native Cocos2d-x game library libgame.so. It serves every native method the Java
 * side declares for the game and records each call, one "Class.method(args)" line per call, in the
 * order they came. org.cocos2dx.lib.GameNativeRecord.calls() returns the record, clear() empties it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CALLS 4096

static char *calls[MAX_CALLS];
static int call_count = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Appends s (taken over) to the record. */
static void record(char *s) {
    pthread_mutex_lock(&lock);
    if (call_count < MAX_CALLS) {
        calls[call_count++] = s;
    } else {
        free(s);
    }
    pthread_mutex_unlock(&lock);
}

/* Growing string buffer. */
typedef struct { char *p; size_t len, cap; } buf;

static void put(buf *b, const char *s) {
    size_t n = strlen(s);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, s, n + 1);
    b->len += n;
}

static void put_int(buf *b, long v) {
    char tmp[32];
    snprintf(tmp, sizeof tmp, "%ld", v);
    put(b, tmp);
}

static void put_str(JNIEnv *env, buf *b, jstring s) {
    if (s == NULL) {
        put(b, "null");
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(b, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void put_strs(JNIEnv *env, buf *b, jobjectArray a) {
    if (a == NULL) {
        put(b, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    put(b, "[");
    for (jsize i = 0; i < n; i++) {
        if (i) put(b, ",");
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        put_str(env, b, s);
        (*env)->DeleteLocalRef(env, s);
    }
    put(b, "]");
}

static buf start(const char *name) {
    buf b = {NULL, 0, 0};
    put(&b, name);
    put(&b, "(");
    return b;
}

static void finish(buf *b) {
    put(b, ")");
    record(b->p);
}

/* com.callenia.jni.JniUtil */
JNIEXPORT void JNICALL Java_com_callenia_jni_JniUtil_nativeInit(JNIEnv *env, jclass c) {
    buf b = start("JniUtil.init"); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_jni_JniUtil_nativeResume(JNIEnv *env, jclass c) {
    buf b = start("JniUtil.resume"); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_jni_JniUtil_nativePause(JNIEnv *env, jclass c) {
    buf b = start("JniUtil.pause"); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_jni_JniUtil_nativeDestroy(JNIEnv *env, jclass c) {
    buf b = start("JniUtil.destroy"); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_jni_JniUtil_callCCMD(JNIEnv *env, jclass c, jint cmd, jstring param) {
    buf b = start("JniUtil.callCCMD");
    put_int(&b, cmd); put(&b, ","); put_str(env, &b, param);
    finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_jni_JniUtil_dispatch(JNIEnv *env, jclass c, jstring code, jstring json) {
    buf b = start("JniUtil.dispatch");
    put_str(env, &b, code); put(&b, ","); put_str(env, &b, json);
    finish(&b);
}

/* com.callenia.controller.ImagePickerHelper */
JNIEXPORT void JNICALL Java_com_callenia_controller_ImagePickerHelper_userSelectImages(JNIEnv *env, jclass c,
        jobjectArray thumbs, jobjectArray files) {
    buf b = start("ImagePickerHelper.userSelectImages");
    put_strs(env, &b, thumbs); put(&b, ","); put_strs(env, &b, files);
    finish(&b);
}

/* com.callenia.controller.ProgramViewHelper */
JNIEXPORT void JNICALL Java_com_callenia_controller_ProgramViewHelper_userContentControllerDidReceiveScriptMessage(
        JNIEnv *env, jclass c, jstring msg) {
    buf b = start("ProgramViewHelper.userContentControllerDidReceiveScriptMessage");
    put_str(env, &b, msg); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_controller_ProgramViewHelper_viewDidLoad(JNIEnv *env, jclass c, jint cb) {
    buf b = start("ProgramViewHelper.viewDidLoad"); put_int(&b, cb); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_controller_ProgramViewHelper_onEvaluateJavaScript(JNIEnv *env, jclass c,
        jint cb, jstring result) {
    buf b = start("ProgramViewHelper.onEvaluateJavaScript");
    put_int(&b, cb); put(&b, ","); put_str(env, &b, result); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_controller_ProgramViewHelper_onPageStarted(JNIEnv *env, jclass c, jstring url) {
    buf b = start("ProgramViewHelper.onPageStarted"); put_str(env, &b, url); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_controller_ProgramViewHelper_onPageFinished(JNIEnv *env, jclass c, jstring url) {
    buf b = start("ProgramViewHelper.onPageFinished"); put_str(env, &b, url); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_controller_ProgramViewHelper_onReceivedError(JNIEnv *env, jclass c,
        jint code, jstring desc) {
    buf b = start("ProgramViewHelper.onReceivedError");
    put_int(&b, code); put(&b, ","); put_str(env, &b, desc); finish(&b);
}
JNIEXPORT void JNICALL Java_com_callenia_controller_ProgramViewHelper_onClose(JNIEnv *env, jclass c) {
    buf b = start("ProgramViewHelper.onClose"); finish(&b);
}

/* org.cocos2dx.lib.LarryBirdHelper */
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_LarryBirdHelper_larryBirdCallBack(JNIEnv *env, jclass c,
        jint code, jstring msg, jboolean result) {
    buf b = start("LarryBirdHelper.larryBirdCallBack");
    put_int(&b, code); put(&b, ","); put_str(env, &b, msg); put(&b, result ? ",true" : ",false");
    finish(&b);
}
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_LarryBirdHelper_larryBirdAbnormalExitCallBack(JNIEnv *env, jclass c,
        jint reason, jstring msg, jint a, jint d, jint e, jint f) {
    buf b = start("LarryBirdHelper.larryBirdAbnormalExitCallBack");
    put_int(&b, reason); put(&b, ","); put_str(env, &b, msg);
    put(&b, ","); put_int(&b, a); put(&b, ","); put_int(&b, d);
    put(&b, ","); put_int(&b, e); put(&b, ","); put_int(&b, f);
    finish(&b);
}

/* org.cocos2dx.lib.IJKVideoHelper */
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_IJKVideoHelper_RendingStart(JNIEnv *env, jclass c, jint v) {
    buf b = start("IJKVideoHelper.RendingStart"); put_int(&b, v); finish(&b);
}

/* org.cocos2dx.lib.GameNativeRecord */
JNIEXPORT jobjectArray JNICALL Java_org_cocos2dx_lib_GameNativeRecord_calls(JNIEnv *env, jclass c) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    pthread_mutex_lock(&lock);
    jobjectArray out = (*env)->NewObjectArray(env, call_count, string, NULL);
    for (int i = 0; i < call_count && out != NULL; i++) {
        jstring s = (*env)->NewStringUTF(env, calls[i]);
        (*env)->SetObjectArrayElement(env, out, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_GameNativeRecord_clear(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < call_count; i++) free(calls[i]);
    call_count = 0;
    pthread_mutex_unlock(&lock);
}
