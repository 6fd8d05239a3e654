package com.aldavel.input

/**
 * Controls what kind of input the tablet is allowed to send to the Desktop.
 *
 * TOUCH_AND_STYLUS — Default. Finger taps click/drag, stylus controls the cursor and draws.
 * STYLUS_ONLY      — Stylus draws/hovers; finger touches are ignored.
 * VIEW_ONLY        — GestureProcessor forwards no stylus or finger input.
 */
enum class TouchMode(val label: String) {
    /**
     * label is display text only; no logic reads it.
     */
    TOUCH_AND_STYLUS("Chạm + Bút"),
    STYLUS_ONLY("Chỉ Bút"),
    VIEW_ONLY("Chỉ Xem");

    /**
     * Cycles through the modes in declaration order and wraps back to TOUCH_AND_STYLUS.
     */
    fun next(): TouchMode = when (this) {
        TOUCH_AND_STYLUS -> STYLUS_ONLY
        STYLUS_ONLY -> VIEW_ONLY
        VIEW_ONLY -> TOUCH_AND_STYLUS
    }
}
