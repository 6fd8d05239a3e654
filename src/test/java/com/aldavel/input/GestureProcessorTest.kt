/*
 * Calls GestureProcessor directly instead of sending MotionEvents, and records each payload it
 * sends. The tests check the tap slop, the long press and a scroll that takes over a drag.
 */
package com.aldavel.input

import com.aldavel.protocol.ScrollPhase
import com.aldavel.protocol.TouchAction
import com.aldavel.protocol.TouchEventPayload
import org.junit.Assert.assertEquals
import org.junit.Test

class GestureProcessorTest {
    private val sent = mutableListOf<TouchEventPayload>()
    private val processor = GestureProcessor(density = 2f) { sent += it }
    private fun actions() = sent.map { it.action }

    @Test
    fun moveWithinSlopStaysATapAndBeyondItDragsFromTheLandingPoint() {
        // At density 2, this 11 px move keeps the tap, while the 12 px move below starts a drag.
        processor.onFingerDown(0.1f, 0.1f, 0L, 100f, 100f)
        processor.onFingerMove(0.11f, 0.1f, 111f, 100f)
        processor.onFingerUp(0.11f, 0.1f, 0L, 111f, 100f)
        assertEquals(listOf(TouchAction.HOVER, TouchAction.DOWN, TouchAction.UP), actions())

        sent.clear()
        processor.onFingerDown(0.1f, 0.1f, 0L, 100f, 100f)
        processor.onFingerMove(0.2f, 0.1f, 112f, 100f)
        processor.onFingerUp(0.2f, 0.1f, 0L, 112f, 100f)
        assertEquals(listOf(TouchAction.HOVER, TouchAction.DOWN, TouchAction.MOVE, TouchAction.UP), actions())
        // The drag's DOWN keeps the landing x of 0.1, not the 0.2 where it passed the slop.
        assertEquals(0.1f, sent[1].x)
    }

    @Test
    fun longPressSendsOneRightClickAndNothingAfter() {
        processor.onFingerDown(0.3f, 0.3f, 0L, 50f, 50f)
        // The first timeout fires the right-click and returns true; a second returns false and
        // sends nothing.
        assertEquals(true, processor.onLongPressTimeout(0.3f, 0.3f))
        assertEquals(false, processor.onLongPressTimeout(0.3f, 0.3f))
        // After the right-click, even a large move and the lift send nothing.
        processor.onFingerMove(0.6f, 0.6f, 300f, 300f)
        processor.onFingerUp(0.6f, 0.6f, 0L, 300f, 300f)
        assertEquals(listOf(TouchAction.HOVER, TouchAction.RIGHT_CLICK), actions())
    }

    @Test
    fun scrollReleasesADragAndEndsWithoutAClick() {
        processor.onFingerDown(0.1f, 0.1f, 0L, 0f, 0f)
        processor.onFingerMove(0.5f, 0.1f, 100f, 0f)
        // A scroll starting mid-drag first sends UP to release the drag, then SCROLL BEGAN; the
        // later finger lift adds no click.
        processor.onTwoFingerScrollStart(0.5f, 0.5f)
        processor.onTwoFingerScrollEnd(0.5f, 0.5f)
        processor.onFingerUp(0.5f, 0.5f, 0L, 100f, 0f)
        assertEquals(listOf(TouchAction.HOVER, TouchAction.DOWN, TouchAction.MOVE, TouchAction.UP,
            TouchAction.SCROLL, TouchAction.SCROLL), actions())
        assertEquals(listOf(ScrollPhase.BEGAN, ScrollPhase.ENDED), sent.takeLast(2).map { it.scrollPhase })
    }
}
