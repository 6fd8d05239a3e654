/*
 * Touch action byte codes from 1 to 7; fromCode returns null for any other byte, including 0.
 */
package com.aldavel.protocol

enum class TouchAction(val code: Byte) {
    DOWN(1),
    MOVE(2),
    UP(3),
    RIGHT_CLICK(4),
    SCROLL(5),
    ZOOM(6),
    HOVER(7);

    companion object {
        fun fromCode(code: Byte): TouchAction? = entries.firstOrNull { it.code == code }
    }
}
