/*
 * A plain View whose three setters replace its background with a Drawable built by drawOval,
 * drawColorCircle or drawTriangle, each taking this view as its shapeView argument.
 */
package jp.elrofen.poipiku.drawingtools.common

import android.content.Context
import android.util.AttributeSet
import android.view.View

class ShapeView : View {

    constructor(context: Context) : super(context, null) {
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        prepare()
    }

    /**
     * 中央に半径radiusの円を描いた背景をセットする
     * @param argb: 背景色のARGBの値の配列
     * @param radius: 円の半径
     */
    fun setCircleShapeBackground(argb: IntArray, radius: Float) {

        // drawOval reads this view's current width and height, so before layout both are 0 and the
        // circle is centred at (0, 0).
        setBackground(drawOval(this, argb, radius))
    }

    /**
     * 円形の色付き背景をセットする
     * @param argb: 背景色のARGBの値の配列
     */
    fun setColorCircleShapeBackground(argb: IntArray) {

        setBackground(drawColorCircle(this, argb))
    }

    fun setTriangleShapeBackground(width: Int, height: Int, argb: IntArray) {

        setBackground(drawTriangle(this, width, height, argb))
    }

    fun prepare() {
    }
}
