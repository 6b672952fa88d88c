/*
 * Checks OsdHelper end to end. Each test enables overlays through the helper's global setters and
 * stamps a grey NV21 frame with addOsdToYUV. It then rebuilds the expected frame in Kotlin from
 * the same Watermark objects the helper used, read back through getOsd(type).getWatermark. The
 * helper keeps its settings between calls, so resetHelper restores style, margins and the time
 * corner, and disables every overlay, before each test. Texts and the time format are not reset.
 */
package cn.valnetra.osd

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** Drives OsdHelper as a caller does and checks the luma that the native library stamps. */
@RunWith(RobolectricTestRunner::class)
class OsdHelperTest {
    private val width = 640
    private val height = 360

    /**
     * NV21 holds width*height luma bytes plus half as many chroma bytes. 0x80 gives a mid-grey
     * luma, so both black and white stamps stand out from the background.
     */
    private fun greyFrame(width: Int = this.width, height: Int = this.height) =
        ByteArray(width * height * 3 / 2) { 0x80.toByte() }

    /**
     * Reads the alpha plane through a duplicate, so the watermark's own buffer position is left
     * unchanged for later reads.
     */
    private fun alpha(mark: Watermark) = ByteArray(mark.width * mark.height).also { mark.byteBuffer.duplicate().get(it) }

    /** The frame as addOsdToYUV must leave it: stroke black, fill white, the blend between. */
    private fun stamp(frame: ByteArray, width: Int, height: Int, vararg marks: Watermark): ByteArray {
        // Marks are applied in order, so a later mark overwrites an earlier one where they
        // overlap.
        for (mark in marks) {
            val alpha = alpha(mark)
            for (row in 0 until mark.height) for (col in 0 until mark.width) {
                val x = mark.x + col
                val y = mark.y + row
                val a = alpha[row * mark.width + col].toInt() and 0xFF
                // Zero alpha leaves the pixel as it was, and pixels outside the frame are dropped,
                // which lets a mark with a negative x be stamped in part.
                if (a == 0 || x !in 0 until width || y !in 0 until height) continue
                // Alpha up to 0x0A maps to black, and above that the range 0x0A..0xFF is stretched
                // to 0..255. For example, 0xFF gives 245*255/245 = 255 and 0x80 gives 118*255/245
                // = 122. Only indices below width*height are written, so chroma stays untouched.
                frame[y * width + x] = (if (a <= 0x0A) 0 else (a - 0x0A) * 255 / (0xFF - 0x0A)).toByte()
            }
        }
        return frame
    }

    /**
     * Returns the helper's own watermark for this frame size, so its x, y and pixels are those
     * just stamped.
     */
    private fun mark(type: OsdType, width: Int = this.width, height: Int = this.height) =
        OsdHelper.getOsd(type).getWatermark(width, height)

    private fun show(vararg overlays: Pair<OsdType, String>) = overlays.forEach { (type, text) ->
        OsdHelper.setOsdText(type, text)
        OsdHelper.setOsdEnabled(type, true)
    }

    /**
     * These values are the baseline the other tests assume, such as the 20-pixel margins in the
     * placement checks.
     */
    @Before
    fun resetHelper() {
        OsdType.entries.forEach { OsdHelper.setOsdEnabled(it, false) }
        OsdHelper.setOsdTextSize(30f)
        OsdHelper.setOsdStrokeWidth(2f)
        OsdHelper.setOsdIsAntiAlias(false)
        OsdHelper.setOsdMargin(20, 20)
        OsdHelper.setTimeLocation(OsdType.LEFT_TOP)
    }

    @Test
    fun cornerOverlaysAreStampedAtTheirCorners() {
        val texts = mapOf(
            OsdType.LEFT_TOP to "LT 1", OsdType.LEFT_BOTTOM to "LB 2",
            OsdType.RIGHT_TOP to "RT 3", OsdType.RIGHT_BOTTOM to "RB 4",
        )
        show(*texts.toList().toTypedArray())
        // RANDOM gets text but stays disabled, so the expected frame below leaves it out.
        OsdHelper.setOsdText(OsdType.RANDOM, "not enabled")
        val frame = greyFrame()
        OsdHelper.addOsdToYUV(frame, width, height)

        val marks = texts.keys.map { mark(it) }
        assertArrayEquals(stamp(greyFrame(), width, height, *marks.toTypedArray()), frame)
        // Both a black stroke pixel and a white fill pixel must appear, so both ends of the luma
        // mapping are exercised.
        assertTrue(0.toByte() in frame && 0xFF.toByte() in frame)
    }

    @Test
    fun timeOverlayShowsTheTimeInItsFormatAtItsCorner() {
        // The quoted 'T' is a literal, so the text mixes fixed and date characters.
        val format = SimpleDateFormat("'T' yyyy/MM/dd", Locale.US)
        OsdHelper.setTimeDateFormat(format)
        OsdHelper.setTimeLocation(OsdType.RIGHT_BOTTOM)
        OsdHelper.setOsdEnabled(OsdType.TIME, true)
        // The time is sampled before and after stamping because the date can roll over in between;
        // setOf drops the duplicate when both match.
        val before = format.format(Date())
        val frame = greyFrame()
        OsdHelper.addOsdToYUV(frame, width, height)
        val after = format.format(Date())

        OsdHelper.setOsdEnabled(OsdType.TIME, false)
        OsdHelper.setOsdEnabled(OsdType.RIGHT_BOTTOM, true)
        // Each candidate text is drawn by RIGHT_BOTTOM, the time's corner, so a match shows that
        // the time overlay renders exactly as a corner overlay with that text.
        val expected = setOf(before, after).map { text ->
            OsdHelper.setOsdText(OsdType.RIGHT_BOTTOM, text)
            greyFrame().also { OsdHelper.addOsdToYUV(it, width, height) }
        }
        assertTrue(expected.any { it.contentEquals(frame) })
    }

