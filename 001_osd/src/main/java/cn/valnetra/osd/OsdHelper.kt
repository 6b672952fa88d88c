/*
 * Owns one Osd and one enabled flag per OsdType and forwards style setters to one or all of them.
 * On each frame it collects the enabled watermarks and hands them, together with the YUV array, to
 * the native addOsd. Watermark fields are unpacked into parallel preallocated arrays, so native
 * code receives buffers, positions and sizes by index. All state lives in this singleton and is
 * reused across calls. An enabled type must have non-blank text set before addOsdToYUV, since
 * getWatermark throws otherwise.
 */
package cn.valnetra.osd

import java.nio.ByteBuffer
import java.text.DateFormat

object OsdHelper {
    /**
     * Six slots, one per OsdType. Each enabled type adds at most one watermark per frame, so the
     * arrays are never indexed past their size.
     */
    private const val DEFAULT_SIZE = 6 // 时间1、左上1、左下1、右上1、右下1、感染点1
    private val watermarks = mutableListOf<Watermark>()
    private val watermarkBufferArr = Array<ByteBuffer?>(DEFAULT_SIZE) {null}
    private val watermarkXArr = IntArray(DEFAULT_SIZE)
    private val watermarkYArr = IntArray(DEFAULT_SIZE)
    private val watermarkWidthArr = IntArray(DEFAULT_SIZE)
    private val watermarkHeightArr = IntArray(DEFAULT_SIZE)

    /**
     * Every OsdType value is a key here, so the !! lookups in this object do not fail.
     */
    private val osdMap = mutableMapOf(
        // 时间
        OsdType.TIME to TimeOsd(),
        // 左上
        OsdType.LEFT_TOP to Osd(OsdType.LEFT_TOP),
        // 左下
        OsdType.LEFT_BOTTOM to Osd(OsdType.LEFT_BOTTOM),
        // 右上
        OsdType.RIGHT_TOP to Osd(OsdType.RIGHT_TOP),
        // 右下
        OsdType.RIGHT_BOTTOM to Osd(OsdType.RIGHT_BOTTOM),
        // 随机感染点
        OsdType.RANDOM to RandomOsd(),
    )
    // 是否启用水印
    private val enabledMap = mutableMapOf<OsdType, Boolean>(
        OsdType.TIME to false,
        OsdType.LEFT_TOP to false,
        OsdType.LEFT_BOTTOM to false,
        OsdType.RIGHT_TOP to false,
        OsdType.RIGHT_BOTTOM to false,
        OsdType.RANDOM to false,
    )

    /** 设置Osd文字 */
    fun setOsdText(osdType: OsdType, text: String) {
        // Only stores the text. Rendering happens in the next addOsdToYUV call where the text
        // differs from the last one rendered.
        osdMap[osdType]!!.setOsdText(text)
    }

    /** 设置Osd是否启用 */
    fun setOsdEnabled(osdType: OsdType, enabled: Boolean) {
        enabledMap[osdType] = enabled
    }

    /**
     * 字号
     * osdType不传则全部生效
     */
    fun setOsdTextSize(
        textSize: Float,
        osdType: OsdType? = null,
    ) {
        if (osdType == null) {
            osdMap.values.forEach {
                it.textSize = textSize
            }
        } else {
            osdMap[osdType]!!.textSize = textSize
        }
    }

    /**
     * 文字描边，默认描边，不描边为0
     * osdType不传则全部生效
     */
    fun setOsdStrokeWidth(
        strokeWidth: Float,
        osdType: OsdType? = null,
    ) {
        if (osdType == null) {
            osdMap.values.forEach {
                it.strokeWidth = strokeWidth
            }
        } else {
            osdMap[osdType]!!.strokeWidth = strokeWidth
        }
    }

    fun setOsdIsAntiAlias(
        isAntiAlias: Boolean,
        osdType: OsdType? = null,
    ) {
        if (osdType == null) {
            osdMap.values.forEach {
                it.isAntiAlias = isAntiAlias
            }
        } else {
            osdMap[osdType]!!.isAntiAlias = isAntiAlias
        }
    }

    /**
     * 设置四边边距
     * osdType不传则全部生效
     */
    fun setOsdMargin(
        vMargin: Int,
        hMargin: Int,
        osdType: OsdType? = null,
    ) {
        if (osdType == null) {
            osdMap.values.forEach {
                it.vMargin = vMargin
                it.hMargin = hMargin
            }
        } else {
            osdMap[osdType]!!.vMargin = vMargin
            osdMap[osdType]!!.hMargin = hMargin
        }
    }

    /** 设置时间显示位置 */
    fun setTimeLocation(osdType: OsdType) {
        // Changes only where the time text is placed by calculateXY. It stays under the TIME key
        // in both maps, and the move shows at the next re-render.
        osdMap[OsdType.TIME]!!.osdType = osdType
    }

    /** 设置时间格式 */
    fun setTimeDateFormat(dateFormat: DateFormat) {
        (osdMap[OsdType.TIME] as TimeOsd).dateFormat = dateFormat
    }

    /**
     * 将水印画到视频yuv数据上
     */
    fun addOsdToYUV(yuvArr: ByteArray, videoWidth: Int, videoHeight: Int) {
        // Cleared each frame. The order of the adds fixes the index order passed to native code:
        // time, then the four corners, then random.
        watermarks.clear()
        if (enabledMap[OsdType.TIME] == true) {
            watermarks.add(getOsd(OsdType.TIME).getWatermark(videoWidth, videoHeight))
        }
        if (enabledMap[OsdType.LEFT_TOP] == true) {
            watermarks.add(getOsd(OsdType.LEFT_TOP).getWatermark(videoWidth, videoHeight))
        }
        if (enabledMap[OsdType.LEFT_BOTTOM] == true) {
            watermarks.add(getOsd(OsdType.LEFT_BOTTOM).getWatermark(videoWidth, videoHeight))
        }
        if (enabledMap[OsdType.RIGHT_TOP] == true) {
            watermarks.add(getOsd(OsdType.RIGHT_TOP).getWatermark(videoWidth, videoHeight))
        }
        if (enabledMap[OsdType.RIGHT_BOTTOM] == true) {
            watermarks.add(getOsd(OsdType.RIGHT_BOTTOM).getWatermark(videoWidth, videoHeight))
        }
        if (enabledMap[OsdType.RANDOM] == true) {
            watermarks.add(getOsd(OsdType.RANDOM).getWatermark(videoWidth, videoHeight))
        }
        // Only the first watermarkCount array entries are refreshed by this call. Entries past it
        // keep values from earlier frames.
        val watermarkCount = watermarks.size
        watermarks.forEachIndexed { index, watermark ->
            watermarkBufferArr[index] = watermark.byteBuffer
            watermarkXArr[index] = watermark.x
            watermarkYArr[index] = watermark.y
            watermarkWidthArr[index] = watermark.width
            watermarkHeightArr[index] = watermark.height
        }
        // Called even when nothing is enabled, with a count of 0.
        OsdJni.addOsd(
            videoWidth, videoHeight, yuvArr,
            watermarkBufferArr, watermarkCount, watermarkXArr, watermarkYArr,
            watermarkWidthArr, watermarkHeightArr
        )
    }

    /** 获取Osd */
    fun getOsd(osdType: OsdType): Osd {
        return osdMap[osdType]!!
    }
}
