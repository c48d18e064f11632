/*
 * Turns each touch stroke into freehand drawing on a CanvasView, using its frontImage as a scratch
 * layer and its backImage as the committed picture. ACTION_DOWN starts a Path and a point list.
 * Each ACTION_MOVE of at least one pixel extends the path and redraws all of it onto frontImage.
 * ACTION_UP composites frontImage onto backImage, clears frontImage and resets the path through
 * initPath. The previous touch position, the path, the point list and a stroke counter all persist
 * between events, so each stroke relies on its ACTION_DOWN arriving first.
 */
package jp.elrofen.poipiku.drawingtools.editor.drawingview.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent

import jp.elrofen.poipiku.drawingtools.common.DrawingtoolState
import jp.elrofen.poipiku.drawingtools.common.ToolState
import jp.elrofen.poipiku.drawingtools.editor.drawingview.CanvasView
import jp.elrofen.poipiku.drawingtools.util.MathUtil
import jp.elrofen.poipiku.drawingtools.util.extension.clear
import jp.elrofen.poipiku.drawingtools.util.extension.saveAsSharedPreference

class SimpleDrawing() {
    /**
     * Last accepted touch point. The next quadTo uses it as the control point and as half of the
     * segment midpoint.
     */
    private var prevTouchX = 0
    private var prevTouchY = 0
    var mPath: Path? = null
    var linePoints: MutableList<Point>? = null
    /**
     * Counts finished strokes so that backImage is only saved on some of them.
     */
    private var reduceSharedBitmapAction = 0

