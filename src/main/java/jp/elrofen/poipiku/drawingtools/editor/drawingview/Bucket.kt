/*
 * Performs a scanline flood fill in place on a row-major ARGB pixel array. replaceColor takes the
 * color at the start point and repaints each horizontally contiguous pixel in that row whose diff
 * to it is at most 5000. It then queues matching pixels directly above and below the painted span
 * and repeats until the queue is empty. diff scores closeness as a sum of squared per-channel
 * values from MathUtil.componentDiff, and indexFrom gives the array index used throughout.
 */
package jp.elrofen.poipiku.drawingtools.editor.drawingview

import android.graphics.Color
import android.graphics.Point

import jp.elrofen.poipiku.drawingtools.util.MathUtil
import kotlin.math.abs

/**
 * 塗りつぶし関連
 */
object Bucket {
    /**
     * 2色の色の差分を計算する
     */
    fun diff(srcColor: Int, dstColor: Int): Int {
        val ar = Color.red(srcColor)
        val ab = Color.blue(srcColor)
        val ag = Color.green(srcColor)
        val aa = Color.alpha(srcColor)

        val br = Color.red(dstColor)
        val bb = Color.blue(dstColor)
        val bg = Color.green(dstColor)
        val ba = Color.alpha(dstColor)

        val dr = MathUtil.componentDiff(ar, br).toInt()
        val db = MathUtil.componentDiff(ab, bb).toInt()
        val dg = MathUtil.componentDiff(ag, bg).toInt()
        val da = MathUtil.componentDiff(aa, ba).toInt()

        // Each channel adds the square of its componentDiff result, so a larger score means a
        // bigger difference between the two colors.
        return abs(dr * dr) + abs(db * db) + abs(dg * dg) + abs(da * da)
    }

    /**
     * XY座標から1次元配列のIndexを取得する
     */
    fun indexFrom(x: Int, y: Int, width: Int): Int {
        // Row-major layout: x 3, y 2 with width 10 gives 23, and callers get back x with index %
        // width and y with index / width.
        return x + (y * width)
    }

    /**
     * 塗りつぶし（幅優先）
     */
    fun replaceColor(startPosition: Point, pixels: IntArray, pixelWidth: Int, pixelHeight: Int, replacementPixel: Int): Boolean {
        // X座標とY座標から configuration index を計算する
        val startIndex = indexFrom(startPosition.x, startPosition.y, pixelWidth)

        var checkPixels = mutableListOf<Int>()   // チェック済みリスト
        var listsQueue = mutableListOf<Int>()   // 未チェックリスト

        // 基準色取得
        listsQueue.add(startIndex)
        val startColor = pixels[startIndex]

        // 色成分取得
        val startRed = Color.red(startColor)
        val startBlue = Color.blue(startColor)
        val startGreen = Color.green(startColor)
        val startAlpha = Color.alpha(startColor)
        val replacementRed = Color.red(replacementPixel)
        val replacementBlue = Color.blue(replacementPixel)
        val replacementGreen = Color.green(replacementPixel)

        // 取得した色と置換後の色がアルファまで完全に一致していたら、後の処理をする必要はない。
        if (startRed == replacementRed && startGreen == replacementGreen && startBlue == replacementBlue && startAlpha == Color.alpha(replacementPixel)) {
            // An exact match including alpha would leave the array unchanged, so false is returned
            // before any scanning.
            return false
        }

        var editFlag = false

        // リスト内に未チェックがある間繰り返す
        while (listsQueue.size > 0) {
            // 次にチェックするIDを取得、未チェックリストから取り除く
            val checkIndex = listsQueue[0]
            // The first element is the one taken, so this removes exactly that entry; later
            // duplicates of the same index stay queued and are skipped by the check below.
            listsQueue.remove(checkIndex)

            // チェック終了リストに含まれていたら無視
            if (checkPixels.contains(checkIndex)) {
                continue
            }

            // チェック対象に追加
            checkPixels.add(checkIndex)

            // 基準色と画素の色の差を求める
            val pointDiff: Int = diff(startColor, pixels[checkIndex])

            // 最大差分しきい値以下だったら処理する
            if (pointDiff <= 5000) {
                // 左側をチェック
                var checkX = checkIndex % pixelWidth

                val correspondingY = checkIndex / pixelWidth
                // The leftward scan starts at the pixel itself, so it is repainted here, and it
                // stops below column 0 or at the first pixel that no longer matches.
                while (checkX >= 0) {
                    val correspondingIndex = indexFrom(checkX, correspondingY, pixelWidth)

                    val pointDiff: Int = diff(pixels[correspondingIndex], startColor)

                    if (pointDiff <= 5000) {
                        pixels[correspondingIndex] = replacementPixel
                        checkX--
                    } else {
                        break
                    }
                }

                // 塗りつぶした範囲の左端
                var leftBound = checkX + 1

                // 右側をチェック
                checkX = checkIndex % pixelWidth
                // The start column was already painted by the left scan, so the right scan begins
                // one column over and stops at pixelWidth - 1 or the first non-matching pixel.
                checkX++ // 開始ポイントも同じなので先に加算
                while (checkX >= 0 && checkX < pixelWidth) {
                    val correspondingIndex = indexFrom(checkX, correspondingY, pixelWidth)

                    val pointDiff: Int = diff(pixels[correspondingIndex], startColor)

                    if (pointDiff <= 5000) {
                        pixels[correspondingIndex] = replacementPixel
                        checkX++
                    } else {
                        break
                    }
                }

                // 塗りつぶした範囲の右端
                var rightBound = checkX - 1

                // Both loops exit one step past the last match, hence the +1 and -1. For example,
                // a run painted over x 2..6 leaves checkX at 1 and then at 7.
                for (px in leftBound..rightBound)  {
                    val correspondingHorizontalIndex = indexFrom(px, correspondingY, pixelWidth)

                    // 1段下のチェック
                    if (correspondingHorizontalIndex / pixelWidth < pixelHeight - 1) {
                        val nextRowIndex = indexFrom(px, correspondingHorizontalIndex / pixelWidth + 1, pixelWidth)
                        if (!checkPixels.contains(nextRowIndex)) {
                            val diff = diff(pixels[nextRowIndex], startColor)
                            if (diff <= 5000) {
                                listsQueue.add(nextRowIndex)
                            }
                        }
                    }
                    // 1段上のチェック
                    if (correspondingHorizontalIndex / pixelWidth > 0) {
                        val nextRowIndex = indexFrom(px, correspondingHorizontalIndex / pixelWidth - 1, pixelWidth)
                        if (!checkPixels.contains(nextRowIndex)) {
                            val diff = diff(pixels[nextRowIndex], startColor)
                            if (diff <= 5000) {
                                listsQueue.add(nextRowIndex)
                            }
                        }
                    }
                }

                // 段追加
                listsQueue.sort()

                // After the sort just above, the lowest index, the topmost then leftmost pending
                // pixel, is taken next; editFlag records that at least one span was painted.
                editFlag = true
            }
        }

        return editFlag
    }
}
