package jp.elrofen.poipiku.util;

/**
 * The upload form asks its activity for more images, and reports a finished upload with its
 * result.
 */
public interface SelectFileFragmentListener {
	void onClickAddImageListener();
	void onUpdatedImageListener(String result);
}
