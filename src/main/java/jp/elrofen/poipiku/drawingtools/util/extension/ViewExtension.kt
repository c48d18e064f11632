/*
 * Adds click handling that drops repeated taps, and a helper that fades and disables a view or
 * restores it.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

import android.view.View

fun View.setOnSingleClickListener(delayMillis: Int = 800, listener: () -> Unit) {
    // Captured once per call, so each listener keeps its own last accepted time; taps that are
    // ignored don't move it.
    var lastPushedTimeMillis: Long = 0
    this.setOnClickListener {
        if (System.currentTimeMillis() - lastPushedTimeMillis < delayMillis) {
            return@setOnClickListener
        } else {
            lastPushedTimeMillis = System.currentTimeMillis()
        }
        listener()
    }
}

fun View?.dehighlight(isDehighlight: Boolean) {
    if (!isDehighlight) {
        this?.alpha = 1.0F
        this?.isEnabled = true
    } else {
        this?.alpha = 0.25F
        this?.isEnabled = false
    }
}
