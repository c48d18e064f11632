/*
 * Extension functions on DrawingActivity that show two one-time instruction popups, a line-width
 * popup and a confirmation for starting a new canvas. Each show function makes an existing popup
 * view visible, sizes it from the canvas width, then clones the root ConstraintSet, adds
 * connections for that popup and applies it back, so the constraints of the other views are kept.
 * The run...OneTime checks return true only when their shared-preference key is not reported as
 * already executed and the popup is not already visible. The renew flow saves the current canvas,
 * switches to a new folder name and resets the bitmaps and the undo stack.
 */
package jp.elrofen.poipiku.drawingtools.editor.drawingview

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import java.io.File
import java.util.Date
import kotlin.math.min
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.common.ShapeView
import jp.elrofen.poipiku.drawingtools.util.extension.getNewDate
import jp.elrofen.poipiku.drawingtools.util.extension.makeLocalFolder
import jp.elrofen.poipiku.drawingtools.util.extension.removeFile
import jp.elrofen.poipiku.drawingtools.util.extension.saveToLocalFolder
import jp.elrofen.poipiku.drawingtools.util.extension.setOnSingleClickListener
import jp.elrofen.poipiku.drawingtools.util.extension.sharedPreferenceExecutedOneTime
import jp.elrofen.poipiku.drawingtools.util.extension.showDialog

/**
 * Returns false as soon as sharedPreferenceExecutedOneTime reports true for the palette
 * instruction key, so a true result means the key was not yet marked and the popup is hidden.
 */
fun DrawingActivity.runBrushPalettePopupInstructionViewOneTime():Boolean {
    if(sharedPreferenceExecutedOneTime(DrawingSettings.sharedPreferencesInstructionBrushPalette)){
        return false
    }

    // A popup that is already on screen is not reported as needing to be shown again.
    if(findViewById<View>(R.id.palettePopupInstructionView).visibility == View.VISIBLE){
        return false
    }
    return true
}

fun DrawingActivity.showBrushPalettePopupInstructionView() {
    findViewById<View>(R.id.palettePopupInstructionView).visibility = View.VISIBLE
    // The width is 80% of the canvas width, for example 1000 px gives 800 px, and the height wraps
    // the text; a canvas that has not been measured yet gives width 0, which ConstraintLayout
    // treats as match-constraint.
    findViewById<View>(R.id.palettePopupInstructionView).layoutParams = ConstraintLayout.LayoutParams((findViewById<CanvasView>(R.id.canvasView).width * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    findViewById<View>(R.id.palettePopupInstructionView).findViewById<TextView>(R.id.popuptext).text = resources.getString(R.string.change_a_palette_color)
    findViewById<View>(R.id.palettePopupInstructionView).findViewById<Button>(R.id.popupbutton).text = "OK"
    // The click only hides the popup; the constraints added below stay in the root set.
    findViewById<View>(R.id.palettePopupInstructionView).findViewById<Button>(R.id.popupbutton).setOnSingleClickListener {
        findViewById<View>(R.id.palettePopupInstructionView).visibility = View.GONE
    }

    // Cloning first keeps every existing constraint of the root layout, and nothing changes on
    // screen until applyTo runs.
    val constraintSet = ConstraintSet()
    constraintSet.clone(findViewById<ConstraintLayout>(R.id.rootDrawingConstraints))

    // Set PopupView Constraint
    constraintSet.connect(findViewById<View>(R.id.palettePopupInstructionView).id, ConstraintSet.BOTTOM, findViewById<ConstraintLayout>(R.id.paletteToolbar).id, ConstraintSet.TOP)
    // Tying both left and right to the palette toolbar's edges centres the popup horizontally over
    // that toolbar, while the bottom link places it just above the toolbar.
    constraintSet.connect(findViewById<View>(R.id.palettePopupInstructionView).id, ConstraintSet.LEFT, findViewById<ConstraintLayout>(R.id.paletteToolbar).id, ConstraintSet.LEFT)
    constraintSet.connect(findViewById<View>(R.id.palettePopupInstructionView).id, ConstraintSet.RIGHT, findViewById<ConstraintLayout>(R.id.paletteToolbar).id, ConstraintSet.RIGHT)
    constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.rootDrawingConstraints))
}

fun DrawingActivity.runScalePopupInstructionViewOneTime():Boolean {
    if(sharedPreferenceExecutedOneTime(DrawingSettings.sharedPreferencesInstructionScale)){
        return false
    }

    if(findViewById<View>(R.id.scalePopupInstructionView).visibility == View.VISIBLE){
        return false
    }
    return true
}

