/*
 * IntArray helpers: formatting an ARGB array as an RGB hex string, finding the first element at or
 * above a value or its index, and shrinking a width/height pair to fit a target while keeping its
 * aspect ratio.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

fun IntArray.convertToRGBHexString(): String {
    // Index 0 is alpha and is dropped; any array whose size is not four gives "000000".
    return if (this.size != 4) "000000"
    else {
        val r = this[1].toString(16)
        val g = this[2].toString(16)
        val b = this[3].toString(16)

        (if (r.length == 1) "0$r" else r) +
                (if (g.length == 1) "0$g" else g) +
                (if (b.length == 1) "0$b" else b)
    }
}

/**
 * Expects ascending order: [1,4,8] with 5 gives 8, and with 9 gives 9, the value itself.
 */
fun IntArray.getNearestValue(value: Int): Int {
  var nearestValue = value
  for (i in this) {
    if (value <= i) {
      nearestValue = i
      break
    }
  }
  return nearestValue
}

fun IntArray.aspectFittedSize(dstSize: IntArray): IntArray {
  var result = this
  if (this.size == 2 && dstSize.size == 2) {
    val width = this[0].toFloat()
    val height = this[1].toFloat()
    val dstWidth = dstSize[0].toFloat()
    val dstHeight = dstSize[1].toFloat()

    if (width > dstWidth || height > dstHeight) {
      // Scales by the side that overflows more: 400x200 into 100x100 has ratios 2 against 4, so
      // the result is 100 by 100*(200/400) = 50.
      result = if (height / dstHeight > width / dstWidth) {
        intArrayOf((width / height * dstHeight).toInt(), dstHeight.toInt())
      } else {
        intArrayOf(dstWidth.toInt(), (dstWidth * (height / width)).toInt())
      }
    }
  }
  return result
}

fun IntArray.getIndex(value: Int): Int {
  var index = 0
  for (i in this) {
    if (i >= value) {
      return index
    }
    ++index
  }
  // When no element reaches value, the result is also 0, the same as a match at index 0.
  return 0
}
