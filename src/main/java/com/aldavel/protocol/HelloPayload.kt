/*
 * Serialises a hello message into a compact layout: a mode byte, length-prefixed UTF-8 id and
 * name, a capability flag byte, four frame-rate bytes, big-endian 16-bit panel width and height,
 * then a refresh-rate byte.
 */
package com.aldavel.protocol

import java.io.ByteArrayOutputStream
import java.io.IOException

data class HelloPayload(
    val transportMode: TransportMode,
    val deviceId: String,
    val deviceName: String,
    val capabilities: ClientVideoCapabilities
) {
    @Throws(IOException::class)
    fun encode(): ByteArray {
        // Both strings are cut to 255 bytes so each length fits the single prefix byte written
        // before it.
        val idBytes = deviceId.toByteArray(Charsets.UTF_8).take(255).toByteArray()
        val nameBytes = deviceName.toByteArray(Charsets.UTF_8).take(255).toByteArray()
        val out = ByteArrayOutputStream()
        out.write(transportMode.code.toInt())
        out.write(idBytes.size)
        out.write(idBytes)
        out.write(nameBytes.size)
        out.write(nameBytes)
        // Bit 0 marks HEVC and bit 1 low latency, so both true gives 0x03.
        var caps = 0
        if (capabilities.supportsHEVC) caps = caps or 0x01
        if (capabilities.supportsLowLatency) caps = caps or 0x02
        out.write(caps)
        out.write(capabilities.maxFpsAt2944x1840HEVC.coerceIn(0, 255))
        out.write(capabilities.maxFpsAt2944x1840H264.coerceIn(0, 255))
        out.write(capabilities.maxFpsAt1920x1200HEVC.coerceIn(0, 255))
        out.write(capabilities.maxFpsAt1920x1200H264.coerceIn(0, 255))
        // Width and height keep only their low 16 bits, high byte first; 2944 is written as 0x0B
        // then 0x80.
        out.write((capabilities.panelWidth shr 8) and 0xFF)
        out.write(capabilities.panelWidth and 0xFF)
        out.write((capabilities.panelHeight shr 8) and 0xFF)
        out.write(capabilities.panelHeight and 0xFF)
        // The refresh rate is clamped to 30 through 240, so 0 is sent as 30.
        out.write(capabilities.panelMaxHz.coerceIn(30, 240))
        return out.toByteArray()
    }
}
