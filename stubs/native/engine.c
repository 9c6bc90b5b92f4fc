/*
 * Stand-in for the game's engine library (libmetroid_prime2_port.so), which is not rebuilt here.
 * It implements every native method that the Java side declares; each writes one line of what it
 * received to android.util.Log under the tag "engine".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"),
            (*env)->NewStringUTF(env, line));
}

static void log_string(JNIEnv *env, const char *name, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    engine_log(env, "%s %s", name, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_org_dorvibex_port_MetroidPrime2Activity_nativeDrawInsets(
        JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom) {
    engine_log(env, "nativeDrawInsets %d %d %d %d", left, top, right, bottom);
}

JNIEXPORT void JNICALL Java_org_dorvibex_port_MetroidPrime2Activity_nativeMemoryWarning(
        JNIEnv *env, jclass cls, jint level, jlong availKb, jlong thresholdKb, jboolean lowMemory) {
    engine_log(env, "nativeMemoryWarning level=%d avail=%lld KiB threshold=%lld KiB low=%s", level,
            (long long) availKb, (long long) thresholdKb, lowMemory ? "true" : "false");
}

JNIEXPORT void JNICALL Java_org_dorvibex_port_MetroidPrime2Activity_nativeTexturePackStatus(
        JNIEnv *env, jclass cls, jstring status) {
    log_string(env, "nativeTexturePackStatus", status);
}

JNIEXPORT void JNICALL Java_org_dorvibex_port_MetroidPrime2Activity_nativeTexturePackReady(
        JNIEnv *env, jclass cls) {
    engine_log(env, "nativeTexturePackReady");
}

JNIEXPORT void JNICALL Java_org_dorvibex_port_TouchControlsView_nativeTouchButton(
        JNIEnv *env, jclass cls, jint button, jboolean pressed) {
    engine_log(env, "nativeTouchButton %d %s", button, pressed ? "pressed" : "released");
}

JNIEXPORT void JNICALL Java_org_dorvibex_port_TouchControlsView_nativeTouchStick(
        JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    engine_log(env, "nativeTouchStick %.2f %.2f", x, y);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeFileDialog(
        JNIEnv *env, jclass cls, jint requestCode, jobjectArray selected) {
    jsize count = (*env)->GetArrayLength(env, selected);
    engine_log(env, "nativeFileDialog %d: %d selected", requestCode, count);
    for (jsize i = 0; i < count; i++)
        log_string(env, "nativeFileDialog selected",
                (jstring) (*env)->GetObjectArrayElement(env, selected, i));
}
