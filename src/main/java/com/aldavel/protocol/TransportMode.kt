/*
 * Wire codes for the link type, one byte per mode.
 */
package com.aldavel.protocol

enum class TransportMode(val code: Byte) {
    USB(0x01),
    WIFI(0x02),
}
