/*
 * Checks the protocol codecs on hand-built bytes. It covers challenge parsing and truncation,
 * PacketStreamDecoder joining split reads, splitting joined ones and recovering after a bad
 * header. It also checks the payload decoders on short or unknown input.
 */
package com.aldavel.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    /**
     * Every packet here has timestamp 42, which the stream test checks comes back intact.
     */
    private fun packet(type: PacketType, payload: ByteArray) = PacketCodec.encode(type, 42L, payload)

    @Test
    fun authChallengeDecodesAndRejectsShortData() {
        // Trace: flags 0x01 sets pairing, length 2 takes nonce [7, 8], and length 3 takes salt [4,
        // 5, 6].
        val data = byteArrayOf(0x01, 2, 7, 8, 3, 4, 5, 6)
        val challenge = AuthChallengePayload.decode(data)
        assertTrue(challenge.requiresPairing)
        assertArrayEquals(byteArrayOf(7, 8), challenge.nonce)
        assertArrayEquals(byteArrayOf(4, 5, 6), challenge.salt)
        assertEquals(false, AuthChallengePayload.decode(byteArrayOf(0x02, 0, 0)).requiresPairing)
        // Each cut ends mid-field: 0 lacks the flags, 1 the nonce length, 3 has one of two nonce
        // bytes, 4 lacks the salt length, and 7 has two of three salt bytes.
        for (size in listOf(0, 1, 3, 4, 7)) {
            assertThrows(ProtocolException.TruncatedPayload::class.java) { AuthChallengePayload.decode(data.copyOf(size)) }
        }
    }

    @Test
    fun streamDecoderJoinsSplitPacketsAndSeparatesJoinedOnes() {
        val first = packet(PacketType.PONG, ByteArray(0))
        val second = packet(PacketType.VIDEO_FRAME, ByteArray(300) { it.toByte() })
        val bytes = first + second
        val decoder = PacketStreamDecoder()
        // Ten bytes give no packet yet; they stay buffered for the next append.
        assertEquals(emptyList<Packet>(), decoder.append(bytes.copyOfRange(0, 10)))
        val out = decoder.append(bytes.copyOfRange(10, 40)) + decoder.append(bytes.copyOfRange(40, bytes.size))
        assertEquals(listOf(PacketType.PONG, PacketType.VIDEO_FRAME), out.map { it.header.type })
        assertArrayEquals(ByteArray(300) { it.toByte() }, out[1].payload)
        assertEquals(42L, out[1].header.timestampUs)
    }

    @Test
    fun streamDecoderRejectsBrokenHeadersAndStartsAfresh() {
        val decoder = PacketStreamDecoder()
        val good = packet(PacketType.PONG, ByteArray(0))
        assertThrows(ProtocolException.InvalidMagic::class.java) { decoder.append(ByteArray(15) { 0x7F }) }
        assertEquals(1, decoder.append(good).size)
        // Each bad copy overwrites one header byte of a good packet.
        val unknown = good.copyOf().also { it[2] = 0x66 }
        assertThrows(ProtocolException.UnknownPacketType::class.java) { decoder.append(unknown) }
        val huge = good.copyOf().also { it[3] = 0x7F }
        assertThrows(ProtocolException.PayloadTooLarge::class.java) { decoder.append(huge) }
        // A good packet decodes right after each error, so a failed append leaves no broken bytes
        // behind.
        assertEquals(1, decoder.append(good).size)
    }

    @Test
    fun payloadsRejectShortOrUnknownData() {
        assertThrows(ProtocolException.TruncatedPayload::class.java) { VideoConfigPayload.decode(ByteArray(5)) }
        assertThrows(ProtocolException.TruncatedPayload::class.java) { VideoConfigPayload.decode(byteArrayOf(9, 0, 1, 0, 1, 30)) }
        assertThrows(ProtocolException.TruncatedPayload::class.java) { VideoFramePayload.decode(ByteArray(4)) }
        val touch = TouchEventPayload(TouchAction.SCROLL, 0.5f, 0.25f, 1f, -2f, ScrollPhase.CHANGED)
        assertEquals(touch, TouchEventPayload.decode(touch.encode()))
        assertThrows(ProtocolException.TruncatedPayload::class.java) { TouchEventPayload.decode(ByteArray(18)) }
        // 0x00 is neither status code, so fromCode gives null.
        assertEquals(null, AuthStatus.fromCode(0x00))
    }
}
