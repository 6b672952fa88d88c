/*
 * Bundles a byte buffer with its width, height and x, y position.
 */
package cn.valnetra.osd

import java.nio.ByteBuffer

data class Watermark(var byteBuffer: ByteBuffer, var width: Int, var height: Int, var x: Int, var y: Int)
