/*
 * Runs one TCP session with a host: it sends a hello, answers an HMAC challenge from a stored
 * secret or a user-entered PIN, then receives video config and frames while sending touches, frame
 * acks and pings. runLoop owns the connection. It opens the socket, starts a writer coroutine that
 * drains a bounded send queue and a ping coroutine, then reads and decodes packets and passes each
 * to handlePacket. Every outgoing packet goes through enqueue, which drops it while running is
 * false. The reader, writer and ping coroutines share the socket, the running flag and the atomic
 * timing values.
 */
package com.aldavel.net

import android.content.Context
import android.os.Build
import com.aldavel.protocol.AuthChallengePayload
import com.aldavel.protocol.AuthClient
import com.aldavel.protocol.AuthStatus
import com.aldavel.protocol.FrameAckPayload
import com.aldavel.protocol.HelloPayload
import com.aldavel.protocol.Packet
import com.aldavel.protocol.PacketCodec
import com.aldavel.protocol.PacketStreamDecoder
import com.aldavel.protocol.PacketType
import com.aldavel.protocol.TouchEventPayload
import com.aldavel.protocol.TransportMode
import com.aldavel.protocol.VideoConfigPayload
import com.aldavel.protocol.VideoFramePayload
import com.aldavel.video.CapabilityProbe
import java.io.BufferedInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Callbacks fired from handlePacket run on an IO coroutine thread, not the main thread.
 * onPairingRequired receives a function that the caller invokes with the entered PIN.
 */
