/*
 * Shows two activity tabs inside the shared tab layout, each a WebViewFragment at a fixed URL.
 * onCreateView fills PAGE_TITLE with title/URL rows and creates or reuses the view, and
 * onActivityCreated then attaches MyPagerAdapter, which builds one page per row. Unlike the search
 * and home fragments, it adds no options menu. The slide animations use the container width read
 * in onCreateView.
 */
package jp.elrofen.poipiku.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import jp.elrofen.poipiku.R;
import jp.elrofen.poipiku.util.ResourceBundleControl;
import jp.elrofen.poipiku.view.CustomViewPager;

public class NaviActFragment extends Fragment {

	/**
	 * Inflated only on the first onCreateView and returned again on later calls.
	 */
	View mContent = null;
	CustomViewPager mPager;
	/**
	 * Slide distance in pixels for onCreateAnimator; -1 until onCreateView reads the container.
	 */
	private int mContainerWidth = -1;

	/**
	 * Each row is {tab title, page URL}.
	 */
	private String[][] PAGE_TITLE;
	ResourceBundleControl _TEX;

	SearchView mSearchView = null;

	public static NaviActFragment newInstance()
	{
		return new NaviActFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_TEX = new ResourceBundleControl(getActivity());
		PAGE_TITLE = new String[][]
				{
						{_TEX.T(R.string.URL_ACT_RECIEVED),	"https://illust-app.example/ActivityListAppV.jsp?MOD=0"},
						{_TEX.T(R.string.URL_ACT_ANALYZE),	"https://illust-app.example/ActivityAnalyzeAppV.jsp"},
				};

		if (null == mContent) {
			mContent = inflater.inflate(R.layout.fragment_base_tab, container, false);
		}

		mPager = mContent.findViewById(R.id.pager);
		mContainerWidth = container.getWidth();

		TabLayout tabLayout = mContent.findViewById(R.id.main_tab);
		// Links the tabs to the pager, so selecting a tab switches the page and the tab labels
		// come from getPageTitle.
		tabLayout.setupWithViewPager(mPager);

		return mContent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Attached after the view exists; the child manager keeps the pages owned by this
		// fragment.
		MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
		Log.d("onActivityCreated", mPager.toString());
		mPager.setAdapter(adapter);
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
	{
		// Open brings the entering view in from the right edge and pushes the leaving one off to
		// the left. Close brings the entering view in from the left and pushes the leaving one off
		// to the right.
		if (FragmentTransaction.TRANSIT_FRAGMENT_OPEN == transit)
		{
			if (enter)
				return ObjectAnimator.ofFloat(getView(), "x", mContainerWidth,0);
			else
				return ObjectAnimator.ofFloat(getView(), "x", 0,-mContainerWidth);
		}
		else if (FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit)
		{
			if (enter)
				return ObjectAnimator.ofFloat(getView(), "x", -mContainerWidth,0);
			else
				return ObjectAnimator.ofFloat(getView(), "x", 0,mContainerWidth);
		}
		else
			return super.onCreateAnimator(transit, enter, nextAnim);
	}

	// A page's file chooser is started from this fragment; its result goes on to the pages.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Fragment page : getChildFragmentManager().getFragments()) {
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// An out-of-range position shows the first page instead of indexing past the two rows.
			if (position >= PAGE_TITLE.length){
				position = 0;
			}
			WebViewFragment fragment = WebViewFragment.newInstance(PAGE_TITLE[position][1]);
			fragment.setViewPager(mPager);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position >= PAGE_TITLE.length){
				position = 0;
			}

			return PAGE_TITLE[position][0];
		}

		@Override
		public int getCount() {
			// Two rows, so two tabs.
			return PAGE_TITLE.length;
		}
	}
}
