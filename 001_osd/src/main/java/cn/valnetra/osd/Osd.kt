/*
 * Renders a text string into an ALPHA_8 bitmap, copies its pixels into a direct ByteBuffer and
 * places the result on the frame by corner type and margins. getWatermark is the per-frame entry
 * point. It compares the frame size and the latest text from setOsdText with the last rendered
 * ones, and re-renders only on a difference, updating one Watermark object in place. The pixel
 * buffer is reused while its capacity suffices, so the returned Watermark shares it and its
 * contents change with each re-render.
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
    /** 字号 */
    var textSize = 30f
    /** 文字描边 */
    var strokeWidth = 2f
    /** 是否抗锯齿 */
    var isAntiAlias = false
    /** 上下边距 */
    var vMargin = 20
    /** 左右边距 */
    var hMargin = 20

    private val paint = Paint()

    /** 当前画布宽 */
    private var videoWidth = 0
    /** 当前画布高 */
    private var videoHeight = 0

    /** 当前水印文本 */
    private val textAtomic = AtomicReference("")
    /** 当前水印文本 */
    private var text = ""

    private lateinit var watermark: Watermark

    /** 文本转位图后的像素buffer */
    private lateinit var byteBuffer: ByteBuffer

    /**
     * 画布是否有变化，或者文本是否有变化
     */
    open fun isChanged(videoWidth: Int, videoHeight: Int): Boolean {
        val text = textAtomic.get()
        return (this.videoWidth != videoWidth || this.videoHeight != videoHeight)
                || text != this.text
    }

    /**
     * 此方法可单独override
     */
    open fun calculateXY(videoWidth: Int, videoHeight: Int, textWidth: Int, textHeight: Int): Pair<Int, Int> {
        var x = hMargin
        var y = vMargin
        when (osdType) {
            OsdType.LEFT_TOP -> { x = hMargin; y = vMargin }
            OsdType.LEFT_BOTTOM -> { x = hMargin; y = videoHeight - (textHeight + vMargin) }
            OsdType.RIGHT_TOP -> { x = videoWidth - (textWidth + hMargin); y = vMargin }
            OsdType.RIGHT_BOTTOM -> { x = videoWidth - (textWidth + hMargin); y = videoHeight - (textHeight + vMargin) }
            else -> {}
        }
        return Pair(x, y)
    }

    fun setOsdText(text: String) {
        textAtomic.set(text)
    }

    /**
     * 获取水印
     */
    open fun getWatermark(videoWidth: Int, videoHeight: Int): Watermark {
        val isChanged = isChanged(videoWidth, videoHeight)
        val text = textAtomic.get()
        // Checked on every call, so a blank text throws even when nothing changed.
        if (text.isNullOrBlank()) throw Exception("${osdType}水印文本不能为空")
        if (isChanged) {
            this.videoWidth = videoWidth
            this.videoHeight = videoHeight
            this.text = text
            val (buffer, w, h) = generateTextPixelBuffer(text)
            val (x, y) = calculateXY(videoWidth, videoHeight, w, h)
            if (::watermark.isInitialized) {
                watermark.byteBuffer = buffer
                watermark.width = w
                watermark.height = h
                watermark.x = x
                watermark.y = y
            } else {
                // Created on the first change only. Later changes mutate this same object, so a
                // caller holding it sees new pixels and positions.
                watermark = Watermark(byteBuffer = buffer, width = w, height = h, x = x, y = y)
            }
        }
        return watermark
    }

    /**
     * 水印文本 转 像素数据
     */
    private fun generateTextPixelBuffer(text: String): Triple<ByteBuffer, Int, Int> {
        paint.isAntiAlias = isAntiAlias
        paint.textSize = textSize
        if (strokeWidth > 0) {
            paint.strokeWidth = strokeWidth // 描边宽度
            paint.style = Paint.Style.STROKE
            paint.color = 0x0A000000 // 10:透明度极低，接近透明 000000:描边颜色黑色
        }
        val metrics = paint.fontMetricsInt
        val textWidth = ceil(paint.measureText(text)).toInt()
        val textHeight = metrics.descent - metrics.ascent

        // 透明画布
        val bitmap = createBitmap(textWidth, textHeight, Bitmap.Config.ALPHA_8)
        // Ascent is negative, so ascent -28, descent 7 and leading 0 give a 35-pixel-high bitmap
        // with the baseline at 28.
        val baseline = (metrics.leading - metrics.ascent).toFloat()
        val canvas = Canvas(bitmap)
        if (strokeWidth > 0) {
            canvas.drawText(text, 0f, baseline, paint) // 有描边
        }
        // The paint is left in fill style after every render, so the stroke branch must set STROKE
        // again each time.
        paint.style = Paint.Style.FILL
        paint.color = 0xFF000000.toInt()
        canvas.drawText(text, 0f, baseline, paint)

        // 获取像素数据
        val bufferSize = bitmap.width * bitmap.height * 1 // ALPHA_8=1字节/像素
        // The returned buffer is this field itself, so reusing it overwrites the pixels that the
        // previous Watermark points at.
        if (::byteBuffer.isInitialized) {
            if (byteBuffer.capacity() >= bufferSize) {
                byteBuffer.clear() // 清空复用
            } else {
                byteBuffer = ByteBuffer.allocateDirect(bufferSize)
            }
        } else {
            byteBuffer = ByteBuffer.allocateDirect(bufferSize)
        }
        bitmap.copyPixelsToBuffer(byteBuffer)
        byteBuffer.flip() // 翻转缓冲区，确保JNI读取从起始位置读
        return Triple(byteBuffer, bitmap.width, bitmap.height)
    }
}