    @Test
    fun randomOverlayStepsEvery300msInsideItsBand() {
        val width = 320
        val height = 180
        show(OsdType.RANDOM to "R")
        val frame = greyFrame(width, height)
        OsdHelper.addOsdToYUV(frame, width, height)
        // The same Watermark object is kept, so its x and y, when read later, reflect the step
        // made by the next stamp.
        val mark = mark(OsdType.RANDOM, width, height)
        val first = Pair(mark.x, mark.y)
        assertArrayEquals(stamp(greyFrame(width, height), width, height, mark), frame)

        // Waits one step interval so the next addOsdToYUV moves the mark.
        Thread.sleep(300)
        val next = greyFrame(width, height)
        OsdHelper.addOsdToYUV(next, width, height)
        assertArrayEquals(stamp(greyFrame(width, height), width, height, mark), next)
        assertNotEquals(first, Pair(mark.x, mark.y))
        // A step moves at most one pixel per axis.
        assertTrue(abs(mark.x - first.first) <= 1 && abs(mark.y - first.second) <= 1)
        val stepped = Pair(mark.x, mark.y)
        // Changing the text does not move the random overlay.
        OsdHelper.setOsdText(OsdType.RANDOM, "RR")
        OsdHelper.addOsdToYUV(greyFrame(width, height), width, height)
        assertEquals(stepped, Pair(mark.x, mark.y))
        // For a frame 180 high and a mark 30 pixels tall, y must lie in 56..94. That is 20 + 30 +
        // 6 at the top and 180 - 60 - 20 - 6 at the bottom.
        listOf(first, stepped).forEach { (x, y) ->
            assertTrue("x $x", x in 20..width - 20 - mark.width)
            assertTrue("y $y", y in 20 + mark.height + 6..height - mark.height * 2 - 20 - 6)
        }
    }

    @Test
    fun styleAndMarginsTakeEffectAtTheNextTextChange() {
        show(OsdType.LEFT_TOP to "style 1", OsdType.RIGHT_TOP to "style 1")
        val first = greyFrame()
        OsdHelper.addOsdToYUV(first, width, height)
        val firstHeight = mark(OsdType.LEFT_TOP).height

        // Size and stroke apply to all overlays; anti-aliasing and margin here apply to one type
        // each. None of them redraws until the text changes.
        OsdHelper.setOsdTextSize(40f)
        OsdHelper.setOsdStrokeWidth(0f)
        OsdHelper.setOsdIsAntiAlias(true, OsdType.RIGHT_TOP)
        OsdHelper.setOsdMargin(5, 7, OsdType.LEFT_TOP)
        val same = greyFrame()
        OsdHelper.addOsdToYUV(same, width, height)
        assertArrayEquals(first, same)

        OsdHelper.setOsdText(OsdType.LEFT_TOP, "style 2")
        OsdHelper.setOsdText(OsdType.RIGHT_TOP, "style 2")
        val styled = greyFrame()
        OsdHelper.addOsdToYUV(styled, width, height)
        val left = mark(OsdType.LEFT_TOP)
        val right = mark(OsdType.RIGHT_TOP)
        assertArrayEquals(stamp(greyFrame(), width, height, left, right), styled)
        assertTrue(left.height > firstHeight && right.height == left.height)
        // setOsdMargin(5, 7) gives y 5 and x 7, so the first argument is the vertical margin.
        assertEquals(listOf(7, 5), listOf(left.x, left.y))
        assertEquals(listOf(width - right.width - 20, 20), listOf(right.x, right.y))
        // No stroke: only empty and fill pixels, unless anti-aliased.
        assertEquals(setOf(0, 0xFF), alpha(left).map { it.toInt() and 0xFF }.toSet())
        // Anti-aliasing adds edge values other than empty, stroke (0x0A) and fill.
        assertTrue(alpha(right).any { (it.toInt() and 0xFF) !in setOf(0, 0x0A, 0xFF) })
    }

    @Test
    fun blankTextOfAnEnabledOverlayLeavesTheFrameUntouched() {
        show(OsdType.LEFT_TOP to "fine", OsdType.LEFT_BOTTOM to " ")
        val frame = greyFrame()
        val error = assertThrows(Exception::class.java) { OsdHelper.addOsdToYUV(frame, width, height) }
        assertTrue(error.message!!.contains("LEFT_BOTTOM"))
        // The frame stays grey even though LEFT_TOP's text is fine, so nothing is stamped once any
        // enabled overlay fails.
        assertArrayEquals(greyFrame(), frame)
    }

    @Test
    fun pixelsOutsideTheFrameAreSkipped() {
        val width = 48
        val height = 32
        show(OsdType.LEFT_TOP to "wider than the frame", OsdType.RIGHT_TOP to "wider than the frame")
        val frame = greyFrame(width, height)
        OsdHelper.addOsdToYUV(frame, width, height)
        val right = mark(OsdType.RIGHT_TOP, width, height)
        // On a 48-pixel frame the right overlay's x = 48 - width - 20 goes negative, and its
        // off-frame columns must be skipped.
        assertTrue(right.x < 0)
        assertArrayEquals(stamp(greyFrame(width, height), width, height, mark(OsdType.LEFT_TOP, width, height), right), frame)
    }
}
