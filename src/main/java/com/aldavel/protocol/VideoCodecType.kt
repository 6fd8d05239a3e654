/*
 * Maps the one-byte wire code to a codec, giving null for unknown codes.
 */
package com.aldavel.protocol

enum class VideoCodecType(val code: Byte) {
    H264(0x01),
    HEVC(0x02);

    companion object {
        fun fromCode(code: Byte): VideoCodecType? = entries.firstOrNull { it.code == code }
    }
}
