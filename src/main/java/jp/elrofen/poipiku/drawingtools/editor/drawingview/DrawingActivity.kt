/*
 * Runs the drawing screen: a canvas view with brush and eraser palettes, a colour detail panel,
 * undo/redo buttons, file menus and an upload action. The canvas reports touches back through the
 * CanvasViewInterface callbacks; a finished stroke pushes the back image onto the UndoManager, and
 * an eyedropper pick is written into the selected brush circle and then shown in the detail panel.
 * Each palette is a LinearLayout of ColorCircle children, and brushColorCircleIndex and
 * eraserColorCircleIndex select a child whose argb is also stored on the canvas. onCreate picks
 * the canvas folder, onStart fills the alpha steps and builds the palettes before any tool is
 * selected, and onPause saves the back image and the brush palette to shared preferences. The
 * extension functions at the end read and write this activity's fields and views.
 */
package jp.elrofen.poipiku.drawingtools.editor.drawingview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment
import com.commit451.modalbottomsheetdialogfragment.Option
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.jaredrummler.android.colorpicker.ColorPickerView

import java.io.File
import java.io.FileOutputStream
import java.util.Date

import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.activity.UploadViewActivity
import jp.elrofen.poipiku.drawingtools.common.ColorCircle
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.common.DrawingtoolState
import jp.elrofen.poipiku.drawingtools.common.ShapeView
import jp.elrofen.poipiku.drawingtools.common.ToolState
import jp.elrofen.poipiku.drawingtools.common.UndoManager
import jp.elrofen.poipiku.drawingtools.editor.fileview.FileViewActivity
import jp.elrofen.poipiku.drawingtools.util.extension.convertToRGB
import jp.elrofen.poipiku.drawingtools.util.extension.getNewDate
import jp.elrofen.poipiku.drawingtools.util.extension.getNearestValue
import jp.elrofen.poipiku.drawingtools.util.extension.getNormalizedHexRGBColor
import jp.elrofen.poipiku.drawingtools.util.extension.makeLocalFolder
import jp.elrofen.poipiku.drawingtools.util.extension.removeFile
import jp.elrofen.poipiku.drawingtools.util.extension.saveAsSharedPreference
import jp.elrofen.poipiku.drawingtools.util.extension.saveToLocalFolder
import jp.elrofen.poipiku.drawingtools.util.extension.saveToSharedPreference
import jp.elrofen.poipiku.drawingtools.util.extension.convertToMutableList
import jp.elrofen.poipiku.drawingtools.util.extension.convertToRGBHexString
import jp.elrofen.poipiku.drawingtools.util.extension.getIndex
import jp.elrofen.poipiku.drawingtools.util.extension.px
import jp.elrofen.poipiku.drawingtools.util.extension.showDialog
import jp.elrofen.poipiku.drawingtools.util.extension.showTextFieldDialog
import jp.elrofen.poipiku.drawingtools.util.extension.color
import jp.elrofen.poipiku.drawingtools.util.extension.dehighlight
import jp.elrofen.poipiku.drawingtools.util.extension.setOnSingleClickListener
import jp.elrofen.poipiku.util.ApplicationUtil
import jp.elrofen.poipiku.util.AsyncHttpTask

import kotlinx.android.synthetic.main.activity_drawingview.*

import org.json.JSONObject

import kotlin.math.min

/**
 * Acts as the canvas callback target, the bottom-sheet menu listener and the colour-picker dialog
 * listener, so the canvas, the menus and the dialogs all report back to this one activity.
 */
