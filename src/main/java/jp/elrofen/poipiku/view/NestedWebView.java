/*
 * Turns the enclosing fragment's paging off while more than one pointer is down and back on when
 * the gesture ends or is cancelled. Every event still goes on to WebView's own handling, and with
 * no fragment set the paging state is not touched.
 */
package jp.elrofen.poipiku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import jp.elrofen.poipiku.fragment.WebViewFragment;

/**
 * The page's WebView: while two fingers zoom the page, the tabs' pager does not swipe.
 */
public class NestedWebView extends WebView {
	private WebViewFragment mWebViewFragment;

	public NestedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setwebViewFragment(WebViewFragment fragment) {
		mWebViewFragment = fragment;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mWebViewFragment != null) {
			int action = event.getActionMasked();
			// One-finger down and move events leave paging as it is, so paging stays off until the
			// final up.
			if (event.getPointerCount() > 1) {
				mWebViewFragment.setPagingEnabled(false);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mWebViewFragment.setPagingEnabled(true);
			}
		}
		return super.onTouchEvent(event);
	}
}
