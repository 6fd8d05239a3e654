/*
 * Encodes and decodes a frame acknowledgement as one big-endian 32-bit frame id; decode throws
 * when fewer than four bytes arrive and ignores any bytes past the fourth.
 */
package com.aldavel.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class FrameAckPayload(val frameId: Int) {
    fun encode(): ByteArray {
        return ByteBuffer.allocate(Int.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN)
            .putInt(frameId).array()
    }

    companion object {
        @Throws(ProtocolException.TruncatedPayload::class)
        fun decode(data: ByteArray): FrameAckPayload {
            if (data.size < Int.SIZE_BYTES) throw ProtocolException.TruncatedPayload()
            return FrameAckPayload(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).int)
        }
    }
}
