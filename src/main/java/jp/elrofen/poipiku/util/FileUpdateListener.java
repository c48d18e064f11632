package jp.elrofen.poipiku.util;

import jp.elrofen.poipiku.view.RecyclerListAdapter;

/**
 * Tells the host that a file was removed from the list, or that the add cell was tapped.
 */
public interface FileUpdateListener {
	void FileDeleteUpdate(RecyclerListAdapter.FileIndex fileIndex);
	void FileAddUpdate();
}
