package jp.elrofen.poipiku.drawingtools.editor.drawingview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.jaredrummler.android.colorpicker.ColorPickerView
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.drawingtools.common.ColorCircle
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.common.DrawingtoolState
import jp.elrofen.poipiku.drawingtools.common.ShapeView
import jp.elrofen.poipiku.drawingtools.common.ToolState
import jp.elrofen.poipiku.drawingtools.common.UndoManager
import jp.elrofen.poipiku.drawingtools.util.extension.convertToMutableList
import jp.elrofen.poipiku.drawingtools.util.extension.convertToRGBHexString
import jp.elrofen.poipiku.drawingtools.util.extension.dehighlight
import jp.elrofen.poipiku.drawingtools.util.extension.getIndex
import jp.elrofen.poipiku.drawingtools.util.extension.px
import jp.elrofen.poipiku.drawingtools.util.extension.saveAsSharedPreference
import jp.elrofen.poipiku.drawingtools.util.extension.saveToSharedPreference

/**
 * Choosing a drawing tool resets the canvas transform and refreshes the scale button text to
 * match.
 */
fun DrawingActivity.selectDrawingTool(type: DrawingtoolState) {
    // 1) Reset the canvas transform and redraw
    findViewById<CanvasView>(R.id.canvasView).initCanvasTransform()
    // Redraw so the reset transform takes effect on screen.
    findViewById<CanvasView>(R.id.canvasView).invalidate()
    // 2) Show the transform status
    findViewById<Button?>(R.id.scalePopupView)?.text = findViewById<CanvasView>(R.id.canvasView).getTransformStatus()
}

fun DrawingActivity.selectToolButton(tool: ToolState) {
    // Setup the unselected buttons
    findViewById<ConstraintLayout>(R.id.penButton).findViewById<ShapeView>(R.id.backgroundCircleColor).visibility = View.INVISIBLE
    findViewById<ConstraintLayout>(R.id.eraserButton).findViewById<ShapeView>(R.id.backgroundCircleColor).visibility = View.INVISIBLE
    findViewById<ConstraintLayout>(R.id.moveButton).findViewById<ShapeView>(R.id.backgroundCircleColor).visibility = View.INVISIBLE
    findViewById<ConstraintLayout>(R.id.penButton).findViewById<ImageView>(R.id.imageView).setColorFilter(ContextCompat.getColor(this, R.color.colorUnselected))
    findViewById<ConstraintLayout>(R.id.eraserButton).findViewById<ImageView>(R.id.imageView).setColorFilter(ContextCompat.getColor(this, R.color.colorUnselected))
    findViewById<ConstraintLayout>(R.id.moveButton).findViewById<ImageView>(R.id.imageView).setColorFilter(ContextCompat.getColor(this, R.color.colorUnselected))
    // reset the toolbar
    brushPaletteToolbarLinearLayout?.visibility = View.GONE
    eraserPaletteToolbarLinearLayout?.visibility = View.GONE
    // The back image is recorded for undo and backed up to shared preferences only when
    // moveBackImageIfNeeded() returns true. The history entry is pushed before the backup is
    // written.
    if (findViewById<CanvasView>(R.id.canvasView).moveBackImageIfNeeded()) {
        // save the current backImage to undo
        undo.pushHistoryToStack(UndoManager.history(findViewById<CanvasView>(R.id.canvasView).backImage))
        // propagate to the shared preferences as the backup of the back image
        findViewById<CanvasView>(R.id.canvasView).backImage.saveAsSharedPreference(this)
    }
    // Setup the selected button
    when (tool) {
        ToolState.brush -> {
            brushPaletteToolbarLinearLayout?.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.penButton).findViewById<ShapeView>(R.id.backgroundCircleColor).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.penButton).findViewById<ImageView>(R.id.imageView).setColorFilter(Color.WHITE)
            findViewById<ConstraintLayout>(R.id.paletteToolbar).visibility = View.VISIBLE
            // Brush restores the detail view visibility remembered from palette clicks. Eraser and
            // move hide it without touching detailViewHiddenState, so switching back to brush
            // brings back the user's last choice.
            findViewById<View>(R.id.detailView).visibility = detailViewHiddenState
            setPopupViewConstraint(findViewById<View>(R.id.detailView).visibility == View.VISIBLE)
        }
        ToolState.eraser -> {
            eraserPaletteToolbarLinearLayout?.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.eraserButton).findViewById<ShapeView>(R.id.backgroundCircleColor).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.eraserButton).findViewById<ImageView>(R.id.imageView).setColorFilter(Color.WHITE)
            findViewById<ConstraintLayout>(R.id.paletteToolbar).visibility = View.VISIBLE
            findViewById<View>(R.id.detailView).visibility = View.INVISIBLE
            setPopupViewConstraint(findViewById<View>(R.id.detailView).visibility == View.VISIBLE)
        }
        ToolState.move -> {
            findViewById<ConstraintLayout>(R.id.moveButton).findViewById<ShapeView>(R.id.backgroundCircleColor).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.moveButton).findViewById<ImageView>(R.id.imageView).setColorFilter(Color.WHITE)
            // INVISIBLE rather than GONE keeps the palette toolbar in the layout. The scale popup
            // may be anchored to its top, so with GONE that anchor would collapse and the popup
            // would move.
            findViewById<ConstraintLayout>(R.id.paletteToolbar).visibility = View.INVISIBLE
            findViewById<View>(R.id.detailView).visibility = View.INVISIBLE
            setPopupViewConstraint(findViewById<View>(R.id.detailView).visibility == View.VISIBLE)
        }
    }
    // The canvas tool is set last, after the buttons, toolbars and any back-image move have been
    // updated.
    findViewById<CanvasView>(R.id.canvasView).tool = tool
}

