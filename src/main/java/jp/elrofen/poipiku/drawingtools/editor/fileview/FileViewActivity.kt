/*
 * Shows the drawings stored as subfolders of the app's external files directory as a three-column
 * grid of thumbnails, and lets the user share, duplicate, rename or delete a folder, or pick one
 * to load. The adapter is built once, on the first window-focus change, when the RecyclerView has
 * a measured width; the button handlers then change both the folders on disk and the adapter,
 * re-sorting and resetting currentIndex after each change. Camera and gallery results are rotated,
 * scaled and saved as a new folder's PNG, then added as a cell. Closing returns RESULT_OK with
 * optional FOLDER_NAME and RENEW_CANVAS extras for the caller.
 */
package jp.elrofen.poipiku.drawingtools.editor.fileview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings
import jp.elrofen.poipiku.drawingtools.common.FileViewSettings.FileViewItem
import jp.elrofen.poipiku.drawingtools.util.extension.aspectFittedSize
import jp.elrofen.poipiku.drawingtools.util.extension.checkPoipikuFoldersExist
import jp.elrofen.poipiku.drawingtools.util.extension.getBitmap
import jp.elrofen.poipiku.drawingtools.util.extension.getDp
import jp.elrofen.poipiku.drawingtools.util.extension.getNewDate
import jp.elrofen.poipiku.drawingtools.util.extension.makeLocalFolder
import jp.elrofen.poipiku.drawingtools.util.extension.setOnSingleClickListener
import jp.elrofen.poipiku.drawingtools.util.extension.showDialog
import jp.elrofen.poipiku.drawingtools.util.extension.showTextFieldDialog
import jp.elrofen.poipiku.drawingtools.util.extension.uniqueName
import kotlin.math.min
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class FileViewActivity : AppCompatActivity() {

    companion object {
        const val CAMERA_PERMISSION_REQUEST_CODE = 2
        const val CAMERA_REQUEST_CODE = 1
        /**
         * FOLDER_NAME and RENEW_CANVAS are the extra keys that finishActivity puts in the result
         * intent.
         */
        const val FOLDER_NAME = "FOLDER_NAME"
        const val GALLERY_REQUEST_CODE = 3
        const val RENEW_CANVAS = "RENEW_CANVAS"
        const val REQUEST_CODE = 2000
    }
    
    /**
     * Null until onWindowFocusChanged builds it; the handlers reach it through safe calls, so taps
     * before then do nothing.
     */
    var itemAdapter: FileViewItemAdapter? = null
    /**
     * Set when the folder that is currently open is deleted, and never cleared here, so every
     * later finishActivity call adds RENEW_CANVAS.
     */
    var needRenewCanvas = false
    
    /**
     * Whether this file exists in onActivityResult decides between the camera path and the gallery
     * path.
     */
    val tmpCameraImagePng = "tmpCameraImage.png"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fileview)

        supportActionBar?.hide()
        
        findViewById<TextView>(R.id.noDataLabel).text = resources.getString(R.string.no_data)

        val gridLayoutManager = GridLayoutManager(this,3)
        findViewById<RecyclerView>(R.id.fileRecyclerView).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.fileRecyclerView).setHasFixedSize(true)

        findViewById<ImageButton>(R.id.exitButton).setImageResource(R.drawable.ic_close_black_24dp)
        findViewById<ImageButton>(R.id.cameraButton).setImageResource(R.drawable.ic_photo_camera_black_24dp)
        findViewById<ImageButton>(R.id.photoLibraryButton).setImageResource(R.drawable.ic_photo_library_black_24dp)
        findViewById<ImageButton>(R.id.shareButton).setImageResource(R.drawable.ic_acitvity_24px)
        findViewById<ImageButton>(R.id.loadButton).setImageResource(R.drawable.ic_load)
        findViewById<ImageButton>(R.id.duplicateButton).setImageResource(R.drawable.ic_content_copy_black_24dp)
        findViewById<ImageButton>(R.id.renameButton).setImageResource(R.drawable.ic_text_fields_black_24dp)
        findViewById<ImageButton>(R.id.deleteButton).setImageResource(R.drawable.ic_delete_black_24dp)
        
        // Both buttons are hidden, but setClickListeners still attaches their listeners.
        findViewById<ImageButton>(R.id.cameraButton).visibility = View.GONE
        findViewById<ImageButton>(R.id.photoLibraryButton).visibility = View.GONE
        
        setClickListeners()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes many times over the activity's life; this guard builds the adapter only
        // once. It is built here rather than in onCreate because the RecyclerView's width is still
        // 0 before layout.
        if(itemAdapter != null) return
        getExternalFilesDir(null)?.let { rootFolder ->
            val cellSize = findViewById<RecyclerView>(R.id.fileRecyclerView).width / 3.5f
            val sideSize = ((findViewById<RecyclerView>(R.id.fileRecyclerView).width - 3 * cellSize) / 4.0f).toInt()

            // Tapping a cell that is not selected only selects it. Tapping the selected cell loads
            // it. If that cell is already the open drawing, finishActivity runs without
            // FOLDER_NAME, so the caller keeps its canvas.
            itemAdapter = FileViewItemAdapter( this, ArrayList() ) { index ->
                if(index == itemAdapter?.currentIndex) {
                    if(index == itemAdapter?.getIndex(DrawingSettings.currentFolder)) finishActivity()
                    else finishActivity(true)
                } else {
                    itemAdapter?.currentIndex = index
                }
            }

            itemAdapter?.let {adapter ->
                // Walk the folders in reverse order
                rootFolder.absoluteFile.list().orEmpty().reversed().forEach { name ->
                    val pngFile = File("${rootFolder.absolutePath}/$name/${DrawingSettings.IMAGE_PNG}")
                    // Entries with no IMAGE_PNG inside are skipped. This also drops plain files
                    // such as the temporary camera image, because a path under a file never
                    // exists.
                    if(pngFile.exists()) {
                        // The stream is closed by use() after decoding; the decoded bitmap becomes
                        // the cell's thumbnail.
                        val bitmap = contentResolver?.openInputStream(Uri.fromFile(pngFile))
                        val folderFile = File("${rootFolder.absolutePath}/$name")

                        itemAdapter?.addItem(FileViewItem(name, folderFile.lastModified(), bitmap.use { BitmapFactory.decodeStream(it) }))
                    }
                }
                // The final order comes from the adapter's sort, not from the reversed listing.
                itemAdapter?.sort()

                // Select default folder
                itemAdapter?.currentIndex = adapter.getIndex(DrawingSettings.currentFolder)

                itemAdapter?.notifyDataSetChanged()

                // The list is hidden when checkPoipikuFoldersExist finds no drawing folders under
                // the root.
                findViewById<RecyclerView>(R.id.fileRecyclerView).visibility = if(rootFolder.checkPoipikuFoldersExist()) View.VISIBLE else View.GONE
            }

            // The cell width is converted with getDp before the adapter uses it; the padding is on
            // the left only.
            itemAdapter?.cellWidth = cellSize.toInt().getDp()
            findViewById<RecyclerView>(R.id.fileRecyclerView).setPadding(sideSize,0,0, 0)
            findViewById<RecyclerView>(R.id.fileRecyclerView).adapter = itemAdapter
        }
    }


    private fun setClickListeners() {
        findViewById<ImageButton>(R.id.cameraButton).setOnSingleClickListener {
            // When the permission is missing, permissionsGranted only starts the request and
            // returns false. Nothing in this class retries the action, so the user must tap again
            // after granting.
            if(permissionsGranted(this, arrayOf(Manifest.permission.CAMERA))){
                // resolveActivity returns null when no installed app can handle image capture.
                if(Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(packageManager) != null) {
                    takePicture()
                } else {
                    Toast.makeText(this, "error", Toast.LENGTH_LONG).show()
                }
            }
        }
        
        findViewById<ImageButton>(R.id.photoLibraryButton).setOnSingleClickListener {
            if(permissionsGranted(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                // The picked image comes back through onActivityResult and is handled by EasyImage
                // there.
                EasyImage.openGallery(this, 0)
            }
        }
        
        findViewById<ImageButton>(R.id.shareButton).setOnSingleClickListener {
            itemAdapter?.let { adapter ->
                getExternalFilesDir(null)?.let { rootFolder ->
                    if(itemAdapter?.files?.size == 0) return@setOnSingleClickListener
                    // Shares the selected folder's PNG; nothing is sent if that file is missing.
                    val tmp = File("${rootFolder.absolutePath}/${adapter.getCurrentFolderName()}/${DrawingSettings.IMAGE_PNG}")
                    if (tmp.exists()) {
                        // The authority must match the FileProvider declared for this package, or
                        // getUriForFile throws.
                        val path = FileProvider.getUriForFile(
                            this,
                            applicationContext.packageName + ".fileprovider",
                            tmp
                        )
                        val shareIntent =  Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "image/png"
                            // The receiving app can read the content URI only because of this
                            // grant.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        shareIntent.setDataAndType(path, this.contentResolver.getType(path))
                        shareIntent.putExtra(Intent.EXTRA_STREAM, path)
                        startActivity(shareIntent)
                    }
                }
            }
        }
        
        //Select File
        findViewById<ImageButton>(R.id.loadButton).setOnSingleClickListener {
            if(itemAdapter?.files?.size == 0) return@setOnSingleClickListener
            // If the selected folder is the one already open, no FOLDER_NAME is returned, so the
            // caller does not reload it.
            if(itemAdapter?.currentIndex == itemAdapter?.getIndex(DrawingSettings.currentFolder)) {
                finishActivity()
            } else {
                finishActivity(true)
            }
        }
        
        findViewById<ImageButton>(R.id.duplicateButton).setOnSingleClickListener {
            itemAdapter?.let { adapter ->
                getExternalFilesDir(null)?.let { rootFolder ->
                    if(adapter.files.size == 0) return@setOnSingleClickListener
                    // The copy is stored under the name returned by uniqueName for the selected
                    // folder; the original folder is left as it is.
                    val name = adapter.getCurrentFolderName().uniqueName(getExternalFilesDir(null))
                    
                    val folder = File("${rootFolder.absolutePath}/${adapter.getCurrentFolderName()}")
                    val newFolder = File("${rootFolder.absolutePath}/$name")
                    val newPng = File("${rootFolder.absolutePath}/$name/${DrawingSettings.IMAGE_PNG}")
                    
                    // The whole folder is copied, overwriting anything already at the target, and
                    // the copied PNG is then decoded for the new cell.
                    folder.copyRecursively(newFolder, true)
                    
                    val bitmapId = contentResolver?.openInputStream(Uri.fromFile(newPng))
                    itemAdapter?.addItem(FileViewItem(name, newFolder.lastModified(), bitmapId.use { BitmapFactory.decodeStream(it) }))
                    itemAdapter?.sort()

                    // After sorting, the selection moves to the copy by looking up its name,
                    // because its position depends on the sort.
                    itemAdapter?.currentIndex = adapter.getIndex(name)
                    itemAdapter?.notifyDataSetChanged()
                }
            }
        }
        
        findViewById<ImageButton>(R.id.renameButton).setOnSingleClickListener {
            itemAdapter?.let { adapter ->
                if(adapter.files.size == 0) return@setOnSingleClickListener
                // Rename is done as copy, insert, then delete old: the folder is copied under the
                // new name, a cell is added for it, and then the old folder and its cell are
                // removed.
                showTextFieldDialog( adapter.getCurrentFolderName() , { newName ->
                    getExternalFilesDir(null)?.let { rootFolder ->
                        val name = newName.uniqueName(getExternalFilesDir(null))

                        val oldFolder = File("${rootFolder.absolutePath}/${adapter.getCurrentFolderName()}")
                        val newFolder = File("${rootFolder.absolutePath}/$name")
                        val newPng = File("${rootFolder.absolutePath}/$name/${DrawingSettings.IMAGE_PNG}")

                        // Copy
                        oldFolder.copyRecursively(newFolder, true)

                        // Insert
                        val bitmapId = contentResolver?.openInputStream(Uri.fromFile(newPng))
                        itemAdapter?.addItem(FileViewItem(name, newFolder.lastModified(), bitmapId.use { BitmapFactory.decodeStream(it) }))

                        // The open drawing stays open under the new name
                        if(adapter.getCurrentFolderName() == DrawingSettings.currentFolder) {
                            DrawingSettings.currentFolder = name
                            getSharedPreferences(DrawingSettings.udRoot, Context.MODE_PRIVATE).edit()
                                    .putString(DrawingSettings.sharedPreferencesCurrentCanvasFolderName, name).apply()
                        }

                        // Remove
                        File("${rootFolder.absolutePath}/${adapter.getCurrentFolderName()}").deleteRecursively()
                        // The old cell is found by name and not by currentIndex, because addItem
                        // has already changed the list.
                        itemAdapter?.removeItem(adapter.getIndex(adapter.getCurrentFolderName()))

                        itemAdapter?.sort()
                        itemAdapter?.currentIndex = adapter.getIndex(name)
                        itemAdapter?.notifyDataSetChanged()
                    }
                }
                )
            }
        }
        
        findViewById<ImageButton>(R.id.deleteButton).setOnSingleClickListener {
            itemAdapter?.let { adapter ->
                if(adapter.files.size == 0) return@setOnSingleClickListener
                
                showDialog(resources.getString(R.string.confirm), resources.getString(R.string.do_you_want_to_delete_the_file)) {
                    getExternalFilesDir(null)?.let { rootFolder ->
                        try {
                            // If you delete the current file, reload canvas
                            if(itemAdapter?.currentIndex == itemAdapter?.getIndex(DrawingSettings.currentFolder)) {
                                // The caller is told to rebuild its canvas, since the drawing it
                                // shows no longer exists.
                                needRenewCanvas = true
                            }
                            
                            // The folder for the selected index is deleted from disk before its
                            // cell is removed.
                            File("${rootFolder.absolutePath}/${adapter.getFolderName(adapter.currentIndex)}").deleteRecursively()
                            itemAdapter?.removeItem(adapter.currentIndex)
                            // This keeps the selection in range. With 5 items, deleting index 4
                            // leaves 4 items and the selection becomes min(4, 3) = 3. Deleting the
                            // only item gives min(0, -1) = -1.
                            itemAdapter?.currentIndex = min(adapter.currentIndex, adapter.files.size - 1)
                            itemAdapter?.sort()
                            itemAdapter?.notifyDataSetChanged()

                            // Once the last drawing folder is gone, the list is hidden again.
                            findViewById<RecyclerView>(R.id.fileRecyclerView).visibility = if(rootFolder.checkPoipikuFoldersExist()) View.VISIBLE else View.GONE
                        } catch (e: IOException) {
                            // An IOException is only printed; the dialog simply closes.
                            e.printStackTrace()
                        }
                    }
                }
                
            }
        }

        findViewById<ImageButton>(R.id.exitButton).setOnSingleClickListener {
            finishActivity()
        }
    }

    /**
     * Returns true only when every permission in the array is already granted. Otherwise it asks
     * for all of them with request code 1 and returns false straight away.
     */
    private fun permissionsGranted(activity: Activity, permissions: Array<String>): Boolean {
        if (arePermissionsGranted(activity, permissions)) {
            return true
        }

        requestPermissionsCompat(activity, permissions, 1)
        return false
    }

    private fun arePermissionsGranted(activity: Activity, permissions: Array<String>): Boolean {
        // Stops at the first permission that is not granted.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    private fun requestPermissionsCompat(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
    
    /**
     * The request code is not checked. If the temporary camera file exists, the result is treated
     * as a camera photo; otherwise it is passed to EasyImage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        getExternalFilesDir(null)?.let { folder ->
            val tmp = File("${folder.absolutePath}/$tmpCameraImagePng")
            // Points to the same file as tmp and is used only for the debug log.
            val bm = File("${getExternalFilesDir(null)?.absolutePath}/$tmpCameraImagePng")
            if(bm.exists()) {
                Log.d("log","bitmap ${bm.getBitmap(this)}")
            }
            
            if (tmp.exists()) {
                // Camera
                
                val degree = getPhotoDegree(tmp.absolutePath)
                // A null result from decoding, scaling or rotating skips saving, and no cell is
                // added.
                getRotatedResizedBitmap(tmp.absolutePath, degree)?.let {
                    // Each import gets a new folder whose name is built from the current date and
                    // passed through uniqueName.
                    val name = Date().getNewDate().uniqueName(getExternalFilesDir(null))
                    // If the folder cannot be made, this return leaves onActivityResult entirely.
                    val folder = makeLocalFolder(name) ?: return
                    
                    Log.d("log","bitmap1 : ${it.width} ${it.height}")
                    
                    // PNG is lossless, so the quality argument of 100 has no effect; the stream is
                    // closed by use().
                    FileOutputStream("${folder.absolutePath}/${DrawingSettings.IMAGE_PNG}").use { out ->
                        it.compress(Bitmap.CompressFormat.PNG, 100, out) }
                    
                    addCellToAdater(it, name, folder)
                }
                // The temporary file is deleted so that the next result is not mistaken for a
                // camera photo.
                tmp.delete()
            } else {
                // Gallery
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                    // Runs for a picked gallery image and follows the same rotate, scale, save and
                    // add steps as the camera path.
                    override fun onImagePicked(imagesFiles: File?, source: EasyImage.ImageSource, type: Int) {
                        if (imagesFiles == null) return
                        val degree = getPhotoDegree(imagesFiles.absolutePath)
                        getRotatedResizedBitmap(imagesFiles.absolutePath, degree)?.let {
                            val name = Date().getNewDate().uniqueName(getExternalFilesDir(null))
                            // This return leaves only onImagePicked.
                            val folder = this@FileViewActivity.makeLocalFolder(name) ?: return
                            
                            Log.d("log","bitmap2 : ${it.width} ${it.height}")
                            
                            FileOutputStream("${folder.absolutePath}/${DrawingSettings.IMAGE_PNG}").use { out ->
                                it.compress(Bitmap.CompressFormat.PNG, 100, out) }
                            addCellToAdater(it, name, folder)
                        }
                    }
                })
            }
        }
    }

    /**
     * A cell's timestamp is the folder's lastModified; the cell is placed by sort, and the
     * selection is left unchanged.
     */
    private fun addCellToAdater(bitmap: Bitmap, key: String, folder: File) {
        itemAdapter?.addItem(FileViewItem(key, folder.lastModified(), bitmap))
        itemAdapter?.sort()
        itemAdapter?.notifyDataSetChanged()
    }

    /**
     * Converts EXIF orientation to degrees: 90, 180 and 270 map to themselves, and every other
     * value, including mirrored and undefined ones, gives 0. A non-zero result is written back to
     * the file as orientation 0, so other readers do not rotate the photo again; if reading or
     * saving throws an IOException, whatever degree was found so far is returned.
     */
    private fun getPhotoDegree(filePath: String): Int {
        var degree = 0
        try {
            val exifinterface = ExifInterface(filePath)
            when (exifinterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
            if (degree != 0) {
                exifinterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0")
                exifinterface.saveAttributes()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return degree
    }

    /**
     * Decodes the whole file, scales it to fit the initial canvas size with aspectFittedSize, then
     * rotates it by the given degrees. Any exception, including a failed decode that leaves bitmap
     * null, is printed and gives null.
     */
    private fun getRotatedResizedBitmap(filePath: String, m: Int): Bitmap? {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = false
            var bitmap = BitmapFactory.decodeFile(filePath, options)
            // The aspect ratio is height divided by width; for example, a 4000 x 3000 photo gives
            // 0.75.
            val aspect = bitmap.height.toFloat() / bitmap.width.toFloat()
            // Landscape images without EXIF rotation are turned upright
            val mC = if(m == 0 && aspect < 1) 90 else m
            
            val imageSize = intArrayOf(bitmap.width, bitmap.height).aspectFittedSize(
                intArrayOf(DrawingSettings.initCanvasMultipleof10Width.toInt(), DrawingSettings.initCanvasMultipleof10Height.toInt())
            )
            
            val matrix = Matrix()
            matrix.postRotate(mC.toFloat())
            // Scaling happens before rotation, so a 90 or 270 degree turn swaps the output's width
            // and height. For example, a landscape photo with no EXIF rotation, scaled to 1000 x
            // 750, comes out 750 x 1000.
            bitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(bitmap, imageSize[0], imageSize[1], true), 0, 0, imageSize[0], imageSize[1], matrix, true)
            
            return bitmap
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * The camera app writes the full-size photo to the temporary file through the FileProvider
     * URI, and onActivityResult finds it by that file's name.
     */
    private fun takePicture() {
        getExternalFilesDir(null)?.let { folder ->
            val tmp = File("${folder.absolutePath}/$tmpCameraImagePng")
            val path = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".fileprovider",
                tmp
            )
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, path)
            startActivityForResult(intent, CAMERA_REQUEST_CODE)
            overridePendingTransition(R.anim.slide_up, R.anim.no_change)
        }
    }

    /**
     * Always returns RESULT_OK. RENEW_CANVAS is added when a current drawing was deleted, and
     * FOLDER_NAME carries the selected folder only when loadFile is true.
     */
    private fun finishActivity(loadFile: Boolean = false) {
        val intent = Intent()
        if(needRenewCanvas) intent.putExtra(RENEW_CANVAS, "1")
        if(loadFile) intent.putExtra(FOLDER_NAME, itemAdapter?.getCurrentFolderName())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
