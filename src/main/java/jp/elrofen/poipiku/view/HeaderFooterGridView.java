package jp.elrofen.poipiku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A GridView with full-width header rows above the items and footer rows below them.
 */
public class HeaderFooterGridView extends GridView {
	private final ArrayList<View> mHeaders = new ArrayList<>();
	private final ArrayList<View> mFooters = new ArrayList<>();
	private final HashMap<View, FrameLayout> mFrames = new HashMap<>();
	private ListAdapter mAdapter;
	private final WrapperAdapter mWrapper = new WrapperAdapter();
	// Set from the layout's numColumns while the GridView is constructed, before any layout.
	private int mColumns;

	public HeaderFooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		mColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	public void addHeaderView(View view) {
		mHeaders.add(view);
		mWrapper.notifyDataSetChanged();
	}

	public void addFooterView(View view) {
		mFooters.add(view);
		mWrapper.notifyDataSetChanged();
	}

	public boolean removeFooterView(View view) {
		boolean removed = mFooters.remove(view);
		// Out of its frame too, so that it can be added again.
		FrameLayout frame = mFrames.remove(view);
		if (frame != null) {
			frame.removeView(view);
		}
		mWrapper.notifyDataSetChanged();
		return removed;
	}

	public int getHeaderViewCount() {
		return mHeaders.size();
	}

	public int getFooterViewCount() {
		return mFooters.size();
	}

	/** The row's view in a frame as wide as the grid, made once so the view keeps one parent. */
	private FrameLayout frame(View row) {
		FrameLayout fullWidth = mFrames.get(row);
		if (fullWidth == null) {
			fullWidth = new FrameLayout(getContext()) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					int width = HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft()
							- HeaderFooterGridView.this.getPaddingRight();
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			};
			fullWidth.addView(row);
			mFrames.put(row, fullWidth);
		}
		return fullWidth;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mWrapper.mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mWrapper.mObserver);
		}
		super.setAdapter(mWrapper);
	}

	/** Headers and footers each take a whole row: the view, then empty cells to the row's end. */
	private class WrapperAdapter extends BaseAdapter {
		final android.database.DataSetObserver mObserver = new android.database.DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		};

		private int columns() {
			return Math.max(1, mColumns);
		}

		private int itemCount() {
			return mAdapter == null ? 0 : mAdapter.getCount();
		}

		/** Items padded to whole rows. */
		private int itemCells() {
			int c = columns();
			return (itemCount() + c - 1) / c * c;
		}

		@Override
		public int getCount() {
			return (mHeaders.size() + mFooters.size()) * columns() + itemCells();
		}

		@Override
		public Object getItem(int position) {
			int item = position - mHeaders.size() * columns();
			return item >= 0 && item < itemCount() ? mAdapter.getItem(item) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return (mAdapter == null ? 1 : mAdapter.getViewTypeCount()) + 2;
		}

		@Override
		public int getItemViewType(int position) {
			int c = columns();
			int item = position - mHeaders.size() * c;
			if (item < 0 || item >= itemCells()) {
				// Header and footer rows are built anew each time and not recycled.
				return IGNORE_ITEM_VIEW_TYPE;
			}
			return item < itemCount() ? mAdapter.getItemViewType(item) : getViewTypeCount() - 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position) != null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int c = columns();
			int item = position - mHeaders.size() * c;
			if (item >= 0 && item < itemCount()) {
				return mAdapter.getView(item, convertView, parent);
			}
			View row = null;
			if (item < 0) {
				row = mHeaders.get(position / c);
			} else if (item >= itemCells()) {
				row = mFooters.get((item - itemCells()) / c);
			}
			if (row == null || position % c != 0) {
				// An empty cell, as high as its row's view so the row keeps that height.
				final View owner = row;
				View empty = new View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), owner == null ? 0 : owner.getMeasuredHeight());
					}
				};
				empty.setVisibility(INVISIBLE);
				return empty;
			}
			return frame(row);
		}
	}
}
