/*
 * One undo record: a nullable bitmap plus a nullable index (default 0), a target index and a
 * function name.
 */
package jp.elrofen.poipiku.drawingtools.common

import android.graphics.Bitmap

data class UndoHistory(var backImage: Bitmap?, var index: Int? = 0, var targetIndex: Int? = null, var functionName: String? = null)
