/*
 * The span lookup asks the adapter for the view type at each position. A footer spans all
 * spanCount columns and so starts its own row; every other cell takes one column.
 */
package jp.elrofen.poipiku.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid whose footer cell takes the whole row.
 */
public class GridWithFooterLayoutManager extends GridLayoutManager {

	public GridWithFooterLayoutManager(Context context, final int spanCount, final RecyclerListAdapter adapter, int orientation, boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
		setSpanSizeLookup(new SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return adapter.getItemViewType(position) == RecyclerListAdapter.VIEW_TYPE_FOOTER ? spanCount : 1;
			}
		});
	}
}
