/*
 * Sets up the drawing screen's palette toolbars, colour detail panel and button resources as
 * extension functions on DrawingActivity. Each toolbar initialiser first rebuilds its palette row,
 * then detaches the old toolbar and palette from their parents. It then inflates a fresh toolbar
 * into paletteToolbar and puts the palette back inside the toolbar's scroll view. The width and
 * alpha sliders treat their position as an index into lineWidthArray or alphaArray and write the
 * chosen value into the CanvasView. The brush palette is filled from a restore bitmap, else from
 * saved preferences, else from defaults, and the result is saved back.
 */
package jp.elrofen.poipiku.drawingtools.editor.drawingview

import android.content.Context
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.jaredrummler.android.colorpicker.ColorPickerView

import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.drawingtools.common.ColorCircle
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.common.ShapeView
import jp.elrofen.poipiku.drawingtools.util.extension.color
import jp.elrofen.poipiku.drawingtools.util.extension.convertToIntArrayARGB
import jp.elrofen.poipiku.drawingtools.util.extension.convertToMutableList
import jp.elrofen.poipiku.drawingtools.util.extension.convertToRGBHexString
import jp.elrofen.poipiku.drawingtools.util.extension.getIndex
import jp.elrofen.poipiku.drawingtools.util.extension.loadBitmap
import jp.elrofen.poipiku.drawingtools.util.extension.removeFromParent
import jp.elrofen.poipiku.drawingtools.util.extension.saveToSharedPreference

import kotlin.math.max
import kotlin.math.min

/**
 * DrawingActivityの初期化関連の拡張関数を定義したファイル
 */

/**
 * BrushPaletteToolbarを初期化する。
 */
internal fun DrawingActivity.initBrushPaletteToolbar() {
    // Runs first so that brushPaletteLinearLayout exists and is filled before the end of this
    // function adds it to the new scroll view.
    initBrushPalette()

    // Both views are detached because Android's addView throws if the child already has a parent,
    // which would happen when this function runs a second time.
    brushPaletteToolbarLinearLayout.removeFromParent()
    brushPaletteLinearLayout.removeFromParent()
    // Inflated with no parent, so no layout params come from a container; they are set explicitly
    // before the toolbar is added to paletteToolbar.
    brushPaletteToolbarLinearLayout =
        LinearLayout.inflate(this, R.layout.item_palettebar_brush, null) as LinearLayout

    // brushPaletteToolbarをpaletteToolbarに追加
    brushPaletteToolbarLinearLayout?.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
    )
    // The toolbar must be attached here before the slider lookups below, which search inside it.
    findViewById<ConstraintLayout>(R.id.paletteToolbar).addView(brushPaletteToolbarLinearLayout)

    // 描画幅スライダーの設定
    brushPaletteToolbarLinearLayout?.findViewById<SeekBar?>(R.id.brushWidthSlider)?.max =
        lineWidthArray.size - 1
    // The slider position is an index into lineWidthArray, not a width, so getIndex turns the
    // canvas's current brushWidth back into a position.
    brushPaletteToolbarLinearLayout?.findViewById<SeekBar?>(R.id.brushWidthSlider)?.progress =
        lineWidthArray.getIndex(findViewById<CanvasView>(R.id.canvasView).brushWidth)
    brushPaletteToolbarLinearLayout?.findViewById<SeekBar?>(R.id.brushWidthSlider)
        ?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // 描画幅変更
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Clamped to 0..size-1 so lineWidthArray is never indexed out of range; with 10
                // widths, a progress of 12 gives index 9.
                val index = max(0, min(progress, lineWidthArray.size - 1))
                findViewById<CanvasView>(R.id.canvasView).brushWidth = lineWidthArray[index]
                // Shows the chosen width as a preview while the thumb moves; the popup is hidden
                // again when the drag ends.
                this@initBrushPaletteToolbar.showLineWidthPopupView(lineWidthArray[index])
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The popup is shown only during a drag, so it is hidden here rather than after
                // each change.
                findViewById<View>(R.id.lineWidthPopupView).visibility = View.GONE
            }
        })

    // brushPalette追加
    brushPaletteToolbarLinearLayout?.findViewById<HorizontalScrollView?>(R.id.brushPaletteScrollView)
        ?.addView(brushPaletteLinearLayout)
}