open class DrawingActivity :
    AppCompatActivity(),
    CanvasViewInterface,
    ModalBottomSheetDialogFragment.Listener,
    ColorPickerDialogListener
{
    // Holds the bitmap history. A completed stroke or a committed move is pushed onto it,
    // undo()/redo() report whether the position moved, and initStackFlag delays initStack until
    // canvasBitmapsInitialized has a back image to seed it with.
    val undo : UndoManager = UndoManager()
    // Only a placeholder until onStart sets the eleven alpha steps. The detail slider uses its
    // last index as its maximum and converts between slider positions and alpha values with
    // getIndex; eyedropper picks are passed through getNearestValue on this array.
    var alphaArray: IntArray = intArrayOf(0)
    // Set by onStart to eight width steps, from 1 up to 128.
    var lineWidthArray: IntArray = intArrayOf(0)

    // Toolbars that selectToolButton shows or hides: the brush toolbar only when the brush tool is
    // chosen, the eraser toolbar only when the eraser is chosen.
    var brushPaletteToolbarLinearLayout: LinearLayout? = null
    // Holds the brush ColorCircle children. The helpers cast getChildAt(brushColorCircleIndex) to
    // ColorCircle, so every child must be a ColorCircle.
    var brushPaletteLinearLayout: LinearLayout? = null
    var eraserPaletteToolbarLinearLayout: LinearLayout?  = null
    var eraserPaletteLinearLayout: LinearLayout?  = null

    // Each entry is a decimal "alpha,red,green,blue" string. There are eighteen: seven fully
    // opaque colours, then black at the alpha steps from 255 down to 10, the same values as
    // alphaArray in reverse order.
    var initPaletteBrushARGBs: Array<String> =
        arrayOf(
            "255,0,0,0",
            "255,255,0,0",
            "255,0,255,255",
            "255,255,255,0",
            "255,255,0,255",
            "255,111,185,217",
            "255,189,213,223",
            "255,0,0,0",
            "225,0,0,0",
            "200,0,0,0",
            "175,0,0,0",
            "150,0,0,0",
            "125,0,0,0",
            "100,0,0,0",
            "75,0,0,0",
            "50,0,0,0",
            "25,0,0,0",
            "10,0,0,0"
        )

    // Eleven eraser strengths: black at alpha 255 down to 10. Only the alpha part is used for
    // erasing.
    var initPaletteEraserARGBs: Array<String> =
        arrayOf(
            "255,0,0,0",
            "225,0,0,0",
            "200,0,0,0",
            "175,0,0,0",
            "150,0,0,0",
            "125,0,0,0",
            "100,0,0,0",
            "75,0,0,0",
            "50,0,0,0",
            "25,0,0,0",
            "10,0,0,0"
        )

    // Position of the selected child in brushPaletteLinearLayout. The add and remove handlers keep
    // it between 0 and childCount - 1, because each reader casts the child at this index directly.
    var brushColorCircleIndex: Int = 0
    var eraserColorCircleIndex: Int = 0

    // Set to the reopened folder when a saved canvas comes back from the file view, and cleared to
    // null when a new canvas is started.
    var folderNameToRestorePaletteBitmap: String? = null

    // Remembers whether the detail panel was open. Switching back to the brush restores this
    // value, while switching to the eraser or move tool hides the panel without changing it.
    var detailViewHiddenState: Int = View.GONE

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_drawingview)

        // Reuses the folder saved for the previous canvas. If none is stored, a new name is built
        // from the current date; in both cases setFolderName writes the name back.
        setFolderName(getSharedPreferences(DrawingSettings.udRoot, Context.MODE_PRIVATE).getString(DrawingSettings.sharedPreferencesCurrentCanvasFolderName, null) ?: Date().getNewDate())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("log", "onActivityResult")

        // The request code is the one used when opening FileViewActivity. A FOLDER_NAME extra reopens
        // a saved canvas; with no folder name, a RENEW_CANVAS extra starts a new one.
        if(resultCode == Activity.RESULT_OK && requestCode == FileViewActivity.REQUEST_CODE) {
            val folderName = data?.getStringExtra(FileViewActivity.FOLDER_NAME)
            if(data != null && folderName != null) {
                setFolderName(folderName)
                canvasView.folderNameToRestoreBackImageBitmap = folderName
                folderNameToRestorePaletteBitmap = folderName
                // Makes canvasBitmapsInitialized rebuild the undo stack from the restored image
                // once the canvas has loaded it, so undo cannot step back into the previous
                // canvas.
                undo.initStackFlag = true
                // On current Android versions the result comes after onStart and after the window
                // is shown again, so the palette and the canvas are rebuilt from the folder here.
                initBrushPaletteToolbar()
                selectToolButton(canvasView.tool)
                // Hides and then shows the canvas in the same pass. The canvas ends up visible,
                // but it still goes through a change of visibility.
                canvasView.visibility = View.INVISIBLE
                canvasView.visibility = View.VISIBLE
            }
            else {
                if(data != null) {
                    // new Canvas
                    if(data.getStringExtra(FileViewActivity.RENEW_CANVAS) != null)
                    {
                        setFolderName(Date().getNewDate())

                        // remove file
                        getExternalFilesDir(null)?.let {
                            // Deletes the PNG kept in the app's external files directory. If that
                            // directory is unavailable (null), this step is skipped.
                            val imageFileName = it.absolutePath + "/" + DrawingSettings.IMAGE_PNG
                            val removeFile = File(imageFileName)
                            removeFile.removeFile()
                        }

                        canvasView.folderNameToRestoreBackImageBitmap = null
                        folderNameToRestorePaletteBitmap = null

                        // New bitmaps use the default canvas size from DrawingSettings, and
                        // invalidate redraws the empty canvas.
                        canvasView.initAllBitmaps(
                            DrawingSettings.initCanvasMultipleof10Width.toInt(),
                            DrawingSettings.initCanvasMultipleof10Height.toInt()
                        )
                        canvasView.invalidate()

                        // Seeds the history with an immutable copy of the new back image (the
                        // false argument), so later drawing on the canvas cannot change the first
                        // undo state.
                        undo.initStack(canvasView.backImage?.copy(canvasView.backImage?.config, false))
                        setUndoRedoButtonsDehighlight()
                    }
                }
            }
        }
    }

    override fun onStart()
    {
        super.onStart()

        // Reassigned on every onStart. The values run upward from 10 to 255, so alpha 255 maps to
        // slider index 10.
        alphaArray = intArrayOf(
            10, 25, 50, 75, 100, 125, 150, 175, 200, 225, 255
        )
        lineWidthArray = intArrayOf(
            1, 2, 8, 18, 24, 44, 64, 128
        )

        // 各ボタン（Pen, Eraser）の外観を設定
        initResources()

        // DetailViewのツールバーの描画
        initBrushPaletteToolbar()
        initEraserPaletteToolbar()

        initDetailView()

        // 筆（直線）を選択
        selectDrawingTool(DrawingtoolState.simple)

        // CanvasViewから、toolの種類を取得してボタンの表示を設定
        selectToolButton(canvasView.tool)

        // Saves the brush palette before finishing, so colours added or edited in this session are
        // kept for the next launch.
        closeButton.setOnSingleClickListener {
            brushPaletteLinearLayout.convertToMutableList().saveToSharedPreference(this, DrawingSettings.sharedPreferencesCurrentBrushPalette)
            finish()
        }

        // The swap button is hidden, but it still gets a listener that would open the stroke-type
        // sheet.
        swapDraingToolButton.visibility = View.GONE
        swapDraingToolButton.setOnSingleClickListener {
            // スワップボタンがクリックされたら、線の種類を選択するポップアップViewを表示
            ModalBottomSheetDialogFragment.Builder()
                .add(R.menu.menu_drawingtool)
                .show(supportFragmentManager, "drawingtool")
        }

        uploadButton.setOnSingleClickListener {

            // ログイン有無をチェック
            val handler = Handler()
            // The activity is captured here because inside the callback object `this` refers to
            // the callback, not the activity.
            val localContext: Context = this
            // Checks the login state over HTTP before uploading. The response is handled in
            // CallBack; an empty body shows a dialog, and any other failure falls through to the
            // catch block.
            AsyncHttpTask(
                "https://drawing-service.example/api/CheckLoginF.jsp",
                null,
                this,
                object : AsyncHttpTask.CallBackTask() {
                    override fun CallBack(result: String) {
                        super.CallBack(result)

                        try {
                            // Trimming every character up to the space character also removes
                            // control characters. A body that is only whitespace therefore counts
                            // as empty.
                            if (result.trim { it <= ' ' }.isEmpty()) {
                                this@DrawingActivity.showDialog(getString(R.string.error_login), getString(R.string.error_login)) {
                                    // no action
                                }
                                return
                            }
                            // JSON をオブジェクト化
                            val responseJson = JSONObject(result)
                            // ログイン状況の取得
                            val loginInfo =  responseJson.getInt("user_id")
                            // 無名でならログインエラーの表示
                            if (loginInfo <= 0) {
                              throw(Exception("login error"))
                            }

                            // Writes the canvas as PNG into the external files directory. PNG is
                            // lossless, so the quality value of 100 has no effect. The file URI is
                            // then sent to the upload screen as "upload_list".
                            getExternalFilesDir(null)?.let { filesDir ->
                              val imageFileName = filesDir.absolutePath + "/" + DrawingSettings.UPLOADIMAGE_PNG
                              // save .png
                              canvasView.getColordBitmap()?.let { FileOutputStream(imageFileName).use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) } }

                              // 投稿画面への遷移
                              val nextIntent = Intent(applicationContext, UploadViewActivity::class.java)
                              val pictures = ArrayList<Uri>()
                              val filePath = getExternalFilesDir(null)?.absolutePath
                              val imageFile = File(filePath.toString() + "/" + DrawingSettings.UPLOADIMAGE_PNG)
                              pictures.add(Uri.fromFile(imageFile))
                              nextIntent.putParcelableArrayListExtra("upload_list", pictures)
                              startActivity(nextIntent)
                              overridePendingTransition(R.anim.slide_up, R.anim.no_change)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Posts the alert through the Handler created when the button was
                            // clicked, so the dialog is built on the thread that handled the
                            // click.
                            handler.post {
                                val application = getApplication() as ApplicationUtil
                                application.showAlertDialog(
                                        localContext,
                                        getString(R.string.error_login), "", {}, false)
                            }
                        }
                    }
                }).execute()
        }

        // The option the user picks from this sheet comes back through onModalOptionSelected.
        fileButton.setOnSingleClickListener {

            // FileButtonがクリックされたら、メニューを表示
            ModalBottomSheetDialogFragment.Builder()
                .add(R.menu.menu_more)
                .show(supportFragmentManager, DrawingSettings.MORE_INFO)
        }

        penButton.setOnSingleClickListener {
            // 線を選択
            selectToolButton(ToolState.brush)
        }

        eraserButton.setOnSingleClickListener {
            // 消しゴムを選択
            selectToolButton(ToolState.eraser)
        }

        moveButton.setOnSingleClickListener {
            // 移動を選択
            selectToolButton(ToolState.move)
        }

        // On a successful undo, the bitmap at the new history position is copied as mutable
        // (true), so further drawing does not change the stored history. The copy is also saved to
        // shared preferences as a backup. If the history entry is missing, the handler returns
        // before the buttons are refreshed.
        undoButton.setOnSingleClickListener(50) {
            // 1つ前の状態に戻す
            if(undo.undo()) {
                val currentBackBitmap = undo.getUndoHistory()?.backImage ?: return@setOnSingleClickListener
                canvasView.backImage  = currentBackBitmap.copy(currentBackBitmap.config, true )
                canvasView.backImage.saveAsSharedPreference(this)
                canvasView.invalidate()
            }
            setUndoRedoButtonsDehighlight()
        }

        // Works the same way as undo, but moves forward in the history.
        redoButton.setOnSingleClickListener(50) {
            if(undo.redo()) {
                val currentBackBitmap = undo.getUndoHistory()?.backImage ?: return@setOnSingleClickListener
                canvasView.backImage  = currentBackBitmap.copy(currentBackBitmap.config, true )
                canvasView.backImage.saveAsSharedPreference(this)
                canvasView.invalidate()
            }
            setUndoRedoButtonsDehighlight()
        }

        // Resets zoom and pan to the initial transform and shows the new status on the same
        // button.
        scalePopupView.setOnSingleClickListener {
            canvasView.initCanvasTransform()
            canvasView.invalidate()
            scalePopupView?.text = canvasView.getTransformStatus()
        }

        closeDetailViewButton.setOnSingleClickListener {
            brushPaletteLinearLayout.convertToMutableList().saveToSharedPreference(this, DrawingSettings.sharedPreferencesCurrentBrushPalette)
            setDetailViewVisibility(false)
        }

        // The dialog starts with the current hex text. The entered text is normalised and
        // converted to RGB, and the alpha is taken from the canvas's current brush colour.
        hexStringImageView.setOnSingleClickListener {

            showTextFieldDialog(hexStringTextView.text as String) {
                text ->
                setColorToCurrentSelectedColorCircle(canvasView.currentBrushColorCircleARGB[0], text.getNormalizedHexRGBColor().convertToRGB())
                setColorToDetailViewComponents()
            }
        }

        hexStringTextView.setOnSingleClickListener {

            showTextFieldDialog(hexStringTextView.text as String) {
                text ->
                setColorToCurrentSelectedColorCircle(canvasView.currentBrushColorCircleARGB[0], text.getNormalizedHexRGBColor().convertToRGB())
                setColorToDetailViewComponents()
            }
        }

        // Turns the eyedropper on or off and tints the button to show the state.
        // motionEventActionUp tints it again after a pick, because the canvas may change
        // eyeDropperSelected.
        colorPickerButton.setOnSingleClickListener(100) {
            canvasView.eyeDropperSelected = !canvasView.eyeDropperSelected
            colorPickerButton.setColorFilter((if(canvasView.eyeDropperSelected) R.color.colorPoipikuDark else R.color.colorUnselected).color(this))
        }

        // Duplicates the selected circle at its own position, so the old one shifts right and the
        // copy takes the selection. For example, with three circles and index 1, the copy goes in
        // at 1, the original moves to 2, and the index stays 1. Nothing is added once there are
        // 1024 circles.
        addPaletteButton.setOnSingleClickListener(100) {
            brushPaletteLinearLayout?.let{ palette ->
                if(palette.childCount < 1024) {
                    palette.setColorCircleSelectionView(brushColorCircleIndex, false)
                    addBrushColorCircle(
                        (palette.getChildAt(brushColorCircleIndex) as ColorCircle).argb,
                        brushColorCircleIndex
                    )

                    palette.setColorCircleSelectionView(brushColorCircleIndex, true)
                    canvasView.currentBrushColorCircleARGB =
                        (palette.getChildAt(brushColorCircleIndex) as ColorCircle).argb
                }
            }
        }

        // Removes the selected circle but always leaves at least one. The index is then clamped:
        // removing index 2 of three leaves two circles, and min(2, 1) selects index 1.
        removePaletteButton.setOnSingleClickListener(100) {
            brushPaletteLinearLayout?.let{ palette ->
                if(palette.childCount > 1) {
                    palette.setColorCircleSelectionView(brushColorCircleIndex, false)

                    palette.removeViewAt(brushColorCircleIndex)
                    brushColorCircleIndex = min(brushColorCircleIndex, palette.childCount - 1)

                    palette.setColorCircleSelectionView(brushColorCircleIndex, true)
                    canvasView.currentBrushColorCircleARGB =
                        (palette.getChildAt(brushColorCircleIndex) as ColorCircle).argb

                    setColorToDetailViewComponents()
                }
            }
        }

        // Todo:とりあえずタッチリスナーを登録してクリックしても何も処理しないようにして対策とする
        detailView.setOnTouchListener { _, _ -> true }
    }

    // The subclass hook runs first for every option, before the built-in handling below.
    override fun onModalOptionSelected(tag: String?, option: Option) {
        // 各種ボタンが選択された際の選択肢
        modalOptionSelected(option)

        when (option.id) {
            R.id.menuNewCanvas -> {
                // 新しいキャンバス作成　のポップアップメニューを表示
                showRenewPopupView()
            }
            R.id.menuShowFileView -> {
                // Saves the current back image and brush palette into the current folder before
                // the file view opens. The result of the file view comes back in onActivityResult
                // under REQUEST_CODE.
                val file = makeLocalFolder(DrawingSettings.currentFolder)
                file?.also {
                    // ローカルに保存
                    val backImage: Bitmap? = canvasView.backImage
                    it.saveToLocalFolder(this, backImage, brushPaletteLinearLayout)
                }

                // FileViewActivityに遷移
                val nextIntent = Intent(applicationContext, FileViewActivity::class.java)
                startActivityForResult(nextIntent, FileViewActivity.REQUEST_CODE)
                overridePendingTransition(R.anim.slide_up, R.anim.no_change)
            }
            R.id.menuShowSimpleDrawingToolButton -> {
                // 直線の種類を選択
                selectDrawingTool(DrawingtoolState.simple)
            }
            R.id.menuShowDotDrawingToolButton -> {
                // 点線の種類を選択
                selectDrawingTool(DrawingtoolState.dot)
            }
        }
    }

    // A move that has not been committed is first written into the back image and pushed onto the
    // history. Then the back image and the brush palette are saved, so both survive if the
    // activity is stopped.
    override fun onPause() {
        super.onPause()
        if (canvasView.moveBackImageIfNeeded()) undo.pushHistoryToStack(UndoManager.history(canvasView.backImage))
        canvasView.backImage.saveAsSharedPreference(this)
        brushPaletteLinearLayout.convertToMutableList().saveToSharedPreference(this, DrawingSettings.sharedPreferencesCurrentBrushPalette)
    }

    // Runs on both gaining and losing focus. The guard lets the instruction popup and the opened
    // detail panel appear only once.
    override fun onWindowFocusChanged(hasFocus:Boolean)
    {
        super.onWindowFocusChanged(hasFocus);

        // 排他処理（起動時だけ実行する）
        if(runBrushPalettePopupInstructionViewOneTime()) {
            // 筆の設定画面を表示し、ポップアップを表示
            setDetailViewVisibility(true)
            showBrushPalettePopupInstructionView()
        }
    }

    // Required by ColorPickerDialogListener. The picker view's colour is set in
    // setColorToDetailViewComponents instead.
    override fun onColorSelected(dialogId: Int, color: Int) {
    }

    override fun onDialogDismissed(dialogId: Int) {
    }

    // During a pinch or pan, the scale label is refreshed on every move event. The scale
    // instruction is shown only the first time its guard allows it.
    override fun motionEventActionMoved(state: CanvasView.TouchEventActionType) {
        if(state == CanvasView.TouchEventActionType.TRANSFORM) {
            // runScalePopupInstructionViewOneTime()がtrue時だけメソッド内部を実行する（排他処理）ようにしている
            if(runScalePopupInstructionViewOneTime()) {
                // 拡大・縮小のインストラクションをViewに表示
                showScalePopupInstructionView()
            }
            scalePopupView?.text = canvasView.getTransformStatus()
        }
    }

    // Each finished stroke becomes one undo step. The button states are refreshed so that undo
    // becomes active and any redo entries are shown as unavailable.
    override fun motionEventActionUp(state: CanvasView.TouchEventActionType) {
        if(state == CanvasView.TouchEventActionType.EYEDROPPER) {
            colorPickerButton.setColorFilter((if(canvasView.eyeDropperSelected) R.color.colorPoipikuDark else R.color.colorUnselected).color(this))
        }
        else
        if(state == CanvasView.TouchEventActionType.DRAWING) {
            undo.pushHistoryToStack(UndoManager.history(canvasView.backImage))
            setUndoRedoButtonsDehighlight()
        }
    }

    // Receives four two-digit hex strings (alpha, red, green, blue). A fully transparent pick
    // ("00") leaves the colour unchanged. For other picks, the alpha is parsed in base 16 (for
    // example "80" gives 128) and passed through getNearestValue on alphaArray; the three colour
    // parts are joined, as in "ff0000", for convertToRGB.
    override fun setColorViaCanvasView(hexARGBColor: Array<String>) {
        if(hexARGBColor.size == 4) {
            if (hexARGBColor[0] != "00") {
                val alpha = Integer.parseInt(hexARGBColor[0], 16)
                setColorToCurrentSelectedColorCircle(alphaArray.getNearestValue(alpha), (hexARGBColor[1] + hexARGBColor[2] + hexARGBColor[3]).convertToRGB())
                setColorToDetailViewComponents()
            }
        }
    }

    // Empty by default. Subclasses override it to react to any bottom-sheet option.
    open fun modalOptionSelected(option: Option) {
        // オプション選択時のフック（既定では何もしない）
    }

    // Called once the canvas has built its bitmaps. If a reopen is pending, the history is seeded
    // once with an immutable copy and the flag is cleared. The upload button is dimmed while there
    // is no back image.
    override fun canvasBitmapsInitialized() {
        if(undo.initStackFlag) {
            val backImage = canvasView.backImage
            if(backImage != null) {
                undo.initStack(backImage.copy(backImage.config, false))
                undo.initStackFlag = false
            }
        }
        setUndoRedoButtonsDehighlight()

        uploadButton.dehighlight(canvasView.backImage == null)
    }

    override fun matrixInitialized() {
        scalePopupView?.text = canvasView.getTransformStatus()
    }
}

