/*
 * Parses video configuration: a codec byte, unsigned 16-bit width and height, an unsigned 8-bit
 * fps, then the remaining bytes as parameter sets.
 */
package com.aldavel.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** VIDEO_CONFIG payload. */
data class VideoConfigPayload(
    val codec: VideoCodecType,
    val width: Int,
    val height: Int,
    val fps: Int,
    val parameterSets: ByteArray,
) {
    companion object {
        @Throws(ProtocolException.TruncatedPayload::class)
        fun decode(data: ByteArray): VideoConfigPayload {
            if (data.size < 6) throw ProtocolException.TruncatedPayload()
            val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            val codec = VideoCodecType.fromCode(bb.get()) ?: throw ProtocolException.TruncatedPayload()
            // Masking with 0xFFFF reads the short as unsigned, so 0xF000 gives 61440 rather than
            // -4096.
            val w = bb.short.toInt() and 0xFFFF
            val h = bb.short.toInt() and 0xFFFF
            val fps = bb.get().toInt() and 0xFF
            // With exactly 6 bytes, parameterSets is an empty array.
            val ps = data.copyOfRange(6, data.size)
            return VideoConfigPayload(codec, w, h, fps, ps)
        }
    }
}
