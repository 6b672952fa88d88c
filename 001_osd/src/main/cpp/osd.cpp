// Native side of OsdJni.addOsd: stamps the alpha buffers that Osd renders onto the luma plane
// (the first videoWidth * videoHeight bytes) of a YUV frame, in place. Chroma is left as it is,
// so NV21, NV12 and I420 frames all work.
#include <jni.h>
#include <cstdint>

// Osd draws the stroke at alpha 0x0A and the fill over it at 0xFF.
static const int STROKE_ALPHA = 0x0A;
static const int FILL_ALPHA = 0xFF;

extern "C" JNIEXPORT void JNICALL
Java_cn_valnetra_osd_OsdJni_00024Companion_addOsd(
        JNIEnv *env, jobject, jint videoWidth, jint videoHeight, jbyteArray yuvArr,
        jobjectArray watermarkBufferArr, jint watermarkCount, jintArray watermarkXArr,
        jintArray watermarkYArr, jintArray watermarkWidthArr, jintArray watermarkHeightArr) {
    jint *xArr = env->GetIntArrayElements(watermarkXArr, nullptr);
    jint *yArr = env->GetIntArrayElements(watermarkYArr, nullptr);
    jint *widthArr = env->GetIntArrayElements(watermarkWidthArr, nullptr);
    jint *heightArr = env->GetIntArrayElements(watermarkHeightArr, nullptr);
    auto *luma = reinterpret_cast<uint8_t *>(env->GetByteArrayElements(yuvArr, nullptr));

    for (int i = 0; i < watermarkCount; i++) {
        jobject buffer = env->GetObjectArrayElement(watermarkBufferArr, i);
        auto *alpha = static_cast<const uint8_t *>(env->GetDirectBufferAddress(buffer));
        env->DeleteLocalRef(buffer);
        for (int row = 0; row < heightArr[i]; row++) {
            int y = yArr[i] + row;
            if (y < 0 || y >= videoHeight) continue;
            for (int col = 0; col < widthArr[i]; col++) {
                int x = xArr[i] + col;
                if (x < 0 || x >= videoWidth) continue;
                int a = alpha[row * widthArr[i] + col];
                if (a == 0) continue;
                // Black stroke, white fill, and a grey ramp between them where the fill is blended.
                luma[y * videoWidth + x] = a <= STROKE_ALPHA
                        ? 0 : (a - STROKE_ALPHA) * 255 / (FILL_ALPHA - STROKE_ALPHA);
            }
        }
    }

    env->ReleaseByteArrayElements(yuvArr, reinterpret_cast<jbyte *>(luma), 0);
    env->ReleaseIntArrayElements(watermarkHeightArr, heightArr, JNI_ABORT);
    env->ReleaseIntArrayElements(watermarkWidthArr, widthArr, JNI_ABORT);
    env->ReleaseIntArrayElements(watermarkYArr, yArr, JNI_ABORT);
    env->ReleaseIntArrayElements(watermarkXArr, xArr, JNI_ABORT);
}