// Adds a color circle to the brush palette
fun DrawingActivity.addBrushColorCircle(argb: IntArray, insertIndex: Int? = null) {
    // Ignore arrays that are not ARGB
    if (argb.size != 4) {
        // Indices 1 to 3 are read below, so anything other than exactly four entries is dropped
        // silently.
        return
    }
    // Setup the layout component
    val brushPaletteLinearLayout = brushPaletteLinearLayout
    if (brushPaletteLinearLayout != null) {
        // Setup the ColorCircle instance
        val colorCircle = layoutInflater.inflate(R.layout.item_colorcircle, null) as ColorCircle
        // Setup the layout params of the color circle
        colorCircle.layoutParams = LinearLayout.LayoutParams(DrawingSettings.paletteWidth.px, DrawingSettings.paletteHeight.px)
        // Add the view instance to the container
        if (insertIndex == null) {
            // A null insertIndex appends the circle at the end of the palette.
            brushPaletteLinearLayout.addView(colorCircle)
        } else {
            // The circle is inserted at insertIndex and later circles shift right. Click handlers
            // look up their index with indexOfChild at click time, so those stay correct.
            brushPaletteLinearLayout.addView(colorCircle, insertIndex)
        }
        // Set the properties
        colorCircle.argb = argb
        colorCircle.findViewById<ShapeView>(R.id.largeCircle).setColorCircleShapeBackground(argb)
        // The small circle shows the same color fully opaque, while the large one keeps the real
        // alpha. For example, [0x80, 255, 0, 0] gives a small circle of [0xff, 255, 0, 0].
        colorCircle.findViewById<ShapeView>(R.id.smallCircle).setColorCircleShapeBackground(intArrayOf(0xff, argb[1], argb[2], argb[3]))
        colorCircle.findViewById<ShapeView>(R.id.arrowMarker).setTriangleShapeBackground(DrawingSettings.paletteWidth, 8, DrawingSettings.poipikuColor)
        // Setup the click event
        colorCircle.setOnClickListener {
            // Setup the index data
            val formerIndex = brushColorCircleIndex
            // Get the index of the clicked ColorCircle View
            val targetIndex = brushPaletteLinearLayout.indexOfChild(it)
            // Set Brush color circle index and highlight the view
            setBrushColorCircleIndexAndHighlight(targetIndex)
            // formerIndex was read before setBrushColorCircleIndexAndHighlight overwrote
            // brushColorCircleIndex. Only a second click on the already selected circle toggles
            // the detail view. Any state other than GONE, including INVISIBLE, toggles to GONE.
            if (targetIndex == formerIndex) {
                if (findViewById<View>(R.id.detailView).visibility == View.GONE) {
                    findViewById<View>(R.id.detailView).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.detailView).visibility = View.GONE
                }
                detailViewHiddenState = findViewById<View>(R.id.detailView).visibility
                setPopupViewConstraint(findViewById<View>(R.id.detailView).visibility == View.VISIBLE)
            }
            // Set the index of the selected circle
            brushColorCircleIndex = targetIndex
            // Propagate the color of current index to each component of the detail view
            setColorToDetailViewComponents()
            // Update the palette colors to the SharedPreferences
            brushPaletteLinearLayout.convertToMutableList().saveToSharedPreference(this, DrawingSettings.sharedPreferencesCurrentBrushPalette)
        }
    }
}

