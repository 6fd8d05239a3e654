package com.aldavel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start under Robolectric against a running desktop host (see README):
 *   mvn test -Dtest=AppStart -Dapp.port=PORT -Dapp.pin=PIN [-Dapp.host=HOST] [-Dapp.seconds=S]
 * Types host and port into MainActivity, taps connect, types the PIN when asked, creates the
 * stream surface as the device would, then prints what the screen shows each second.
 * Left out of the plain test run, which has no host to reach.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val tablet = Tablet()
        tablet.connect(System.getProperty("app.port"), System.getProperty("app.host", "127.0.0.1"))
        waitFor("connection") {
            ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true ||
                tablet.shown(R.id.stream_panel) || tablet.text(R.id.status) != "Đang kết nối…"
        }
        if (ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true) tablet.enterPin(System.getProperty("app.pin"))
        waitFor("stream screen") { tablet.shown(R.id.stream_panel) || tablet.text(R.id.status) != "Đang kết nối…" }
        if (tablet.shown(R.id.stream_panel)) tablet.createSurface()
        repeat(System.getProperty("app.seconds", "10").toInt()) {
            val end = System.currentTimeMillis() + 1000
            waitFor("a second") { System.currentTimeMillis() >= end }
            println(if (tablet.shown(R.id.stream_panel)) tablet.text(R.id.latency) else "status: " + tablet.text(R.id.status))
        }
        tablet.tap(stylus = false)
        tablet.close()
    }
}
