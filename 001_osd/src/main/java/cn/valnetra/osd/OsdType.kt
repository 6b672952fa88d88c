/*
 * Keys each watermark slot, with one Osd and one flag per value.
 */
package cn.valnetra.osd

/**
 * 左上、右上、左下、右下、时间、随机位置
 */
enum class OsdType {
    LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, TIME, RANDOM
}
