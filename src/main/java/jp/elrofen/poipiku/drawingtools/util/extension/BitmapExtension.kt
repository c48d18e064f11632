/*
 * Bitmap helpers that accept a null receiver: reading one pixel as four two-digit hex strings
 * (alpha, red, green, blue), erasing every pixel to transparent, and writing the bitmap as a
 * full-quality PNG named DrawingSettings.IMAGE_PNG in the app's external files directory. A null
 * bitmap gives an empty array or does nothing.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.content.Context

import java.io.FileOutputStream

import jp.elrofen.poipiku.drawingtools.common.DrawingSettings

import kotlin.math.max
import kotlin.math.min

fun Bitmap?.pickARGBHexString(x: Float, y: Float): Array<String> {
    if (this == null) return arrayOf()

    // Clamping keeps getPixel in range: on a 100-wide bitmap, x = -3 reads column 0 and x = 250
    // reads column 99.
    val mX = max(0, min(x.toInt(), this.width - 1))
    val mY = max(0, min(y.toInt(), this.height - 1))
    val c = this.getPixel(mX, mY)

    val a = Integer.toHexString(Color.alpha(c))
    val r = Integer.toHexString(Color.red(c))
    val g = Integer.toHexString(Color.green(c))
    val b = Integer.toHexString(Color.blue(c))

    // Pads each channel to two digits, so an alpha of 10 gives "0a" rather than "a".
    return arrayOf(
        if (a.length == 1) "0$a" else a,
        if (r.length == 1) "0$r" else r,
        if (g.length == 1) "0$g" else g,
        if (b.length == 1) "0$b" else b
    )
}

fun Bitmap?.clear() {
    this?.let { Canvas(it).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }
}

fun Bitmap?.saveAsSharedPreference(context: Context) {
    // When the external files directory is unavailable, nothing is written.
    context.getExternalFilesDir(null)?.run {
        val png = this.absolutePath + "/" + DrawingSettings.IMAGE_PNG
        this@saveAsSharedPreference?.let { bitmap ->
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
