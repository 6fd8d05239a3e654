/*
 * Maps each packet type to its one-byte wire code; fromCode returns null for unknown bytes, which
 * the stream decoder reports as an error.
 */
package com.aldavel.protocol

enum class PacketType(val code: Byte) {
    VIDEO_CONFIG(0x01),
    VIDEO_FRAME(0x02),
    PONG(0x03),
    AUTH_CHALLENGE(0x04),
    AUTH_RESULT(0x05),
    HELLO(0x10),
    REQUEST_KEYFRAME(0x11),
    TOUCH_EVENT(0x12),
    PING(0x13),
    AUTH_RESPONSE(0x14),
    FRAME_ACK(0x15);

    companion object {
        fun fromCode(code: Byte): PacketType? = entries.firstOrNull { it.code == code }
    }
}
