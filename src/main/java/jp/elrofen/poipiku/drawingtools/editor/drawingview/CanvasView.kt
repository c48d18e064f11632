/*
 * Hosts a drawing canvas view that keeps several same-sized bitmaps: a base image, a stroke layer,
 * a white background and a composite buffer. On each touch, the view passes the event to a
 * multi-touch gesture detector and decides whether the gesture is a view transform, an eyedropper
 * pick, a layer move or a drawing stroke. It then maps the touch point from view to image
 * coordinates with the inverse of the view matrix. onDraw rebuilds the composite every frame from
 * the base image and the stroke layer, then draws it through a rotate, scale and offset matrix.
 * The bitmaps are rebuilt whenever the view becomes visible, and the fit-to-view transform is set
 * up on the next window focus change.
 */
package jp.elrofen.poipiku.drawingtools.editor.drawingview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.common.DrawingtoolState
import jp.elrofen.poipiku.drawingtools.common.MultiTouchGestureDetector
import jp.elrofen.poipiku.drawingtools.common.ToolState
import jp.elrofen.poipiku.drawingtools.editor.drawingview.drawing.SimpleDrawing
import jp.elrofen.poipiku.drawingtools.util.extension.clear
import jp.elrofen.poipiku.drawingtools.util.extension.loadBitmap
import jp.elrofen.poipiku.drawingtools.util.extension.pickARGBHexString
import jp.elrofen.poipiku.drawingtools.util.extension.saveAsSharedPreference

class CanvasView : View {

    /**
     * READY moves to DETECT or NONE only in getTransformGesture, and goes back to READY on lift
     * handling or when no pointer remains down.
     */
    enum class TransformState {
        READY,      // 変形操作の可能性がある状態
        DETECT,     // 変形操作、又はその可能性が高い状態
        NONE        // 変形操作ではない状態（と判断した）
    }

    /**
     * Chosen on every touch event by getTouchEventActionType, in this priority: transform, then
     * eyedropper, then move tool, then drawing.
     */
    enum class TouchEventActionType {
        DRAWING,
        TRANSFORM,
        MOVE,
        BUCKET,
        EYEDROPPER
    }

    // Interface
    var delegate: CanvasViewInterface? = null

    // Gestures
    private lateinit var mMultiTouchGestureDetector : MultiTouchGestureDetector

    // Transformation
    private var initTransformFlag: Boolean = true
    /**
     * Last touch point in image coordinates, not view coordinates, so MOVE deltas are in image
     * pixels.
     */
    private var prevTouchX: Int = 0
    private var prevTouchY: Int = 0
    /**
     * Kept across events: getTransformGesture starts from this value, so DETECT or NONE persists
     * until something resets it to READY.
     */
    var transformState: TransformState = TransformState.READY

    private val simpleDrawing = SimpleDrawing()
    /**
     * mScale, mRotation and mOffsetX/Y are the live view transform that getCanvasMatrix reads; the
     * mInit* values are the fit-to-view baseline that initCanvasTransform restores.
     */
    private var mScale : Float = 1.0f
    private var mInitScaleFactor : Float = 1.0f
    private var mRotation : Float = 0.0f
    private var mOffsetX : Float = 0.0f
    private var mOffsetY : Float = 0.0f
    private var mInitOffsetX : Float = 0.0f
    private var mInitOffsetY : Float = 0.0f
    private var mPinchCenterViewX : Float = 0.0f
    private var mPinchCenterViewY : Float = 0.0f
    /**
     * Counts events in READY state where the detector reports gestureType 0; after more than 3
     * such events the gesture is judged NONE.
     */
    private var countDetermineWhetherNotUsingTransform : Int = 0

    private var touchEventActionType = TouchEventActionType.DRAWING
    /**
     * Pointer IDs currently down; when this empties, the transform decision is reset to READY.
     */
    private var touchIDs = mutableListOf<Int>()

