/*
 * Stands in for the maker's native IM core library libchat-api. The core's JNI entry points hand
 * every call to the in-memory IM server com.valririx.chatshell.stub.ImServer (Java, stubs/java),
 * and ImServer.deliver hands its replies and notifications back to the core object through
 * ChatkitCoreBase.handleResponse, as the native core does. Nothing here opens a connection.
 */
#include <jni.h>

#define SERVER_CLASS "com/valririx/chatshell/stub/ImServer"

/* The ChatkitCoreBase instance of the last nativeInitChatCore; replies go to it. */
static jobject core_ref;

JNIEXPORT void JNICALL
Java_com_valririx_chatshell_core_ChatkitCoreBase_nativeInitChatCore(JNIEnv *env, jclass clazz,
        jobject core, jstring init_data, jstring init_extra)
{
    jclass server;
    jmethodID on_init;

    if (core_ref != NULL) {
        (*env)->DeleteGlobalRef(env, core_ref);
    }
    core_ref = core != NULL ? (*env)->NewGlobalRef(env, core) : NULL;

    /* Found through the class loader of the calling class, the loader the app's classes share. */
    server = (*env)->FindClass(env, SERVER_CLASS);
    if (server == NULL) {
        return;
    }
    on_init = (*env)->GetStaticMethodID(env, server, "onInit", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (on_init != NULL) {
        (*env)->CallStaticVoidMethod(env, server, on_init, init_data, init_extra);
    }
    (*env)->DeleteLocalRef(env, server);
}

JNIEXPORT jboolean JNICALL
Java_com_valririx_chatshell_core_ChatkitCoreBase_nativeRequest(JNIEnv *env, jclass clazz,
        jlong seq_id, jstring method, jbyteArray content)
{
    jclass server;
    jmethodID on_request;
    jboolean accepted = JNI_FALSE;

    server = (*env)->FindClass(env, SERVER_CLASS);
    if (server == NULL) {
        return JNI_FALSE;
    }
    on_request = (*env)->GetStaticMethodID(env, server, "onRequest", "(JLjava/lang/String;[B)Z");
    if (on_request != NULL) {
        accepted = (*env)->CallStaticBooleanMethod(env, server, on_request, seq_id, method, content);
    }
    (*env)->DeleteLocalRef(env, server);
    return accepted;
}

/* ImServer.deliver(long seqId, String method, byte[] content): a reply (seqId of the request) or a
 * notification (seqId 0) handed to ChatkitCoreBase.handleResponse. */
JNIEXPORT void JNICALL
Java_com_valririx_chatshell_stub_ImServer_deliver(JNIEnv *env, jclass clazz,
        jlong seq_id, jstring method, jbyteArray content)
{
    jclass core_class;
    jmethodID handle;

    if (core_ref == NULL) {
        return;
    }
    core_class = (*env)->FindClass(env, "com/valririx/chatshell/core/ChatkitCoreBase");
    if (core_class == NULL) {
        return;
    }
    handle = (*env)->GetMethodID(env, core_class, "handleResponse", "(JLjava/lang/String;[B)V");
    if (handle != NULL) {
        (*env)->CallVoidMethod(env, core_ref, handle, seq_id, method, content);
    }
    (*env)->DeleteLocalRef(env, core_class);
}
