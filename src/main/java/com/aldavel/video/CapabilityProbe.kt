/*
 * Builds the client's video capability report from two sources: the first hardware decoders for
 * HEVC and H.264 found in MediaCodecList, and the display's highest-refresh mode. The decoders
 * decide HEVC support, the low-latency flag and the frame rates each codec can sustain at panel
 * size and at 1920x1200. The display mode decides panel size and maximum refresh rate, with fixed
 * defaults when it cannot be read.
 */
package com.aldavel.video

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaFormat
import android.view.Display
import com.aldavel.protocol.ClientVideoCapabilities
import kotlin.math.roundToInt

object CapabilityProbe {
    // Đọc thông số panel qua DisplayManager, rơi về giá trị mặc định nếu lỗi.
    fun probe(context: Context): ClientVideoCapabilities {
        val mgr = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
        val hevc = hardwareDecoderFor(mgr, MediaFormat.MIMETYPE_VIDEO_HEVC)
        val h264 = hardwareDecoderFor(mgr, MediaFormat.MIMETYPE_VIDEO_AVC)
        val supportsHevc = hevc != null
        val refCodec = hevc ?: h264
        // Low latency is read from the HEVC decoder when one exists, otherwise from the H.264 one;
        // with neither it is false.
        val lowLatency = refCodec?.let {
            val mime = if (hevc != null) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
            it.getCapabilitiesForType(mime).isFeatureSupported(
                android.media.MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency
            )
        } ?: false

        var panelW = 2944
        var panelH = 1840
        var panelMaxHz = 120
        try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
            if (display != null) {
                // The mode with the highest refresh rate is used, so a panel with 60 and 120 Hz
                // modes reports 120 even while running at 60. The longer side becomes the width,
                // so the result does not depend on rotation. A 59.94 Hz mode rounds to 60, and
                // rates outside 60..240 are clamped.
                val bestMode = display.supportedModes.maxByOrNull { it.refreshRate }
                    ?: display.mode
                panelW = maxOf(bestMode.physicalWidth, bestMode.physicalHeight)
                panelH = minOf(bestMode.physicalWidth, bestMode.physicalHeight)
                panelMaxHz = bestMode.refreshRate.roundToInt().coerceIn(60, 240)
            }
        } catch (_: Throwable) {
            // giữ nguyên giá trị mặc định
        }

        // Panel từ 2200px trở lên: probe ở kích thước panel; nhỏ hơn thì probe ở 2944x1840.
        val probeW = if (panelW >= 2200) panelW else 2944
        val probeH = if (panelW >= 2200) panelH else 1840
        // Both probe sizes depend on panelW alone: a 2560x1600 panel is probed at 2560x1600, and a
        // 1920x1200 panel at the 2944x1840 fallback. The third and fourth rates are always
        // measured at 1920x1200.
        return ClientVideoCapabilities(
            supportsHevc,
            lowLatency,
            maxSupportedFps(hevc, MediaFormat.MIMETYPE_VIDEO_HEVC, probeW, probeH),
            maxSupportedFps(h264, MediaFormat.MIMETYPE_VIDEO_AVC, probeW, probeH),
            maxSupportedFps(hevc, MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1200),
            maxSupportedFps(h264, MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1200),
            panelW,
            panelH,
            panelMaxHz
        )
    }

    /**
     * Returns the first decoder, in list order, that is hardware accelerated and lists the MIME
     * type, compared ignoring case. It returns null when there is none, and every rate for that
     * codec then becomes 0.
     */
    private fun hardwareDecoderFor(mgr: android.media.MediaCodecList, mime: String): android.media.MediaCodecInfo? =
        mgr.codecInfos.firstOrNull { info ->
            !info.isEncoder && info.isHardwareAccelerated &&
                info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }

    /**
     * Returns the highest of 144, 120, 90, 60 and 30 that the decoder accepts at this size; for
     * example, a decoder that handles the size only up to 100 fps gives 90. If no listed rate
     * passes but the size does, 60 is returned. With no decoder, or an unsupported size, it
     * returns 0, and with no video capabilities it returns 60.
     */
    private fun maxSupportedFps(
        info: android.media.MediaCodecInfo?,
        mime: String,
        width: Int,
        height: Int
    ): Int {
        if (info == null) return 0
        val caps = info.getCapabilitiesForType(mime)
        val videoCaps = caps.videoCapabilities ?: return 60
        listOf(144, 120, 90, 60, 30).forEach { fps ->
            if (videoCaps.areSizeAndRateSupported(width, height, fps.toDouble())) return fps
        }
        return if (videoCaps.isSizeSupported(width, height)) 60 else 0
    }
}