    /**
     * Set true on every window focus change, whether focus is gained or lost.
     */
    var drawingStargFlag : Boolean = false

    var eyeDropperSelected = false

    /**
     * Index 0 is used as the alpha for drawing the stroke layer in onDraw.
     */
    var currentBrushColorCircleARGB :  IntArray = intArrayOf(255, 0, 0, 0)
    var currentEraserColorCircle = 255

    var brushWidth: Int = 6
    var eraserWidth: Int = 6

    // backImage is fixed (not scaleable).
    var backImage   : Bitmap? = null

    // bgColorImage is fixed (not scaleable).
    var bgColorImage: Bitmap? = null

    // frontImage expresses stacked layers.
    var frontImage  : Bitmap? = null

    // mergedBitmap is the result of merging backImage and frontImage.
    var mergedImage : Bitmap? = null

    // tmpImage is used as a temp buffer (primal use case is to perform translate operation.)
    var tmpImage    : Bitmap? = null

    /**
     * Offset of the base and stroke layers inside the composite while the move tool is used; null
     * means drawn at the origin.
     */
    var backImagePosition : PointF? = null
    /**
     * Consumed once: after it is used to load the base image it is set back to null, so later
     * visibility changes load from the default location.
     */
    var folderNameToRestoreBackImageBitmap : String? = null
    var tool : ToolState = ToolState.brush
    var drawingtool : DrawingtoolState = DrawingtoolState.simple

    /**
     * Delegates to the two-argument constructor, which runs prepare as well.
     */
    constructor(context: Context) : this(context, null) {
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        prepare()
    }

    /**
     * Must run before any touch event, because mMultiTouchGestureDetector is lateinit and
     * onTouchEvent reads it.
     */
    private fun prepare() {
        mMultiTouchGestureDetector = MultiTouchGestureDetector(context, MultiTouchGestureDetectorListener())
    }
    