/**
 * EraserPaletteToolbarを初期化する。
 */
internal fun DrawingActivity.initEraserPaletteToolbar() {
    // Mirrors initBrushPaletteToolbar but drives the canvas's eraserWidth and uses the eraser
    // layout, slider and scroll view.
    initEraserPalette()

    // Detaches before the re-add below for the same reason as in the brush toolbar: a view may
    // have only one parent.
    eraserPaletteToolbarLinearLayout.removeFromParent()
    eraserPaletteLinearLayout.removeFromParent()
    eraserPaletteToolbarLinearLayout =
        LinearLayout.inflate(this, R.layout.item_palettebar_eraser, null) as LinearLayout

    // eraserPaletteToolbarをpaletteToolbarに追加
    eraserPaletteToolbarLinearLayout?.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
    )
    findViewById<ConstraintLayout>(R.id.paletteToolbar).addView(eraserPaletteToolbarLinearLayout)

    // 消しゴム幅スライダーの設定
    eraserPaletteToolbarLinearLayout?.findViewById<SeekBar?>(R.id.eraserWidthSlider)?.max =
        lineWidthArray.size - 1
    // Starts the slider at the index of the canvas's current eraser width within lineWidthArray.
    eraserPaletteToolbarLinearLayout?.findViewById<SeekBar?>(R.id.eraserWidthSlider)?.progress =
        lineWidthArray.getIndex(findViewById<CanvasView>(R.id.canvasView).eraserWidth)
    eraserPaletteToolbarLinearLayout?.findViewById<SeekBar?>(R.id.eraserWidthSlider)
        ?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // 消しゴム幅変更
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same clamp as the brush slider, so progress outside 0..size-1 still picks a
                // valid width.
                val index = max(0, min(progress, lineWidthArray.size - 1))
                findViewById<CanvasView>(R.id.canvasView).eraserWidth = lineWidthArray[index]
                this@initEraserPaletteToolbar.showLineWidthPopupView(lineWidthArray[index])
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Ends the width preview when the user lifts off the slider.
                findViewById<View>(R.id.lineWidthPopupView).visibility = View.GONE
            }
        })

    // eraserPalette追加
    eraserPaletteToolbarLinearLayout?.findViewById<HorizontalScrollView?>(R.id.eraserPaletteScrollView)
        ?.addView(eraserPaletteLinearLayout)
}

/**
 * DetailViewを初期化する。
 */
