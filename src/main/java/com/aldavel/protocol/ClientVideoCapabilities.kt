package com.aldavel.protocol

/** Decoder and panel capabilities sent in HELLO. */
data class ClientVideoCapabilities(
    val supportsHEVC: Boolean,
    val supportsLowLatency: Boolean,
    val maxFpsAt2944x1840HEVC: Int,
    val maxFpsAt2944x1840H264: Int,
    val maxFpsAt1920x1200HEVC: Int,
    val maxFpsAt1920x1200H264: Int,
    val panelWidth: Int,
    val panelHeight: Int,
    val panelMaxHz: Int,
)
