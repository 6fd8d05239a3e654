/*
 * Turns Android MotionEvents on one view into GestureProcessor calls, sending zoom directly
 * through onSend. Stylus events go straight to stylus calls, while finger events get a long-press
 * timer on the main-thread Handler and two-finger midpoint tracking for scroll and pinch zoom.
 * Hover and single-pointer moves are coalesced so at most one runs per display frame, and both UP
 * paths flush the pending move first so it lands before UP. A fast two-finger release starts a
 * fling that keeps sending scroll deltas each frame until they decay. Events reach this code only
 * after attach installs the listeners.
 */
package com.aldavel.input

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.aldavel.protocol.TouchAction
import com.aldavel.protocol.TouchEventPayload
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow

/**
 * Attaches all gesture listeners to [targetView] and delegates to [GestureProcessor].
 * Owns per-gesture timing state (long-press timer, fling inertia).
 *
 * Call [attach] once after the view is ready.
 */
class TouchController(
    private val targetView: View,
    private val onSend: (TouchEventPayload) -> Unit,
    private val onHaptic: () -> Unit
) {
    /**
     * Public, so callers can change processor.mode; it shares this controller's onSend.
     */
    val processor = GestureProcessor(
        density = targetView.resources.displayMetrics.density,
        onSend = onSend
    )

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so cancelLongPress can remove exactly the runnable that was posted.
     */
    private var longPressRunnable: java.lang.Runnable? = null
    /**
     * While true, single-finger move, up and cancel handling is skipped in favour of scroll
     * handling.
     */
    private var twoFingerActive = false

    // VSync move throttle
    private var pendingMove: (() -> Unit)? = null
    /**
     * Keeps at most one frame callback outstanding; pendingMove holds only the newest move, so
     * earlier moves in the same frame are dropped.
     */
    private var vsyncScheduled = false

    // Two-finger scroll tracking
    private var velocityTracker: VelocityTracker? = null
    /**
     * Midpoint and finger spacing in view pixels, the baselines for per-event scroll and pinch
     * deltas.
     */
    private var lastMidX = 0f
    private var lastMidY = 0f
    private var lastPinchDist = 0f

    // Fling inertia
    private var flinging = false
    /**
     * Fling speed in pixels per second, anchored at a fixed normalized point.
     */
    private var flingVxPerSec = 0f
    private var flingVyPerSec = 0f
    private var flingNormX = 0.5f
    private var flingNormY = 0.5f
    private var lastFlingFrameNanos = 0L

    fun attach() {
        // Only stylus HOVER_MOVE and HOVER_ENTER are consumed; returning false leaves other hover
        // events unhandled here.
        targetView.setOnHoverListener { v, ev ->
            if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS &&
                (ev.actionMasked == MotionEvent.ACTION_HOVER_MOVE ||
                        ev.actionMasked == MotionEvent.ACTION_HOVER_ENTER)) {
                val (nx, ny) = GestureProcessor.normalize(
                    ev.x, ev.y, v.width.toFloat(), v.height.toFloat()
                )
                scheduleVsyncMove { processor.onStylusHover(nx, ny) }
                true
            } else false
        }
        // Always returns true so the view keeps receiving the rest of each gesture.
        targetView.setOnTouchListener { v, ev ->
            handleMotionEvent(v, ev)
            true
        }
    }

    private fun handleMotionEvent(v: View, ev: MotionEvent) {
        val w = v.width.toFloat(); val h = v.height.toFloat()
        // Only pointer 0's tool type decides whether the whole event is stylus or finger.
        val isStylus = ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS

        if (isStylus) {
            val (nx, ny) = GestureProcessor.normalize(ev.x, ev.y, w, h)
            when (ev.actionMasked) {
                // A move still queued from earlier would otherwise run after DOWN in the next
                // frame.
                MotionEvent.ACTION_DOWN -> { pendingMove = null; processor.onStylusDown(nx, ny) }
                MotionEvent.ACTION_MOVE -> scheduleVsyncMove { processor.onStylusMove(nx, ny) }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Flushing first makes the last coalesced move arrive before UP.
                    flushPendingMove(); processor.onStylusUp(nx, ny)
                }
            }
            return
        }

        // Finger / touch
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any running fling, closing its scroll with ENDED.
                if (flinging) processor.onTwoFingerScrollEnd(flingNormX, flingNormY)
                flinging = false
                twoFingerActive = false
                val (nx, ny) = GestureProcessor.normalize(ev.x, ev.y, w, h)
                processor.onFingerDown(nx, ny, ev.eventTime, ev.x, ev.y)
                scheduleLongPress(nx, ny)
            }
            // Any extra pointer cancels long-press; only the second one starts a scroll.
            MotionEvent.ACTION_POINTER_DOWN -> {
                cancelLongPress()
                if (ev.pointerCount == 2) {
                    twoFingerActive = true
                    velocityTracker?.recycle()
                    velocityTracker = VelocityTracker.obtain().apply { addMovement(ev) }
                    lastMidX = (ev.getX(0) + ev.getX(1)) * 0.5f
                    lastMidY = (ev.getY(0) + ev.getY(1)) * 0.5f
                    lastPinchDist = hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1))
                    val (nx, ny) = GestureProcessor.normalize(lastMidX, lastMidY, w, h)
                    processor.onTwoFingerScrollStart(nx, ny)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // During POINTER_UP the lifting pointer is still counted, so this matches going
                // from two fingers to one.
                if (twoFingerActive && ev.pointerCount <= 2) {
                    twoFingerActive = false
                    // Units of 1000 give pixels per second; a fling needs over 120 px/s on either
                    // axis, so vx=300, vy=10 flings.
                    velocityTracker?.computeCurrentVelocity(1000)
                    val vx = velocityTracker?.xVelocity ?: 0f
                    val vy = velocityTracker?.yVelocity ?: 0f
                    velocityTracker?.recycle(); velocityTracker = null
                    val (nx, ny) = GestureProcessor.normalize(lastMidX, lastMidY, w, h)
                    if (abs(vx) > 120f || abs(vy) > 120f) startFling(nx, ny, vx, vy)
                    else processor.onTwoFingerScrollEnd(nx, ny)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // With fewer than two pointers while twoFingerActive is set, the move is ignored.
                if (twoFingerActive && ev.pointerCount >= 2) {
                    velocityTracker?.addMovement(ev)
                    val midX = (ev.getX(0) + ev.getX(1)) * 0.5f
                    val midY = (ev.getY(0) + ev.getY(1)) * 0.5f
                    val z = hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1))
                    val zd = z - lastPinchDist
                    val sdx = midX - lastMidX; val sdy = midY - lastMidY
                    lastMidX = midX; lastMidY = midY
                    val (nx, ny) = GestureProcessor.normalize(midX, midY, w, h)
                    // Pinch-to-zoom takes priority
                    if (abs(zd) > targetView.resources.displayMetrics.density * 45f) {
                        lastPinchDist = z
                        // Zoom is finger input: like the gestures in GestureProcessor, only
                        // TOUCH_AND_STYLUS sends it.
                        if (processor.mode == TouchMode.TOUCH_AND_STYLUS) {
                            onSend(TouchEventPayload(
                                action = TouchAction.ZOOM,
                                x = nx, y = ny,
                                dy = if (zd > 0f) 1f else -1f
                            ))
                        }
                        // The midpoint was already updated, so the scroll distance of this event
                        // is discarded.
                        return
                    }
                    // Deltas of 0.2 px or less are dropped and not carried forward, since the
                    // midpoint baseline has already moved.
                    if (abs(sdx) > 0.2f || abs(sdy) > 0.2f)
                        processor.onTwoFingerScrollMove(nx, ny, sdx, sdy)
                } else if (!twoFingerActive) {
                    val (nx, ny) = GestureProcessor.normalize(ev.x, ev.y, w, h)
                    // Read now: the event is recycled after dispatch, before the frame runs.
                    val rawX = ev.x; val rawY = ev.y
                    // The block captures values, so only the newest move in a frame reaches the
                    // processor.
                    scheduleVsyncMove { processor.onFingerMove(nx, ny, rawX, rawY) }
                }
            }
            MotionEvent.ACTION_UP -> {
                // Flushing first lets onFingerMove decide on a drag before onFingerUp picks click
                // or release.
                cancelLongPress(); flushPendingMove()
                if (!twoFingerActive) {
                    val (nx, ny) = GestureProcessor.normalize(ev.x, ev.y, w, h)
                    processor.onFingerUp(nx, ny, ev.eventTime, ev.x, ev.y)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture discards the queued move instead of delivering it.
                cancelLongPress(); pendingMove = null
                if (!twoFingerActive) {
                    val (nx, ny) = GestureProcessor.normalize(ev.x, ev.y, w, h)
                    processor.onFingerCancel(nx, ny)
                } else {
                    val (nx, ny) = GestureProcessor.normalize(lastMidX, lastMidY, w, h)
                    processor.onTwoFingerScrollEnd(nx, ny)
                }
                twoFingerActive = false
            }
        }
    }

    // ── Long-press ──────────────────────────────────────────────────────────

    private fun scheduleLongPress(nx: Float, ny: Float) {
        cancelLongPress()
        val r = java.lang.Runnable {
            // Haptic feedback fires only when the processor actually sent the right-click.
            if (processor.onLongPressTimeout(nx, ny)) onHaptic()
        }
        longPressRunnable = r
        handler.postDelayed(r, 550L)
    }

    private fun cancelLongPress() {
        longPressRunnable?.let { handler.removeCallbacks(it) }
        longPressRunnable = null
    }

    // ── VSync throttling ─────────────────────────────────────────────────────

    private fun scheduleVsyncMove(block: () -> Unit) {
        pendingMove = block
        if (!vsyncScheduled) {
            vsyncScheduled = true
            Choreographer.getInstance().postFrameCallback {
                vsyncScheduled = false
                // Cleared before invoking so a move scheduled from inside the block is not lost.
                val fn = pendingMove; pendingMove = null
                fn?.invoke()
            }
        }
    }

    private fun flushPendingMove() {
        // Runs the move synchronously; the already posted frame callback later finds nothing.
        val fn = pendingMove; pendingMove = null; fn?.invoke()
    }

    // ── Fling inertia ────────────────────────────────────────────────────────

    private fun startFling(nx: Float, ny: Float, vxPerSec: Float, vyPerSec: Float) {
        flingNormX = nx; flingNormY = ny
        flingVxPerSec = vxPerSec; flingVyPerSec = vyPerSec
        // Choreographer frame times share System.nanoTime's time base, so the first frame's dt is
        // meaningful.
        lastFlingFrameNanos = System.nanoTime()
        flinging = true
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // A new ACTION_DOWN clears flinging, which ends this callback chain.
                if (!flinging) return
                // dt is clamped to 1–50 ms and converted to seconds, limiting jumps after stalled
                // frames.
                val dt = ((frameTimeNanos - lastFlingFrameNanos)
                    .coerceIn(1_000_000L, 50_000_000L)) / 1_000_000_000f
                lastFlingFrameNanos = frameTimeNanos
                // Speed is scaled by 0.002^dt, independent of frame rate: at dt=0.016 that is
                // about 0.905, so 1000 px/s falls under 35 px/s after roughly 0.54 s.
                val decay = 0.002f.pow(dt)
                flingVxPerSec *= decay; flingVyPerSec *= decay
                if (abs(flingVxPerSec) < 35f && abs(flingVyPerSec) < 35f) {
                    flinging = false
                    processor.onTwoFingerScrollEnd(flingNormX, flingNormY); return
                }
                // Each frame sends distance = speed × dt, e.g. 1000 px/s × 0.016 s = 16 px.
                processor.onTwoFingerScrollMove(
                    flingNormX, flingNormY, flingVxPerSec * dt, flingVyPerSec * dt
                )
                // Re-posts itself for the next frame until the speed threshold or a new touch
                // stops it.
                Choreographer.getInstance().postFrameCallback(this)
            }
        })
    }
}
