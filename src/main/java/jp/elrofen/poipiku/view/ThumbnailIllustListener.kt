/*
 * Receives a work's detail URL when the grid's draw icon or its thumbnail is tapped.
 */
package jp.elrofen.poipiku.view

interface ThumbnailIllustListener {
    fun onClickDrawIconListener(notifyLocationUrl: String)
    fun onClickThumbnailListener(notifyLocationUrl: String)
}
