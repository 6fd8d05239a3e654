package com.aldavel.input

import com.aldavel.protocol.ScrollPhase
import com.aldavel.protocol.TouchAction
import com.aldavel.protocol.TouchEventPayload
import kotlin.math.hypot

/**
 * Processes normalized touch and stylus input and decides what
 * to send to the Desktop as [TouchEventPayload]s.
 *
 * Supported gestures:
 *   – Stylus hover          → HOVER (cursor positioning)
 *   – Stylus contact        → DOWN / MOVE / UP (drawing)
 *   – Finger down           → HOVER (cursor positioning)
 *   – Finger single tap     → DOWN + UP
 *   – Finger drag           → DOWN / MOVE / UP
 *   – Finger long-press     → RIGHT_CLICK
 *   – Two-finger scroll     → SCROLL (dx/dy with scroll phase)
 *
 * All gate methods are no-ops when the current [TouchMode] disallows the input.
 *
 * [density] is the display density (pixels per dp); used to convert move
 * threshold from dp to pixels.
 */
class GestureProcessor(private val density: Float,
                       private val onSend: (TouchEventPayload) -> Unit) {

    /**
     * Stylus input is blocked only in VIEW_ONLY, while finger input needs TOUCH_AND_STYLUS. So
     * STYLUS_ONLY passes stylus events and drops finger events.
     */
    var mode: TouchMode = TouchMode.TOUCH_AND_STYLUS

    // Finger tracking state
    private var fingerActive = false
    private var fingerDownRawX = 0f
    private var fingerDownRawY = 0f
    private var fingerDownNormX = 0f
    private var fingerDownNormY = 0f
    private var isDragging = false
    private var longPressTriggered = false
    /**
     * For example, at density 2.0 the finger must move 12 px before a drag begins.
     */
    private val dragSlopPx = 6f * density  // 6 dp finger slop

    companion object {
        /** Normalize screen pixel (rawX, rawY) to [0,1]×[0,1]. */
        fun normalize(rawX: Float, rawY: Float, viewW: Float, viewH: Float): Pair<Float, Float> {
            // A zero or negative view size yields 0 instead of dividing by zero. Results are
            // clamped, so rawX 1200 on an 800 px wide view gives 1.0.
            val nx = if (viewW > 0f) rawX / viewW else 0f
            val ny = if (viewH > 0f) rawY / viewH else 0f
            return nx.coerceIn(0f, 1f) to ny.coerceIn(0f, 1f)
        }
    }

    // ── Stylus ────────────────────────────────────────────────────────────────

    fun onStylusHover(nx: Float, ny: Float) {
        if (mode == TouchMode.VIEW_ONLY) return
        onSend(TouchEventPayload(TouchAction.HOVER, nx, ny))
    }

    fun onStylusDown(nx: Float, ny: Float) {
        if (mode == TouchMode.VIEW_ONLY) return
        onSend(TouchEventPayload(TouchAction.DOWN, nx, ny))
    }

    fun onStylusMove(nx: Float, ny: Float) {
        if (mode == TouchMode.VIEW_ONLY) return
        onSend(TouchEventPayload(TouchAction.MOVE, nx, ny))
    }

    fun onStylusUp(nx: Float, ny: Float) {
        if (mode == TouchMode.VIEW_ONLY) return
        onSend(TouchEventPayload(TouchAction.UP, nx, ny))
    }

    // ── Finger (single) ───────────────────────────────────────────────────────

    fun onFingerDown(nx: Float, ny: Float, timeMs: Long, rawX: Float = 0f, rawY: Float = 0f) {
        // The finger only positions the cursor on down. DOWN is held back until the slop is
        // crossed or the finger lifts.
        if (mode != TouchMode.TOUCH_AND_STYLUS) return
        fingerActive = true
        isDragging = false
        longPressTriggered = false
        fingerDownRawX = rawX
        fingerDownRawY = rawY
        fingerDownNormX = nx
        fingerDownNormY = ny
        // Position cursor immediately without a click.
        onSend(TouchEventPayload(TouchAction.HOVER, nx, ny))
    }

    /** Called by the posted long-press runnable. Sends RIGHT_CLICK if finger is still held. */
    fun onLongPressTimeout(nx: Float, ny: Float): Boolean {
        if (mode != TouchMode.TOUCH_AND_STYLUS) return false
        // The finger may have been lifted or started dragging before the timer fired. Setting the
        // flag here means at most one RIGHT_CLICK per press.
        if (!fingerActive || isDragging || longPressTriggered) return false
        longPressTriggered = true
        onSend(TouchEventPayload(TouchAction.RIGHT_CLICK, nx, ny))
        return true
    }

    fun onFingerMove(nx: Float, ny: Float, rawX: Float = 0f, rawY: Float = 0f) {
        if (mode != TouchMode.TOUCH_AND_STYLUS) return
        // After a long-press, moves are ignored until the next down, so a right-click never turns
        // into a drag.
        if (!fingerActive || longPressTriggered) return
        if (!isDragging) {
            // Uses raw pixels, not normalized values, so the slop is the same physical distance on
            // any view size. If the raw values are left at their 0 defaults, the distance stays 0
            // and a drag never starts.
            val dist = hypot(rawX - fingerDownRawX, rawY - fingerDownRawY)
            if (dist >= dragSlopPx) {
                // Finger has moved past slop — enter drag (press + hold while moving).
                isDragging = true
                // DOWN goes at the landing point and MOVE at the current point, so the drag starts
                // where the finger first touched, not where it crossed the slop.
                onSend(TouchEventPayload(TouchAction.DOWN, fingerDownNormX, fingerDownNormY))
                onSend(TouchEventPayload(TouchAction.MOVE, nx, ny))
            }
        } else {
            onSend(TouchEventPayload(TouchAction.MOVE, nx, ny))
        }
    }

    fun onFingerUp(nx: Float, ny: Float, timeMs: Long, rawX: Float = 0f, rawY: Float = 0f) {
        if (mode != TouchMode.TOUCH_AND_STYLUS) return
        if (!fingerActive) return
        fingerActive = false
        if (longPressTriggered) {
            longPressTriggered = false
            return  // right-click already sent
        }
        if (isDragging) {
            isDragging = false
            onSend(TouchEventPayload(TouchAction.UP, nx, ny))
        } else {
            // Stationary short tap → click.
            onSend(TouchEventPayload(TouchAction.DOWN, nx, ny))
            onSend(TouchEventPayload(TouchAction.UP, nx, ny))
        }
    }

    fun onFingerCancel(nx: Float, ny: Float) {
        if (mode != TouchMode.TOUCH_AND_STYLUS) return
        if (!fingerActive) return
        fingerActive = false
        longPressTriggered = false
        // A cancel only releases an active drag. A pending tap is dropped without a click.
        if (isDragging) {
            isDragging = false
            onSend(TouchEventPayload(TouchAction.UP, nx, ny))
        }
    }

    // ── Two-finger scroll ─────────────────────────────────────────────────────

    fun onTwoFingerScrollStart(nx: Float, ny: Float) {
        if (mode != TouchMode.TOUCH_AND_STYLUS) return
        // Release any active single-finger drag so it doesn't get stuck.
        if (isDragging) {
            isDragging = false
            onSend(TouchEventPayload(TouchAction.UP, nx, ny))
        }
        // Clearing this makes the later single-finger UP/CANCEL send nothing, so a scroll never
        // ends in a stray click.
        fingerActive = false
        onSend(TouchEventPayload(TouchAction.SCROLL, nx, ny, scrollPhase = ScrollPhase.BEGAN))
    }

    fun onTwoFingerScrollMove(nx: Float, ny: Float, dx: Float, dy: Float) {
        if (mode != TouchMode.TOUCH_AND_STYLUS) return
        onSend(TouchEventPayload(TouchAction.SCROLL, nx, ny, dx, dy,
            scrollPhase = ScrollPhase.CHANGED))
    }

    fun onTwoFingerScrollEnd(nx: Float, ny: Float) {
        if (mode != TouchMode.TOUCH_AND_STYLUS) return
        onSend(TouchEventPayload(TouchAction.SCROLL, nx, ny, scrollPhase = ScrollPhase.ENDED))
    }
}
