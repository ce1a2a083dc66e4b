/*
 * Stand-in for the Cocos engine's C++ side: the project's own native methods. Each hands the call,
 * with its name and arguments, to the stand-in script side (org.cocos2dx.lib.ScriptSide).
 * setAudioRecordByteBuffer keeps the buffer and the recognizer, so that the stand-in engine's
 * microphone (org.cocos2dx.lib.Cocos2dxMicrophone) can write a PCM frame into the buffer and call
 * onRecordAudioFrame(length), as the engine's recorder does.
 */
#include <jni.h>
#include <string.h>

static jobject record_buffer;
static jobject recognizer;

static jobject box_int(JNIEnv *env, jint value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID of = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, cls, of, value);
}

static jobject box_float(JNIEnv *env, jfloat value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Float");
    jmethodID of = (*env)->GetStaticMethodID(env, cls, "valueOf", "(F)Ljava/lang/Float;");
    return (*env)->CallStaticObjectMethod(env, cls, of, value);
}

/* args: the call's arguments, already objects */
static void hand(JNIEnv *env, const char *name, int count, jobject *args) {
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray array = (*env)->NewObjectArray(env, count, object, NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, array, i, args[i]);
    }
    jclass script = (*env)->FindClass(env, "org/cocos2dx/lib/ScriptSide");
    jmethodID from = (*env)->GetStaticMethodID(env, script, "receive",
                                               "(Ljava/lang/String;[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, script, from, (*env)->NewStringUTF(env, name), array);
}

JNIEXPORT void JNICALL Java_cn_belrelin_lib_HYAndroidUtils_nativeInitCtx(JNIEnv *env, jclass cls, jobject ctx) {
    jobject args[] = {ctx};
    hand(env, "HYAndroidUtils.nativeInitCtx", 1, args);
}

JNIEXPORT void JNICALL Java_cn_belrelin_lib_FileHelper_onSelectFileCallback(JNIEnv *env, jclass cls, jint tag, jstring str) {
    jobject args[] = {box_int(env, tag), str};
    hand(env, "FileHelper.onSelectFileCallback", 2, args);
}

JNIEXPORT void JNICALL Java_cn_belrelin_lib_HYAudioPlayerHelper_onFinish(JNIEnv *env, jclass cls, jint index) {
    jobject args[] = {box_int(env, index)};
    hand(env, "HYAudioPlayerHelper.onFinish", 1, args);
}

JNIEXPORT void JNICALL Java_cn_belrelin_lib_HYAudioRecorderHelper_onVolumeNum(JNIEnv *env, jclass cls, jint index, jfloat volume) {
    jobject args[] = {box_int(env, index), box_float(env, volume)};
    hand(env, "HYAudioRecorderHelper.onVolumeNum", 2, args);
}

JNIEXPORT void JNICALL Java_cn_belrelin_lib_HYAudioRecorderHelper_onFinish(JNIEnv *env, jclass cls, jint index, jstring path) {
    jobject args[] = {box_int(env, index), path};
    hand(env, "HYAudioRecorderHelper.onFinish", 2, args);
}

JNIEXPORT void JNICALL Java_cn_belrelin_lib_socket_SocketClientHelper_onCallback(JNIEnv *env, jclass cls, jint index, jstring event, jstring msg) {
    jobject args[] = {box_int(env, index), event, msg};
    hand(env, "SocketClientHelper.onCallback", 3, args);
}

JNIEXPORT void JNICALL Java_cn_belrelin_lib_rtc_AgoraRTCHelper_nativeOnCallback(JNIEnv *env, jclass cls, jint index, jstring event, jstring data) {
    jobject args[] = {box_int(env, index), event, data};
    hand(env, "AgoraRTCHelper.nativeOnCallback", 3, args);
}

JNIEXPORT void JNICALL Java_cn_belrelin_lib_rtc_AgoraKTVHelper_nativeOnCallback(JNIEnv *env, jobject self, jint index, jstring event, jstring data) {
    jobject args[] = {box_int(env, index), event, data};
    hand(env, "AgoraKTVHelper.nativeOnCallback", 3, args);
}

JNIEXPORT void JNICALL Java_cn_ss911_android_audio_AudioRecognition_setAudioRecordByteBuffer(JNIEnv *env, jobject self, jobject app, jobject buffer) {
    if (record_buffer != NULL) {
        (*env)->DeleteGlobalRef(env, record_buffer);
        (*env)->DeleteGlobalRef(env, recognizer);
    }
    record_buffer = (*env)->NewGlobalRef(env, buffer);
    recognizer = (*env)->NewGlobalRef(env, app);
    jobject args[] = {app, buffer};
    hand(env, "AudioRecognition.setAudioRecordByteBuffer", 2, args);
}

/* The engine's microphone: one recorded PCM frame into the kept buffer, then onRecordAudioFrame. */
JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lib_Cocos2dxMicrophone_nativeOnFrame(JNIEnv *env, jclass cls, jbyteArray pcm, jint length) {
    if (record_buffer == NULL) {
        return JNI_FALSE;
    }
    jlong capacity = (*env)->GetDirectBufferCapacity(env, record_buffer);
    if (length > capacity) {
        length = (jint) capacity;
    }
    (*env)->GetByteArrayRegion(env, pcm, 0, length, (jbyte *) (*env)->GetDirectBufferAddress(env, record_buffer));
    jclass app = (*env)->GetObjectClass(env, recognizer);
    jmethodID on_frame = (*env)->GetMethodID(env, app, "onRecordAudioFrame", "(I)V");
    (*env)->CallVoidMethod(env, recognizer, on_frame, length);
    return JNI_TRUE;
}
