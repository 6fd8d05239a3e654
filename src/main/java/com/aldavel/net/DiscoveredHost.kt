/*
 * Immutable value pairing a display name with a host string and port.
 */
package com.aldavel.net

data class DiscoveredHost(
    val name: String,
    val host: String,
    val port: Int,
)