/**
 * Sets the stroke type and resets zoom and pan, so a new tool always starts at the initial
 * transform. The scale label is updated if the button exists.
 */
fun DrawingActivity.selectDrawingTool(type: DrawingtoolState) {
    findViewById<CanvasView>(R.id.canvasView).drawingtool = type
    // 1) Reset the canvas transform and redraw
    findViewById<CanvasView>(R.id.canvasView).initCanvasTransform()
    findViewById<CanvasView>(R.id.canvasView).invalidate()
    // 2) Show the transform status
    findViewById<Button?>(R.id.scalePopupView)?.text = findViewById<CanvasView>(R.id.canvasView).getTransformStatus()
}

/**
 * First resets all three tool buttons to unselected and hides both palette toolbars. It then
 * commits any pending move into the history and highlights only the chosen tool; any other
 * ToolState value leaves all three unselected. The canvas tool is assigned last, so
 * moveBackImageIfNeeded still sees the previous tool.
 */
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
            // Restores the panel state the user last chose while the brush was active, and moves
            // the scale popup to match.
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
            // Hides the whole palette area in move mode, so palette circles cannot be clicked
            // while moving.
            findViewById<ConstraintLayout>(R.id.paletteToolbar).visibility = View.INVISIBLE
            findViewById<View>(R.id.detailView).visibility = View.INVISIBLE
            setPopupViewConstraint(findViewById<View>(R.id.detailView).visibility == View.VISIBLE)
        }
        else -> {
        }
    }
    findViewById<CanvasView>(R.id.canvasView).tool = tool
}

