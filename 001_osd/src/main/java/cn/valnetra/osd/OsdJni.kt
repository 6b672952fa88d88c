/*
 * Declares the native addOsd entry point and loads the osd library when the companion initializes.
 */
package cn.valnetra.osd

import java.nio.ByteBuffer

class OsdJni {
    companion object {
        external fun addOsd(
            videoWidth: Int,
            videoHeight: Int,
            yuvArr: ByteArray,
            watermarkBufferArr: Array<ByteBuffer?>,
            watermarkCount: Int,
            watermarkXArr: IntArray,
            watermarkYArr: IntArray,
            watermarkWidthArr: IntArray,
            watermarkHeightArr: IntArray,
        )

        init {
            System.loadLibrary("osd")
        }
    }
}
