/*
 * These are string helpers for numeric text: they cut fraction digits, clamp a value to a float
 * range, and strip trailing zeros or dots.
 */
package ru.zenrenix.www.core.presentation.extensions

import kotlin.math.max
import kotlin.math.min

fun String.trimToFloatFrac(fracLen: Int): String {
    val frac = substringAfterLast(".", "")
    // The string is returned unchanged when fracLen is outside 1..fraction length, so a fracLen of
    // 0 or one longer than the fraction changes nothing; "1.2345" with 2 gives substring(0, 6 - 2)
    // = "1.23".
    if (fracLen !in 1..frac.length) return this else {
        return substring(0, length - (frac.length - fracLen))
    }
}

fun String.stringAsFloatRange(minValue: Float, maxValue: Float): String {
    // Bounds of 0 and 0 turn clamping off; otherwise toFloat throws on text that is not a number.
    return if (minValue == 0f && maxValue == 0f) this else min(maxValue, max(minValue, toFloat())).toString()
}

fun String.trimZero(): String {
    // Only trailing characters are removed, so an empty or all-zero string becomes "".
    for (i in length-1 downTo 0) {
        if (!this[i].isZero()) return substring(0..i)
    }
    return ""
}

fun String.trimDot(): String {
    for (i in length-1 downTo 0) {
        if (!this[i].isDot()) return substring(0..i)
    }
    return ""
}

fun Char.isZero(): Boolean = this == '0'

fun Char.isDot(): Boolean = this == '.'
