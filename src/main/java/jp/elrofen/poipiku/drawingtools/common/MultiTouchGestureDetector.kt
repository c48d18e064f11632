package jp.elrofen.poipiku.drawingtools.common

import android.content.Context
import android.view.MotionEvent

import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Tells a one-finger stroke from a two-finger transform. While two or more fingers are down, each
 * move reports to the listener what changed since the previous event: scale as a factor, move and
 * rotation (degrees, clockwise on screen) as increments. The first two fingers of the event count.
 */
class MultiTouchGestureDetector(context: Context, private val listener: SimpleOnMultiTouchGestureListener) {

    open class SimpleOnMultiTouchGestureListener {
        open fun onScale(detector: MultiTouchGestureDetector) {}

        open fun onMove(detector: MultiTouchGestureDetector) {}

        open fun onRotate(detector: MultiTouchGestureDetector) {}
    }

    // 0: not a transform (one finger or none), 1: two-finger transform
    var gestureType: Int = 0
        private set

    private var mScale = 1.0f
    private var mMoveX = 0.0f
    private var mMoveY = 0.0f
    private var mRotation = 0.0f

    private var mCenterX = 0.0f
    private var mCenterY = 0.0f
    private var mSpan = 0.0f
    private var mAngle = 0.0f

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gestureType = 0
            }
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger pair changes: start measuring again from the fingers that stay down.
                val skipIndex = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
                gestureType = if (event.pointerCount - (if (skipIndex >= 0) 1 else 0) >= 2) 1 else 0
                if (gestureType == 1) measure(event, skipIndex)
            }
            MotionEvent.ACTION_MOVE -> {
                gestureType = if (event.pointerCount >= 2) 1 else 0
                if (gestureType == 1) {
                    val prevCenterX = mCenterX
                    val prevCenterY = mCenterY
                    val prevSpan = mSpan
                    val prevAngle = mAngle
                    measure(event, -1)

                    mScale = if (prevSpan > 0f && mSpan > 0f) mSpan / prevSpan else 1.0f
                    mMoveX = mCenterX - prevCenterX
                    mMoveY = mCenterY - prevCenterY
                    // Shortest way round, so crossing ±180° gives a small step, not a full turn.
                    mRotation = mAngle - prevAngle
                    if (mRotation > 180f) mRotation -= 360f
                    if (mRotation < -180f) mRotation += 360f

                    listener.onScale(this)
                    listener.onMove(this)
                    listener.onRotate(this)
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                gestureType = 0
            }
        }
        return true
    }

    // Factor by which the finger distance changed since the previous event (1 = unchanged)
    fun getScale(): Float = mScale

    // Midpoint of the two fingers in view coordinates
    fun pinchCenterX(): Float = mCenterX

    fun pinchCenterY(): Float = mCenterY

    // Movement of the midpoint since the previous event, in view pixels
    fun getMoveX(): Float = mMoveX

    fun getMoveY(): Float = mMoveY

    // Turn of the line between the fingers since the previous event, in degrees
    fun getRotation(): Float = mRotation

    private fun measure(event: MotionEvent, skipIndex: Int) {
        val first = if (skipIndex == 0) 1 else 0
        var second = first + 1
        if (second == skipIndex) second++
        val x0 = event.getX(first)
        val y0 = event.getY(first)
        val x1 = event.getX(second)
        val y1 = event.getY(second)
        mCenterX = (x0 + x1) * 0.5f
        mCenterY = (y0 + y1) * 0.5f
        mSpan = sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0))
        mAngle = Math.toDegrees(atan2((y1 - y0).toDouble(), (x1 - x0).toDouble())).toFloat()
    }
}
