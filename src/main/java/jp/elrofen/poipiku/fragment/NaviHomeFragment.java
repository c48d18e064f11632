/*
 * Shows three web-page tabs with a search box in the action bar. onCreateView builds the title/URL
 * table PAGE_TITLE and the view, and onActivityCreated then attaches MyPagerAdapter, which turns
 * each row into a WebViewFragment. Submitting a search replaces this fragment with a
 * MenuSearchFragment that carries the keyword in its arguments. That transaction goes on the back
 * stack, so Back returns here. The slide animations use the container width read in onCreateView.
 */
package jp.elrofen.poipiku.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class NaviHomeFragment extends Fragment {

	/**
	 * Inflated once per instance and reused on later onCreateView calls.
	 */
	View mContent = null;
	CustomViewPager mPager;
	/**
	 * Slide distance in pixels; -1 until onCreateView reads the container.
	 */
	private int mContainerWidth = -1;

	/**
	 * Each row is {tab title, page URL}.
	 */
	private String[][] PAGE_TITLE;
	ResourceBundleControl _TEX;

	SearchView mSearchView = null;

	public static NaviHomeFragment newInstance()
	{
		return new NaviHomeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_TEX = new ResourceBundleControl(getActivity());
		PAGE_TITLE = new String[][]
				{
						{_TEX.T(R.string.URL_HOME_HOME),	"https://illust-app.example/MyHomeAppV.jsp?VER=232"},
						{_TEX.T(R.string.URL_HOME_TAG),		"https://illust-app.example/MyHomeTagAppV.jsp"},
						{_TEX.T(R.string.URL_HOME_BOOKMARK),"https://illust-app.example/MyBookmarkListAppV.jsp"},
				};

		if (null == mContent) {
			mContent = inflater.inflate(R.layout.fragment_base_tab, container, false);
		}

		mPager = mContent.findViewById(R.id.pager);
		mContainerWidth = container.getWidth();

		TabLayout tabLayout = mContent.findViewById(R.id.main_tab);
		// Fixed mode lays all three tabs across the bar at once instead of letting them scroll.
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setupWithViewPager(mPager);

		// Required for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);

		return mContent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
		Log.d("onActivityCreated", mPager.toString());
		// Attached only now that mPager has been found in onCreateView; the child manager keeps
		// the pages nested under this fragment.
		mPager.setAdapter(adapter);
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
	{
		if (FragmentTransaction.TRANSIT_FRAGMENT_OPEN == transit)
		{
			// On open, the entering view moves from x = width to 0 and the leaving one from 0 to
			// -width; close mirrors this. With a 720-pixel container, the view leaving on open
			// ends at x = -720.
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

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_main, menu);

		MenuItem SearchItem = menu.findItem(R.id.search_menu_search_view);
		mSearchView = (SearchView)SearchItem.getActionView();
		mSearchView.setIconifiedByDefault(true);
		// Unlike the search fragment, no query is prefilled and the box stays iconified until
		// tapped.
		mSearchView.setSubmitButtonEnabled(false);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String searchWord) {
				// An empty query is consumed without navigating.
				if( searchWord.isEmpty() ) {
					return true;
				}
				try
				{
					mSearchView.clearFocus();
					FragmentManager manager = getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					// Uses the open transition so onCreateAnimator picks the slide pair.
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					Fragment instance = MenuSearchFragment.newInstance();
					Bundle bundle = new Bundle();
					// MenuSearchFragment reads this key in its onCreateView to build its result
					// URLs.
					bundle.putString(MenuSearchFragment.ARGS_KEYWORD, searchWord);
					instance.setArguments(bundle);
					// Replaces the whole content area; the back-stack entry lets Back return to
					// this fragment.
					transaction.replace(R.id.content, instance);
					transaction.addToBackStack(null);
					transaction.commit();
				}
				catch (Exception e) {}
				// Returning true marks the submit as handled, so SearchView runs no default
				// action.
				return true;
			}
			@Override
			public boolean onQueryTextChange(String query) {
				// Returning false leaves typing to the SearchView's default handling.
				return false;
			}
		});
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
			// An out-of-range position falls back to the first tab; e.g. position 3 with three
			// rows gives page 0.
			if (position >= PAGE_TITLE.length){
				position = 0;
			}
			WebViewFragment fragment = WebViewFragment.newInstance(PAGE_TITLE[position][1]);
			// Every page gets the same pager instance.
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
			// The tab count follows the table, so adding a row adds a tab.
			return PAGE_TITLE.length;
		}
	}
}
