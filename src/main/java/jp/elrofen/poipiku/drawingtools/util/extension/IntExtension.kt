package jp.elrofen.poipiku.drawingtools.util.extension

import android.content.Context
import android.content.res.Resources

import androidx.core.content.ContextCompat

/**
 * dp to px with the screen density, e.g. 34 at density 2.0 gives 68.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * px to dp, the inverse of px: 68 at density 2.0 gives 34.
 */
fun Int.getDp(): Int = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * The colour of a colour resource id, e.g. R.color.colorUnselected.color(context).
 */
fun Int.color(context: Context): Int = ContextCompat.getColor(context, this)
