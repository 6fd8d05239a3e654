package com.aldavel.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** VIDEO_FRAME payload. */
data class VideoFramePayload(
    val frameId: Int,
    val isKeyframe: Boolean,
    val annexBData: ByteArray, // Annex B format frame data
) {
    companion object {
        @Throws(ProtocolException.TruncatedPayload::class)
        fun decode(data: ByteArray): VideoFramePayload {
            // The header is a 4-byte big-endian frameId plus one flags byte. The remainder is
            // frame data and may be empty.
            if (data.size < 5) throw ProtocolException.TruncatedPayload()
            val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            // Read signed, so ids above 0x7FFFFFFF come out negative.
            val frameId = bb.int
            val flags = bb.get().toInt()
            val frameData = data.copyOfRange(5, data.size)
            // Bit 0 of the flags byte marks a keyframe
            return VideoFramePayload(frameId, (flags and 0x01) != 0, frameData)
        }
    }
}