fun DrawingActivity.showScalePopupInstructionView() {
    findViewById<View>(R.id.scalePopupInstructionView).visibility = View.VISIBLE
    findViewById<View>(R.id.scalePopupInstructionView).layoutParams = ConstraintLayout.LayoutParams((findViewById<CanvasView>(R.id.canvasView).width * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    findViewById<View>(R.id.scalePopupInstructionView).findViewById<TextView>(R.id.popuptext).text = resources.getString(R.string.you_can_reset_a_scale)
    findViewById<View>(R.id.scalePopupInstructionView).findViewById<Button>(R.id.popupbutton).text = "OK"
    findViewById<View>(R.id.scalePopupInstructionView).findViewById<Button>(R.id.popupbutton).setOnSingleClickListener {
        findViewById<View>(R.id.scalePopupInstructionView).visibility = View.GONE
    }

    val constraintSet = ConstraintSet()
    constraintSet.clone(findViewById<ConstraintLayout>(R.id.rootDrawingConstraints))

    // Set PopupView Constraint
    constraintSet.connect(findViewById<View>(R.id.scalePopupInstructionView).id, ConstraintSet.TOP, findViewById<View>(R.id.toolbarTop).id, ConstraintSet.BOTTOM)
    // Top and bottom links between the two toolbars centre the popup vertically in the canvas
    // area, and the left and right links to toolbarBottom centre it horizontally.
    constraintSet.connect(findViewById<View>(R.id.scalePopupInstructionView).id, ConstraintSet.BOTTOM, findViewById<View>(R.id.toolbarBottom).id, ConstraintSet.TOP)
    constraintSet.connect(findViewById<View>(R.id.scalePopupInstructionView).id, ConstraintSet.LEFT, findViewById<View>(R.id.toolbarBottom).id, ConstraintSet.LEFT)
    constraintSet.connect(findViewById<View>(R.id.scalePopupInstructionView).id, ConstraintSet.RIGHT, findViewById<View>(R.id.toolbarBottom).id, ConstraintSet.RIGHT)
    constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.rootDrawingConstraints))
}

fun DrawingActivity.showLineWidthPopupView(value:Int){
    // Layout and constraints are set only when the popup goes from GONE to VISIBLE; repeated calls
    // while it is shown only refresh the circle and the label.
    if(findViewById<View>(R.id.lineWidthPopupView).visibility == View.GONE) {
        findViewById<View>(R.id.lineWidthPopupView).visibility = View.VISIBLE
        // Half the canvas width, capped at 500: a 800 px canvas gives 400, a 1400 px canvas gives
        // 500.
        findViewById<View>(R.id.lineWidthPopupView).layoutParams = ConstraintLayout.LayoutParams(min(findViewById<CanvasView>(R.id.canvasView).width*0.5f,500f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val constraintSet = ConstraintSet()
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.rootDrawingConstraints))

        // Set PopupView Constraint
        constraintSet.connect(
            findViewById<View>(R.id.lineWidthPopupView).id,
            ConstraintSet.TOP,
            findViewById<View>(R.id.toolbarTop).id,
            ConstraintSet.BOTTOM
        )
        constraintSet.connect(
            findViewById<View>(R.id.lineWidthPopupView).id,
            ConstraintSet.BOTTOM,
            findViewById<View>(R.id.toolbarBottom).id,
            ConstraintSet.TOP
        )
        constraintSet.connect(findViewById<View>(R.id.lineWidthPopupView).id, ConstraintSet.LEFT, findViewById<View>(R.id.toolbarBottom).id, ConstraintSet.LEFT)
        constraintSet.connect(findViewById<View>(R.id.lineWidthPopupView).id, ConstraintSet.RIGHT, findViewById<View>(R.id.toolbarBottom).id, ConstraintSet.RIGHT)
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.rootDrawingConstraints))
    }

    // Popup Width Point
    findViewById<View>(R.id.lineWidthPopupView).findViewById<ShapeView>(R.id.popupShapeView).setCircleShapeBackground(
        intArrayOf(255,0,0,0),
        value * 0.5f)
    // The label shows the raw value, so 12 gives "12 px", while the circle above receives half of
    // it, 6f.
    findViewById<View>(R.id.lineWidthPopupView).findViewById<TextView>(R.id.popupTextView).text = value.toString() + " px"
}

/**
 * The work runs inside the lambda passed to showDialog, with the confirm and new-canvas strings as
 * title and message.
 */
fun DrawingActivity.showRenewPopupView()
{
    showDialog(resources.getString(R.string.confirm), resources.getString(R.string.do_you_want_new_canvas)) {
        val folder = makeLocalFolder(DrawingSettings.currentFolder)
        // When makeLocalFolder returns null the whole block is skipped, so nothing is saved,
        // deleted or reset.
        folder?.let {
            // Save the current canvas and palette into its folder before starting a new one
            it.saveToLocalFolder(this, findViewById<CanvasView>(R.id.canvasView).backImage, brushPaletteLinearLayout)
            // The file named by DrawingSettings.IMAGE_PNG in the app's external files directory is
            // removed after the save.
            File(getExternalFilesDir(null)?.absolutePath + "/" + DrawingSettings.IMAGE_PNG).removeFile()

            // The folder name changes only after the save, so the old canvas stays in the old
            // folder.
            setFolderName(Date().getNewDate())

            findViewById<CanvasView>(R.id.canvasView).initAllBitmaps(
                DrawingSettings.initCanvasMultipleof10Width.toInt(),
                DrawingSettings.initCanvasMultipleof10Height.toInt()
            )
            // The undo stack is seeded with an immutable copy of the freshly initialised back
            // image, so later drawing on backImage cannot change the base entry; this must come
            // after initAllBitmaps.
            undo.initStack(findViewById<CanvasView>(R.id.canvasView).backImage?.copy(
                findViewById<CanvasView>(R.id.canvasView).backImage?.config,
                false))
            // With only the base entry on the stack, the undo and redo buttons are shown as
            // unavailable.
            setUndoRedoButtonsDehighlight()
        }
    }
}
