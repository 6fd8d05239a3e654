/*
 * Scroll phase byte codes; fromCode returns null for any code outside 0 to 3.
 */
package com.aldavel.protocol

enum class ScrollPhase(val code: Byte) {
    NONE(0),
    BEGAN(1),
    CHANGED(2),
    ENDED(3);

    companion object {
        fun fromCode(code: Byte): ScrollPhase? = entries.firstOrNull { it.code == code }
    }
}