fun DrawingActivity.addEraserColorCircle(alpha: String) {
    // Setup the layout component
    val eraserPaletteLinearLayout = eraserPaletteLinearLayout
    if (eraserPaletteLinearLayout != null) {
        // Setup the ColorCircle instance
        val colorCircle = layoutInflater.inflate(R.layout.item_colorcircle, null) as ColorCircle
        // Setup the layout params of the color circle
        colorCircle.layoutParams = LinearLayout.LayoutParams(DrawingSettings.paletteWidth.px, DrawingSettings.paletteHeight.px)
        // Add the view instance to the container
        eraserPaletteLinearLayout.addView(colorCircle)
        // Set the properties
        colorCircle.argb = intArrayOf(Integer.parseInt(alpha), 0, 0, 0)
        // An eraser circle carries only an alpha value, with RGB zero. parseInt throws
        // NumberFormatException if alpha is not a decimal integer.
        colorCircle.findViewById<ShapeView>(R.id.largeCircle).setColorCircleShapeBackground(intArrayOf(Integer.parseInt(alpha), 0, 0, 0))
        colorCircle.findViewById<ShapeView>(R.id.smallCircle).setColorCircleShapeBackground(intArrayOf(0xff, 0, 0, 0))
        // Setup the click event
        colorCircle.setOnClickListener {
            // Get the index of the clicked ColorCircle View
            val targetIndex = eraserPaletteLinearLayout.indexOfChild(it)
            // Set Eraser color circle index and highlight the view
            setEraserColorCircleIndexAndHighlight(targetIndex)
            // Picking an eraser circle always hides the detail view. It does not update
            // detailViewHiddenState, so the brush tool still restores the remembered state.
            findViewById<View>(R.id.detailView).visibility = View.GONE
        }
    }
}

/**
 * The folder name is set in memory immediately. apply() writes it to preferences asynchronously.
 */
fun DrawingActivity.setFolderName(folderName: String) {
    DrawingSettings.currentFolder = folderName
    getSharedPreferences(DrawingSettings.udRoot, Context.MODE_PRIVATE).edit()
            .putString(DrawingSettings.sharedPreferencesCurrentCanvasFolderName, folderName).apply()
}

/**
 * true anchors the scale popup's bottom to the detail view's top, and false anchors it to the
 * palette toolbar's top. Cloning the current constraints means only this one connection changes.
 */
fun DrawingActivity.setPopupViewConstraint(flag: Boolean) {
    val constraintSet = ConstraintSet()
    constraintSet.clone(findViewById<ConstraintLayout>(R.id.rootDrawingConstraints))
    when (flag) {
        true -> {
            constraintSet.connect(findViewById<Button>(R.id.scalePopupView).id, ConstraintSet.BOTTOM, findViewById<View>(R.id.detailView).id, ConstraintSet.TOP)
        }
        false -> {
            constraintSet.connect(findViewById<Button>(R.id.scalePopupView).id, ConstraintSet.BOTTOM, findViewById<ConstraintLayout>(R.id.paletteToolbar).id, ConstraintSet.TOP)
        }
    }
    constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.rootDrawingConstraints))
}

fun DrawingActivity.setColorToCurrentSelectedColorCircle(alpha: Int, rgb: IntArray) {
    if (brushPaletteLinearLayout != null) {
        // rgb must hold at least three entries, which become R, G and B after the given alpha.
        val argb = intArrayOf(alpha, rgb[0], rgb[1], rgb[2])
        // Update the currentBrushColorCircleARGB in the CanvasView
        findViewById<CanvasView>(R.id.canvasView).currentBrushColorCircleARGB = argb
        // Set the properties
        (brushPaletteLinearLayout?.getChildAt(brushColorCircleIndex) as ColorCircle).also {
            // This writes to the circle at brushColorCircleIndex, so that index must be valid.
            it.argb = argb
            it.findViewById<ShapeView>(R.id.largeCircle).setColorCircleShapeBackground(argb)
            it.findViewById<ShapeView>(R.id.smallCircle).setColorCircleShapeBackground(intArrayOf(0xff, rgb[0], rgb[1], rgb[2]))
        }
    }
}