internal fun DrawingActivity.initDetailView() {
    // The panel starts hidden; detailViewHiddenState below is set to the same value so the stored
    // state matches what is on screen.
    findViewById<View>(R.id.detailView).visibility = View.GONE
    detailViewHiddenState = View.GONE

    // alphaSliderの設定
    findViewById<SeekBar>(R.id.alphaSlider).max = alphaArray.size - 1
    // The slider range is 0..alphaArray.size-1, so each position picks one alpha entry rather than
    // a raw alpha value.
    findViewById<SeekBar>(R.id.alphaSlider).setOnSeekBarChangeListener(object:
        SeekBar.OnSeekBarChangeListener {
        // アルファ値変更
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Reaches the brush palette as child 0 of brushPaletteScrollView inside
            // paletteToolbar, which is where initBrushPaletteToolbar places it, so that toolbar
            // must already be built.
            findViewById<ConstraintLayout>(R.id.paletteToolbar).findViewById<HorizontalScrollView>(R.id.brushPaletteScrollView).getChildAt(0)
                .let { it as LinearLayout }?.let {
                // The circle at brushColorCircleIndex is the one whose colour is being edited.
                val circleView = it.getChildAt(brushColorCircleIndex) as ColorCircle
                // Clamps to 0..size-1 so alphaArray is never indexed out of range.
                val index = max(0, min(progress, alphaArray.size - 1))
                // Only index 0, the alpha, is replaced; the RGB entries stay as they were. For
                // argb [255,10,20,30] and an alphaArray entry of 128, the result is
                // [128,10,20,30].
                val circleBrushARGB =
                    intArrayOf(alphaArray[index], circleView.argb[1], circleView.argb[2], circleView.argb[3])
                circleView.argb = circleBrushARGB
                circleView.findViewById<ShapeView>(R.id.largeCircle).setColorCircleShapeBackground(circleBrushARGB)
                // Keeps the canvas's brush colour equal to the selected circle's colour.
                findViewById<CanvasView>(R.id.canvasView).currentBrushColorCircleARGB = circleBrushARGB

                // Shows the alpha value taken from alphaArray, not the raw slider position.
                findViewById<View>(R.id.detailView).findViewById<TextView>(R.id.alphaTextView).text = alphaArray[index].toString()
            }
        }
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })

    // colorPickerViewの設定
    findViewById<ColorPickerView>(R.id.cpvColorPickerView).setOnColorChangedListener { colorInt ->
        findViewById<ConstraintLayout>(R.id.paletteToolbar).findViewById<HorizontalScrollView>(R.id.brushPaletteScrollView).getChildAt(0)
            .let { it as LinearLayout }?.let { brushPaletteChildLinearLayout ->
                val circleView = brushPaletteChildLinearLayout.getChildAt(brushColorCircleIndex) as ColorCircle
                // The picker's packed colour int becomes a hex string, and the
                // convertToIntArrayARGB extension splits that string into ARGB parts.
                val argbString = Integer.toHexString(colorInt)
                val pickedARGB = argbString.convertToIntArrayARGB()
                // Takes only entries 1 to 3 of pickedARGB and keeps the circle's own alpha at
                // index 0, so picking a colour does not undo the alpha chosen on the slider.
                val circleBrushARGB = intArrayOf(circleView.argb[0], pickedARGB[1], pickedARGB[2], pickedARGB[3])
                findViewById<CanvasView>(R.id.canvasView).currentBrushColorCircleARGB = circleBrushARGB
                circleView.argb = circleBrushARGB
                circleView.findViewById<ShapeView>(R.id.largeCircle).setColorCircleShapeBackground(
                    circleBrushARGB
                )
                // The small circle is always drawn fully opaque (alpha 255) with the same RGB,
                // while the large circle above shows the real alpha.
                circleView.findViewById<ShapeView>(R.id.smallCircle)
                    .setColorCircleShapeBackground(
                        intArrayOf(255, circleBrushARGB[1], circleBrushARGB[2], circleBrushARGB[3])
                    )
                // The hex text comes from the picked colour, so it reflects the picker's RGB
                // independent of the circle's alpha.
                findViewById<View>(R.id.detailView).findViewById<TextView>(R.id.hexStringTextView).text =
                    pickedARGB.convertToRGBHexString()
            }
    }

    // colorPickerButtonの設定
    findViewById<ImageButton>(R.id.colorPickerButton).setColorFilter(
        if (findViewById<CanvasView>(R.id.canvasView).eyeDropperSelected) R.color.colorPoipikuDark.color(this)
        else R.color.colorUnselected.color(this)
    )
}

/**
 * BrushPaletteを初期化する。
 */
