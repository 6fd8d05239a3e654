/*
 * Converts a touch event to and from a fixed 18-byte big-endian record: a one-byte action code,
 * four 32-bit floats for position and delta, then a one-byte scroll-phase code.
 */
package com.aldavel.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * TOUCH_EVENT payload codec (18 bytes BE):
 *   action: u8
 *   x: f32, y: f32, dx: f32, dy: f32
 *   scrollPhase: u8
 */
data class TouchEventPayload(
    val action: TouchAction,
    val x: Float,
    val y: Float,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val scrollPhase: ScrollPhase = ScrollPhase.NONE,
) {
    fun encode(): ByteArray {
        // The record is 1 + 4×4 + 1 = 18 bytes, so the buffer is filled exactly and array()
        // returns the whole record.
        val bb = ByteBuffer.allocate(18).order(ByteOrder.BIG_ENDIAN)
        bb.put(action.code)
        bb.putFloat(x)
        bb.putFloat(y)
        bb.putFloat(dx)
        bb.putFloat(dy)
        bb.put(scrollPhase.code)
        return bb.array()
    }

    companion object {
        @Throws(ProtocolException.TruncatedPayload::class)
        fun decode(data: ByteArray): TouchEventPayload {
            // Only a minimum length is checked, so any bytes after offset 18 are ignored.
            if (data.size < 18) throw ProtocolException.TruncatedPayload()
            val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            // Arguments run in order, so each get reads the fields in the order encode writes
            // them; an unknown action or phase code also throws TruncatedPayload.
            return TouchEventPayload(
                action = TouchAction.fromCode(bb.get()) ?: throw ProtocolException.TruncatedPayload(),
                x = bb.getFloat(),
                y = bb.getFloat(),
                dx = bb.getFloat(),
                dy = bb.getFloat(),
                scrollPhase = ScrollPhase.fromCode(bb.get()) ?: throw ProtocolException.TruncatedPayload(),
            )
        }
    }
}