/**
 * The slider works in positions within alphaArray, not raw alpha values. Its max is the last
 * index, and its progress is the index of the current alpha. The text view shows the raw alpha,
 * and the picker gets the color fully opaque.
 */
fun DrawingActivity.setColorToDetailViewComponents() {
    if (brushPaletteLinearLayout != null) {
        // brushColorCircleIndex must refer to an existing ColorCircle child. Otherwise getChildAt
        // returns null and the cast fails.
        val currentBrushColorCircle = (brushPaletteLinearLayout?.getChildAt(brushColorCircleIndex) as ColorCircle)
        val currentBrushColorCircleARGB = currentBrushColorCircle.argb
        // Set the maximum of the seek bar
        findViewById<View>(R.id.detailView).findViewById<SeekBar>(R.id.alphaSlider).max = alphaArray.size - 1
        // Set the progress of the alpha slider in the tool bar
        findViewById<View>(R.id.detailView).findViewById<SeekBar>(R.id.alphaSlider).progress = alphaArray.getIndex(currentBrushColorCircleARGB[0])
        // Set the value to the text view
        findViewById<View>(R.id.detailView).findViewById<TextView>(R.id.alphaTextView).text = currentBrushColorCircleARGB[0].toString()
        // Set the hex string color to the view
        findViewById<View>(R.id.detailView).findViewById<TextView>(R.id.hexStringTextView).text = currentBrushColorCircleARGB.convertToRGBHexString()
        // Setup the color of the ColorPickerView
        findViewById<ColorPickerView>(R.id.cpvColorPickerView).setColor(Color.argb(0xff, currentBrushColorCircleARGB[1], currentBrushColorCircleARGB[2], currentBrushColorCircleARGB[3]))
    }
}

/**
 * The old index is dehighlighted before brushColorCircleIndex is overwritten with the new one.
 */
fun DrawingActivity.setBrushColorCircleIndexAndHighlight(index: Int) {
    // DeHighlight the former circle view
    brushPaletteLinearLayout.setColorCircleSelectionView(brushColorCircleIndex, false)
    // Highlight the target circle view
    brushPaletteLinearLayout.setColorCircleSelectionView(index, true)
    // Update the brushColorCircleIndex
    brushColorCircleIndex = index
    // Update the CanvasView attribute
    findViewById<CanvasView>(R.id.canvasView).currentBrushColorCircleARGB = (brushPaletteLinearLayout?.getChildAt(index) as ColorCircle).argb
}

/**
 * Only the alpha component of the eraser circle is passed to the canvas.
 */
fun DrawingActivity.setEraserColorCircleIndexAndHighlight(index: Int) {
    // DeHighlight the former circle view
    eraserPaletteLinearLayout.setColorCircleSelectionView(eraserColorCircleIndex, false)
    // Highlight the target circle view
    eraserPaletteLinearLayout.setColorCircleSelectionView(index, true)
    // Update the eraserColorCircleIndex
    eraserColorCircleIndex = index
    // Update the CanvasView attribute
    findViewById<CanvasView>(R.id.canvasView).currentEraserColorCircle = (eraserPaletteLinearLayout?.getChildAt(index) as ColorCircle).argb[0]
}

fun DrawingActivity.setUndoRedoButtonsDehighlight() {
    // Passes true when the undo manager reports that the button is inactive.
    findViewById<ImageButton>(R.id.redoButton).dehighlight(!undo.isRedoButtonActive)
    findViewById<ImageButton>(R.id.undoButton).dehighlight(!undo.isUndoButtonActive)
}

/**
 * Keeps the actual visibility and the remembered detailViewHiddenState in step, then re-anchors
 * the popup.
 */
fun DrawingActivity.setDetailViewVisibility(visible: Boolean) {
    findViewById<View>(R.id.detailView).visibility = if (visible) View.VISIBLE else View.GONE
    detailViewHiddenState = if (visible) View.VISIBLE else View.GONE
    setPopupViewConstraint(findViewById<View>(R.id.detailView).visibility == View.VISIBLE)
}
