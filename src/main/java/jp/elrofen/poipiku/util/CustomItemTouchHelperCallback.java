package jp.elrofen.poipiku.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import jp.elrofen.poipiku.view.RecyclerListAdapter;

/**
 * Drag to reorder the image cells of the upload list. The add cell and the footer neither move
 * nor take a dragged cell. Drags start through OnStartDragListener, not by a long press here.
 */
public class CustomItemTouchHelperCallback extends ItemTouchHelper.Callback {
	private final RecyclerListAdapter mAdapter;

	public CustomItemTouchHelperCallback(RecyclerListAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		if (viewHolder.getItemViewType() != RecyclerListAdapter.VIEW_TYPE_IMAGE) {
			return makeMovementFlags(0, 0);
		}
		int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		return makeMovementFlags(dragFlags, 0);
	}

	@Override
	public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
		return target.getItemViewType() == RecyclerListAdapter.VIEW_TYPE_IMAGE;
	}

	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
		if (viewHolder.getItemViewType() != RecyclerListAdapter.VIEW_TYPE_IMAGE
				|| target.getItemViewType() != RecyclerListAdapter.VIEW_TYPE_IMAGE) {
			return false;
		}
		mAdapter.MoveAdapter(viewHolder.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		// The dropped cells' gaps follow their new positions.
		recyclerView.invalidateItemDecorations();
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
	}
}
