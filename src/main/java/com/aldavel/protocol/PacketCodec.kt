/*
 * Builds one wire packet: a 15-byte big-endian header of magic, type code, payload length and
 * microsecond timestamp, followed directly by the payload.
 */
package com.aldavel.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

object PacketCodec {
    fun encode(type: PacketType, timestampUs: Long, payload: ByteArray): ByteArray {
        val buf = ByteBuffer.allocate(PacketHeader.SIZE + payload.size).order(ByteOrder.BIG_ENDIAN)
        buf.putShort(PacketHeader.MAGIC)
        buf.put(type.code)
        buf.putInt(payload.size)
        buf.putLong(timestampUs)
        buf.put(payload)
        return buf.array()
    }
}
