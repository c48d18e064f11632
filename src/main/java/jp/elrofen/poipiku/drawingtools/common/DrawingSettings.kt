/*
 * Holds constants shared by the drawing tools: output file names, preference key strings, canvas
 * and palette dimensions, and colour values. currentFolder is the one mutable field; it is
 * initialised by getNewDate on a fresh Date() when the object is first accessed.
 */
package jp.elrofen.poipiku.drawingtools.common

import jp.elrofen.poipiku.drawingtools.util.extension.getNewDate
import java.util.Date

object DrawingSettings {

    val PALETTE_PNG_SIZE: Int = 10
    val UPLOADIMAGE_PNG: String = "uploadimage.png"
    val IMAGE_PNG: String = "poipiku.png"
    val COLOR_PALETTE_PNG: String = "poipiku_colorpalette.png"

    val MORE_INFO: String = "moreInfo"

    // UserDefault
    val udRoot = "userDefaultsRoot"
    val sharedPreferencesCurrentCanvasFolderName = "sharedPreferencesCurrentCanvasFolderName"
    val sharedPreferencesCurrentBrushPalette = "sharedPreferencesCurrentBrushPalette"
    val sharedPreferencesInstructionBrushPalette = "sharedPreferencesInstructionBrushPalette"
    val sharedPreferencesInstructionScale = "sharedPreferencesInstructionScale"

    // folder Name
    var currentFolder: String = Date().getNewDate()

    /**
     * 750.0f, being 75 times PALETTE_PNG_SIZE (10).
     */
    val initCanvasMultipleof10Width: Float = 75.0f * PALETTE_PNG_SIZE
    /**
     * 1000.0f, being 100 times PALETTE_PNG_SIZE.
     */
    val initCanvasMultipleof10Height: Float = 100.0f * PALETTE_PNG_SIZE
    val paletteWidth: Int = 34
    val paletteHeight: Int = 44
    val canvasGrayColor: Int = 240
    val poipikuColor: IntArray = intArrayOf(255, 112, 184, 217)

    val pixelSize = 10

}