    /**
     * Becoming visible rebuilds all layers; becoming hidden only forgets the pointers that are
     * down.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        /**
         * 初期化用のbitmapを生成
         */
        if (visibility == View.VISIBLE) {
            // restore backImage
            backImage = null

            // Restore from the saved folder (Maybe after KILL or restart)
            folderNameToRestoreBackImageBitmap?.let {
                // Lookup order is the saved folder first, then the default location, then a new
                // blank bitmap of the initial canvas size.
                backImage = context.loadBitmap(DrawingSettings.IMAGE_PNG, it)
                folderNameToRestoreBackImageBitmap = null
            }

            if (backImage == null) {
                backImage = context.loadBitmap(DrawingSettings.IMAGE_PNG)
            }

            // Re-generate backImage if backImage doesn't exists (Maybe very first launch)
            if (backImage == null) {
                backImage = Bitmap.createBitmap(
                    DrawingSettings.initCanvasMultipleof10Width.toInt(),
                    DrawingSettings.initCanvasMultipleof10Height.toInt(),
                    Bitmap.Config.ARGB_8888)
                backImage?.clear()
            }

            // Every other layer is sized to match backImage, because onDraw and
            // moveBackImageIfNeeded draw them over one another at the same offsets.
            frontImage = Bitmap.createBitmap(
                backImage!!.getWidth(),
                backImage!!.getHeight(),
                Bitmap.Config.ARGB_8888)

            bgColorImage = Bitmap.createBitmap(
                backImage!!.getWidth(),
                backImage!!.getHeight(),
                Bitmap.Config.ARGB_8888)

            mergedImage = Bitmap.createBitmap(
                backImage!!.getWidth(),
                backImage!!.getHeight(),
                Bitmap.Config.ARGB_8888)

            tmpImage = Bitmap.createBitmap(
                backImage!!.getWidth(),
                backImage!!.getHeight(),
                Bitmap.Config.ARGB_8888)

            // reset all
            frontImage?.clear()
            mergedImage?.clear()
            tmpImage?.clear()
            bgColorImage?.let{
                // Only the background layer is filled white; the others start cleared.
                Canvas(it).drawRGB(255, 255, 255)
            }
            backImagePosition = null

            invalidate()

            backImage?.saveAsSharedPreference(context)
            delegate?.canvasBitmapsInitialized()
            // Makes the next onWindowFocusChanged recompute the fit-to-view transform for the new
            // backImage size.
            initTransformFlag = true
        } else {
            touchIDs.clear()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // The fit uses the view's current width and height, so it runs here after layout rather
        // than when the bitmaps are created.
        if (initTransformFlag) {
            setMatrixInitData()
            invalidate()
            initTransformFlag = false
        }

        drawingStargFlag = true
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        super.onTouchEvent(motionEvent)

        // Read before dispatch so that up and down events add or remove the pointer that actually
        // changed, not always the first one.
        val eventActionPointID = motionEvent.getPointerId(motionEvent.actionIndex)

        // All touch handling is skipped until a base image exists, but the event is still reported
        // as consumed.
        backImage?.let {
            // now let the detector handle the event
            mMultiTouchGestureDetector.onTouchEvent(motionEvent)

            // The detector must see the event first, because its gestureType and the listener
            // callbacks that change scale, offset and rotation decide the state used below.
            transformState = getTransformGesture(mMultiTouchGestureDetector)

            // Execute according to touch event type
            val saveTouchEventActionType = touchEventActionType
            // The previous type is kept so that a switch away from drawing can be detected at the
            // end of the method.
            touchEventActionType = getTouchEventActionType()

            // The inverse matrix turns the view point into image pixels; for example, at scale 2
            // with no rotation and no offset, view point (200,200) on a 100x100 image maps to
            // (125,125) around the pivot (50,50).
            val invertMatrix = getCanvasMatrix(true)
            val src: FloatArray = floatArrayOf(motionEvent.x, motionEvent.y)
            invertMatrix.mapPoints(src)
            val drawEventX = src[0].toInt()
            val drawEventY = src[1].toInt()

            when (touchEventActionType) {
                TouchEventActionType.DRAWING -> {
                    // Only the drawing type forwards events to simpleDrawing; other types never
                    // extend the stroke.
                    simpleDrawing.onTouchEvent(motionEvent, drawEventX, drawEventY, this)
                }
                else -> {
                }
            } // Execute according to touch event type

            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    touchIDs.add(eventActionPointID)
                    // Each new finger restarts the NONE countdown, so a second finger can still
                    // turn the gesture into a transform.
                    countDetermineWhetherNotUsingTransform = 0
                    if (touchEventActionType == TouchEventActionType.EYEDROPPER) {
                        delegate?.setColorViaCanvasView(it.pickARGBHexString(drawEventX.toFloat(), drawEventY.toFloat()))
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    when (touchEventActionType) {
                        TouchEventActionType.TRANSFORM -> {
                            invalidate()
                            delegate?.motionEventActionMoved(TouchEventActionType.TRANSFORM)
                        }
                        TouchEventActionType.EYEDROPPER -> {
                            delegate?.setColorViaCanvasView(it.pickARGBHexString(drawEventX.toFloat(), drawEventY.toFloat()))
                        }
                        TouchEventActionType.MOVE -> {
                            if (backImagePosition == null) {
                                backImagePosition = PointF(0f, 0f)
                            }
                            // Adds the image-space delta since the last event; for example, prev
                            // (100,100) and now (110,95) shift the layers by (+10,-5).
                            backImagePosition = PointF(
                                backImagePosition!!.x + (drawEventX - prevTouchX),
                                backImagePosition!!.y + (drawEventY - prevTouchY)
                            )
                            invalidate()
                        }
                        else -> {
                        }
                    }
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_UP -> {
                    touchIDs.remove(eventActionPointID)
                    // An eyedropper pick ends on the first lift; the flag is cleared so the next
                    // touch goes back to the tool's own action.
                    if (touchEventActionType == TouchEventActionType.EYEDROPPER) {
                        eyeDropperSelected = false
                        delegate?.motionEventActionUp(TouchEventActionType.EYEDROPPER)
                    }

                    when (touchEventActionType) {
                        TouchEventActionType.MOVE,
                        TouchEventActionType.EYEDROPPER,
                        TouchEventActionType.BUCKET,
                        TouchEventActionType.TRANSFORM -> {
                            transformState = TransformState.READY
                        }
                        else -> {
                        }
                    }
                }
                // No lift events follow a cancel, so the gesture's pointer IDs go with it.
                MotionEvent.ACTION_CANCEL -> touchIDs.clear()
                else -> {
                }
            }

            // Updated after the MOVE handling, so the delta above is always taken against the
            // previous event.
            prevTouchX = drawEventX
            prevTouchY = drawEventY

            // When a gesture turns into a non-drawing action, any partial stroke is thrown away by
            // resetting the path and clearing the stroke layer.
            if (touchEventActionType != TouchEventActionType.DRAWING
                && touchEventActionType != saveTouchEventActionType) {
                simpleDrawing.initPath()
                frontImage?.clear()
                invalidate()
            }

            // With no pointers left, the next gesture is judged from scratch.
            if (touchIDs.size == 0) {
                countDetermineWhetherNotUsingTransform = 0
                transformState = TransformState.READY
            }
        } // end backImage?.let {

        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing is drawn until all four layers exist.
        frontImage?.let { frontImage ->
            backImage?.let { backImage ->
                mergedImage?.let { mergedImage ->
                    bgColorImage?.let { bgColorImage ->
                        var drawPoint = backImagePosition ?: PointF(0f, 0f)

                        // The composite is rebuilt from scratch each frame, so its earlier
                        // contents, including anything returned by getColordBitmap, are
                        // overwritten.
                        mergedImage.clear()

                        // Draw backImage
                        Canvas(mergedImage).drawBitmap(backImage, drawPoint.x, drawPoint.y, Paint())

                        // Draw frontImage
                        if (tool == ToolState.brush) {
                            val mergedPaint = Paint()
                            mergedPaint.alpha = currentBrushColorCircleARGB[0]
                            // The stroke layer is blended at the brush color's alpha, so the
                            // stroke appears with that opacity over the base image.
                            Canvas(mergedImage).drawBitmap(frontImage, drawPoint.x, drawPoint.y, mergedPaint)
                        }
                        else if (tool == ToolState.eraser) {
                            val mergedPaint = Paint()
                            mergedPaint.alpha = currentEraserColorCircle
                            // DST_OUT uses the stroke layer's alpha to cut pixels out of the
                            // composite, showing the eraser result before it is applied.
                            mergedPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                            Canvas(mergedImage).drawBitmap(frontImage, drawPoint.x, drawPoint.y, mergedPaint)
                            mergedPaint.xfermode = null
                        }

                        // bgColorImage is drawn with the same matrix but without
                        // backImagePosition, so moved layers slide over a fixed white sheet.
                        val transformMatrix = getCanvasMatrix()

                        // Draw canvas gray color background
                        canvas.drawRGB(
                            DrawingSettings.canvasGrayColor,
                            DrawingSettings.canvasGrayColor,
                            DrawingSettings.canvasGrayColor
                        )
                        // Draw bgColorImage
                        canvas.drawBitmap(bgColorImage, transformMatrix, Paint())

                        // Draw mergedBitmap
                        canvas.drawBitmap(mergedImage, transformMatrix, Paint())
                    }
                }
            }
        }
    }
    /**
     * Called after getTransformGesture, so a detected transform overrides the eyedropper and the
     * move tool even while they are selected.
     */
    fun getTouchEventActionType(): TouchEventActionType {
        return if (transformState == TransformState.DETECT) {
            TouchEventActionType.TRANSFORM
        }
        else if (eyeDropperSelected) {
            TouchEventActionType.EYEDROPPER
        }
        else if (tool == ToolState.move) {
            TouchEventActionType.MOVE
        }
        else {
            TouchEventActionType.DRAWING
        }
    }

