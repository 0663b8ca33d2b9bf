package ru.zenrenix.www.core.presentation.extensions

import android.os.SystemClock
import android.view.View

/**
 * A click listener that ignores taps within [interval] ms of the last one it took, so a quick second tap does not
 * run the action twice.
 */
fun View.setThrottleClickListener(interval: Long = 1000L, action: () -> Unit) {
    // Starting at -interval lets the first tap through even when elapsedRealtime is below
    // interval. With interval 1000 and now 500, 500 - (-1000) = 1500, which passes.
    var last = -interval
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= interval) {
            last = now
            action()
        }
    }
}
