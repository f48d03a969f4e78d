/* JNI glue for cc.rro3.launcher.Zstd: a streaming zstd decoder over libzstd. */
#include <jni.h>
#include <stdint.h>
#include <zstd.h>

JNIEXPORT jlong JNICALL Java_cc_rro3_launcher_Zstd_open(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) ZSTD_createDStream();
}

JNIEXPORT void JNICALL Java_cc_rro3_launcher_Zstd_close(JNIEnv *env, jclass cls, jlong h) {
    ZSTD_freeDStream((ZSTD_DStream *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_cc_rro3_launcher_Zstd_reset(JNIEnv *env, jclass cls, jlong h) {
    ZSTD_DCtx_reset((ZSTD_DStream *) (intptr_t) h, ZSTD_reset_session_only);
}

/* consumed | produced << 31 | finished << 62; negative on a zstd error. finished: the frame is
   fully decoded and flushed. */
JNIEXPORT jlong JNICALL Java_cc_rro3_launcher_Zstd_step(JNIEnv *env, jclass cls, jlong h,
        jbyteArray in, jint off, jint len, jbyteArray out) {
    jsize cap = (*env)->GetArrayLength(env, out);
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    ZSTD_inBuffer ib = { src + off, (size_t) len, 0 };
    ZSTD_outBuffer ob = { dst, (size_t) cap, 0 };
    size_t r = ZSTD_decompressStream((ZSTD_DStream *) (intptr_t) h, &ob, &ib);
    (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);
    if (ZSTD_isError(r)) return -1;
    return (jlong) ib.pos | (jlong) ob.pos << 31 | (jlong) (r == 0) << 62;
}