    fun onTouchEvent(event: MotionEvent, touchX: Int, touchY: Int, view: CanvasView) {

        if (!view.drawingStargFlag) return

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mPath = Path()
                mPath!!.moveTo(touchX.toFloat(), touchY.toFloat())
                prevTouchX = touchX
                prevTouchY = touchY

                // The point list is only created when null, and initPath clears it on ACTION_UP
                // and ACTION_CANCEL, so each stroke starts a fresh list.
                if (linePoints == null) {
                    linePoints = mutableListOf(Point(touchX, touchY))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves shorter than one pixel are ignored, so jitter adds neither points nor
                // curve segments.
                if (MathUtil.getDist(touchX, touchY, prevTouchX, prevTouchY) >= 1) {
                    // The curve ends at the midpoint of the previous point and the new one, which
                    // keeps joins smooth. For example, prev (10,10) and touch (20,30) give control
                    // (10,10) and end (15,20).
                    mPath?.quadTo(
                        prevTouchX.toFloat(),
                        prevTouchY.toFloat(),
                        (touchX + prevTouchX) * 0.5f,
                        (touchY + prevTouchY) * 0.5f
                    )
                    // The whole path since ACTION_DOWN is redrawn onto frontImage on every move.
                    // It stays there until drawEndLineOnImage or a cancel clears it.
                    this.drawLineOnImage(mPath, view.frontImage, view)

                    linePoints?.add(Point(touchX, touchY))

                    prevTouchX = touchX
                    prevTouchY = touchY

                    // The first point is added on ACTION_DOWN, so sizes 4, 8, 12… fall on the 3rd,
                    // 7th and 11th accepted moves. Only those moves repaint the view.
                    val linePointsSize = linePoints?.size
                    if(linePointsSize != null){
                        if(linePointsSize % 4 == 0) {
                           view.invalidate()
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // linePoints is null unless an ACTION_DOWN came after the last initPath, so an
                // ACTION_UP without one commits nothing.
                if (linePoints != null) {
                    this.drawEndLineOnImage(
                        linePoints,
                        view.frontImage,
                        view.backImage,
                        view
                    )

                    view.invalidate()
                    this.initPath()

                    // The post-increment makes the 1st, 11th, 21st… finished strokes save
                    // backImage.
                    if (reduceSharedBitmapAction++ % 10 == 0) {
                        view.backImage.saveAsSharedPreference(view.context)
                    }
                    view.delegate?.motionEventActionUp(CanvasView.TouchEventActionType.DRAWING)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled stroke is dropped, unfinished on frontImage, and not committed.
                this.initPath()
                view.frontImage?.clear()
                view.invalidate()
            }
        }
    }

    fun initPath() {
        mPath = null
        linePoints = null
    }

    /**
     * Brush colour takes indices 1–3 at full alpha, and the eraser paints opaque black. The
     * stroke's transparency is applied once, when compositing in drawEndLineOnImage. That way the
     * whole path, repainted on every move, never builds up a darker overlap. If the tool is
     * neither brush nor eraser, the Paint keeps its defaults.
     */
    private fun drawLineOnImage(path: Path?, bitmap: Bitmap?, canvas: CanvasView) {
        if (path == null || bitmap == null) return

        var paint = Paint()
        if (canvas.tool == ToolState.brush) {
            paint.color = Color.argb(
                255,
                canvas.currentBrushColorCircleARGB[1],
                canvas.currentBrushColorCircleARGB[2],
                canvas.currentBrushColorCircleARGB[3]
            )
            paint.strokeWidth = canvas.brushWidth.toFloat()
            // Dotted: dashes of the width every three widths; the round caps leave gaps of about the width.
            if (canvas.drawingtool == DrawingtoolState.dot) paint.pathEffect = DashPathEffect(floatArrayOf(paint.strokeWidth, paint.strokeWidth * 2), 0f)
        } else if (canvas.tool == ToolState.eraser) {
            paint.color = Color.argb(255, 0, 0, 0)
            paint.strokeWidth = canvas.eraserWidth.toFloat()
        }

        // NOTE:STYLE_STROKEでないとfillしてパスがおかしくなる
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.isAntiAlias = true

        // A new Canvas is wrapped around the bitmap on every call. The full path is drawn again
        // over the earlier pass.
        val canvas = Canvas(bitmap)
        canvas.drawPath(path, paint)
    }

    /**
     * Commits the stroke. Both bitmaps must be present, or nothing happens and frontImage keeps
     * its content.
     */
    private fun drawEndLineOnImage(
        points: List<Point>?,
        frontImage: Bitmap?,
        backImage: Bitmap?,
        canvas: CanvasView
    ) {
        if (backImage == null || frontImage == null) return

        // frontImageに点の線を描写
        if ( points != null && points.size == 1) {
            var wh = 0f
            var paint = Paint()
            if (canvas.tool == ToolState.brush) {
                paint.color =
                    Color.argb(
                        255,
                        canvas.currentBrushColorCircleARGB[1],
                        canvas.currentBrushColorCircleARGB[2],
                        canvas.currentBrushColorCircleARGB[3]
                    )
                wh = canvas.brushWidth.toFloat()*0.5f
            }else if (canvas.tool == ToolState.eraser) {
                paint.color = Color.argb(255, 0, 0, 0)
                wh = canvas.eraserWidth.toFloat()*0.5f
            }
            paint.isAntiAlias = true
            val canvas = Canvas(frontImage)
            canvas.drawCircle(points[0].x.toFloat(),  points[0].y.toFloat(), wh, paint)
        }

        if (canvas.tool == ToolState.brush) {
            val paint =
                Paint().apply {
                    // Index 0 of the colour array is the alpha, applied to the whole stroke layer
                    // at once.
                    alpha = canvas.currentBrushColorCircleARGB[0]
                }
            Canvas(backImage)?.drawBitmap(frontImage, 0f, 0f, paint)
        } else if (canvas.tool == ToolState.eraser) {
            val paint =
                Paint().apply {
                    alpha = canvas.currentEraserColorCircle
                    // DST_OUT removes backImage coverage wherever frontImage has pixels. The
                    // removal is scaled by this alpha, which is why only the eraser's coverage
                    // matters and not its colour.
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                }
            Canvas(backImage)?.drawBitmap(frontImage, 0f, 0f, paint)
            paint.xfermode = null
        }

        // Clearing frontImage here lets the next stroke start on an empty scratch layer.
        frontImage?.clear()
    }
}
