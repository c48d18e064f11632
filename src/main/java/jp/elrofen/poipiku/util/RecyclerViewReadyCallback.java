package jp.elrofen.poipiku.util;

/**
 * Called once the list has been laid out.
 */
public interface RecyclerViewReadyCallback {
	void onLayoutReady();
}
