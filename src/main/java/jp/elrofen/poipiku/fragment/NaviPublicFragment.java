/*
 * Shows the public section as four swipeable tabs, each a WebViewFragment that loads one fixed
 * page URL. onCreateView builds the PAGE_TITLE table of tab titles and URLs, inflates the layout
 * once, and ties the TabLayout to the pager. The adapter is attached later, in onActivityCreated,
 * so the pager must already be found in onCreateView. A submitted search replaces the whole
 * content area with MenuSearchFragment. Activity results are passed on to the child pages.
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

/**
 * A fragment with tabs for the public pages (recent, tags, random, popular).
 */

public class NaviPublicFragment extends Fragment {
    /**
     * Inflated only on the first onCreateView and then reused, so a view recreated after the back
     * stack pops gets the same view tree and pager.
     */
    View                        mContent = null;
    /**
     * Each row holds the tab title at index 0 and the page URL at index 1. Row order is tab order.
     */
    private String[][]          PAGE_TITLE;
    CustomViewPager             mPager;
    /**
     * Slide distance for onCreateAnimator. It stays -1 until onCreateView has run.
     */
    private int                 mContainerWidth = -1;
    ResourceBundleControl       _TEX;
    SearchView                  mSearchView = null;

    public NaviPublicFragment() {
    }

    public static NaviPublicFragment newInstance() {
        return new NaviPublicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here rather than in a field initializer because it needs the activity, which is
        // only available once the fragment is attached.
        _TEX = new ResourceBundleControl(getActivity());
        PAGE_TITLE = new String[][] {
                {_TEX.T(R.string.URL_PUB_RECENT),   "https://app.example/NewArrivalAppV.jsp" },
                {_TEX.T(R.string.URL_PUB_TAG),      "https://app.example/PopularTagListAppV.jsp" },
                {_TEX.T(R.string.URL_PUB_RANDOM),   "https://app.example/RandomPickupAppV.jsp" },
                {_TEX.T(R.string.URL_PUB_POPULAR),  "https://app.example/PopularIllustListAppV.jsp" }
        };
        if( mContent == null ) {
            mContent = inflater.inflate(R.layout.fragment_base_tab, container, false);
        }
        mPager = mContent.findViewById(R.id.pager);

        // Read once, at view creation, so later changes in the container's width do not reach the
        // animations.
        mContainerWidth = container.getWidth();

        TabLayout tabLayout = mContent.findViewById(R.id.main_tab);
        // The tabs take their labels from the adapter's getPageTitle once onActivityCreated sets
        // the adapter.
        tabLayout.setupWithViewPager(mPager);

        // Without this call, onCreateOptionsMenu below is never invoked and the search field does
        // not appear.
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
        // Uses the child fragment manager, so the pages belong to this fragment. That is what lets
        // onActivityResult reach them through getChildFragmentManager.
        MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
        Log.d("onActivityCreated", mPager.toString());
        mPager.setAdapter(adapter);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Horizontal slide. With a width of 1080, an opening fragment enters from x=1080 to 0
        // while the old one leaves from 0 to -1080; closing runs the mirror image.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ) {
            if( enter ) {
                return ObjectAnimator.ofFloat(getView(), "x", mContainerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, -mContainerWidth);
            }
        } else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ) {
            if( enter ) {
                return ObjectAnimator.ofFloat(getView(), "x", -mContainerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, mContainerWidth);
            }
        }

        // Any other transition keeps the default animation.
        return super.onCreateAnimator(transit, enter, nextAnim);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem menuItem = menu.findItem(R.id.search_menu_search_view);
        mSearchView = (SearchView)menuItem.getActionView();
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // An empty query is reported as handled, so nothing opens.
                if( query.isEmpty() ) {
                    return true;
                }

                try {
                    mSearchView.clearFocus();
                    // Uses the manager that holds this fragment, so the search page replaces this
                    // whole tab host in R.id.content. The back-stack entry lets Back return to the
                    // tabs.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    Fragment fragment = MenuSearchFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", query);
                    fragment.setArguments(bundle);
                    transaction.replace(R.id.content, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch( Exception e ) {}
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling.
                return false;
            }
        });
    }

    // A page's file chooser is started from this fragment; its result goes on to the pages.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every page receives every result. A WebViewFragment acts only on its own request code
        // and only while it holds a pending file callback, so only the page that opened the
        // chooser consumes the result.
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
            // A position past the table falls back to the first row; for example, 4 becomes 0.
            if( position >= PAGE_TITLE.length  ) {
                position = 0;
            }
            WebViewFragment f = WebViewFragment.newInstance(PAGE_TITLE[position][1]);
            // Hands the pager to the page so that it can switch tab swiping on or off through
            // setPagingEnabled.
            f.setViewPager(mPager);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if( position >= PAGE_TITLE.length  ) {
                position = 0;
            }
            return PAGE_TITLE[position][0];
        }

        @Override
        public int getCount() {
            // The number of rows in PAGE_TITLE, which is four.
            return PAGE_TITLE.length;
        }
    }
}
