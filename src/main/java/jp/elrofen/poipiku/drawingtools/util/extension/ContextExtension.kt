/*
 * Context helpers for the drawing tool's storage and dialogs: loading a mutable bitmap from the
 * external files directory, optionally from a subfolder; creating such a subfolder; a run-once
 * flag kept in the udRoot shared preferences; and two OK/No dialogs. The second dialog hands the
 * edited text to its callback.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.io.File

import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.drawingtools.common.DrawingSettings

/**
 * Returns null when the external files directory is unavailable or the file is absent; a file that
 * exists but does not decode also gives null through getBitmap.
 */
fun Context.loadBitmap(extension: String, folderName: String? = null): Bitmap? {
    getExternalFilesDir(null)?.let {
        var png = it.absolutePath + "/" + extension
        if (folderName != null) {
            png = it.absolutePath + "/" + folderName + "/" + extension
        }
        val file = File(png)
        if (file.exists()) {
            return file.getBitmap(this)
        }
    }
    return null
}

fun Context.makeLocalFolder(folderName: String) =
    File(this.getExternalFilesDir(null), folderName).apply {
        // mkdirs also returns false when the folder already exists, so the error is logged then
        // too; the File is returned in every case.
        if (!mkdirs()) Log.e("test", "Directory not created")
    }

/**
 * The first call for a key stores true and returns false; every later call returns true.
 */
fun Context.sharedPreferenceExecutedOneTime(key: String): Boolean {
    if (!getSharedPreferences(DrawingSettings.udRoot, Context.MODE_PRIVATE).getBoolean(key, false)) {
        getSharedPreferences(DrawingSettings.udRoot, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
        return false
    }
    return true
}

fun Context.showDialog(title: String, message: String, onOkButtonClicked: () -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(resources.getString(R.string.ok)) { _, _ ->
            onOkButtonClicked.invoke()
        }
        .setNegativeButton(resources.getString(R.string.no)) { dialog, _ -> dialog.cancel() }
        .show()
}

/**
 * The field starts out holding name; OK passes whatever text it holds at that moment, and No only
 * cancels.
 */
fun Context.showTextFieldDialog(name: String, onOkButtonClicked: (newName: String) -> Unit) {
    val editText = EditText(this).apply { setText(name, TextView.BufferType.NORMAL) }

    AlertDialog.Builder(this)
        .setView(editText)
        .setPositiveButton(resources.getString(R.string.ok)) { _, _ ->
            onOkButtonClicked.invoke(editText.text.toString())
        }
        .setNegativeButton(resources.getString(R.string.no)) { dialog, _ -> dialog.cancel() }
        .show()
}
