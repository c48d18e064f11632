/*
 * Math helpers: an unsigned absolute difference between two ints, and the Euclidean distance
 * between two points given in any numeric type.
 */
package jp.elrofen.poipiku.drawingtools.util

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object MathUtil {
    fun componentDiff(l: Int, r: Int) = max(l, r).toUInt() - min(l, r).toUInt()

    fun getDist(sx: Number, sy: Number, dx: Number, dy: Number): Float {
        val ssx = sx.toFloat() - dx.toFloat()
        val ssy = sy.toFloat() - dy.toFloat()
        return sqrt((ssx * ssx) + (ssy * ssy))
    }
}
