/*
 * Keeps the images of an upload as FileIndex entries and shows them as cells: the images in list
 * order, then an add cell while fewer than mMaxFile are listed, then one footer that the footer
 * listener fills. Entries come from server files (the JSON constructor) or from picked Uris with
 * rotations (AddAdapter). They are rotated through UpdateAdapter, reordered by drag through
 * MoveAdapter and deleted from their own cell, and GetImageList returns them in the current order.
 * Each change reports the exact positions it touched, including the add cell appearing or
 * vanishing, and then refreshes the gaps between cells.
 */
package jp.elrofen.poipiku.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.elrofen.poipiku.Common;
import jp.elrofen.poipiku.R;
import jp.elrofen.poipiku.activity.EditImageItemActivity;
import jp.elrofen.poipiku.util.FileUpdateListener;
import jp.elrofen.poipiku.util.OnStartDragListener;
import jp.elrofen.poipiku.util.RecyclerViewFooterInitListener;
import jp.elrofen.poipiku.util.RotateTransformation;

/**
 * The upload list: one cell per image in upload order, then an add cell while fewer than maxFile
 * images are listed, then the footer that holds the upload form.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/** A picked image, known by its Uri. */
	public static final int PATH_URI = 0;
	/** A file already on the server, known by its URL and file id. */
	public static final int PATH_URL = 1;

	/**
	 * Returned by getItemViewType and used by onCreateViewHolder to choose the layout and holder.
	 */
	public static final int VIEW_TYPE_IMAGE = 0;
	public static final int VIEW_TYPE_ADD = 1;
	public static final int VIEW_TYPE_FOOTER = 2;

	/**
	 * One image of the list. filePath is the picked Uri (PATH_URI) or the parsed file URL
	 * (PATH_URL); fileUrl and fileId are set only for files already on the server.
	 */
	public static class FileIndex {
		public Uri filePath;
		/**
		 * The position when the entry was created; moves and deletes do not update it, so after a
		 * drag it can differ from the entry's place in the list.
		 */
		public int index;
		public int pathType = PATH_URI;
		public String fileUrl = "";
		/**
		 * Stays -1 for picked images and for server entries that have no file_id.
		 */
		public int fileId = -1;
		public int rotate = 0;

		public FileIndex(Uri filePath, int index) {
			this.filePath = filePath;
			this.index = index;
		}
	}

	private final Activity mActivity;
	private final LinearLayout mListLayout;
	private final ArrayList<FileIndex> mItems = new ArrayList<>();
	private final OnStartDragListener mDragStartListener;
	private final RecyclerViewFooterInitListener mFooterInitListener;
	private final FileUpdateListener mFileUpdateListener;
	private final int mMaxFile;
	/**
	 * Set on attach; until then invalidateGaps does nothing.
	 */
	private RecyclerView mRecyclerView;

	public RecyclerListAdapter(Activity activity, LinearLayout listLayout, List<Uri> files, List<Integer> rotates,
			OnStartDragListener dragStartListener, RecyclerViewFooterInitListener footerInitListener,
			FileUpdateListener fileUpdateListener, int maxFile) {
		// Starts with no server files, then appends the picked ones, so their indices begin at 0.
		this(activity, listLayout, new ArrayList<JSONObject>(), dragStartListener, footerInitListener, fileUpdateListener, maxFile);
		AddAdapter(files, rotates);
	}

	/**
	 * files are the "files" entries of GetIllustFileListF: file_id and file_url.
	 */
	public RecyclerListAdapter(Activity activity, LinearLayout listLayout, List<JSONObject> files,
			OnStartDragListener dragStartListener, RecyclerViewFooterInitListener footerInitListener,
			FileUpdateListener fileUpdateListener, int maxFile) {
		mActivity = activity;
		mListLayout = listLayout;
		mDragStartListener = dragStartListener;
		mFooterInitListener = footerInitListener;
		mFileUpdateListener = fileUpdateListener;
		mMaxFile = maxFile;
		// Each server file gets index i in the order given and is marked PATH_URL, so binding
		// loads fileUrl rather than filePath.
		for (int i = 0; i < files.size(); i++) {
			String url = files.get(i).optString("file_url");
			FileIndex fi = new FileIndex(Uri.parse(url), i);
			fi.pathType = PATH_URL;
			fi.fileUrl = url;
			fi.fileId = files.get(i).optInt("file_id", -1);
			mItems.add(fi);
		}
	}

	public void AddAdapter(List<Uri> files, List<Integer> rotates) {
		// New entries are indexed from the current count; rotations are matched by position and a
		// missing one means 0, so three files with rotates [90] get 90, 0 and 0.
		int start = mItems.size();
		boolean hadAddCell = hasAddCell();
		for (int i = 0; i < files.size(); i++) {
			FileIndex fi = new FileIndex(files.get(i), start + i);
			fi.rotate = i < rotates.size() ? rotates.get(i) : 0;
			mItems.add(fi);
		}
		// After the range insert, the old add cell counts as moved to start + n, which is
		// mItems.size(). If the limit is now reached, that is the position removed: with mMaxFile
		// 4 and 2 images plus 2 more, the insert covers 2..3 and the add cell at 4 goes.
		notifyItemRangeInserted(start, files.size());
		if (hadAddCell && !hasAddCell()) {
			notifyItemRemoved(mItems.size());
		}
		invalidateGaps();
	}

	public void UpdateAdapter(int position, int rotate) {
		// Positions outside the image list are ignored; the cell is rebound so the image reloads
		// with the new rotation.
		if (position < 0 || position >= mItems.size()) {
			return;
		}
		mItems.get(position).rotate = rotate;
		notifyItemChanged(position);
	}

	/**
	 * Moves an image cell during a drag.
	 */
	public void MoveAdapter(int from, int to) {
		// Adjacent swaps shift every entry between from and to by one place, which is what
		// notifyItemMoved reports: moving 0 to 2 turns A B C into B C A.
		if (from < to) {
			for (int i = from; i < to; i++) {
				Collections.swap(mItems, i, i + 1);
			}
		} else {
			for (int i = from; i > to; i--) {
				Collections.swap(mItems, i, i - 1);
			}
		}
		notifyItemMoved(from, to);
	}

	/**
	 * The images in their current order, each with its rotation.
	 */
	public ArrayList<FileIndex> GetImageList() {
		// A shallow copy: reordering it leaves the adapter's order alone, but the FileIndex
		// objects are the same ones.
		return new ArrayList<>(mItems);
	}

	private boolean hasAddCell() {
		// With mMaxFile at 0 or below, the add cell never shows.
		return mItems.size() < mMaxFile;
	}

	private void removeItem(int position) {
		boolean hadAddCell = hasAddCell();
		FileIndex fi = mItems.remove(position);
		notifyItemRemoved(position);
		// When a removal drops the count below the limit, the add cell reappears right after the
		// last image, at the new mItems.size(). The listener hears of the removed entry only after
		// these notifications.
		if (!hadAddCell && hasAddCell()) {
			notifyItemInserted(mItems.size());
		}
		invalidateGaps();
		mFileUpdateListener.FileDeleteUpdate(fi);
	}

	/**
	 * The gaps between cells follow their positions: they are worked out again once the change is
	 * laid out (that layout keeps the gaps of the positions before it).
	 */
	private void invalidateGaps() {
		if (mRecyclerView != null) {
			// Posted so the invalidation runs after the layout of this change rather than before
			// it.
			mRecyclerView.post(mRecyclerView::invalidateItemDecorations);
		}
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		mRecyclerView = recyclerView;
	}

	@Override
	public int getItemCount() {
		// Images, the optional add cell, then one footer: 2 images under a limit of 4 give 4
		// positions, and 4 images give 5.
		return mItems.size() + (hasAddCell() ? 1 : 0) + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < mItems.size()) {
			return VIEW_TYPE_IMAGE;
		}
		// Once the add cell is hidden, the position right after the images is the footer.
		if (position == mItems.size() && hasAddCell()) {
			return VIEW_TYPE_ADD;
		}
		return VIEW_TYPE_FOOTER;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == VIEW_TYPE_IMAGE) {
			return new ImageViewHolder(inflater.inflate(R.layout.upload_list_item_image, parent, false));
		} else if (viewType == VIEW_TYPE_ADD) {
			return new AddViewHolder(inflater.inflate(R.layout.upload_list_item_add, parent, false));
		}
		return new FooterViewHolder(inflater.inflate(R.layout.upload_list_footer, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ImageViewHolder) {
			final ImageViewHolder imageHolder = (ImageViewHolder) holder;
			FileIndex fi = mItems.get(position);
			setCellHeight(imageHolder.itemView);
			// Picked images load from their Uri and server files from their URL; the rotation is
			// applied before the centre crop, so the square cell is filled with the rotated image.
			Glide.with(mActivity)
					.load(fi.pathType == PATH_URI ? fi.filePath : fi.fileUrl)
					.transform(new RotateTransformation(fi.rotate), new CenterCrop())
					.into(imageHolder.image);

			// A tap opens the rotate screen; its result comes back to the activity under
			// RESULT_EDIT_IMAGE with this position.
			imageHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time because the bound position goes stale
					// after moves and deletes; NO_POSITION, or any position outside the images,
					// opens nothing.
					int pos = imageHolder.getAdapterPosition();
					if (pos == RecyclerView.NO_POSITION || pos >= mItems.size()) {
						return;
					}
					FileIndex item = mItems.get(pos);
					Intent intent = new Intent(mActivity, EditImageItemActivity.class);
					intent.putExtra("PATH_TYPE", item.pathType);
					intent.putExtra("PATH", item.pathType == PATH_URI ? item.filePath.toString() : item.fileUrl);
					intent.putExtra("ROTATE", item.rotate);
					intent.putExtra("POSITION", pos);
					mActivity.startActivityForResult(intent, Common.RESULT_EDIT_IMAGE);
				}
			});
			imageHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Returning true consumes the long press, so no click follows the start of the
					// drag.
					mDragStartListener.onStartDrag(imageHolder);
					return true;
				}
			});
			imageHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int pos = imageHolder.getAdapterPosition();
					if (pos != RecyclerView.NO_POSITION && pos < mItems.size()) {
						removeItem(pos);
					}
				}
			});
		} else if (holder instanceof AddViewHolder) {
			setCellHeight(holder.itemView);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The add cell only asks the file listener for more images; the list itself
					// does not change here.
					mFileUpdateListener.FileAddUpdate();
				}
			});
		} else {
			// The footer view is handed to the listener again on every bind.
			mFooterInitListener.InitRecyclerViewFooter(holder.itemView);
		}
	}

	/**
	 * Square cells: a third of the list's width, once the list has been measured.
	 */
	private void setCellHeight(View cell) {
		// Before the list layout is measured its width is 0, and the cell keeps its layout height;
		// a width of 900 px gives 300 px cells.
		if (mListLayout == null || mListLayout.getWidth() <= 0) {
			return;
		}
		ViewGroup.LayoutParams lp = cell.getLayoutParams();
		lp.height = mListLayout.getWidth() / 3;
		cell.setLayoutParams(lp);
	}

	static class ImageViewHolder extends RecyclerView.ViewHolder {
		final ImageView image;
		final View delete;

		ImageViewHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(R.id.upload_item_image);
			delete = itemView.findViewById(R.id.upload_item_delete);
		}
	}

	static class AddViewHolder extends RecyclerView.ViewHolder {
		AddViewHolder(View itemView) {
			super(itemView);
		}
	}

	static class FooterViewHolder extends RecyclerView.ViewHolder {
		FooterViewHolder(View itemView) {
			super(itemView);
		}
	}
}
