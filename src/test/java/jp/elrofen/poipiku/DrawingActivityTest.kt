package jp.elrofen.poipiku

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.jaredrummler.android.colorpicker.ColorPickerView
import jp.elrofen.poipiku.TestSupport.login
import jp.elrofen.poipiku.TestSupport.waitUntil
import jp.elrofen.poipiku.activity.UploadViewActivity
import jp.elrofen.poipiku.drawingtools.common.ColorCircle
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.editor.drawingview.CanvasView
import jp.elrofen.poipiku.drawingtools.editor.drawingview.DrawingActivity
import jp.elrofen.poipiku.drawingtools.editor.fileview.FileViewActivity
import jp.elrofen.poipiku.drawingtools.util.extension.getNewDate
import jp.elrofen.poipiku.fragment.UploadWorkFragment
import jp.elrofen.poipiku.view.RecyclerListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingActivityTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private fun open(): ActivityController<DrawingActivity> =
        Robolectric.buildActivity(DrawingActivity::class.java).setup().windowFocusChanged(true)

    private fun canvas(a: Activity) = a.findViewById<CanvasView>(R.id.canvasView)
    private fun palette(a: DrawingActivity) = a.brushPaletteLinearLayout!!
    private fun scaleText(a: Activity) = a.findViewById<Button>(R.id.scalePopupView).text.toString()

    private val tapped = HashMap<View, Long>()

    /** A click; a repeated one waits out the 800 ms (real time) in which buttons ignore repeats. */
    private fun tap(view: View) {
        tapped[view]?.let { last -> waitUntil { System.currentTimeMillis() - last > 850 } }
        tapped[view] = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** One touch event; xy holds x and y of each finger. */
    private fun touch(view: View, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** A horizontal one-finger stroke through the middle of the canvas. */
    private fun stroke(view: View) {
        val y = view.height / 2f
        touch(view, MotionEvent.ACTION_DOWN, view.width / 2f - 20, y)
        for (i in -16..20 step 4) touch(view, MotionEvent.ACTION_MOVE, view.width / 2f + i, y)
        touch(view, MotionEvent.ACTION_UP, view.width / 2f + 20, y)
    }

    /** Positions (y * width + x) of the pixels of that colour. */
    private fun pixels(bitmap: Bitmap, color: Int): List<Int> {
        val all = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(all, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return all.indices.filter { all[it] == color }
    }

    private fun count(bitmap: Bitmap, color: Int) = pixels(bitmap, color).size

    private fun <T : View> find(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)!!) else listOf()) +
            (if (root is ViewGroup) (0 until root.childCount).flatMap { find(root.getChildAt(it), type) } else listOf())

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Chooses an item of the file menu (the bottom sheet). */
    private fun menu(a: DrawingActivity, title: Int) {
        tap(a.findViewById(R.id.fileButton))
        val sheet = a.supportFragmentManager.findFragmentByTag(DrawingSettings.MORE_INFO) as DialogFragment
        tap(find(sheet.requireView(), TextView::class.java).first { it.text == a.getString(title) })
    }

    /** The file list, started for a result as DrawingActivity asks; the drawing is stopped meanwhile. */
    private fun fileView(c: ActivityController<DrawingActivity>): FileViewActivity {
        menu(c.get(), R.string.menu_show_file_view)
        val request = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(FileViewActivity.REQUEST_CODE, request.requestCode)
        c.pause().stop()
        c.get().window.decorView.visibility = View.INVISIBLE
        val view = Robolectric.buildActivity(FileViewActivity::class.java, request.intent).setup().windowFocusChanged(true).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return view
    }

    /** Back from the file list as current Android versions do it: restart with the window shown, then the result, then resume. */
    private fun back(c: ActivityController<DrawingActivity>, view: FileViewActivity) {
        assertTrue(view.isFinishing)
        c.restart()
        c.get().window.decorView.visibility = View.VISIBLE
        shadowOf(c.get()).receiveResult(Intent(c.get(), FileViewActivity::class.java), shadowOf(view).resultCode, shadowOf(view).resultIntent)
        c.resume()
    }

    private fun names(view: FileViewActivity) = view.itemAdapter!!.files.map { it.folderName }

    private fun cell(view: FileViewActivity, name: String): View {
        val list = view.findViewById<RecyclerView>(R.id.fileRecyclerView)
        return list.findViewHolderForAdapterPosition(names(view).indexOf(name))!!.itemView
    }

    @Test
    fun strokeUndoRedoMoveEraserEyedropperAndDottedLine() {
        val a = open().get()
        val canvas = canvas(a)
        val undo = a.findViewById<View>(R.id.undoButton)
        val redo = a.findViewById<View>(R.id.redoButton)
        assertFalse(undo.isEnabled)

        // An 18 px red stroke (the width slider shows its popup).
        tap(palette(a).getChildAt(1))
        a.findViewById<SeekBar>(R.id.brushWidthSlider).progress = 3
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.lineWidthPopupView).visibility)
        assertEquals("18 px", a.findViewById<TextView>(R.id.popupTextView).text)
        stroke(canvas)
        val drawn = pixels(canvas.backImage!!, Color.RED)
        assertTrue(drawn.map { it / 750 }.distinct().size >= 17)
        assertTrue(undo.isEnabled)
        assertFalse(redo.isEnabled)

        tap(undo)
        assertEquals(listOf<Int>(), pixels(canvas.backImage!!, Color.RED))
        assertFalse(undo.isEnabled)
        assertTrue(redo.isEnabled)
        tap(redo)
        assertEquals(drawn, pixels(canvas.backImage!!, Color.RED))

        // The move tool shifts the drawing by 20 image px for a 40 px drag at 200%; undo takes it back.
        tap(a.findViewById(R.id.moveButton))
        touch(canvas, MotionEvent.ACTION_DOWN, 50f, 50f)
        for (y in 60..90 step 10) touch(canvas, MotionEvent.ACTION_MOVE, 50f, y.toFloat())
        touch(canvas, MotionEvent.ACTION_UP, 50f, 90f)
        tap(a.findViewById(R.id.penButton))
        assertEquals(drawn.map { it + 20 * 750 }, pixels(canvas.backImage!!, Color.RED))
        tap(undo)
        assertEquals(drawn, pixels(canvas.backImage!!, Color.RED))

        // The eyedropper gives the selected (black) circle the red of the stroke.
        tap(palette(a).getChildAt(0))
        tap(a.findViewById(R.id.colorPickerButton))
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.width / 2f, canvas.height / 2f)
        touch(canvas, MotionEvent.ACTION_UP, canvas.width / 2f, canvas.height / 2f)
        assertEquals(listOf(255, 255, 0, 0), (palette(a).getChildAt(0) as ColorCircle).argb.toList())
        assertFalse(canvas.eyeDropperSelected)

        // A wider eraser along the same path clears it.
        tap(a.findViewById(R.id.eraserButton))
        a.findViewById<SeekBar>(R.id.eraserWidthSlider).progress = 4
        stroke(canvas)
        assertEquals(listOf<Int>(), pixels(canvas.backImage!!, Color.RED))

        // Menu > dotted line: an 8 px stroke has gaps along its length (undone); menu > simple line: solid again.
        tap(a.findViewById(R.id.penButton))
        a.findViewById<SeekBar>(R.id.brushWidthSlider).progress = 2
        for ((title, dashed) in listOf(R.string.menu_dot_drawing_tool to true, R.string.menu_simple_drawing_tool to false)) {
            menu(a, title)
            stroke(canvas)
            val xs = pixels(canvas.backImage!!, Color.RED).map { it % 750 }.distinct().sorted()
            assertEquals(dashed, xs.last() - xs.first() + 1 > xs.size)
            tap(undo)
        }
    }

    @Test
    fun dragPinchAndTwistPanZoomAndRotate() {
        val a = open().get()
        val canvas = canvas(a)
        assertEquals("200%   0°", scaleText(a))
        val x = canvas.width / 2f
        val y = canvas.height / 2f
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT

        // Two fingers dragged 40 px right pan the canvas: a stroke through the middle lands 20 image px further left.
        touch(canvas, MotionEvent.ACTION_DOWN, x - 50, y)
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN or second, x - 50, y, x + 50, y)
        for (d in 10..40 step 10) touch(canvas, MotionEvent.ACTION_MOVE, x - 50 + d, y, x + 50 + d, y)
        touch(canvas, MotionEvent.ACTION_POINTER_UP or second, x - 10, y, x + 90, y)
        touch(canvas, MotionEvent.ACTION_UP, x - 10, y)
        assertEquals("200%   0°", scaleText(a))
        assertEquals(0, count(canvas.backImage!!, Color.BLACK))
        stroke(canvas)
        assertEquals(355.0, pixels(canvas.backImage!!, Color.BLACK).map { it % 750 }.average(), 2.0)

        // A stroke cancelled midway (a parent takes the touch) is dropped, and the pinch below still works.
        touch(canvas, MotionEvent.ACTION_DOWN, x, y - 100)
        for (d in 10..50 step 10) touch(canvas, MotionEvent.ACTION_MOVE, x + d, y - 100)
        touch(canvas, MotionEvent.ACTION_CANCEL, x + 50, y - 100)
        stroke(canvas)
        assertTrue(pixels(canvas.backImage!!, Color.BLACK).all { it / 750 > 480 })

        // Spread to twice the distance, then turned upright: zoom and rotation, with the scale instruction once.
        touch(canvas, MotionEvent.ACTION_DOWN, x - 50, y)
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN or second, x - 50, y, x + 50, y)
        touch(canvas, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y)
        touch(canvas, MotionEvent.ACTION_MOVE, x, y - 100, x, y + 100)
        touch(canvas, MotionEvent.ACTION_POINTER_UP or second, x, y - 100, x, y + 100)
        touch(canvas, MotionEvent.ACTION_UP, x, y - 100)
        assertEquals("400%   90°", scaleText(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.scalePopupInstructionView).visibility)

        // The scale button resets the view.
        tap(a.findViewById(R.id.scalePopupView))
        assertNotEquals("400%   90°", scaleText(a))
        assertTrue(scaleText(a).endsWith("   0°"))

        // A finger resting while another draws: the drawing finger lifted and put down again makes no pinch.
        val shown = scaleText(a)
        touch(canvas, MotionEvent.ACTION_DOWN, x, y)
        for (d in 10..50 step 10) touch(canvas, MotionEvent.ACTION_MOVE, x + d, y)
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN or second, x + 50, y, x + 150, y + 150)
        touch(canvas, MotionEvent.ACTION_POINTER_UP, x + 50, y, x + 150, y + 150)
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN, x, y, x + 150, y + 150)
        touch(canvas, MotionEvent.ACTION_MOVE, x - 100, y, x + 150, y + 150)
        touch(canvas, MotionEvent.ACTION_POINTER_UP or second, x - 100, y, x + 150, y + 150)
        touch(canvas, MotionEvent.ACTION_UP, x - 100, y)
        assertEquals(shown, scaleText(a))
    }

    @Test
    fun paletteEditsComeBackOnTheNextStart() {
        val c = open()
        var a = c.get()
        // The first start shows the palette settings with their instruction.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.palettePopupInstructionView).visibility)
        val detail = a.findViewById<View>(R.id.detailView)
        assertEquals(View.VISIBLE, detail.visibility)
        tap(palette(a).getChildAt(0))  // a second tap on the selected circle hides them
        assertEquals(View.GONE, detail.visibility)
        tap(palette(a).getChildAt(0))
        assertEquals(View.VISIBLE, detail.visibility)

        // Red is added once more and cyan removed; the yellow after it gets alpha 100 and a new colour.
        val size = palette(a).childCount
        tap(palette(a).getChildAt(1))
        tap(a.findViewById(R.id.addPaletteButton))
        assertEquals(size + 1, palette(a).childCount)
        tap(palette(a).getChildAt(3))
        tap(a.findViewById(R.id.removePaletteButton))
        assertEquals(size, palette(a).childCount)
        a.findViewById<SeekBar>(R.id.alphaSlider).progress = 4
        assertEquals("100", a.findViewById<TextView>(R.id.alphaTextView).text)
        a.findViewById<ColorPickerView>(R.id.cpvColorPickerView).setColor(Color.BLUE, true)
        assertEquals(listOf(100, 0, 0, 255), canvas(a).currentBrushColorCircleARGB.toList())
        assertEquals("0000ff", a.findViewById<TextView>(R.id.hexStringTextView).text)
        tap(a.findViewById(R.id.hexStringTextView))
        find(dialog().window!!.decorView, EditText::class.java)[0].setText("00ff80")
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(listOf(100, 0, 255, 128), canvas(a).currentBrushColorCircleARGB.toList())

        // Home and back: the edits are kept, and the first colour, selected again, keeps its alpha 255.
        c.pause().stop().restart().resume()
        assertEquals(listOf(255, 0, 0, 0), canvas(a).currentBrushColorCircleARGB.toList())
        assertEquals(listOf(100, 0, 255, 128), (palette(a).getChildAt(3) as ColorCircle).argb.toList())
        tap(a.findViewById(R.id.closeButton))
        assertTrue(a.isFinishing)

        a = open().get()
        assertEquals(size, palette(a).childCount)
        val colours = (0..3).map { (palette(a).getChildAt(it) as ColorCircle).argb.toList() }
        assertEquals(listOf(listOf(255, 0, 0, 0), listOf(255, 255, 0, 0), listOf(255, 255, 0, 0), listOf(100, 0, 255, 128)), colours)
        assertEquals(View.GONE, a.findViewById<View>(R.id.palettePopupInstructionView).visibility)
    }

    @Test
    fun newCanvasAndFileListShareRenameDuplicateLoadDelete() {
        val c = open()
        val a = c.get()
        val first = DrawingSettings.currentFolder
        val size = palette(a).childCount
        tap(palette(a).getChildAt(1))
        stroke(canvas(a))
        tap(a.findViewById(R.id.removePaletteButton))
        tap(a.findViewById(R.id.closeDetailViewButton))  // keeps the palette

        // The file list saves the drawing with its palette and shares it.
        var view = fileView(c)
        assertEquals(listOf(first), names(view))
        tap(view.findViewById(R.id.shareButton))
        val share = shadowOf(view).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("content://jp.elrofen.poipiku.fileprovider/drawings/$first/poipiku.png", share.data.toString())
        tap(view.findViewById(R.id.exitButton))
        back(c, view)
        tap(a.findViewById(R.id.removePaletteButton))  // after the file list saved the palette

        // A new canvas after the confirmation (folders are named by the second) saves the drawing with its palette
        // and disables undo; then one colour more.
        waitUntil { Date().getNewDate() != first }
        menu(a, R.string.menu_new_canvas)
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        val second = DrawingSettings.currentFolder
        assertNotEquals(first, second)
        assertEquals(0, count(canvas(a).backImage!!, Color.RED))
        assertFalse(a.findViewById<View>(R.id.undoButton).isEnabled)
        tap(a.findViewById(R.id.addPaletteButton))
        tap(a.findViewById(R.id.closeDetailViewButton))
        assertEquals(size - 1, palette(a).childCount)

        // Newest first; rename, duplicate (unique name), load the first with its palette.
        view = fileView(c)
        assertEquals(listOf(second, first), names(view))
        tap(cell(view, first))
        tap(view.findViewById(R.id.renameButton))
        find(dialog().window!!.decorView, EditText::class.java)[0].setText("red")
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(setOf(second, "red"), names(view).toSet())
        tap(view.findViewById(R.id.duplicateButton))
        assertEquals(setOf(second, "red", "red 2"), names(view).toSet())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(cell(view, "red"))
        tap(view.findViewById(R.id.loadButton))
        back(c, view)
        assertEquals("red", DrawingSettings.currentFolder)
        assertTrue(count(canvas(a).backImage!!, Color.RED) > 50)
        assertEquals(size - 2, palette(a).childCount)

        // Renaming the open drawing keeps it open: no folder under the old name comes back.
        view = fileView(c)
        tap(view.findViewById(R.id.renameButton))
        find(dialog().window!!.decorView, EditText::class.java)[0].setText("rose")
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        tap(view.findViewById(R.id.exitButton))
        back(c, view)
        stroke(canvas(a))
        view = fileView(c)
        assertEquals(setOf(second, "rose", "red 2"), names(view).toSet())

        // Deleting the open drawing (after the confirmation) renews the canvas, with nothing to undo.
        tap(view.findViewById(R.id.deleteButton))
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(setOf(second, "red 2"), names(view).toSet())
        assertFalse(File(view.getExternalFilesDir(null), "rose").exists())
        tap(view.findViewById(R.id.exitButton))
        back(c, view)
        assertNotEquals("rose", DrawingSettings.currentFolder)
        assertEquals(0, count(canvas(a).backImage!!, Color.RED))
        assertFalse(a.findViewById<View>(R.id.undoButton).isEnabled)
        stroke(canvas(a))
        assertTrue(a.findViewById<View>(R.id.undoButton).isEnabled)

        // A camera photo twice the canvas size comes in whole, scaled down (its right half is blue), not cropped.
        view = fileView(c)
        val dir = view.getExternalFilesDir(null)!!
        val before = names(view)
        val photo = Bitmap.createBitmap(IntArray(1500 * 2000) { if (it % 1500 < 750) Color.RED else Color.BLUE }, 1500, 2000, Bitmap.Config.ARGB_8888)
        File(dir, view.tmpCameraImagePng).outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(view).callOnActivityResult(FileViewActivity.CAMERA_REQUEST_CODE, Activity.RESULT_OK, null)
        val photoCell = view.itemAdapter!!.files.first { it.folderName !in before }.bitmap!!
        assertEquals(750, photoCell.width)
        assertTrue(count(photoCell, Color.BLUE) > 1000)

        // Pictures cut short (empty files) give an empty cell in the list and a blank canvas, no crash.
        File(dir, "cut").mkdir()
        File(dir, "cut/${DrawingSettings.IMAGE_PNG}").writeBytes(ByteArray(0))
        tap(view.findViewById(R.id.exitButton))
        back(c, view)
        view = fileView(c)
        assertTrue("cut" in names(view))
        File(dir, DrawingSettings.IMAGE_PNG).writeBytes(ByteArray(0))
        tap(view.findViewById(R.id.exitButton))
        back(c, view)
        assertEquals(750, canvas(a).backImage!!.width)
    }

    @Test
    fun uploadNeedsLoginThenOpensTheFormWithTheDrawing() {
        val a = open().get()
        tap(palette(a).getChildAt(1))
        stroke(canvas(a))

        tap(a.findViewById(R.id.uploadButton))
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertTrue(find(dialog().window!!.decorView, TextView::class.java).any { it.text == a.getString(R.string.error_login) })
        dialog().dismiss()

        login()
        tap(a.findViewById(R.id.uploadButton))
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val started = shadowOf(a).nextStartedActivity
        assertEquals(UploadViewActivity::class.java.name, started.component!!.className)
        val upload = Robolectric.buildActivity(UploadViewActivity::class.java, started).setup().get()
        var images: List<RecyclerListAdapter.FileIndex> = listOf()
        waitUntil {
            val form = upload.supportFragmentManager.findFragmentById(R.id.content) as? UploadWorkFragment
            val adapter = form?.view?.findViewById<RecyclerView>(R.id.select_img_scroller)?.adapter as? RecyclerListAdapter
            images = adapter?.GetImageList() ?: listOf()
            images.isNotEmpty()
        }
        assertEquals(1, images.size)
        val bytes = File(images[0].filePath.path!!).readBytes()
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(Uri.fromFile(File(a.getExternalFilesDir(null), DrawingSettings.UPLOADIMAGE_PNG)), images[0].filePath)
        assertTrue(count(png, Color.RED) > 50)
    }
}