// Adds a color circle to the brush palette
fun DrawingActivity.addBrushColorCircle(argb: IntArray, insertIndex: Int? = null) {
    // Ignore arrays that are not ARGB
    if (argb.size != 4) {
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
            brushPaletteLinearLayout.addView(colorCircle)
        } else {
            // Inserting at insertIndex shifts the circle that was at that position, and every
            // circle after it, one place to the right.
            brushPaletteLinearLayout.addView(colorCircle, insertIndex)
        }
        // Set the properties
        colorCircle.argb = argb
        colorCircle.findViewById<ShapeView>(R.id.largeCircle).setColorCircleShapeBackground(argb)
        // The small inner circle shows the same colour at full opacity, while the large circle
        // shows the real alpha.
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
            // A second click on the circle that is already selected opens or closes the detail
            // panel. The choice is saved in detailViewHiddenState so switching tools can restore
            // it.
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

/**
 * Eraser circles carry only an alpha, parsed as a decimal integer; the colour parts are always
 * zero. Circles are always appended, and clicking one selects it and closes the detail panel.
 */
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
        colorCircle.findViewById<ShapeView>(R.id.largeCircle).setColorCircleShapeBackground(intArrayOf(Integer.parseInt(alpha), 0, 0, 0))
        colorCircle.findViewById<ShapeView>(R.id.smallCircle).setColorCircleShapeBackground(intArrayOf(0xff, 0, 0, 0))
        // Setup the click event
        colorCircle.setOnClickListener {
            // Get the index of the clicked ColorCircle View
            val targetIndex = eraserPaletteLinearLayout.indexOfChild(it)
            // Set Eraser color circle index and highlight the view
            setEraserColorCircleIndexAndHighlight(targetIndex)
            findViewById<View>(R.id.detailView).visibility = View.GONE
        }
    }
}

