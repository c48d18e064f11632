package jp.elrofen.poipiku.drawingtools.editor.drawingview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment
import com.commit451.modalbottomsheetdialogfragment.Option
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener

import java.io.File
import java.io.FileOutputStream
import java.util.Date

import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.activity.UploadViewActivity
import jp.elrofen.poipiku.drawingtools.common.ColorCircle
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.common.DrawingtoolState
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

open class DrawingActivity :
    AppCompatActivity(),
    CanvasViewInterface,
    ModalBottomSheetDialogFragment.Listener,
    ColorPickerDialogListener
{
    val undo : UndoManager = UndoManager()
    // Placeholders only; onStart replaces both arrays with the real steps.
    var alphaArray: IntArray = intArrayOf(0)
    var lineWidthArray: IntArray = intArrayOf(0)

    var brushPaletteToolbarLinearLayout: LinearLayout? = null
    var brushPaletteLinearLayout: LinearLayout? = null
    var eraserPaletteToolbarLinearLayout: LinearLayout?  = null
    var eraserPaletteLinearLayout: LinearLayout?  = null

    // Each entry is "A,R,G,B" in decimal 0–255. It lists seven opaque colors, then black at
    // falling alpha from 255 down to 10.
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

    // Index of the selected child in brushPaletteLinearLayout; it must stay within 0..childCount-1
    // for the getChildAt casts below.
    var brushColorCircleIndex: Int = 0
    var eraserColorCircleIndex: Int = 0

    // Holds the opened folder name and is cleared when a new canvas is started.
    var folderNameToRestorePaletteBitmap: String? = null

    var detailViewHiddenState: Int = View.GONE

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_drawingview)

        // Reuses the last canvas folder from preferences, or falls back to a new date-based name
        // on first use.
        setFolderName(this,getSharedPreferences(DrawingSettings.udRoot, Context.MODE_PRIVATE).getString(DrawingSettings.sharedPreferencesCurrentCanvasFolderName, null) ?: Date().getNewDate())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("log", "onActivityResult")

        // 2000 is the request code used when opening FileViewActivity. A FOLDER_NAME extra reopens
        // a saved canvas; with no folder name, a RENEW_CANVAS extra starts a new one.
        if(resultCode == Activity.RESULT_OK && requestCode == 2000) {
            val folderName = data?.getStringExtra("FOLDER_NAME")
            if(data != null && folderName != null) {
                setFolderName(this,folderName)
                canvasView.setFolderNameToRestoreBackImageBitmap(folderName)
                folderNameToRestorePaletteBitmap = folderName
                // The saved back image is not loaded yet, so the undo stack is rebuilt later in
                // canvasBitmapsInitialized, once the bitmaps exist.
                undo.initStackFlag = true
            }
            else {
                if(data != null) {
                    // new Canvas
                    if(data.getStringExtra("RENEW_CANVAS") != null)
                    {
                        setFolderName(this,Date().getNewDate())

                        // remove file
                        getExternalFilesDir(null)?.let {
                            // Deletes the stored canvas image so the new blank canvas does not
                            // reload the previous drawing.
                            val imageFileName = it.absolutePath + "/" + DrawingSettings.IMAGE_PNG
                            val removeFile = File(imageFileName)
                            removeFile.removeFile()
                        }

                        canvasView.setFolderNameToRestoreBackImageBitmap(null)
                        folderNameToRestorePaletteBitmap = null

                        canvasView.initAllBitmaps(
                            DrawingSettings.initCanvasMultipleof10Width.toInt(),
                            DrawingSettings.initCanvasMultipleof10Height.toInt()
                        )
                        canvasView.invalidate()

                        // The undo stack starts from an immutable copy, so later drawing on
                        // backImage cannot alter the base entry. If backImage is null, null is
                        // passed.
                        undo.initStack(canvasView.backImage?.copy(canvasView.backImage?.config, false))
                    }
                }
            }
        }
    }

    override fun onStart()
    {
        super.onStart()

        // alphaArray holds a lone 0 until this runs, so alpha handling before onStart has only
        // that value to work with. These steps match the alpha column of initPaletteEraserARGBs.
        alphaArray = intArrayOf(
            10, 25, 50, 75, 100, 125, 150, 175, 200, 225, 255
        )
        lineWidthArray = intArrayOf(
            1, 2, 8, 18, 24, 44, 64, 128
        )

        // 各ボタン（Pen, Eraser）の外観を設定
        initResources(this)

        // DetailViewのツールバーの描画
        initBrushPaletteToolbar(this)
        initEraserPaletteToolbar(this)

        initDetailView(this)

        // 筆（直線）を選択
        selectDrawingTool(this,DrawingtoolState.simple)

        // CanvasViewから、toolの種類を取得してボタンの表示を設定
        selectToolButton(this,canvasView.tool)

        closeButton.setOnSingleClickListener {
            // The brush palette is written to shared preferences before finishing, so edits
            // survive closing.
            brushPaletteLinearLayout.convertToMutableList().saveToSharedPreference(this, DrawingSettings.sharedPreferencesCurrentBrushPalette)
            finish()
        }

        // Hidden, so the line-type menu opens only from the file menu options.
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
            val localContext: Context = this
            AsyncHttpTask(
                "https://drawing-service.example/api/CheckLoginF.jsp",
                null,
                this,
                object : AsyncHttpTask.CallBackTask() {
                    override fun CallBack(result: String) {
                        super.CallBack(result)

                        try {
                            if (result.trim { it <= ' ' }.isEmpty()) {
                                this@DrawingActivity.showDialog(getString(R.string.error_login), getString(R.string.error_login)) {
                                    // no action
                                }
                            }
                            // JSON をオブジェクト化
                            val responseJson = JSONObject(result)
                            // ログイン状況の取得
                            val loginInfo =  responseJson.getInt("user_id")
                            // 無名でならログインエラーの表示
                            if (loginInfo <= 0) {
                              // A user_id of zero or below counts as not logged in. Throwing sends
                              // it to the same alert as network and JSON errors.
                              throw(Exception("login error"))
                            }

                            getExternalFilesDir(null)?.let { filesDir ->
                              val imageFileName = filesDir.absolutePath + "/" + DrawingSettings.UPLOADIMAGE_PNG
                              // save .png
                              canvasView.colordBitmap?.compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(imageFileName))

                              // 投稿画面への遷移
                              val nextIntent = Intent(applicationContext, UploadViewActivity::class.java)
                              val pictures = ArrayList<Uri>()
                              val filePath = getExternalFilesDir(null)?.absolutePath
                              // This is the same path the PNG was just written to; the upload
                              // screen receives it as a file Uri.
                              val imageFile = File(filePath.toString() + "/" + DrawingSettings.UPLOADIMAGE_PNG)
                              pictures.add(Uri.fromFile(imageFile))
                              nextIntent.putParcelableArrayListExtra("upload_list", pictures)
                              startActivity(nextIntent)
                              overridePendingTransition(R.anim.slide_up, R.anim.no_change)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // The Handler was created on the main thread when the button was
                            // clicked. Posting to it shows the alert on that thread, whichever
                            // thread delivers the callback.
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

        fileButton.setOnSingleClickListener {

            // FileButtonがクリックされたら、メニューを表示
            ModalBottomSheetDialogFragment.Builder()
                .add(R.menu.menu_more)
                .show(supportFragmentManager, DrawingSettings.MORE_INFO)
        }

        penButton.setOnSingleClickListener {
            // 線を選択
            selectToolButton(this,ToolState.brush)
        }

        eraserButton.setOnSingleClickListener {
            // 消しゴムを選択
            selectToolButton(this,ToolState.eraser)
        }

        moveButton.setOnSingleClickListener {
            // 移動を選択
            selectToolButton(this,ToolState.move)
        }

        undoButton.setOnSingleClickListener(50) {
            // 1つ前の状態に戻す
            if(undo.undo()) {
                val currentBackBitmap = undo.getUndoHistory()?.backImage ?: return@setOnSingleClickListener
                // The canvas gets a mutable copy, so drawing after an undo or redo leaves the
                // stored history entry untouched.
                canvasView.backImage  = currentBackBitmap.copy(currentBackBitmap.config, true )
                // The restored image is persisted right away, so the undone state is what reloads
                // on the next launch.
                canvasView.backImage.saveAsSharedPreference(this)
                canvasView.invalidate()
            }
            setUndoRedoButtonsDehighlight(this)
        }

        redoButton.setOnSingleClickListener(50) {
            if(undo.redo()) {
                val currentBackBitmap = undo.getUndoHistory()?.backImage ?: return@setOnSingleClickListener
                canvasView.backImage  = currentBackBitmap.copy(currentBackBitmap.config, true )
                canvasView.backImage.saveAsSharedPreference(this)
                canvasView.invalidate()
            }
            setUndoRedoButtonsDehighlight(this)
        }

        scalePopupView.setOnSingleClickListener {
            canvasView.initCanvasTransform()
            canvasView.invalidate()
            scalePopupView?.text = canvasView.transformStatus
        }

        closeDetailViewButton.setOnSingleClickListener {
            // Closing the detail view also persists the palette, since palette edits happen there.
            brushPaletteLinearLayout.convertToMutableList().saveToSharedPreference(this, DrawingSettings.sharedPreferencesCurrentBrushPalette)
            setDetailViewVisibility(this, false)
        }

        hexStringImageView.setOnSingleClickListener {

            // Only RGB comes from the typed hex; alpha is kept from the selected circle's first
            // component.
            showTextFieldDialog(hexStringTextView.text as String) {
                text ->
                setColorToCurrentSelectedColorCircle(this, canvasView.currentBrushColorCircleARGB[0], text.getNormalizedHexRGBColor().convertToRGB())
                setColorToDetailViewComponents(this)
            }
        }

        hexStringTextView.setOnSingleClickListener {

            showTextFieldDialog(hexStringTextView.text as String) {
                text ->
                setColorToCurrentSelectedColorCircle(this, canvasView.currentBrushColorCircleARGB[0], text.getNormalizedHexRGBColor().convertToRGB())
                setColorToDetailViewComponents(this)
            }
        }

        colorPickerButton.setOnSingleClickListener(100) {
            canvasView.eyeDropperSelected = !canvasView.eyeDropperSelected
            // The button tint mirrors eyeDropperSelected: dark while the eyedropper is active,
            // unselected otherwise.
            colorPickerButton.setColorFilter((if(canvasView.eyeDropperSelected) R.color.colorPoipikuDark else R.color.colorUnselected).color(this))
        }

        addPaletteButton.setOnSingleClickListener(100) {
            brushPaletteLinearLayout?.let{ palette ->
                if(palette.childCount < 1024) {
                    // The selection mark is cleared before the add and set again afterwards at
                    // brushColorCircleIndex.
                    setColorCircleSelectionView(palette, brushColorCircleIndex, false)
                    addBrushColorCircle(
                        this,
                        (palette.getChildAt(brushColorCircleIndex) as ColorCircle).argb,
                        brushColorCircleIndex
                    )

                    setColorCircleSelectionView(palette, brushColorCircleIndex, true)
                    canvasView.currentBrushColorCircleARGB =
                        (palette.getChildAt(brushColorCircleIndex) as ColorCircle).argb
                }
            }
        }

        removePaletteButton.setOnSingleClickListener(100) {
            brushPaletteLinearLayout?.let{ palette ->
                if(palette.childCount > 1) {
                    setColorCircleSelectionView(palette, brushColorCircleIndex, false)

                    palette.removeViewAt(brushColorCircleIndex)
                    // Clamps when the last circle was removed. With 5 circles and index 4, removal
                    // leaves 4, and min(4, 3) selects index 3.
                    brushColorCircleIndex = min(brushColorCircleIndex, palette.childCount - 1)

                    setColorCircleSelectionView(palette, brushColorCircleIndex, true)
                    canvasView.currentBrushColorCircleARGB =
                        (palette.getChildAt(brushColorCircleIndex) as ColorCircle).argb

                    setColorToDetailViewComponents(this)
                }
            }
        }

        // Todo:とりあえずタッチリスナーを登録してクリックしても何も処理しないようにして対策とする
        detailView.setOnTouchListener { _, _ -> true }
    }

    override fun onModalOptionSelected(tag: String?, option: Option) {
        // 各種ボタンが選択された際の選択肢
        modalOptionSelected(option)

        when (option.id) {
            R.id.menuNewCanvas -> {
                // 新しいキャンバス作成　のポップアップメニューを表示
                showRenewPopupView(this)
            }
            R.id.menuShowFileView -> {
                // The current canvas and palette are saved to the current folder before the file
                // list opens, so they are listed there and are not lost.
                val file = makeLocalFolder(DrawingSettings.currentFolder)
                file?.also {
                    // ローカルに保存
                    val backImage: Bitmap? = canvasView.backImage
                    it.saveToLocalFolder(this, backImage, brushPaletteLinearLayout)
                }

                // FileViewActivityに遷移
                val nextIntent = Intent(applicationContext, FileViewActivity::class.java)
                startActivityForResult(nextIntent, 2000)
                overridePendingTransition(R.anim.slide_up, R.anim.no_change)
            }
            R.id.menuShowSimpleDrawingToolButton -> {
                // 直線の種類を選択
                selectDrawingTool(this, DrawingtoolState.simple)
            }
            R.id.menuShowDotDrawingToolButton -> {
                // 点線の種類を選択
                selectDrawingTool(this, DrawingtoolState.dot)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // A pending move of the back image is committed as its own history entry before the image
        // is saved, so the move can be undone and survives.
        if (canvasView.moveBackImageIfNeeded()) undo.pushHistoryToStack(UndoManager.history(canvasView.backImage))
        canvasView.backImage.saveAsSharedPreference(this)
    }

    override fun onWindowFocusChanged(hasFocus:Boolean)
    {
        super.onWindowFocusChanged(hasFocus);

        // 排他処理（起動時だけ実行する）
        if(runBrushPalettePopupInstructionViewOneTime(this)) {
            // 筆の設定画面を表示し、ポップアップを表示
            setDetailViewVisibility(this, true)
            showBrushPalettePopupInstructionView(this)
        }
    }

    override fun onColorSelected(dialogId: Int, color: Int) {
    }

    override fun onDialogDismissed(dialogId: Int) {
    }

    override fun motionEventActionMoved(state: CanvasView.TouchEventActionType) {
        if(state == CanvasView.TouchEventActionType.TRANSFORM) {
            // runScalePopupInstructionViewOneTime()がtrue時だけメソッド内部を実行する（排他処理）ようにしている
            if(runScalePopupInstructionViewOneTime(this)) {
                // 拡大・縮小のインストラクションをViewに表示
                showScalePopupInstructionView(this)
            }
            scalePopupView?.text = canvasView.transformStatus
        }
    }

    override fun motionEventActionUp(state: CanvasView.TouchEventActionType) {
        if(state == CanvasView.TouchEventActionType.EYEDROPPER) {
            // Re-applies the tint after an eyedropper touch, keeping the button in step with
            // eyeDropperSelected.
            colorPickerButton.setColorFilter((if(canvasView.eyeDropperSelected) R.color.colorPoipikuDark else R.color.colorUnselected).color(this))
        }
        else
        if(state == CanvasView.TouchEventActionType.DRAWING) {
            // Each finished stroke adds one history entry; the undo and redo buttons are then
            // refreshed.
            undo.pushHistoryToStack(UndoManager.history(canvasView.backImage))
            setUndoRedoButtonsDehighlight(this)
        }
    }

    override fun setColorViaCanvasView(hexARGBColor: Array<String>) {
        if(hexARGBColor.size == 4) {
            // A fully transparent sample ("00") leaves the current color unchanged.
            if (hexARGBColor[0] != "00") {
                val alpha = Integer.parseInt(hexARGBColor[0], 16)
                // The alpha arrives as a two-digit hex string, so "80" parses to 128. It goes
                // through alphaArray.getNearestValue, so the alpha steps set in onStart shape the
                // result. The three RGB pairs are joined into one hex string.
                setColorToCurrentSelectedColorCircle(this, alphaArray.getNearestValue(alpha), (hexARGBColor[1] + hexARGBColor[2] + hexARGBColor[3]).convertToRGB())
                setColorToDetailViewComponents(this)
            }
        }
    }

    // Subclasses can override this hook. It runs before the built-in handling of each menu option.
    open fun modalOptionSelected(option: Option) {
        // オプション選択時のフック（既定では何もしない）
    }

    override fun canvasBitmapsInitialized() {
        // The flag makes the stack reset happen only once, and only after a back image exists. If
        // backImage is still null, the flag stays set for the next initialization.
        if(undo.initStackFlag) {
            val backImage = canvasView.backImage
            if(backImage != null) {
                undo.initStack(backImage.copy(backImage.config, false))
                undo.initStackFlag = false
            }
        }
        setUndoRedoButtonsDehighlight(this)

        // Upload is dimmed while there is no back image to export.
        uploadButton.dehighlight(canvasView.backImage == null)
    }

    override fun matrixInitialized() {
        scalePopupView?.text = canvasView.transformStatus
    }
}
