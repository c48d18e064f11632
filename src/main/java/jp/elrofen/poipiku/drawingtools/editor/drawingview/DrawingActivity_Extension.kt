/*
 * Extension helpers for the drawing screen. One turns a palette strip bitmap into "a,r,g,b"
 * strings, and the other toggles the two selection markers of one color circle in a LinearLayout.
 */
package jp.elrofen.poipiku.drawingtools.editor.drawingview

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.common.ShapeView

fun Bitmap?.convertToMutableList(): MutableList<String> {
    val arr = mutableListOf<String>()
    if (this == null)
        return arr

    // One swatch per PALETTE_PNG_SIZE pixels of width, each sampled one pixel in from its left
    // edge at mid-height. For example, width 100 with size 20 gives 5 colors read at x 1, 21, 41,
    // 61 and 81.
    val colorCount = this.width / DrawingSettings.PALETTE_PNG_SIZE

    for (i in 0..colorCount - 1) {
        val c = this.getPixel(DrawingSettings.PALETTE_PNG_SIZE * i + 1, (DrawingSettings.PALETTE_PNG_SIZE * 0.5).toInt())

        arr.add(Color.alpha(c).toString() + "," + Color.red(c).toString() + "," + Color.green(c).toString() + "," + Color.blue(c).toString())
    }

    return arr
}

/**
 * The arrow marker and the marker image both follow the flag, VISIBLE or INVISIBLE; a null layout,
 * or a missing child or view, is skipped without effect.
 */
fun LinearLayout?.setColorCircleSelectionView(index: Int, visibility: Boolean) {
    this?.getChildAt(index)?.findViewById<ShapeView?>(R.id.arrowMarker)?.let {
        it.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
    }
    this?.getChildAt(index)?.findViewById<AppCompatImageView?>(R.id.marker)?.let {
        it.visibility = if (!visibility) View.INVISIBLE else View.VISIBLE
    }
}