/**
 * Stores the folder in two places: DrawingSettings.currentFolder, which the file menu saves into,
 * and shared preferences, which onCreate reads on the next launch.
 */
fun DrawingActivity.setFolderName(folderName: String) {
    DrawingSettings.currentFolder = folderName
    getSharedPreferences(DrawingSettings.udRoot, Context.MODE_PRIVATE).edit()
            .putString(DrawingSettings.sharedPreferencesCurrentCanvasFolderName, folderName).apply()
}

/**
 * Anchors the bottom of the scale popup to the top of the detail panel when the panel is visible,
 * and otherwise to the top of the palette toolbar. The root's constraints are cloned, changed and
 * applied back.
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

/**
 * Writes one ARGB array to both the canvas brush colour and the selected circle. rgb must have at
 * least three entries. Does nothing until the brush palette layout is set.
 */
fun DrawingActivity.setColorToCurrentSelectedColorCircle(alpha: Int, rgb: IntArray) {
    if (brushPaletteLinearLayout != null) {
        val argb = intArrayOf(alpha, rgb[0], rgb[1], rgb[2])
        // Update the currentBrushColorCircleARGB in the CanvasView
        findViewById<CanvasView>(R.id.canvasView).currentBrushColorCircleARGB = argb
        // Set the properties
        (brushPaletteLinearLayout?.getChildAt(brushColorCircleIndex) as ColorCircle).also {
            it.argb = argb
            it.findViewById<ShapeView>(R.id.largeCircle).setColorCircleShapeBackground(argb)
            it.findViewById<ShapeView>(R.id.smallCircle).setColorCircleShapeBackground(intArrayOf(0xff, rgb[0], rgb[1], rgb[2]))
        }
    }
}

