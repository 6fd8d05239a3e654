package com.aldavel

import android.app.AlertDialog
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodecList

/** Runs the main looper (paused under Robolectric) until [done] holds, in step with real time. */
fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** The stand-in desktop host, run as the README says: java stubs/DesktopHost.java PORT PIN. */
class DesktopHost(pin: String = "1234", val port: Int = ServerSocket(0).use { it.localPort }) : AutoCloseable {
    val log = CopyOnWriteArrayList<String>()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/DesktopHost.java", port.toString(), pin
    ).redirectErrorStream(true).start()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { log += it } }
        await("listening")
    }

    /** Waits for a log line containing [text] from index [from] on; gives that line. */
    fun await(text: String, from: Int = 0): String {
        var line: String? = null
        waitFor("host log '$text' in $log") {
            line = log.drop(from).firstOrNull { it.contains(text) }
            line != null
        }
        return line!!
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/**
 * MainActivity driven as its user and the device would: the user types and taps; the device
 * supplies a hardware H.264 decoder in its codec list and creates the SurfaceView's surface.
 */
class Tablet {
    init {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("device.avc.decoder")
                .setIsHardwareAccelerated(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 2944, 1840))
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
                        }))
                        .build()
                )
                .build()
        )
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val surfaceView: SurfaceView get() = activity.requireViewById(R.id.surface)
    fun text(id: Int): String = activity.requireViewById<TextView>(id).text.toString()
    fun shown(id: Int): Boolean = activity.requireViewById<View>(id).visibility == View.VISIBLE

    fun connect(port: String, host: String = "127.0.0.1") {
        activity.requireViewById<EditText>(R.id.host).setText(host)
        activity.requireViewById<EditText>(R.id.port).setText(port)
        activity.requireViewById<View>(R.id.connect).performClick()
    }

    /** Types [pin] into the pairing dialog that the connection opens and taps OK. */
    fun enterPin(pin: String) {
        waitFor("PIN dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Connects to [host] with its PIN and waits for the stream screen, whose surface is then created. */
    fun pairAndStream(host: DesktopHost, pin: String = "1234") {
        connect(host.port.toString())
        enterPin(pin)
        waitFor("stream screen") { shown(R.id.stream_panel) }
        createSurface()
    }

    fun createSurface() {
        val surface = Surface(SurfaceTexture(0))
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") surface else null
        } as SurfaceHolder
        shadowOf(surfaceView).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    /** Sends one MotionEvent to the SurfaceView; [points] are x, y pairs in view pixels. */
    fun touch(action: Int, vararg points: Float, stylus: Boolean = false, time: Long = 0L) {
        val count = points.size / 2
        val properties = Array(count) { i ->
            MotionEvent.PointerProperties().apply {
                id = i
                toolType = if (stylus) MotionEvent.TOOL_TYPE_STYLUS else MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = points[2 * i]; y = points[2 * i + 1] } }
        val source = if (stylus) InputDevice.SOURCE_STYLUS else InputDevice.SOURCE_TOUCHSCREEN
        val event = MotionEvent.obtain(0L, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, source, 0)
        if (action == MotionEvent.ACTION_HOVER_MOVE) surfaceView.dispatchGenericMotionEvent(event)
        else surfaceView.dispatchTouchEvent(event)
        // As the device's input pipeline does once the event is handled: the next one may reuse it.
        event.recycle()
    }

    fun tap(stylus: Boolean) {
        touch(MotionEvent.ACTION_DOWN, 120f, 90f, stylus = stylus)
        touch(MotionEvent.ACTION_UP, 120f, 90f, stylus = stylus)
    }

    /** Two fingers spread from 100 to 200 px apart. */
    fun pinchOut() {
        touch(MotionEvent.ACTION_DOWN, 150f, 100f)
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN), 150f, 100f, 250f, 100f)
        touch(MotionEvent.ACTION_MOVE, 100f, 100f, 300f, 100f)
        touch(pointer(MotionEvent.ACTION_POINTER_UP), 100f, 100f, 300f, 100f)
        touch(MotionEvent.ACTION_UP, 100f, 100f)
    }

    fun close() {
        controller.pause().stop().destroy()
    }

    companion object {
        /** [action] for the second pointer. */
        fun pointer(action: Int) = action or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    }
}
