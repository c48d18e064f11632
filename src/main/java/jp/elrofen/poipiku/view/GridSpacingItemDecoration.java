/*
 * Runs for each child during layout. The column and span come from GridLayoutManager's params when
 * present, or else from position modulo spanCount. spacing is split so that each column gets the
 * same total inset.
 */
package jp.elrofen.poipiku.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps of spacing pixels between the cells of a grid; with includeEdge, also along its
 * edges. The first headerCount items get no gaps.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
	private final int spanCount;
	private final int spacing;
	private final boolean includeEdge;
	private final int headerCount;

	public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerCount) {
		this.spanCount = spanCount;
		this.spacing = spacing;
		this.includeEdge = includeEdge;
		this.headerCount = headerCount;
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		// Header items and NO_POSITION both land below 0 and get no offsets.
		int position = parent.getChildAdapterPosition(view) - headerCount;
		if (position < 0) {
			return;
		}
		int column = position % spanCount;
		int spanSize = 1;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp instanceof GridLayoutManager.LayoutParams) {
			column = ((GridLayoutManager.LayoutParams) lp).getSpanIndex();
			spanSize = ((GridLayoutManager.LayoutParams) lp).getSpanSize();
		}
		boolean firstRow = position < spanCount && position == column;

		if (includeEdge) {
			// With 3 columns and spacing 12, left/right are 12/4, 8/8 and 4/12. Each gap between
			// columns is 4+8=12, and each column's insets total 16.
			outRect.left = spacing - column * spacing / spanCount;
			outRect.right = (column + spanSize) * spacing / spanCount;
			if (firstRow) {
				outRect.top = spacing;
			}
			outRect.bottom = spacing;
		} else {
			// Without edges, 3 columns and spacing 12 give 0/8, 4/4 and 8/0, so the gaps are still
			// 12.
			outRect.left = column * spacing / spanCount;
			outRect.right = spacing - (column + spanSize) * spacing / spanCount;
			if (!firstRow) {
				outRect.top = spacing;
			}
		}
	}
}
