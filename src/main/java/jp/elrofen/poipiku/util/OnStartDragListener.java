package jp.elrofen.poipiku.util;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks the host to start dragging a list cell.
 */
public interface OnStartDragListener {
	void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
