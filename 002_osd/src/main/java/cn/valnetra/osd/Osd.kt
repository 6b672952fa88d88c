/*
 * Renders a text string into an ALPHA_8 bitmap and hands its pixels, as a direct ByteBuffer, to a
 * Watermark placed in one corner of the video frame. setOsdText can be called from any thread
 * because it only stores the text in an atomic reference. getWatermark reads that text and
 * compares it, and the frame size, with the values from the last render. It re-renders and
 * repositions only when one of them differs. The Watermark and, when large enough, the byte buffer
 * are reused, so callers get the same object back with its fields changed.
 */
package cn.valnetra.osd

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.graphics.createBitmap
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil

open class Osd(var osdType: OsdType) {
    var textSize: Float = 30f
    var strokeWidth: Float = 2f
    var isAntiAlias: Boolean = false
    var vMargin: Int = 20
    var hMargin: Int = 20
    private val paint = Paint()
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * textAtomic holds the most recently requested text, while text holds what was last rendered.
     * A mismatch between them triggers a re-render.
     */
    private val textAtomic = AtomicReference("")
    private var text: String = ""
    private lateinit var watermark: Watermark
    private lateinit var byteBuffer: ByteBuffer
    /**
     * A value of -1 means no position has been computed yet.
     */
    private var mX = -1
    private var mY = -1

    open fun isChanged(videoWidth: Int, videoHeight: Int): Boolean {
        val text = textAtomic.get()
        val videoSizeChanged = this.videoWidth != videoWidth || this.videoHeight != videoHeight
        val textChanged = text != this.text
        return videoSizeChanged || textChanged
    }

    /**
     * As an example, RIGHT_BOTTOM in a 1920x1080 frame with 200x40 text and margins of 20 gives x
     * = 1920 - 220 = 1700 and y = 1080 - 60 = 1020. Other types keep the margin values.
     */
    open fun calculateXY(
        videoWidth: Int,
        videoHeight: Int,
        textWidth: Int,
        textHeight: Int
    ): Pair<Int, Int> {
        var x = hMargin
        var y = vMargin
        when (osdType) {
            OsdType.LEFT_TOP -> {
                x = hMargin
                y = vMargin
            }

            OsdType.LEFT_BOTTOM -> {
                x = hMargin
                y = videoHeight - (textHeight + vMargin)
            }

            OsdType.RIGHT_TOP -> {
                x = videoWidth - (textWidth + hMargin)
                y = vMargin
            }

            OsdType.RIGHT_BOTTOM -> {
                x = videoWidth - (textWidth + hMargin)
                y = videoHeight - (textHeight + vMargin)
            }

            else -> {}
        }
        return Pair(x, y)
    }

    fun setOsdText(text: String) {
        textAtomic.set(text)
    }

    open fun getWatermark(videoWidth: Int, videoHeight: Int): Watermark {
        val changed = isChanged(videoWidth, videoHeight)
        val text = textAtomic.get()
        // Blank text throws before any stored state is touched, so the previous render stays
        // intact.
        if (text.isNullOrBlank()) {
            throw Exception("${osdType}水印文本不能为空")
        }
        if (changed) {
            // This must be recomputed before the fields below are overwritten, or the comparison
            // would always be false.
            val videoSizeChanged = this.videoWidth != videoWidth || this.videoHeight != videoHeight
            this.videoWidth = videoWidth
            this.videoHeight = videoHeight
            this.text = text
            val (byteBuffer, textWidth, textHeight) = generateTextPixelBuffer(text)
            val (x, y) = calculateXY(videoWidth, videoHeight, textWidth, textHeight)
            // Time OSD keeps its horizontal position while only the text changes
            if (mX == -1 || this !is TimeOsd || videoSizeChanged) {
                mX = x
            }
            // Y is recomputed only on the first render or when the frame size changes, for every
            // type.
            if (mY == -1 || videoSizeChanged) {
                mY = y
            }

            if (::watermark.isInitialized) {
                watermark.byteBuffer = byteBuffer
                watermark.width = textWidth
                watermark.height = textHeight
                watermark.x = mX
                watermark.y = mY
            } else {
                // On the first call mX and mY were -1, so x and y equal them here.
                watermark = Watermark(byteBuffer, textWidth, textHeight, x, y)
            }
        }
        return watermark
    }

    private fun generateTextPixelBuffer(text: String): Triple<ByteBuffer, Int, Int> {
        paint.isAntiAlias = isAntiAlias
        paint.textSize = textSize
        // The stroke pass draws a faint outline first, and the fill pass later paints over it. The
        // paint style carries over between calls, so it is set again each time.
        if (strokeWidth > 0) {
            // 描边
            paint.strokeWidth = strokeWidth
            paint.style = Paint.Style.STROKE
            paint.color = 0x0A000000
        }
        // 计算文本的边界
        val metrics = paint.fontMetricsInt
        val textWidth = ceil(paint.measureText(text)).toInt()
        // ascent is negative, so ascent -28 and descent 7 give a height of 35.
        val textHeight = metrics.descent - metrics.ascent
        // 创建位图
        val bitmap = createBitmap(textWidth, textHeight, Bitmap.Config.ALPHA_8)
        // 在位图上绘制文本
        val y = (metrics.leading - metrics.ascent).toFloat()
        val canvas = Canvas(bitmap)

        if (strokeWidth > 0) {
            // 描边
            canvas.drawText(text, 0f, y, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = 0xFF000000.toInt()
        canvas.drawText(text, 0f, y, paint)
        // 将位图转换为像素数据
        // 位图中的每个像素宽度，RGBA_8888为4,Alpha_8为1
        val bytesPerPixel = 1
        // ALPHA_8 stores one byte per pixel, so 200x35 text needs 7000 bytes.
        val bufferSize = bitmap.width * bitmap.height * bytesPerPixel
        if (::byteBuffer.isInitialized) {
            if (byteBuffer.capacity() >= bufferSize) {
                // clear resets position and limit so the existing buffer can be rewritten from the
                // start.
                byteBuffer.clear()
            } else {
                byteBuffer = ByteBuffer.allocateDirect(bufferSize)
            }
        } else {
            byteBuffer = ByteBuffer.allocateDirect(bufferSize)
        }
        bitmap.copyPixelsToBuffer(byteBuffer)
        // flip sets the limit to the bytes written and the position to 0, so readers start at the
        // first pixel.
        byteBuffer.flip()

        return Triple(byteBuffer, bitmap.width, bitmap.height)
    }

}
