package jp.elrofen.poipiku.util;

import android.view.View;

/**
 * Called each time the list's footer view is bound, so the host can fill in its form.
 */
public interface RecyclerViewFooterInitListener {
	void InitRecyclerViewFooter(View view);
}
