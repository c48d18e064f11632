/*
 * Keeps a bounded undo/redo history as a list of UndoHistory entries plus a cursor, stackIndex,
 * which counts the applied entries, so the current one is stack[stackIndex - 1]. initStack seeds
 * one base entry. pushHistoryToStack drops any redo tail past the cursor, then appends. undo and
 * redo only move the cursor, and callers read the result through getUndoHistory.
 */
package jp.elrofen.poipiku.drawingtools.common

import android.graphics.Bitmap

class UndoManager {
    companion object {
        /**
         * Returns null for a null bitmap; otherwise it stores an immutable copy in the source's
         * config, so later drawing on the source leaves the entry unchanged.
         */
        fun history(bitmap: Bitmap?): UndoHistory? {
            if (bitmap == null) return null

            return UndoHistory(
                bitmap.copy(bitmap.config, false),
                0
            )
        }
    }

    private val undoMax: Int = 64

    var initStackFlag = true

    // 0: 未実行。新しい操作を行うと1になる
    // undoMax + 1:: undoMax回実行した後。最大回数に達しているのでundoは元に戻らない
    private var stackIndex = 0

    private var stack = mutableListOf<UndoHistory>()


    fun initStack(backImage: Bitmap?) {
        stackIndex = 1
        stack.clear()
        stack.add(UndoHistory(backImage, 0))
    }

    fun pushHistoryToStack(undoJob: UndoHistory?) {
        if (undoJob == null) return

        adjustNumberOfUndoImagesArray()

        val max = undoMax + 1

        // Capped at undoMax + 1 (65). At the cap the cursor stays put while the oldest entry is
        // removed below, so it still points at the newly added last entry.
        stackIndex = minOf(stackIndex + 1, max)

        stack.add(undoJob)

        while (stack.size > max)
            stack.removeAt(0)
    }

    fun getUndoHistory(): UndoHistory? {
        @Suppress("NAME_SHADOWING")
        val stackIndex = stackIndex - 1

        if (stackIndex < 0) return null
        if (stackIndex >= stack.size) return null

        return stack[stackIndex]
    }

    fun undo(): Boolean {
        if (stackIndex < 1)
            return false

        stackIndex--

        return true
    }

    fun redo(): Boolean {
        if (stackIndex + 1 > stack.size)
            return false

        stackIndex++

        return true
    }

    fun isUndoButtonActive(): Boolean = stackIndex > 1

    fun isRedoButtonActive(): Boolean {
        if (stackIndex == stack.size) return false
        if (stack.size <= 1) return false

        return true
    }

    /**
     * This method is for discarding undo images in case a new one is going to be added
     * when it's in the middle of undo/redo actions.
     */
    private fun adjustNumberOfUndoImagesArray() {

        if (stackIndex < 0)
            return

        if (stack.size - stackIndex <= 0)
            return

        // Number of redo entries past the cursor. For example, size 5 with stackIndex 3 removes 2,
        // leaving 3 before the push appends the fourth.
        val count = stack.size - stackIndex
        var i = 0
        while (i < count) {
            // Always last element becuase it's removing from the end toward the beginning.
            val lastElementPos = stack.size - 1
            stack.removeAt(lastElementPos)
            i = i + 1
        }
    }
}
