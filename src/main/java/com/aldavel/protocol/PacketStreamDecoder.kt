/*
 * Reassembles packets from a chunked byte stream. Append copies each chunk into a growable buffer,
 * then parses headers at readPos and emits every packet whose payload has fully arrived, leaving
 * partial data for the next call. Bytes between readPos and writePos are unconsumed input. A bad
 * magic, an unknown type or an out-of-range length discards all buffered bytes and throws.
 */
package com.aldavel.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

class PacketStreamDecoder {
    private var buffer = ByteArray(64 * 1024)
    private var readPos = 0
    private var writePos = 0

    @Throws(
        ProtocolException.InvalidMagic::class,
        ProtocolException.PayloadTooLarge::class,
        ProtocolException.UnknownPacketType::class
    )
    /**
     * Only the first length bytes of chunk are copied; a zero or negative length skips copying and
     * just parses data already buffered.
     */
    fun append(chunk: ByteArray, length: Int = chunk.size): List<Packet> {
        if (length > 0) {
            ensureCapacity(length)
            System.arraycopy(chunk, 0, buffer, writePos, length)
            writePos += length
        }
        val out = mutableListOf<Packet>()
        while (true) {
            if (writePos - readPos < PacketHeader.SIZE) break
            val bb = ByteBuffer.wrap(buffer, readPos, PacketHeader.SIZE).order(ByteOrder.BIG_ENDIAN)
            val magic = bb.short
            if (magic != PacketHeader.MAGIC) {
                reset()
                throw ProtocolException.InvalidMagic()
            }
            val rawType = bb.get()
            val type = PacketType.fromCode(rawType)
            if (type == null) {
                reset()
                throw ProtocolException.UnknownPacketType(rawType)
            }
            val payloadLen = bb.int
            if (payloadLen < 0 || payloadLen > PacketHeader.MAX_PAYLOAD_LENGTH) {
                reset()
                throw ProtocolException.PayloadTooLarge(payloadLen)
            }
            val timestampUs = bb.long
            val totalSize = PacketHeader.SIZE + payloadLen
            // The header is reread on later calls until the payload is complete, because readPos
            // moves only past a whole packet.
            if (writePos - readPos < totalSize) break
            val payload = buffer.copyOfRange(readPos + PacketHeader.SIZE, readPos + totalSize)
            out.add(Packet(PacketHeader(type, payloadLen, timestampUs), payload))
            readPos += totalSize
        }
        // Once everything is consumed the positions rewind to zero; otherwise leftovers are moved
        // to the front after more than half the array has been read.
        if (readPos == writePos) {
            readPos = 0
            writePos = 0
        } else if (readPos > buffer.size / 2) {
            val remaining = writePos - readPos
            System.arraycopy(buffer, readPos, buffer, 0, remaining)
            readPos = 0
            writePos = remaining
        }
        return out
    }

    private fun ensureCapacity(extra: Int) {
        val remaining = writePos - readPos
        // Tail space is used first, then in-place compaction, then doubling until remaining plus
        // extra fits; a 64 KiB buffer holding 10 KiB that needs 120 KiB grows to 256 KiB.
        if (buffer.size - writePos >= extra) return
        if (buffer.size - remaining >= extra) {
            System.arraycopy(buffer, readPos, buffer, 0, remaining)
            readPos = 0
            writePos = remaining
            return
        }
        var newCap = buffer.size * 2
        while (newCap < remaining + extra) newCap *= 2
        val grown = ByteArray(newCap)
        System.arraycopy(buffer, readPos, grown, 0, remaining)
        buffer = grown
        readPos = 0
        writePos = remaining
    }

    private fun reset() {
        readPos = 0
        writePos = 0
    }
}
