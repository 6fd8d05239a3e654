/*
 * Decodes the host's AUTH_CHALLENGE bytes in order: the flag byte, then the length-prefixed nonce,
 * then the length-prefixed salt. It throws TruncatedPayload as soon as a read would run past the
 * end, and ignores any bytes after the salt.
 */
package com.aldavel.protocol

/**
 * AUTH_CHALLENGE payload:
 *   flags: u8 (bit 0 = pairing required)
 *   nonceLength: u8, nonce bytes
 *   saltLength: u8, salt bytes
 */
data class AuthChallengePayload(
    val nonce: ByteArray,
    val salt: ByteArray,
    val requiresPairing: Boolean,
) {
    companion object {
        @Throws(ProtocolException.TruncatedPayload::class)
        fun decode(data: ByteArray): AuthChallengePayload {
            var pos = 0
            fun next(count: Int): ByteArray {
                if (data.size - pos < count) throw ProtocolException.TruncatedPayload()
                return data.copyOfRange(pos, pos + count).also { pos += count }
            }
            val flags = next(1)[0].toInt()
            // Masking reads a length byte as 0..255, so 0x80 gives 128 rather than a negative
            // count.
            val nonce = next(next(1)[0].toInt() and 0xFF)
            val salt = next(next(1)[0].toInt() and 0xFF)
            return AuthChallengePayload(nonce, salt, (flags and 0x01) != 0)
        }
    }
}
