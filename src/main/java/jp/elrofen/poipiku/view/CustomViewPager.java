/*
 * Both touch entry points check one flag. While it is off, drags neither change pages nor get
 * taken from the child views.
 */
package jp.elrofen.poipiku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be switched off.
 */
public class CustomViewPager extends ViewPager {
	private boolean mPagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mPagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// False leaves each gesture to the child views.
		return mPagingEnabled && super.onInterceptTouchEvent(ev);
	}
}
