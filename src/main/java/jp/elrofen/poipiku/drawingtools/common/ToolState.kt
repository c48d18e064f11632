/*
 * Four tool modes as enum constants: brush, eraser, move and bucket.
 */
package jp.elrofen.poipiku.drawingtools.common

enum class ToolState {
    brush,
    eraser,
    move,
    bucket
}