internal fun DrawingActivity.initBrushPalette() {
    // The palette layout is created once and reused; removeAllViews clears it on later calls so
    // circles are not added twice.
    if (brushPaletteLinearLayout == null) brushPaletteLinearLayout = LinearLayout(this)
    brushPaletteLinearLayout?.removeAllViews()
    brushPaletteLinearLayout?.orientation = LinearLayout.HORIZONTAL
    brushPaletteLinearLayout?.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    )
    // 復元
    folderNameToRestorePaletteBitmap?.let {
        // Each stored entry is parsed as four comma-separated integers; parseInt throws on
        // non-numeric text, and an entry with fewer than four parts fails on the index.
        loadBitmap(DrawingSettings.COLOR_PALETTE_PNG, it)?.convertToMutableList()?.toList()
            ?.onEach { eachString ->
                val splitString = eachString.split(",")
                addBrushColorCircle(
                    intArrayOf(
                        Integer.parseInt(splitString[0]),
                        Integer.parseInt(splitString[1]),
                        Integer.parseInt(splitString[2]),
                        Integer.parseInt(splitString[3])
                    )
                )
            }
        // Cleared so the bitmap restore happens only once; later calls go to the saved preference
        // or the defaults.
        folderNameToRestorePaletteBitmap = null
    }
    // 保存したパレットの追加
    if (brushPaletteLinearLayout?.childCount == 0) {
        // The saved palette is read only when the restore step added no circles.
        val savePaletteJsonString =
            getSharedPreferences(
                DrawingSettings.udRoot,
                Context.MODE_PRIVATE
            ).getString(DrawingSettings.sharedPreferencesCurrentBrushPalette, "")
        // The ?. chain means a null parse result adds nothing, leaving the child count at zero so
        // the defaults below are used.
        Gson().fromJson(
            savePaletteJsonString,
            Array<String>::class.java
        )?.toList()?.onEach { eachString ->
            val splitString = eachString.split(",")
            addBrushColorCircle(
                intArrayOf(
                    Integer.parseInt(splitString[0]),
                    Integer.parseInt(splitString[1]),
                    Integer.parseInt(splitString[2]),
                    Integer.parseInt(splitString[3])
                )
            )
        }
    }
    // 何も無い時にサンプルパレットを追加
    if (brushPaletteLinearLayout?.childCount == 0) {
        // The default palette is used only when neither the restore nor the saved preference
        // produced any circles.
        initPaletteBrushARGBs.onEach { eachString ->
            val splitString = eachString.split(",")
            addBrushColorCircle(
                intArrayOf(
                    Integer.parseInt(splitString[0]),
                    Integer.parseInt(splitString[1]),
                    Integer.parseInt(splitString[2]),
                    Integer.parseInt(splitString[3])
                )
            )
        }
    }
    // 現在のpaletteのstringを保存
    brushPaletteLinearLayout.convertToMutableList().saveToSharedPreference(
        this,
        DrawingSettings.sharedPreferencesCurrentBrushPalette
    )

    // 先頭の色を選択状態にする
    setBrushColorCircleIndexAndHighlight(0)
}

/**
 * EraserPaletteを初期化する。
 */
internal fun DrawingActivity.initEraserPalette() {
    // Unlike the brush palette, the eraser palette is always rebuilt from initPaletteEraserARGBs,
    // with no restore or saved state.
    if (eraserPaletteLinearLayout == null) eraserPaletteLinearLayout = LinearLayout(this)
    eraserPaletteLinearLayout?.removeAllViews()
    eraserPaletteLinearLayout?.orientation = LinearLayout.HORIZONTAL
    eraserPaletteLinearLayout?.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    )
    // Only the first comma-separated field of each entry is passed to addEraserColorCircle.
    initPaletteEraserARGBs.onEach { eachString -> addEraserColorCircle(eachString.split(",")[0]) }

    // Selects the first eraser circle, so a rebuild always resets the selection to index 0.
    setEraserColorCircleIndexAndHighlight(0)
}

/**
 * リソースを初期化する。
 */
