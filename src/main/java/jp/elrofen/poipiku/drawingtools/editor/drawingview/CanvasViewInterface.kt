/*
 * Callbacks a CanvasView host implements for bitmap and matrix setup, touch move and up events,
 * and colors sent from the canvas.
 */
package jp.elrofen.poipiku.drawingtools.editor.drawingview

interface CanvasViewInterface {
    fun canvasBitmapsInitialized()

    fun matrixInitialized()

    fun motionEventActionMoved(state: CanvasView.TouchEventActionType)

    fun motionEventActionUp(state: CanvasView.TouchEventActionType)

    fun setColorViaCanvasView(hexARGBColor: Array<String>)
}