    /**
     * Formats scale and rotation for display; for example, mScale 1.5 and mRotation -30.5 give -30
     * after toInt and %360, plus 360, so the result is "150%   330°".
     */
    fun getTransformStatus() = run {
        var intRotation = mRotation.toInt() % 360
        val rotationStatus =
            (
                when {
                    intRotation < 0 -> intRotation + 360
                    else -> intRotation
                }
            ).toString() + "°"

        val scaleStatus = (mScale * 100.0f).toInt().toString() + "%"

        scaleStatus + "   " + rotationStatus
    }

    /**
     * Returns the shared mergedImage buffer holding only backImage on white, with no stroke layer
     * and no move offset; the next onDraw replaces its contents.
     */
    fun getColordBitmap(): Bitmap? {
        backImage?.let { backImage ->
            mergedImage?.let { mergedImage ->
                val mergedPaint = Paint()

                var drawPoint = PointF(0f, 0f)
                mergedImage.clear()
                // Paint white background
                Canvas(mergedImage).drawRGB(255, 255, 255)

                // Draw bitmap
                Canvas(mergedImage).drawBitmap(backImage, drawPoint.x, drawPoint.y, mergedPaint)
                return mergedImage
            }
        }

        return null
    }

    /**
     * Bakes the move offset into backImage by copying through tmpImage and redrawing at the
     * offset; pixels pushed past the edges are lost.
     */
    fun moveBackImageIfNeeded() = run {
        backImage?.let { backImage ->
            tmpImage?.let { tmpImage ->
                backImagePosition?.let { backImagePosition ->
                    tmpImage.clear()
                    Canvas(tmpImage).drawBitmap(backImage, 0f, 0f, Paint())
                    backImage.clear()
                    Canvas(backImage).drawBitmap(tmpImage, backImagePosition.x, backImagePosition.y, Paint())

                    // Clearing the position afterwards stops onDraw from applying the same offset
                    // a second time.
                    this.backImagePosition = null

                    // True only when all three of backImage, tmpImage and backImagePosition were
                    // non-null and the shift was applied.
                    return@run true
                }
            }
        }

        return@run false
    }

