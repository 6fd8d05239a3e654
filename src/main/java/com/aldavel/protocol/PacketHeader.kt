/*
 * Holds a decoded packet header along with the magic, size and payload limit used by the encoder
 * and the stream decoder.
 */
package com.aldavel.protocol

data class PacketHeader(
    val type: PacketType,
    val payloadLength: Int,
    val timestampUs: Long
) {
    companion object {
        const val MAGIC: Short = 0x5444
        const val SIZE: Int = 15
        const val MAX_PAYLOAD_LENGTH: Int = 4 * 1024 * 1024
    }
}
