package cn.valnetra.osd

/**
 * A watermark that bounces around the frame, advancing one step every 300 ms.
 */
class RandomOsd : Osd(OsdType.RANDOM) {
    private var startTime = 0L
    override fun getWatermark(videoWidth: Int, videoHeight: Int): Watermark {
        val watermark = super.getWatermark(videoWidth, videoHeight)
        // xPos -1 means no position yet. Start at a quarter of the frame and pick a random
        // non-zero direction.
        if (xPos == -1) {
            xPos = videoWidth / 4
            yPos = videoHeight / 4
            val (dx, dy) = randomDir(0, 0, false, false)
            this.dx = dx
            this.dy = dy
            // 不同尺寸速度一致
            if (videoWidth in 1280..<1920) {
                speed = 2
                this.dx = 2
                this.dy = 2
            } else if (videoWidth >= 1920) {
                speed = 3
                this.dx = 3
                this.dy = 3
            }
        }
        if (System.currentTimeMillis() - startTime >= 300) {
            startTime = System.currentTimeMillis()
            updatePosition(videoWidth, videoHeight, watermark.width, watermark.height)
        }
        // Between steps, x and y keep the last step's position, also after a text change has
        // placed the shared Watermark by calculateXY.
        watermark.x = xPos
        watermark.y = yPos
        return watermark
    }

    private var xPos = -1
    private var yPos = -1

    private var dx = 1
    private var dy = 1
    /** Pixels per step on each moving axis, set with the first position and kept after bounces. */
    private var speed = 1

    private fun updatePosition(videoWidth: Int, videoHeight: Int, textWidth: Int, textHeight: Int) {
        xPos += dx
        yPos += dy

        var overX = false
        var overY = false

        val maxX = videoWidth - hMargin - textWidth
        val minX = hMargin
        if (xPos <= minX) {
            xPos = minX
            overX = true
        } else if (xPos >= maxX) {
            xPos = maxX
            overX = true
        }

        // The vertical band keeps a text-height plus 6 px gap from both edges. For example, 1080
        // high with 36 px text and a 20 px margin gives y in 62..982.
        val minY = vMargin + textHeight + 6
        val maxY = videoHeight - textHeight * 2 - vMargin - 6
        if (yPos <= minY) {
            yPos = minY
            overY = true
        } else if (yPos >= maxY) {
            yPos = maxY
            overY = true
        }

        // On hitting an edge, the axis that hit is forced to change direction, at the same speed.
        if (overX || overY) {
            val (dx, dy) = randomDir(this.dx / speed, this.dy / speed, overX, overY)
            this.dx = dx * speed
            this.dy = dy * speed
        }
    }

    /**
     * Each component is -1, 0 or 1. It retries until the direction is not (0,0), differs from the
     * current one, and changes every flagged axis.
     */
    private fun randomDir(dx: Int, dy: Int, dontDxSame: Boolean, dontDySame: Boolean): Pair<Int, Int> {
        val newDx = (Math.random() * 3).toInt() - 1
        val newDy = (Math.random() * 3).toInt() - 1
        if (newDx == 0 && newDy == 0
            || newDx == dx && newDy == dy
            || dontDxSame && newDx == dx
            || dontDySame && newDy == dy) {
            return randomDir(dx, dy, dontDxSame, dontDySame)
        }
        return Pair(newDx, newDy)
    }
}
