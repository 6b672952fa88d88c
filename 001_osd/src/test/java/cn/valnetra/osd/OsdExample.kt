package cn.valnetra.osd

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The library's example, run on its own with -Dtest=OsdExample: stamps every overlay onto a
 * mid-grey 1280 x 720 NV21 frame and writes the luma plane to target/osd-example.pgm.
 */
@RunWith(RobolectricTestRunner::class)
class OsdExample {
    @Test
    fun writeExampleFrame() {
        val width = 1280
        val height = 720
        // NV21 holds width*height luma bytes, then half as many chroma bytes. Here that is 921600
        // + 460800 bytes. 0x80 is mid-grey.
        val frame = ByteArray(width * height * 3 / 2) { 0x80.toByte() }

        OsdHelper.setOsdText(OsdType.LEFT_TOP, "CAM 01")
        OsdHelper.setOsdText(OsdType.LEFT_BOTTOM, "Gate 3")
        OsdHelper.setOsdText(OsdType.RIGHT_TOP, "REC")
        OsdHelper.setOsdText(OsdType.RIGHT_BOTTOM, "42 km/h")
        OsdHelper.setOsdText(OsdType.RANDOM, "OSD")
        OsdHelper.setTimeLocation(OsdType.RIGHT_TOP)
        // The first margin argument is vertical and the second horizontal, as OsdHelperTest shows.
        OsdHelper.setOsdMargin(70, 20, OsdType.TIME)
        OsdType.entries.forEach { OsdHelper.setOsdEnabled(it, true) }
        OsdHelper.addOsdToYUV(frame, width, height)

        // P5 is binary greyscale with maxval 255. copyOf keeps only the luma plane.
        File("target/osd-example.pgm").writeBytes("P5\n$width $height\n255\n".toByteArray() + frame.copyOf(width * height))
    }
}
