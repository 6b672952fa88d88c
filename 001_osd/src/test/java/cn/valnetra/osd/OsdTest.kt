/*
 * Tests Osd on its own, without the helper. It covers rendering of the alpha buffer, corner
 * placement with 20-pixel margins, reuse of one Watermark across calls, and the error on blank
 * text.
 */
package cn.valnetra.osd

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OsdTest {
    /**
     * Copies the remaining bytes through a duplicate so the buffer position stays at 0.
     */
    private fun pixels(mark: Watermark) = ByteArray(mark.byteBuffer.remaining()).also { mark.byteBuffer.duplicate().get(it) }

    @Test
    fun drawsStrokeAndFillIntoAnAlphaBufferPlacedAtEachCorner() {
        // Each lambda gives the expected x and y from the mark's size on a 640 x 360 frame. For
        // example, RIGHT_BOTTOM with a 100 x 30 mark sits at (520, 310).
        val corners = mapOf(
            OsdType.LEFT_TOP to { w: Int, h: Int -> Pair(20, 20) },
            OsdType.LEFT_BOTTOM to { w: Int, h: Int -> Pair(20, 360 - h - 20) },
            OsdType.RIGHT_TOP to { w: Int, h: Int -> Pair(640 - w - 20, 20) },
            OsdType.RIGHT_BOTTOM to { w: Int, h: Int -> Pair(640 - w - 20, 360 - h - 20) },
        )
        corners.forEach { (type, place) ->
            val osd = Osd(type)
            osd.setOsdText("OSD 12:34")
            val mark = osd.getWatermark(640, 360)
            // The alpha plane is a direct buffer that starts at 0 and holds exactly width*height
            // bytes.
            assertTrue(mark.byteBuffer.isDirect)
            assertEquals(0, mark.byteBuffer.position())
            assertEquals(mark.width * mark.height, mark.byteBuffer.limit())
            val values = pixels(mark).map { it.toInt() and 0xFF }.toSet()
            // Both the stroke value 0x0A and the fill value 0xFF must be present.
            assertTrue("$type: $values", 0x0A in values && 0xFF in values)
            assertEquals(type.name, place(mark.width, mark.height), Pair(mark.x, mark.y))
        }
    }

    @Test
    fun keepsTheWatermarkUntilTextOrFrameSizeChanges() {
        val osd = Osd(OsdType.RIGHT_TOP)
        osd.setOsdText("abc")
        val mark = osd.getWatermark(640, 360)
        val before = pixels(mark)
        val place = listOf(mark.width, mark.height, mark.x, mark.y)
        // The same text and size return the same object, with unchanged pixels and place.
        assertSame(mark, osd.getWatermark(640, 360))
        assertArrayEquals(before, pixels(mark))
        assertEquals(place, listOf(mark.width, mark.height, mark.x, mark.y))

        // A longer text updates that same object: it gets wider, and x is recomputed so the right
        // margin stays 20.
        osd.setOsdText("abcdef")
        assertSame(mark, osd.getWatermark(640, 360))
        assertTrue(mark.width > place[0])
        assertEquals(640 - mark.width - 20, mark.x)

        val width = mark.width
        // A new frame size moves the mark but keeps its width, since the text is unchanged.
        osd.getWatermark(1280, 720)
        assertEquals(width, mark.width)
        assertEquals(1280 - width - 20, mark.x)
        assertNotEquals(place[2], mark.x)
    }

    @Test
    fun blankTextThrowsNamingTheOverlayType() {
        val osd = Osd(OsdType.LEFT_BOTTOM)
        osd.setOsdText("shown")
        osd.getWatermark(640, 360)
        // Blank text fails even after an earlier successful draw.
        osd.setOsdText(" ")
        val error = assertThrows(Exception::class.java) { osd.getWatermark(640, 360) }
        assertTrue(error.message!!.contains("LEFT_BOTTOM"))
    }
}
