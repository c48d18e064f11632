/*
 * Turns a palette layout's ColorCircle children into either a strip bitmap of colour squares or a
 * list of "a,r,g,b" strings; saveToLocalFolder writes the bitmap as the colour palette PNG. Child
 * views of other types are skipped in both. A null layout gives null or an empty list.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.LinearLayout

import androidx.core.view.children

import jp.elrofen.poipiku.drawingtools.common.ColorCircle
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings

//draws the colour of each ColorCircle as a square, side by side, into one bitmap
fun LinearLayout?.convertToBitmap(context: Context): Bitmap? {
  if (this == null) return null

  // The width counts every child, not only the ColorCircles, so a skipped child leaves its slot
  // transparent; n children give an n*S by S bitmap, where S is PALETTE_PNG_SIZE.
  val bitmap = Bitmap.createBitmap(
      DrawingSettings.PALETTE_PNG_SIZE * this.childCount,
      DrawingSettings.PALETTE_PNG_SIZE,
      Bitmap.Config.ARGB_8888)

  if (bitmap != null) {
    val canvas = Canvas(bitmap)
    this.children.forEachIndexed { i, view ->
      if (view is ColorCircle) {
        val paint = Paint().apply {
          val argb = view.argb
          // argb holds alpha first, which matches the parameter order of Color.argb.
          color = Color.argb(argb[0], argb[1], argb[2], argb[3])
        }
        // Square i spans x from i*S to (i+1)*S and fills the full height S.
        canvas.drawRect(
            (DrawingSettings.PALETTE_PNG_SIZE * i).toFloat(),
            0f,
            (i * DrawingSettings.PALETTE_PNG_SIZE + DrawingSettings.PALETTE_PNG_SIZE).toFloat(),
            DrawingSettings.PALETTE_PNG_SIZE.toFloat(),
            paint)
      }
    }
    return bitmap
  }
  return null
}

fun LinearLayout?.convertToMutableList(): MutableList<String> {
  var mutableList = mutableListOf<String>()
  this?.children?.forEach { view ->
    if (view is ColorCircle) {
      // Uses the same alpha-first order as argb, one comma-separated entry per ColorCircle.
      mutableList.add(
          "${view.argb[0]},${view.argb[1]},${view.argb[2]},${view.argb[3]}")
    }
  }
  return mutableList
}
