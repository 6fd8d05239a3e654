/*
 * Drives MainActivity through Tablet against a DesktopHost process and checks both sides: the
 * screen's panels and texts, and the lines the host prints for each packet it gets or sends.
 * host.log fills from another thread, so each check waits with await or awaitActions while the
 * main looper runs. A from index limits a check to lines after a given point. The tests cover
 * pairing, reuse and loss of kept secrets, video acks and latency, ping timeout, gesture mapping,
 * the mode button and error messages.
 */
package com.aldavel

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Each job of the app, run from MainActivity against the stand-in desktop host in stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The status text set while connecting; tests wait for the status to differ from it to know
     * the attempt has ended.
     */
    private val connecting = "Đang kết nối…"

    /**
     * The device id in each HELLO line, taken from after "device=" up to the next space.
     */
    private fun DesktopHost.deviceIds() = log.filter { it.startsWith("HELLO") }.map { it.substringAfter("device=").substringBefore(' ') }

    /** Touch actions the host printed from log line [from] on. */
    private fun DesktopHost.actions(from: Int) =
        log.drop(from).filter { it.startsWith("TOUCH_EVENT") }.map { it.substringAfter("action=").substringBefore(' ') }

    /**
     * Waits until enough actions have arrived, then compares the whole list, so an extra or
     * missing action fails the test.
     */
    private fun DesktopHost.awaitActions(from: Int, vararg expected: String) {
        waitFor("touch events ${expected.toList()}") { actions(from).size >= expected.size }
        assertEquals(expected.toList(), actions(from))
    }

    @Test
    fun firstConnectionSendsHelloAsksPinAndShowsStream() {
        DesktopHost().use { host ->
            val tablet = Tablet()
            // Wi-Fi is chosen explicitly so the HELLO must say transport=WIFI.
            tablet.activity.requireViewById<android.view.View>(R.id.wifi).performClick()
            tablet.connect(host.port.toString())
            val hello = host.await("HELLO")
            assertTrue(hello, hello.contains("transport=WIFI") && hello.contains("name=robolectric robolectric"))
            // The device's hardware H.264 decoder, probed at the 1920x1200 size.
            assertTrue(hello, hello.contains("fps1920x1200=0/144"))
            assertTrue(host.await("AUTH_CHALLENGE").contains("pairing=true"))
            // The spaces around the PIN must still lead to APPROVED.
            tablet.enterPin(" 1234 ")
            host.await("AUTH_RESULT APPROVED")
            waitFor("stream screen") { tablet.shown(R.id.stream_panel) }
            assertTrue(!tablet.shown(R.id.connect_panel))
            tablet.close()
        }
    }

    @Test
    fun reconnectionUsesKeptSecretWithoutPin() {
        DesktopHost().use { host ->
            Tablet().apply { pairAndStream(host); close() }
            // Pairing another desktop keeps this one's secret.
            DesktopHost(pin = "5678").use { other -> Tablet().apply { pairAndStream(other, "5678"); close() } }
            // Clears dialogs left by the earlier tablets so the null check below sees only this
            // connection.
            ShadowAlertDialog.reset()
            val again = Tablet()
            again.connect(host.port.toString())
            waitFor("stream screen") { again.shown(R.id.stream_panel) }
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
            // Only the first connection to host was asked to pair; the second got a challenge
            // without pairing and was approved on the kept secret.
            assertEquals(listOf("AUTH_CHALLENGE pairing=true", "AUTH_CHALLENGE pairing=false"), host.log.filter { it.startsWith("AUTH_CHALLENGE") })
            assertEquals(2, host.log.count { it.startsWith("AUTH_RESULT APPROVED") })
            // Both HELLOs to host carry the same device id, since it is read from preferences
            // rather than made per activity.
            assertEquals(1, host.deviceIds().distinct().size)
            again.close()
        }
    }

    @Test
    fun wrongPinIsRejectedAndForgetsTheSecret() {
        // The port is kept so the new host listens at the same address as the one paired before.
        val port = DesktopHost().use { host -> Tablet().apply { pairAndStream(host); close() }; host.port }
        // The desktop was set up anew with another PIN: it demands pairing again.
        DesktopHost(pin = "5678", port = port).use { newHost ->
            val tablet = Tablet()
            tablet.connect(port.toString())
            tablet.enterPin("1234")
            newHost.await("AUTH_RESULT REJECTED")
            waitFor("message") { tablet.text(R.id.status) != connecting }
            assertEquals("Mã PIN không đúng hoặc bị từ chối", tablet.text(R.id.status))
            assertTrue(tablet.shown(R.id.connect_panel))
            // The secret kept for this desktop is gone; only the device id stays.
            assertEquals(setOf("device_id"), tablet.activity.getSharedPreferences("auth", 0).all.keys)
            tablet.close()
        }
    }

    @Test
    fun videoIsRenderedAckedAndLatencyShown() {
        DesktopHost().use { host ->
            val tablet = Tablet()
            tablet.pairAndStream(host)
            // The keyframe that came before the surface is gone with the new decoder: one is asked for.
            val request = host.log.indexOf(host.await("REQUEST_KEYFRAME"))
            val keyframe = host.await("VIDEO_FRAME keyframe", from = request).substringAfter("frame=")
            // The ack must name the frame id taken from that keyframe's line.
            host.await("FRAME_ACK frame=$keyframe", from = request)
            waitFor("latency line") { tablet.text(R.id.latency).isNotEmpty() }
            assertTrue(tablet.text(R.id.latency), Regex("RTT \\d+ ms · Độ trễ \\d+ ms").matches(tablet.text(R.id.latency)))
            tablet.close()
        }
    }

    @Test
    fun hostThatStopsAnsweringPingsEndsTheSession() {
        // Port 0 lets the system pick a free port.
        ServerSocket(0).use { server ->
            // A peer that takes the connection and reads, but never answers.
            thread(isDaemon = true) { server.accept().getInputStream().readBytes() }
            val tablet = Tablet()
            tablet.connect(server.localPort.toString())
            // The 12 s timeout gives the session time to notice the unanswered pings and end with
            // the lost-connection message.
            waitFor("disconnect", 12_000) { tablet.text(R.id.status) != connecting }
            assertEquals("Mất kết nối tới MacBook", tablet.text(R.id.status))
            tablet.close()
        }
    }

    @Test
    fun touchAndStylusReachTheHost() {
        DesktopHost().use { host ->
            val tablet = Tablet()
            tablet.pairAndStream(host)
            var from = host.log.size
            tablet.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
            tablet.touch(MotionEvent.ACTION_UP, 100f, 100f)
            // A finger tap reaches the host as HOVER, DOWN, UP.
            host.awaitActions(from, "HOVER", "DOWN", "UP")

            // A tap whose finger slips 4 px, then 7 px as it lifts: the move stays within the 6 px slop.
            from = host.log.size
            tablet.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
            tablet.touch(MotionEvent.ACTION_MOVE, 104f, 100f)
            tablet.touch(MotionEvent.ACTION_UP, 107f, 100f)
            host.awaitActions(from, "HOVER", "DOWN", "UP")

            from = host.log.size
            tablet.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
            // Moving 60 px right and 30 px down is past the slop, so a MOVE is sent.
            tablet.touch(MotionEvent.ACTION_MOVE, 160f, 130f)
            tablet.touch(MotionEvent.ACTION_UP, 160f, 130f)
            host.awaitActions(from, "HOVER", "DOWN", "MOVE", "UP")

            from = host.log.size
            // No UP follows, so awaitActions keeps the looper running until the long-press timeout
            // fires, giving RIGHT_CLICK and the haptic.
            tablet.touch(MotionEvent.ACTION_DOWN, 50f, 50f)
            host.awaitActions(from, "HOVER", "RIGHT_CLICK")
            assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(tablet.surfaceView).lastHapticFeedbackPerformed())
            tablet.touch(MotionEvent.ACTION_UP, 50f, 50f)

            // Two fingers move down quickly and lift: the scroll goes on as a fling, then ends,
            // the second time because a new touch stops the fling.
            for (interrupted in listOf(false, true)) {
                from = host.log.size
                tablet.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
                // pointer sets the index bits for the second pointer, so this is that pointer's
                // POINTER_DOWN.
                tablet.touch(Tablet.pointer(MotionEvent.ACTION_POINTER_DOWN), 100f, 100f, 200f, 100f)
                // Both fingers move 20 px every 16 ms, 60 px in 48 ms. In the uninterrupted pass
                // this is fast enough to leave a fling running after the lift, which must send
                // more than five SCROLL events.
                for (step in 1..3) tablet.touch(MotionEvent.ACTION_MOVE, 100f, 100f + 20 * step, 200f, 100f + 20 * step, time = 16L * step)
                tablet.touch(Tablet.pointer(MotionEvent.ACTION_POINTER_UP), 100f, 160f, 200f, 160f, time = 48L)
                if (interrupted) {
                    tablet.touch(MotionEvent.ACTION_UP, 100f, 160f)
                    tablet.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
                }
                waitFor("scroll end") { host.log.drop(from).any { it.contains("phase=ENDED") } }
                val scroll = host.log.drop(from).filter { it.contains("action=SCROLL") }
                assertTrue(scroll.toString(), scroll.first().contains("phase=BEGAN") && (interrupted || scroll.size > 5))
                // Lifts the finger still down: the first pointer in the first pass, the new touch
                // in the second.
                tablet.touch(MotionEvent.ACTION_UP, 100f, 160f)
            }

            from = host.log.size
            tablet.pinchOut()
            // The fingers' spacing doubles from 100 to 200 px, which the host must see as dy=1.00.
            assertTrue(host.await("action=ZOOM", from).contains("dy=1.00"))
            host.await("phase=ENDED", from)

            from = host.log.size
            // Hover goes through dispatchGenericMotionEvent, as Tablet.touch does for
            // ACTION_HOVER_MOVE.
            tablet.touch(MotionEvent.ACTION_HOVER_MOVE, 30f, 40f, stylus = true)
            host.await("action=HOVER", from)
            tablet.touch(MotionEvent.ACTION_DOWN, 30f, 40f, stylus = true)
            tablet.touch(MotionEvent.ACTION_MOVE, 60f, 80f, stylus = true)
            tablet.touch(MotionEvent.ACTION_UP, 60f, 80f, stylus = true)
            host.awaitActions(from, "HOVER", "DOWN", "MOVE", "UP")
            tablet.close()
        }
    }

    @Test
    fun modeButtonCyclesAndGatesInput() {
        DesktopHost().use { host ->
            val tablet = Tablet()
            tablet.pairAndStream(host)
            val mode = tablet.activity.requireViewById<android.widget.Button>(R.id.mode)
            assertEquals("Chạm + Bút", mode.text.toString())
            val from = host.log.size
            // Three clicks go through every mode and back to the first, as the labels show.
            mode.performClick()
            assertEquals("Chỉ Bút", mode.text.toString())
            tablet.tap(stylus = false)
            tablet.tap(stylus = true)
            mode.performClick()
            assertEquals("Chỉ Xem", mode.text.toString())
            tablet.tap(stylus = false)
            tablet.tap(stylus = true)
            // In the third mode even a pinch sends nothing.
            tablet.pinchOut()
            mode.performClick()
            assertEquals("Chạm + Bút", mode.text.toString())
            tablet.tap(stylus = false)
            // Only the stylus tap in STYLUS_ONLY and the last finger tap reach the host.
            host.awaitActions(from, "DOWN", "UP", "HOVER", "DOWN", "UP")
            tablet.close()
        }
    }

    @Test
    fun badPortAndUnreachableHostShowMessage() {
        val tablet = Tablet()
        // Text that is not a number fails at once, without waiting.
        tablet.connect("cổng")
        assertEquals("Cổng không hợp lệ", tablet.text(R.id.status))
        // The port is freed right away, so nothing listens there and the connect fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        tablet.connect(closedPort.toString())
        waitFor("message") { tablet.text(R.id.status) != connecting }
        assertTrue(tablet.text(R.id.status).isNotEmpty())
        assertTrue(tablet.shown(R.id.connect_panel))
        tablet.close()
    }

    @Test
    fun droppedOrBrokenConnectionReturnsToConnectScreen() {
        // Made outside the host's use block so the tablet outlives the host.
        val tablet = Tablet()
        DesktopHost().use { host ->
            tablet.pairAndStream(host)
            // A FRAME_ACK shows the stream was running before the host is closed.
            host.await("FRAME_ACK")
        }
        waitFor("lost connection") { tablet.shown(R.id.connect_panel) }
        // The ended host closes with a reset when bytes it had not read yet were left.
        assertTrue(tablet.text(R.id.status), tablet.text(R.id.status) in setOf("Mất kết nối tới MacBook", "Connection reset"))
        // The ended session's writer, parked on its empty send queue, ends too.
        waitFor("writer to end") { Thread.getAllStackTraces().values.none { trace -> trace.any { it.methodName == "writerLoop" } } }

        ServerSocket(0).use { server ->
            thread(isDaemon = true) { server.accept().use { it.getOutputStream().write(ByteArray(20) { 0x7F }) } }
            tablet.connect(server.localPort.toString())
            waitFor("protocol error") { tablet.text(R.id.status) != connecting }
            assertEquals("Invalid packet magic", tablet.text(R.id.status))
        }
        tablet.close()
    }
}