    /**
     * 新規キャンバス用にキャンバス全サイズのbitmapを生成
     */
    fun initAllBitmaps(width: Int, height: Int) {
        backImage = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )

        frontImage = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )

        bgColorImage = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )

        mergedImage = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )

        tmpImage = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )

        // reset all
        backImage?.clear()
        frontImage?.clear()
        mergedImage?.clear()
        tmpImage?.clear()
        bgColorImage?.let{ bgColorImage ->
            Canvas(bgColorImage).drawRGB(255, 255, 255)
        }

        // The transform is not recomputed here; it is recomputed on the next window focus change
        // for the new size.
        initTransformFlag = true
    }

    /**
     * Restores the fit-to-view values from setMatrixInitData, so it gives a useful result only
     * after that has run once.
     */
    fun initCanvasTransform() {
        mScale = mInitScaleFactor;
        mOffsetX = mInitOffsetX;
        mOffsetY = mInitOffsetY;
        mRotation = 0f;
        mPinchCenterViewX = 0f;
        mPinchCenterViewY = 0f;
    }

    /**
     * The draw matrix rotates, then scales about the image centre, then offsets; the inverse
     * undoes these in reverse order, which is exact because uniform scale and rotation about the
     * same pivot commute.
     */
    private fun getCanvasMatrix(invert: Boolean = false): Matrix {
        val drawMatrix = Matrix()

        backImage?.let {
            val pivot = PointF(it.getWidth() * 0.5f, it.getHeight() * 0.5f)
            val offset = PointF(mOffsetX, mOffsetY)
            val scale = mScale
            val rotation = mRotation
            if (invert) {
                // View coords back to image coords (inverse of the draw matrix).
                drawMatrix.postTranslate(-offset.x, -offset.y)
                // mScale is clamped to at least 0.1 in onScale, so this division stays finite once
                // a pinch has run.
                val s = 1.0f/scale
                drawMatrix.postScale(s, s, pivot.x, pivot.y)
                drawMatrix.postRotate(-rotation, pivot.x, pivot.y)
            } else {
                drawMatrix.postRotate(rotation, pivot.x, pivot.y)
                drawMatrix.postScale(scale, scale, pivot.x, pivot.y)
                drawMatrix.postTranslate(offset.x, offset.y)
            }
        }

        return drawMatrix
    }

    /**
     * Only READY can change: gestureType 1 moves it at once to DETECT, and gestureType 0 moves it
     * to NONE on the 4th such event; DETECT and NONE are returned unchanged.
     */
    private fun getTransformGesture(multiTouchGesture: MultiTouchGestureDetector): TransformState {
        var ret = transformState

        if (ret == TransformState.READY) {
            if (multiTouchGesture.gestureType == 0) {
                countDetermineWhetherNotUsingTransform += 1
                if (countDetermineWhetherNotUsingTransform > 3) {
                    ret = TransformState.NONE
                }
            }
            else if (multiTouchGesture.gestureType == 1) {
                ret = TransformState.DETECT
            }
        }

        return ret
    }

    private fun setMatrixInitData() {
        backImage?.let {
            val width = it.width.toFloat()
            val height = it.height.toFloat()
            val canvasWidth = this.width.toFloat()
            val canvasHeight = this.height.toFloat()
            val initScaleFactorW = canvasWidth / width
            val initScaleFactorH = canvasHeight /height
            // Takes the smaller ratio so the whole image fits; for example, a 1000x2000 image in a
            // 1080x1920 view gives min(1.08, 0.96) = 0.96.
            val initScaleFactor = if (initScaleFactorW < initScaleFactorH) { initScaleFactorW } else { initScaleFactorH}
            mInitScaleFactor = initScaleFactor
            // Centres the unscaled image; with the numbers above the offsets are (1080-1000)/2 =
            // 40 and (1920-2000)/2 = -40.
            mInitOffsetX = (canvasWidth - width) * 0.5f
            mInitOffsetY = (canvasHeight - height) * 0.5f

            // initでgetScaleFactor()などの変数を使うので、この後で呼び出すこと
            initCanvasTransform()

            // とりあえず
            mScale = 2.0f

            delegate?.matrixInitialized()
        }
    }

    // MultiTouchGestureに登録するクラス
    private inner class MultiTouchGestureDetectorListener : MultiTouchGestureDetector.SimpleOnMultiTouchGestureListener() {

        /**
         * Each callback changes the transform only while the gesture is in DETECT, so drawing
         * strokes never pan, zoom or rotate the view.
         */
        override fun onScale(detector: MultiTouchGestureDetector) {
            if (transformState == TransformState.DETECT) {
                // The scale factor is multiplied in, then clamped; for example, 15 × 2 = 30 is
                // clamped to 20.
                mScale *= detector.getScale()

                // Don't let the object get too small or too large.
                mScale = Math.max(0.1f, Math.min(mScale, 20.0f))
                // The pinch centre is stored here, but getCanvasMatrix always scales about the
                // image centre.
                mPinchCenterViewX = detector.pinchCenterX()
                mPinchCenterViewY = detector.pinchCenterY()
            }
        }

        override fun onMove(detector: MultiTouchGestureDetector) {
            if (transformState == TransformState.DETECT) {
                // TRANSFORM
                mOffsetX += detector.getMoveX()
                mOffsetY += detector.getMoveY()
            }
        }

        override fun onRotate(detector: MultiTouchGestureDetector) {
            if (transformState == TransformState.DETECT) {
                mRotation += detector.getRotation()
            }
        }
    }
}
