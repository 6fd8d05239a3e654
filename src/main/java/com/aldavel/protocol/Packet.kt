/*
 * Pairs a parsed header with its payload bytes, overriding equality, hash and string so that
 * packets compare by array contents rather than by array identity.
 */
package com.aldavel.protocol

data class Packet(val header: PacketHeader, val payload: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Packet) return false
        return header == other.header && payload.contentEquals(other.payload)
    }
    override fun hashCode(): Int = 31 * header.hashCode() + payload.contentHashCode()
    override fun toString(): String = "Packet(header=$header, payload=${payload.contentToString()})"
}
