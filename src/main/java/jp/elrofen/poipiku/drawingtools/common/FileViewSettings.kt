/*
 * Groups FileViewItem, a mutable record of a folder name, a last-modified value and an optional
 * bitmap.
 */
package jp.elrofen.poipiku.drawingtools.common

import android.graphics.Bitmap

object FileViewSettings {

    data class FileViewItem(
        var folderName: String,
        var lastModified: Long,
        var bitmap: Bitmap?
    )
}
