/*
 * Maps a Point to grid cell coordinates by integer division by DrawingSettings.pixelSize.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

import android.graphics.Point

import jp.elrofen.poipiku.drawingtools.common.DrawingSettings

fun Point.digitalized(): Point = Point(x / DrawingSettings.pixelSize, y / DrawingSettings.pixelSize)
