/*
 * Two drawing modes as enum constants: simple and dot.
 */
package jp.elrofen.poipiku.drawingtools.common

enum class DrawingtoolState {
    simple,
    dot
}
