/*
 * Decodes a stream of Annex B access units onto a Surface with an asynchronous MediaCodec and
 * reports each rendered frame's id and capture timestamp. Public calls post their work to one
 * handler thread, where the codec is created, configured, fed and released; only enqueueAccessUnit
 * touches the queue from the caller's thread. Units flow from enqueueAccessUnit into inputQueue,
 * are paired with free input indices in drainInputsLocked, and come back in
 * onOutputBufferAvailable, where pendingMetaByPts maps the presentation time back to frame
 * metadata. After a reset or a lost frame, non-key frames are dropped until a keyframe arrives,
 * and keyframe requests are rate-limited.
 */
package com.aldavel.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.aldavel.protocol.PacketHeader
import com.aldavel.protocol.VideoCodecType
import com.aldavel.protocol.VideoConfigPayload
import com.aldavel.protocol.VideoFramePayload
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * The callbacks run on the decoder thread: onFrameRendered after a rendered output buffer with
 * known metadata, onRequestKeyframe when a keyframe is needed, and onDecoderError with a message
 * on a fatal codec error or a failed setup.
 */
class VideoDecoder(
    private val onFrameRendered: (frameId: Int, captureTimestampUs: Long) -> Unit,
    private val onRequestKeyframe: () -> Unit,
    private val onDecoderError: (String) -> Unit = {}
) {
    // Toàn bộ thao tác MediaCodec chạy trên một HandlerThread riêng.
    private val codecThread = HandlerThread("TabDisplay-Decoder").apply { start() }
    private val codecHandler = Handler(codecThread.looper)

    // Holds one access unit as handed to the codec; for keyframes, data already has the latest
    // parameter sets prepended.
    private data class QueuedUnit(
        val frameId: Int,
        val captureTimestampUs: Long,
        val isKeyframe: Boolean,
        val data: ByteArray
    )

    @Volatile private var codec: MediaCodec? = null
    @Volatile private var surface: Surface? = null
    @Volatile private var activeConfig: VideoConfigPayload? = null
    @Volatile private var latestParamSets: ByteArray? = null
    // This is set to true after any reset, and while it is set enqueueAccessUnit drops non-key
    // frames. It starts true so decoding begins at a keyframe.
    @Volatile private var awaitingKeyframe = true
    // Holds the time of the last keyframe request, which requestKeyframeThrottled uses to space
    // out unforced requests.
    private val lastKeyframeRequestMs = AtomicLong(0L)

    // Access-unit chờ đưa vào decoder và các input buffer index đang rảnh.
    private val inputQueue = LinkedBlockingQueue<QueuedUnit>()
    // Filled by onInputBufferAvailable. An index is taken only when a unit is ready, so free
    // buffers wait here until data arrives.
    private val availableInputIndices = LinkedBlockingQueue<Int>()

    // frameId và captureTimestampUs theo presentationTimeUs của input đã queue.
    private val pendingMetaByPts = ConcurrentHashMap<Long, Pair<Int, Long>>()

    // A new surface needs a codec reconfigured onto it. Without a prior config, only the surface
    // is stored and onVideoConfig builds the codec later. In both cases a keyframe is requested at
    // once.
    fun attachSurface(newSurface: Surface) {
        codecHandler.post {
            surface = newSurface
            activeConfig?.let { config -> configureLocked(config, newSurface) }
            awaitingKeyframe = true
            requestKeyframeThrottled(force = true)
        }
    }

    // Releases the codec and drops all queued input, so frames sent before a new surface is
    // attached are discarded.
    fun detachSurface() {
        codecHandler.post {
            releaseCodecLocked()
            surface = null
            awaitingKeyframe = true
        }
    }

    // Parameter sets are always updated, but the codec is rebuilt only when the codec type, size
    // or rate changes, or when no codec exists. A change to parameter sets alone keeps the running
    // codec and takes effect through the next keyframe's prefix. Without a surface, the config is
    // stored for attachSurface.
    fun onVideoConfig(config: VideoConfigPayload) {
        codecHandler.post {
            latestParamSets = config.parameterSets
            val current = activeConfig
            val configChanged = current == null ||
                current.codec != config.codec ||
                current.width != config.width ||
                current.height != config.height ||
                current.fps != config.fps ||
                codec == null
            activeConfig = config
            val s = surface
            if (configChanged && s != null) {
                configureLocked(config, s)
            }
        }
    }

    // Runs on the caller's thread and only queues data; the codec work is posted. For example,
    // after a reset P-frames are dropped, with throttled keyframe requests, until a keyframe
    // clears awaitingKeyframe.
    fun enqueueAccessUnit(frame: VideoFramePayload, captureTimestampUs: Long) {
        if (awaitingKeyframe && !frame.isKeyframe) {
            requestKeyframeThrottled(force = false)
            return
        }
        if (frame.isKeyframe) awaitingKeyframe = false
        // Without a codec nothing is drained and configureLocked keeps only the newest keyframe,
        // so only that keyframe is queued.
        if (codec == null) {
            if (!frame.isKeyframe) return
            inputQueue.clear()
        }
        // Keyframes carry the newest parameter sets in front, so a decoder can start from them
        // even after the sender has changed them.
        val data = if (frame.isKeyframe && latestParamSets != null) {
            latestParamSets!! + frame.annexBData
        } else {
            frame.annexBData
        }
        // offer thay vì put: queue không giới hạn nên không chặn thread gọi.
        inputQueue.offer(QueuedUnit(frame.frameId, captureTimestampUs, frame.isKeyframe, data))
        // Each queued unit posts a drain. A drain that finds no free input index leaves the unit
        // for the next onInputBufferAvailable.
        codecHandler.post { drainInputsLocked() }
    }

    fun release() {
        codecHandler.post {
            releaseCodecLocked()
            surface = null
        }
        // quitSafely lets the release posted above run before the thread stops.
        codecThread.quitSafely()
    }

    // Forced calls skip the 350 ms window. Unforced calls at 1000 and 1200 ms send only the first
    // request, and one at 1400 ms sends again. The compareAndSet lets only one of two racing
    // callers send for the same previous time.
    private fun requestKeyframeThrottled(force: Boolean) {
        val now = System.currentTimeMillis()
        val last = lastKeyframeRequestMs.get()
        if (!force && now - last < 350) return
        if (lastKeyframeRequestMs.compareAndSet(last, now)) onRequestKeyframe()
    }

    // Rebuilds the codec for config on targetSurface and carries over the newest queued keyframe.
    // If setup fails, codec stays null and onDecoderError is called, so enqueueAccessUnit keeps
    // only keyframes until a config or surface change tries again.
    private fun configureLocked(config: VideoConfigPayload, targetSurface: Surface) {
        // Chỉ giữ lại keyframe mới nhất trong các access-unit đang chờ để bơm
        // lại vào decoder mới; phần còn lại bị bỏ.
        val preserved = mutableListOf<QueuedUnit>()
        inputQueue.drainTo(preserved)
        val latestKeyframe = preserved.lastOrNull { it.isKeyframe }
        // Releasing clears inputQueue, so the keyframe has to be taken out before this call.
        releaseCodecLocked()
        val mime = when (config.codec) {
            VideoCodecType.HEVC -> MediaFormat.MIMETYPE_VIDEO_HEVC
            else -> MediaFormat.MIMETYPE_VIDEO_AVC
        }
        try {
            // FIXED_SOURCE tells the system the content runs at this fixed rate, so the display
            // can pick a matching refresh.
            targetSurface.setFrameRate(config.fps.toFloat(), Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
        } catch (_: Throwable) {
            // bỏ qua nếu surface không nhận setFrameRate.
        }
        try {
            val decoder = MediaCodec.createDecoderByType(mime)
            val format = MediaFormat.createVideoFormat(mime, config.width, config.height).apply {
                // The input size limit matches the largest protocol payload, so a frame that fits
                // in one packet is sized to fit an input buffer.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PacketHeader.MAX_PAYLOAD_LENGTH)
                setInteger(MediaFormat.KEY_OPERATING_RATE, config.fps)
                // 0 = real-time priority.
                setInteger(MediaFormat.KEY_PRIORITY, 0)
                // Khai báo màu: BT.709, dải giới hạn, SDR.
                setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
                setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
                setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
                // Empty parameter sets are not set as csd-0; they then arrive only through the
                // keyframe prefix.
                if (config.parameterSets.isNotEmpty()) {
                    setByteBuffer("csd-0", ByteBuffer.wrap(config.parameterSets))
                }
                if (decoder.codecInfo.getCapabilitiesForType(mime)
                        .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                    setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
            }
            // Async mode: setCallback trước configure.
            decoder.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(mediaCodec: MediaCodec, index: Int) {
                    // Callbacks from a codec that has since been replaced or released are ignored
                    // by the identity checks here and below.
                    if (mediaCodec !== codec) return
                    availableInputIndices.offer(index)
                    drainInputsLocked()
                }
                override fun onOutputBufferAvailable(mediaCodec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    if (mediaCodec !== codec) return
                    // The metadata is removed even if rendering fails, so the map keeps no entries
                    // for frames that are never reported.
                    val meta = pendingMetaByPts.remove(info.presentationTimeUs)
                    try {
                        mediaCodec.releaseOutputBuffer(index, true)
                    } catch (_: Throwable) {
                        return
                    }
                    if (meta != null) {
                        onFrameRendered(meta.first, meta.second)
                    }
                }
                override fun onOutputFormatChanged(mediaCodec: MediaCodec, format: MediaFormat) {}
                // Any error sets awaitingKeyframe. Recoverable or transient errors keep the codec
                // and request a keyframe immediately.
                override fun onError(mediaCodec: MediaCodec, e: MediaCodec.CodecException) {
                    if (mediaCodec !== codec) return
                    awaitingKeyframe = true
                    if (!e.isRecoverable && !e.isTransient) {
                        // A fatal error leaves the codec unusable: it is reported and replaced by
                        // a new one, which asks for a keyframe itself.
                        onDecoderError("Lỗi decoder: ${e.message}")
                        // Reconfiguration is posted rather than run inside the callback, and it is
                        // skipped if the codec was replaced in the meantime.
                        codecHandler.post {
                            val s = surface
                            val config = activeConfig
                            if (mediaCodec === codec && s != null && config != null) configureLocked(config, s)
                        }
                        return
                    }
                    requestKeyframeThrottled(force = true)
                }
            }, codecHandler)
            decoder.configure(format, targetSurface, null, 0)
            decoder.start()
            // Callbacks are delivered on codecHandler, the thread running this method, so they run
            // only after codec is set here.
            codec = decoder
            // Bơm lại keyframe đã giữ; nếu không có thì xin keyframe mới.
            if (latestKeyframe != null) {
                awaitingKeyframe = false
                inputQueue.offer(latestKeyframe)
                drainInputsLocked()
            } else {
                awaitingKeyframe = true
                requestKeyframeThrottled(force = true)
            }
        } catch (ex: Throwable) {
            releaseCodecLocked()
            onDecoderError("Lỗi khởi tạo decoder (${config.width}×${config.height}@${config.fps}Hz): ${ex.message}")
        }
    }

    // Pairs queued units with free input indices until either runs out; a unit is removed only
    // once an index is in hand. Any exception stops the drain and waits for a keyframe.
    private fun drainInputsLocked() {
        val decoder = codec ?: return
        while (true) {
            val unit = inputQueue.peek() ?: return
            val index = availableInputIndices.poll() ?: return
            inputQueue.poll()
            try {
                val inputBuffer = decoder.getInputBuffer(index) ?: continue
                inputBuffer.clear()
                if (unit.data.size > inputBuffer.capacity()) {
                    // Frame lớn hơn buffer: bỏ frame, trả buffer rỗng về decoder, chờ keyframe mới.
                    decoder.queueInputBuffer(index, 0, 0, 0L, 0)
                    awaitingKeyframe = true
                    requestKeyframeThrottled(force = true)
                    continue
                }
                inputBuffer.put(unit.data)
                // The presentation time comes from the local monotonic clock in microseconds. It
                // serves only as the key for finding the frame's metadata when the output returns.
                val presentationTimeUs = System.nanoTime() / 1000L
                pendingMetaByPts[presentationTimeUs] = unit.frameId to unit.captureTimestampUs
                val flags = if (unit.isKeyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                decoder.queueInputBuffer(index, 0, unit.data.size, presentationTimeUs, flags)
            } catch (ex: Throwable) {
                // Lỗi khi đưa input vào decoder: chờ keyframe mới.
                awaitingKeyframe = true
                requestKeyframeThrottled(force = true)
                return
            }
        }
    }

    // Clears all queues and the metadata map before stopping the codec. Setting codec to null
    // first makes callbacks from the old instance fail their identity checks. Errors from stop and
    // release are ignored.
    private fun releaseCodecLocked() {
        inputQueue.clear()
        availableInputIndices.clear()
        pendingMetaByPts.clear()
        val old = codec
        codec = null
        if (old != null) {
            try {
                old.stop()
            } catch (_: Throwable) {
            }
            try {
                old.release()
            } catch (_: Throwable) {
            }
        }
    }
}