/**
 * Copies the selected circle's colour into the panel. The slider maximum is alphaArray.size - 1
 * (10 for eleven steps), the alpha text shows the raw value, and the picker gets the colour at
 * full opacity.
 */
fun DrawingActivity.setColorToDetailViewComponents() {
    if (brushPaletteLinearLayout != null) {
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
 * Clears the highlight on the old index before brushColorCircleIndex is overwritten. Otherwise the
 * previous circle would stay highlighted.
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
 * Works the same way for the eraser, but the canvas receives only the alpha of the selected
 * circle.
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

/**
 * Each button is dimmed when the history has no step in its direction.
 */
fun DrawingActivity.setUndoRedoButtonsDehighlight() {
    findViewById<ImageButton>(R.id.redoButton).dehighlight(!undo.isRedoButtonActive())
    findViewById<ImageButton>(R.id.undoButton).dehighlight(!undo.isUndoButtonActive())
}

/**
 * Shows or hides the panel and keeps detailViewHiddenState in step, so a later switch back to the
 * brush restores this choice.
 */
fun DrawingActivity.setDetailViewVisibility(visible: Boolean) {
    findViewById<View>(R.id.detailView).visibility = if (visible) View.VISIBLE else View.GONE
    detailViewHiddenState = if (visible) View.VISIBLE else View.GONE
    setPopupViewConstraint(findViewById<View>(R.id.detailView).visibility == View.VISIBLE)
}
