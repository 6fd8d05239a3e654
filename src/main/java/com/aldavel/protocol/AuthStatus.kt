package com.aldavel.protocol

/**
 * AUTH_RESULT status byte. fromCode returns null for any other byte.
 */
enum class AuthStatus(val code: Byte) {
    APPROVED(0x01),
    REJECTED(0x02);

    companion object {
        fun fromCode(code: Byte): AuthStatus? = entries.firstOrNull { it.code == code }
    }
}
