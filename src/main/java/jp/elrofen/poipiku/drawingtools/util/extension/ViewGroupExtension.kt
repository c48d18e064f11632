/*
 * Detaches a view group from its parent, and does nothing when it or its parent is null.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

import android.view.ViewGroup

fun ViewGroup?.removeFromParent() {
    val vg = this?.parent
    if (vg == null || this == null) {
        return
    }
    (vg as ViewGroup).removeView(this)
}
