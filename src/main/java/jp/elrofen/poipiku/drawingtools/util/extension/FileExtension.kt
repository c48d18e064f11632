package jp.elrofen.poipiku.drawingtools.util.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.LinearLayout

import java.io.File
import java.io.FileOutputStream

import jp.elrofen.poipiku.drawingtools.common.DrawingSettings

fun File.removeFile() {
    if (this.exists()) {
        this.delete()
    }
}

//you need to check if necessary files are existing in each folders
fun File?.checkPoipikuFoldersExist(): Boolean {
    if (this == null) return false

    val list = this.absoluteFile.list().orEmpty()
    // Walks subfolders in reverse list order and stops at the first one holding poipiku.png.
    list.reversed().forEach {
        val folderPath = this.absoluteFile.toString() + "/" + it + "/" + DrawingSettings.IMAGE_PNG
        val folder = File(folderPath)
        if (folder.exists()) {
            return true
        }
    }
    return false
}

fun File.getBitmap(context: Context): Bitmap? {
    val inputStream = context.contentResolver?.openInputStream(Uri.fromFile(this))
    val bmp = inputStream.use { BitmapFactory.decodeStream(it) }
    // The copy is mutable so it can be drawn on; the decoded bitmap is not. A file that decodes
    // to nothing (empty or not an image) gives null.
    return bmp?.copy(bmp.config, true)
}

fun File?.saveToLocalFolder(context: Context, backImage: Bitmap?, paletteLayout: LinearLayout?) {
    if (this == null) return
    val png = this.absolutePath + "/" + DrawingSettings.IMAGE_PNG
    val colorPalette = this.absolutePath + "/" + DrawingSettings.COLOR_PALETTE_PNG

    // Each image is written only if present, both as lossless PNG.
    backImage?.let { FileOutputStream(png).use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) } }
    paletteLayout?.convertToBitmap(context)
        ?.let { FileOutputStream(colorPalette).use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) } }
}
