/*
 * Truncating division helpers: 17.round(5f) gives 3, and 17.digitilized(5) gives 15.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

fun Number.round(value: Float): Float = (this.toFloat() / value).toInt().toFloat()

fun Number.digitilized(value: Int): Int = (this.toFloat() / value).toInt() * value
