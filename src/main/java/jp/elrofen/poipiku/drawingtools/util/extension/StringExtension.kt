/*
 * Parses and formats hex colour strings, and picks a free illustration name among folders on
 * storage. The three colour functions read two hex digits per channel. A channel that fails to
 * parse becomes 0, and each channel is kept in 0..255, so bad input gives black or zero channels
 * instead of an exception. uniqueName works on its own: it reads folder names under a directory
 * and adds a counter until the name is not taken.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

import java.io.File

import jp.elrofen.poipiku.drawingtools.common.DrawingSettings

/**
 *
 * 変数の拡張
 *
 */
fun String.getNormalizedHexRGBColor(): String {
    // Short input is padded on the right, so "abc" becomes "abc000" and gives ab, c0 and 00;
    // characters past the sixth are ignored.
    var hexColorString = this
    while (hexColorString.length < 6) {
        hexColorString = hexColorString + "0"
    }
    var r = 0
    var g = 0
    var b = 0
    try {
        // A pair that fails to parse leaves its channel at 0, so "zz1234" normalizes to "001234";
        // a signed pair such as "-1" is clamped to 0.
        r =
            Math.min(Math.max(0, Integer.parseInt(hexColorString.substring(0, 2), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    try {
        g =
            Math.min(Math.max(0, Integer.parseInt(hexColorString.substring(2, 4), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    try {
        b =
            Math.min(Math.max(0, Integer.parseInt(hexColorString.substring(4, 6), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    var rString = Integer.toHexString(r)
    var gString = Integer.toHexString(g)
    var bString = Integer.toHexString(b)
    // toHexString gives a single digit below 16, so the added zero keeps every channel two
    // lowercase digits wide.
    if (rString.length == 1) rString = "0$rString"
    if (gString.length == 1) gString = "0$gString"
    if (bString.length == 1) bString = "0$bString"
    return rString + gString + bString
}

fun String.convertToRGB(): IntArray {
    // Only exactly six characters are read; any other length gives 0,0,0, while "ff8000" gives
    // 255,128,0.
    if (this.length != 6) {
        return intArrayOf(0, 0, 0)
    }
    var r = 0
    var g = 0
    var b = 0
    try {
        r =
            Math.min(Math.max(0, Integer.parseInt(this.substring(0, 2), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    try {
        g =
            Math.min(Math.max(0, Integer.parseInt(this.substring(2, 4), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    try {
        b =
            Math.min(Math.max(0, Integer.parseInt(this.substring(4, 6), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    return intArrayOf(
        r,
        g,
        b
    )
}

fun String.convertToIntArrayARGB(): IntArray {
    // Needs exactly eight characters in alpha, red, green, blue order; otherwise all four values
    // are 0.
    if (this.length != 8) {
        return intArrayOf(0, 0, 0, 0)
    }
    var a = 0
    var r = 0
    var g = 0
    var b = 0
    try {
        a =
            Math.min(Math.max(0, Integer.parseInt(this.substring(0, 2), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    try {
        r =
            Math.min(Math.max(0, Integer.parseInt(this.substring(2, 4), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    try {
        g =
            Math.min(Math.max(0, Integer.parseInt(this.substring(4, 6), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    try {
        b =
            Math.min(Math.max(0, Integer.parseInt(this.substring(6, 8), 16)), 255)
    } catch (e: java.lang.Exception) {
    }
    return intArrayOf(
        a,
        r,
        g,
        b
    )
}

fun String.uniqueName(externalFileDir: File?): String {
    val candidate: String = if (this.isEmpty()) {
        "noname"
    } else {
        this
    }
    val illustList = mutableListOf<String>()
    var index = 2
    var uniqueStr = candidate
    // With no directory the name is never checked and comes back with " 2" appended.
    externalFileDir ?: return "$candidate $index"

    // Only subfolders that hold the DrawingSettings.IMAGE_PNG file count as taken; a null list()
    // result gives no names.
    for (illustName in externalFileDir.absoluteFile.list().orEmpty()) {
        val iconFile = File("${externalFileDir.absoluteFile}/$illustName/${DrawingSettings.IMAGE_PNG}")
        if (iconFile.exists()) {
            illustList.add(illustName)
        }
    }
    // Tries "name 2", "name 3" and so on, so with "cat" and "cat 2" taken, "cat" becomes "cat 3";
    // a base name that is free is returned unchanged.
    while (illustList.map { it == uniqueStr }.any { it }) {
        uniqueStr = "$candidate $index"
        index++
    }
    return uniqueStr
}
