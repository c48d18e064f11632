/*
 * Shows search results for one keyword as three swipeable tabs. Each tab is a web page whose URL
 * carries the URL-encoded keyword. The keyword arrives in the fragment arguments under
 * ARGS_KEYWORD. onCreateView builds the title/URL table PAGE_TITLE and the view, and
 * onActivityCreated then attaches MyPagerAdapter, which turns each table row into a
 * WebViewFragment page. A new search from the action bar replaces this fragment with a fresh
 * MenuSearchFragment on the back stack, and the slide animations use the container width read in
 * onCreateView.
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

import java.net.URLEncoder;

import jp.elrofen.poipiku.R;
import jp.elrofen.poipiku.util.ResourceBundleControl;
import jp.elrofen.poipiku.view.CustomViewPager;

public class MenuSearchFragment extends Fragment {
	private static final String TAG = "MenuSearchFragment";
	public static final String ARGS_KEYWORD = "keyword";

	/**
	 * Inflated only on the first onCreateView of this instance and handed back on later calls, so
	 * the same view tree is reused when the fragment comes back from the back stack.
	 */
	View mContent = null;
	CustomViewPager mPager;
	/**
	 * Slide distance in pixels for onCreateAnimator; stays -1 until onCreateView reads the
	 * container.
	 */
	private int mContainerWidth = -1;

	/**
	 * One row per tab: index 0 is the tab title, index 1 is the page URL.
	 */
	private String[][] PAGE_TITLE;
	ResourceBundleControl _TEX;

	SearchView mSearchView = null;
	String mSearchKeyword = "";

	public static MenuSearchFragment newInstance() {
		return new MenuSearchFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		mSearchKeyword = args.getString(ARGS_KEYWORD);

		String strEncSearchKeyword = "";
		try {
			// Spaces become '+' and other reserved characters become %XX, e.g. "a b&c" becomes
			// "a+b%26c"; if encoding throws, the KWD parameter is left empty.
			strEncSearchKeyword = URLEncoder.encode(mSearchKeyword, "UTF-8");
		}
		catch (Exception e) {}

		_TEX = new ResourceBundleControl(getActivity());
		PAGE_TITLE = new String[][]
				{
						{_TEX.T(R.string.URL_SEARCH_ILLUST),"https://illust-app.example/SearchIllustByKeywordAppV.jsp?KWD="+strEncSearchKeyword},
						{_TEX.T(R.string.URL_SEARCH_TAG),   "https://illust-app.example/SearchTagByKeywordAppV.jsp?KWD="+strEncSearchKeyword},
						{_TEX.T(R.string.URL_SEARCH_USER),  "https://illust-app.example/SearchUserByKeywordAppV.jsp?KWD="+strEncSearchKeyword},
				};

		if (null == mContent) {
			mContent = inflater.inflate(R.layout.fragment_base_tab, container, false);
		}

		mPager = mContent.findViewById(R.id.pager);
		// Stored now because onCreateAnimator runs later and needs this width.
		mContainerWidth = container.getWidth();

		TabLayout tabLayout = mContent.findViewById(R.id.main_tab);
		tabLayout.setupWithViewPager(mPager);

		// Without this, onCreateOptionsMenu is never called and no search box appears.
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

		// The adapter is attached once the view exists, and the child fragment manager keeps the
		// pages nested under this fragment.
		MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
		Log.d("onActivityCreated", mPager.toString());
		mPager.setAdapter(adapter);
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
	{
		// On open, the entering view slides in from the right and the leaving one slides out to
		// the left; close mirrors this. With a 1080-pixel container, entering on open animates x
		// from 1080 to 0.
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

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_main, menu);

		MenuItem SearchItem = menu.findItem(R.id.search_menu_search_view);
		mSearchView = (SearchView)SearchItem.getActionView();
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setSubmitButtonEnabled(false);
		mSearchView.setIconified(false);
		// Prefills and submits the current keyword. The listener is attached only afterwards, so
		// this submit does not reach onQueryTextSubmit and start yet another search.
		mSearchView.setQuery(mSearchKeyword,true);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String searchWord) {
				Log.d(TAG,"searchWord: " + searchWord);
				// An empty query is consumed without navigating.
				if( searchWord.isEmpty() ) {
					return true;
				}
				try
				{
					mSearchView.clearFocus();
					FragmentManager manager = getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					// The open transition makes onCreateAnimator pick the slide-in/slide-out pair.
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					Fragment instance = MenuSearchFragment.newInstance();
					Bundle bundle = new Bundle();
					bundle.putString(ARGS_KEYWORD, searchWord);
					instance.setArguments(bundle);
					// Replaces the whole content area in the parent's fragment manager; the
					// back-stack entry lets Back return to the previous results.
					transaction.replace(R.id.content, instance);
					transaction.addToBackStack(null);
					transaction.commit();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Returning true tells SearchView the submit is handled, so it runs no default
				// action.
				return true;
			}
			@Override
			public boolean onQueryTextChange(String query)
			{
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
			// Positions past the end of the table fall back to the first tab; e.g. position 3 with
			// three rows gives page 0.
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
