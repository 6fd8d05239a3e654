/*
 * Sealed set of framing and payload errors so callers can match every case; the unknown-type and
 * oversized-payload errors carry the offending value.
 */
package com.aldavel.protocol

sealed class ProtocolException(message: String) : Exception(message) {
    class InvalidMagic : ProtocolException("Invalid packet magic")
    class UnknownPacketType(val raw: Byte) : ProtocolException("Unknown packet type: ${raw.toInt()}")
    class PayloadTooLarge(val size: Int) : ProtocolException("Payload too large: $size")
    class TruncatedPayload : ProtocolException("Truncated payload")
}