class ClientSession(
    private val context: Context,
    private val host: String,
    private val port: Int,
    private val transportMode: TransportMode,
    private val onPairingRequired: ((String) -> Unit) -> Unit,
    private val onConnected: () -> Unit,
    private val onVideoConfig: (VideoConfigPayload) -> Unit,
    private val onVideoFrame: (VideoFramePayload, Long) -> Unit,
    private val onLatencyUpdated: (Long, Long) -> Unit,
    private val onDisconnected: (String) -> Unit,
) {
    /**
     * After stop cancels this scope, launch does nothing, so a stopped session cannot be restarted
     * and a new instance is needed.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var socket: Socket? = null
    /**
     * Capacity 256. enqueue uses offer, so a full queue silently drops the packet instead of
     * blocking the caller.
     */
    private val sendQueue = LinkedBlockingQueue<ByteArray>(256)
    private val running = AtomicBoolean(false)

    /**
     * Zero means no pong deadline yet; pingLoop skips the timeout check until this is set.
     */
    private val lastPongTimeMs = AtomicLong(0L)
    /**
     * Added to the host's capture timestamps in sendFrameAck to place them on the local clock.
     */
    private val clockOffsetUs = AtomicLong(0L)
    private val latestRttMs = AtomicLong(0L)

    /**
     * Kept so the PIN callback, which may run long after the challenge arrived, signs the latest
     * nonce.
     */
    @Volatile
    private var pendingChallenge: AuthChallengePayload? = null
    /**
     * Held until AUTH_RESULT approves it, so only a secret the host accepted is persisted.
     */
    @Volatile
    private var pendingDerivedSecret: ByteArray? = null

    /**
     * One key per host and port, so a stored secret answers only the host it was paired with.
     */
    private val hostKey: String
        get() = "paired_mac_host:$host:$port"

    fun start() {
        // compareAndSet turns repeated calls into no-ops.
        if (!running.compareAndSet(false, true)) return
        scope.launch { runLoop() }
    }

    fun stop() {
        // Clearing running first means the read that the close unblocks ends without an
        // onDisconnected report.
        running.set(false)
        runCatching { socket?.close() }
        scope.cancel()
    }

    fun sendTouch(event: TouchEventPayload) {
        enqueue(PacketType.TOUCH_EVENT, event.encode())
    }

    fun sendFrameAck(frameId: Int, captureTimestampUs: Long) {
        enqueue(PacketType.FRAME_ACK, FrameAckPayload(frameId).encode())
        val nowUs = System.currentTimeMillis() * 1000L
        // Example: now 1_000_050_000 µs, offset 0, capture 1_000_000_000 µs gives 50_000 µs, or 50
        // ms. Clamping to 1..999 hides negative values caused by clock skew.
        val estimatedE2eMs = ((nowUs - (clockOffsetUs.get() + captureTimestampUs)) / 1000L).coerceIn(1L, 999L)
        onLatencyUpdated(latestRttMs.get(), estimatedE2eMs)
    }

    fun requestKeyframe() {
        enqueue(PacketType.REQUEST_KEYFRAME, ByteArray(0))
    }

    private fun enqueue(type: PacketType, payload: ByteArray, timestampUs: Long = System.currentTimeMillis() * 1000L) {
        // Nothing is queued before start or after stop.
        if (!running.get()) return
        val bytes = PacketCodec.encode(type, timestampUs, payload)
        sendQueue.offer(bytes)
    }

    private suspend fun runLoop() {
        try {
            val s = Socket().apply {
                // Disabling Nagle sends small touch and ack packets at once.
                tcpNoDelay = true
                receiveBufferSize = 262_144
            }
            // A 4000 ms timeout; failure lands in the catch below.
            s.connect(InetSocketAddress(host, port), 4000)
            // Stored before the loops start so stop, writerLoop and pingLoop can close or shut it
            // down.
            socket = s
            val outStream = s.getOutputStream()
            val inStream = BufferedInputStream(s.getInputStream(), 65536)

            // runInterruptible lets cancelling the job interrupt the writer blocked in take().
            val writerJob = scope.launch { runInterruptible { writerLoop(outStream) } }
            val pingJob = scope.launch { pingLoop() }

            val hello = HelloPayload(
                transportMode = transportMode,
                deviceId = AuthClient.getOrCreateDeviceId(context),
                deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim(),
                capabilities = CapabilityProbe.probe(context)
            )
            // HELLO is the first packet queued, so it goes out before any ping.
            enqueue(PacketType.HELLO, hello.encode())
            // Starts the pong deadline now, enabling the timeout check in pingLoop.
            lastPongTimeMs.set(System.currentTimeMillis())

            val decoder = PacketStreamDecoder()
            val readBuf = ByteArray(65536)
            while (running.get() && !s.isClosed) {
                val n = inStream.read(readBuf)
                // read returns -1 at end of stream, including after shutdownInput.
                if (n <= 0) break
                // The decoder carries partial packets across reads and yields only complete ones.
                for (pkt in decoder.append(readBuf, n)) {
                    handlePacket(pkt)
                }
            }
            writerJob.cancel()
            pingJob.cancel()
            // Skipped after stop, so a deliberate shutdown reports nothing.
            if (running.get()) {
                onDisconnected("Mất kết nối tới MacBook")
            }
        } catch (e: Throwable) {
            // After stop, the exception raised by closing the socket is also swallowed here.
            if (running.get()) {
                onDisconnected(e.message ?: "Không thể kết nối tới $host:$port")
            }
        } finally {
            runCatching { socket?.close() }
        }
    }

    private fun writerLoop(out: OutputStream) {
        try {
            while (running.get()) {
                // Blocks until a packet arrives; an interrupt from runInterruptible ends the wait.
                val bytes = sendQueue.take()
                out.write(bytes)
                out.flush()
            }
        } catch (e: Throwable) {
            // A failed write ends the read in runLoop too, so the lost connection is reported.
            runCatching { socket?.shutdownInput() }
        }
    }

    private suspend fun pingLoop() {
        while (running.get()) {
            // Example: last pong at t=0 and check at t=8000 ms gives 8000 > 6500, so the input is
            // shut down.
            delay(2_000)
            val nowMs = System.currentTimeMillis()
            // No pong for too long: treat the connection as dead.
            if (lastPongTimeMs.get() > 0 && nowMs - lastPongTimeMs.get() > 6_500) {
                // Shutting down input ends the blocking read in runLoop at end of stream, so it
                // exits through the lost-connection message.
                runCatching { socket?.shutdownInput() }
                break
            }
            // The header timestamp carries the send time, which the PONG branch subtracts to get
            // RTT.
            enqueue(PacketType.PING, ByteArray(0), timestampUs = nowMs * 1000L)
        }
    }

    /**
     * Runs on the reader coroutine, so anything slow here delays reading further packets.
     */
    private fun handlePacket(packet: Packet) {
        when (packet.header.type) {
            PacketType.AUTH_CHALLENGE -> {
                val challenge = AuthChallengePayload.decode(packet.payload)
                pendingChallenge = challenge
                val savedSecret = AuthClient.loadSecret(context, hostKey)
                // The stored secret is used only when the host does not demand pairing.
                if (!challenge.requiresPairing && savedSecret != null) {
                    val mac = AuthClient.computeHmac(savedSecret, challenge.nonce)
                    enqueue(PacketType.AUTH_RESPONSE, mac)
                } else {
                    onPairingRequired { pin ->
                        val ch = pendingChallenge ?: return@onPairingRequired
                        // The secret comes from the trimmed PIN and the challenge salt, so it
                        // matches the host's derivation.
                        val secret = AuthClient.deriveSecret(pin.trim(), ch.salt)
                        pendingDerivedSecret = secret
                        val mac = AuthClient.computeHmac(secret, ch.nonce)
                        enqueue(PacketType.AUTH_RESPONSE, mac)
                    }
                }
            }

            PacketType.AUTH_RESULT -> {
                // An empty payload falls back to REJECTED's code instead of throwing.
                val status = AuthStatus.fromCode(packet.payload.firstOrNull() ?: AuthStatus.REJECTED.code)
                if (status == AuthStatus.APPROVED) {
                    pendingDerivedSecret?.let { AuthClient.saveSecret(context, hostKey, it) }
                    pendingDerivedSecret = null
                    onConnected()
                } else {
                    // Clearing the secret makes the next connection ask for a PIN.
                    AuthClient.clearSecret(context, hostKey)
                    onDisconnected("Mã PIN không đúng hoặc bị từ chối")
                    // stop clears running, so runLoop then exits without a second disconnect
                    // message.
                    stop()
                }
            }

            PacketType.VIDEO_CONFIG -> onVideoConfig(VideoConfigPayload.decode(packet.payload))
            PacketType.VIDEO_FRAME -> onVideoFrame(VideoFramePayload.decode(packet.payload), packet.header.timestampUs)
            PacketType.PONG -> {
                val nowMs = System.currentTimeMillis()
                lastPongTimeMs.set(nowMs)
                // Example: ping stamped 1_000_000_000 µs, pong at 1_000_040 ms gives 40_000 µs, or
                // 40 ms. Negative results become 0.
                val rtt = ((nowMs * 1000L) - packet.header.timestampUs) / 1000L
                latestRttMs.set(rtt.coerceAtLeast(0L))
            }
            else -> Unit
        }
    }
}
