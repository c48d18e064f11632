/*
 * Builds background Drawables for ShapeView. Every argb array is read as Color.argb(argb[0],
 * argb[1], argb[2], argb[3]), so index 0 is alpha and an array shorter than four throws. drawOval
 * and drawTriangle trace a Path into a PathShape-backed ShapeDrawable drawn with a fill paint.
 * drawColorCircle returns a GradientDrawable oval sized by the bounds it is drawn in.
 */
@file:JvmName("ShapeViewKt")

package jp.elrofen.poipiku.drawingtools.common

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape

/**
 * ビューの中央に半径radiusの円を描いた背景を返す
 * @param argb: 背景色のARGBの値の配列
 * @param radius: 円の半径
 * @return Drawable型の背景を返す
 */
internal fun drawOval(shapeView: ShapeView, argb: IntArray, radius: Float): Drawable {
    // Centre of the view; for example, a 60 by 40 view gives (30, 20).
    val halfX = (shapeView.width * 0.5).toFloat()
    val halfY = (shapeView.height * 0.5).toFloat()
    val mPath = Path()
    mPath.addCircle(halfX, halfY, radius, Path.Direction.CCW)
    // The PathShape's reference size is the view size, so path coordinates match pixels when the
    // drawable bounds equal the view.
    val pathShape = PathShape(mPath, shapeView.width.toFloat(), shapeView.height.toFloat())
    val shapeDrawable = ShapeDrawable(pathShape)
    val mP = shapeDrawable.paint
    mP.color = Color.argb(argb[0], argb[1], argb[2], argb[3])
    mP.style = Paint.Style.FILL
    return shapeDrawable
}

internal fun drawColorCircle(shapeView: ShapeView, argb: IntArray): Drawable {
    val halfX = (shapeView.width * 0.5).toFloat()
    val halfY = (shapeView.height * 0.5).toFloat()
    val mPath = Path()
    mPath.addCircle(halfX, halfY, 20.0f, Path.Direction.CCW)
    mPath.moveTo(halfX - 5.0f, 0.0f)
    mPath.lineTo(halfX, 5.0f)
    mPath.lineTo(halfX + 5.0f, 0.0f)
    mPath.close()
    // Only this GradientDrawable is returned, and its OVAL shape fills whatever bounds it is drawn
    // in.
    val gradientDrawable = GradientDrawable()
    gradientDrawable.shape = GradientDrawable.OVAL
    // 左上、右上、右下、左下の順
    val r1 = 0.0f
    val r2 = 0.0f
    val r3 = 0.0f
    val r4 = 0.0f
    gradientDrawable.cornerRadii =
        floatArrayOf(r1, r1, r2, r2, r3, r3, r4, r4)
    gradientDrawable.setColor(Color.argb(argb[0], argb[1], argb[2], argb[3]))
    return gradientDrawable
}

/**
 * 上端中央に下向き三角形を描いた背景を返す
 * @param argb: 背景色のARGBの値の配列
 * @return Drawable型の背景を返す
 */
internal fun drawTriangle(shapeView: ShapeView, width: Int, height: Int, argb: IntArray): Drawable {
    // Points (halfX-5, 0), (halfX, 5) and (halfX+5, 0) make a downward triangle 10 wide and 5
    // tall; a width of 40 gives (15, 0), (20, 5) and (25, 0).
    val halfX = (width * 0.5).toFloat()
    val mPath = Path()
    mPath.moveTo(halfX - 5.0f, 0.0f)
    mPath.lineTo(halfX, 5.0f)
    mPath.lineTo(halfX + 5.0f, 0.0f)
    mPath.close()
    val pathShape = PathShape(mPath, width.toFloat(), height.toFloat())
    val shapeDrawable = ShapeDrawable(pathShape)
    val mP = shapeDrawable.paint
    mP.color = Color.argb(argb[0], argb[1], argb[2], argb[3])
    mP.style = Paint.Style.FILL
    return shapeDrawable
}