internal fun DrawingActivity.initResources() {

    // Inflates a shared image-button layout into each tool container; the lookups of imageView and
    // backgroundCircleColor below only work after this.
    layoutInflater.inflate(R.layout.item_imagebutton, findViewById<ConstraintLayout>(R.id.penButton))
    layoutInflater.inflate(R.layout.item_imagebutton, findViewById<ConstraintLayout>(R.id.eraserButton))
    layoutInflater.inflate(R.layout.item_imagebutton, findViewById<ConstraintLayout>(R.id.moveButton))

    // The same item_imagebutton layout is reused for all three tools, and only the icon set here
    // tells them apart.
    findViewById<ConstraintLayout>(R.id.penButton).findViewById<ImageView>(R.id.imageView).setImageResource(
        R.drawable.ic_brush_black_24dp
    )
    findViewById<ConstraintLayout>(R.id.eraserButton).findViewById<ImageView>(R.id.imageView).setImageResource(
        R.drawable.ic_baseline_eraser
    )
    findViewById<ConstraintLayout>(R.id.moveButton).findViewById<ImageView>(R.id.imageView).setImageResource(
        R.drawable.ic_move_24px
    )
    // These buttons come straight from the activity layout, so their icons are set directly with
    // no inflation step.
    findViewById<ImageButton>(R.id.closeButton).setImageResource(R.drawable.ic_close_black_24dp)
    findViewById<ImageButton>(R.id.swapDraingToolButton).setImageResource(R.drawable.ic_create_black_24dp)
    findViewById<ImageButton>(R.id.uploadButton).setImageResource(R.drawable.ic_upload_24px)
    findViewById<ImageButton>(R.id.fileButton).setImageResource(R.drawable.ic_more_vert_black_24dp)
    findViewById<ImageButton>(R.id.closeDetailViewButton).setImageResource(R.drawable.ic_cancel_black_24dp)
    findViewById<ImageButton>(R.id.colorPickerButton).setImageResource(R.drawable.ic_colorize_black_24dp)

    findViewById<ImageButton>(R.id.addPaletteButton).setImageResource(R.drawable.ic_add_circle_outline_black_24dp)
    findViewById<ImageButton>(R.id.removePaletteButton).setImageResource(R.drawable.ic_remove_circle_outline_black_24dp)

    findViewById<ImageButton>(R.id.undoButton).setImageResource(R.drawable.ic_undo_black_24dp)
    findViewById<ImageButton>(R.id.redoButton).setImageResource(R.drawable.ic_redo_black_24dp)

    // Each of the three tool buttons gets a circle background in DrawingSettings.poipikuColor.
    findViewById<ConstraintLayout>(R.id.penButton).findViewById<ShapeView>(R.id.backgroundCircleColor)
        .setColorCircleShapeBackground(
            DrawingSettings.poipikuColor
        )
    findViewById<ConstraintLayout>(R.id.eraserButton).findViewById<ShapeView>(R.id.backgroundCircleColor)
        .setColorCircleShapeBackground(
            DrawingSettings.poipikuColor
        )
    findViewById<ConstraintLayout>(R.id.moveButton).findViewById<ShapeView>(R.id.backgroundCircleColor)
        .setColorCircleShapeBackground(
            DrawingSettings.poipikuColor
        )

    // All of these toolbar buttons start with the colorUnselected tint.
    findViewById<ImageButton>(R.id.closeButton).setColorFilter(
        ContextCompat.getColor(
            this,
            R.color.colorUnselected
        )
    )
    findViewById<ImageButton>(R.id.swapDraingToolButton).setColorFilter(
        ContextCompat.getColor(
            this,
            R.color.colorUnselected
        )
    )
    findViewById<ImageButton>(R.id.uploadButton).setColorFilter(
        ContextCompat.getColor(
            this,
            R.color.colorUnselected
        )
    )
    findViewById<ImageButton>(R.id.fileButton).setColorFilter(
        ContextCompat.getColor(
            this,
            R.color.colorUnselected
        )
    )
    findViewById<ImageButton>(R.id.undoButton).setColorFilter(
        ContextCompat.getColor(
            this,
            R.color.colorUnselected
        )
    )
    findViewById<ImageButton>(R.id.redoButton).setColorFilter(
        ContextCompat.getColor(
            this,
            R.color.colorUnselected
        )
    )

    // Makes the activity the canvas's delegate, so the canvas can call back into it.
    findViewById<CanvasView>(R.id.canvasView).delegate = this
}
