/*
 * Checks that the time overlay, placed at RIGHT_TOP through OsdHelper, keeps the x it was given
 * when only its text grows, rather than being moved back to the right margin.
 */
package cn.valnetra.osd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OsdTest {
    @Test
    fun timeOverlayKeepsItsXWhenOnlyItsTextChanges() {
        val width = 640
        val height = 360
        OsdHelper.setTimeLocation(OsdType.RIGHT_TOP)
        OsdHelper.setTimeDateFormat(SimpleDateFormat("yyyy", Locale.US))
        OsdHelper.setOsdEnabled(OsdType.TIME, true)
        // The first frame is all zero; only the placement it produces is used.
        OsdHelper.addOsdToYUV(ByteArray(width * height * 3 / 2), width, height)
        // The watermark is held, so its fields read after the next stamp show the update.
        val mark = OsdHelper.getOsd(OsdType.TIME).getWatermark(width, height)
        val firstWidth = mark.width
        val x = mark.x
        assertEquals(width - firstWidth - 20, x)

        // The new format shows at the next second.
        OsdHelper.setTimeDateFormat(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US))
        Thread.sleep(1000)
        val frame = ByteArray(width * height * 3 / 2) { 0x80.toByte() }
        OsdHelper.addOsdToYUV(frame, width, height)
        assertTrue(mark.width > firstWidth)
        assertEquals(x, mark.x)
        // Every changed byte lies at or right of x and within the mark's rows, so chroma and the
        // rest of the frame stay grey.
        val stamped = frame.indices.filter { frame[it] != 0x80.toByte() }
        assertTrue(stamped.isNotEmpty() && stamped.all { it % width >= x && it / width in mark.y until mark.y + mark.height })
    }
}
