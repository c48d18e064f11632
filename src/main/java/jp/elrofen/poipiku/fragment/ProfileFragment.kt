/*
 * Shows a user's profile as a grid of illustration thumbnails with a header and an optional
 * footer, built from two JSON objects passed in as fragment arguments. onCreateView parses those
 * arguments and fills the category map, then updateFragmentData binds the header, footer, adapter
 * and scroll listener. Scrolling to the end asks reloadSetting for the next page, and its entries
 * are appended to the adapter. A pull or refresh resets the page counter and rebuilds the grid
 * through updateFragmentData. isMyBoxLoading stops a second request while one is pending, and
 * mMyBoxPageNum advances only after a response parses.
 */
package jp.elrofen.poipiku.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.view.HeaderFooterGridView
import jp.elrofen.poipiku.view.IllustThumbnailAdapter
import jp.elrofen.poipiku.view.ThumbnailIllustListener

import org.json.JSONArray
import org.json.JSONObject

class ProfileFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        const val JSON_ILLUST_DATA = "jsonIllust"
        const val JSON_CATEGORY_DATA = "jsonCategory"

        /**
         * Both objects are stored as strings because a Bundle cannot hold a JSONObject;
         * onCreateView parses them back.
         */
        fun newInstance(jsonIllust : JSONObject, jsonCategory : JSONObject): ProfileFragment {
            return ProfileFragment().apply {
                arguments = Bundle().apply {
                    putString(JSON_ILLUST_DATA, jsonIllust.toString())
                    putString(JSON_CATEGORY_DATA, jsonCategory.toString())
                }
            }
        }
    }

    /**
     * Stays -1 until onCreateView reads user_id; it is sent as ID with every page request.
     */
    private var mUserId = -1
    private var mMyBoxAdapter: IllustThumbnailAdapter? = null
    private var mHeaderGrid: View? = null
    private var mFooterGrid: View? = null
    /**
     * True while a page request is pending; reloadSetting returns at once while it is set, and the
     * callback clears it on both success and failure.
     */
    private var isMyBoxLoading = false
    /**
     * Number of the last page loaded, with 0 for the data passed in. After the first load a scroll
     * asks for PG=1, and a successful response makes this 1.
     */
    private var mMyBoxPageNum = 0
    /**
     * Maps a category id string to its name; passed to every adapter this fragment builds.
     */
    private val mCategryInfo = HashMap<String, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.profile_fragment, container, false)
        val jsonObj = JSONObject(arguments?.getString(JSON_ILLUST_DATA))
        mUserId = jsonObj.getInt("user_id")
        val jsonCategory = JSONObject(arguments?.getString(JSON_CATEGORY_DATA))

        val arrayActCategoryId = jsonCategory.getJSONArray("category_id")
        val arrayActCategoryName = jsonCategory.getJSONArray("category_name")

        // category_id and category_name are read as parallel arrays over the length of the names,
        // so a shorter id array makes getString throw.
        val length = arrayActCategoryName.length()
        for (i in 0 until length) {
            mCategryInfo.put(arrayActCategoryId.getString(i), arrayActCategoryName.getString(i))
        }

        updateFragmentData(view, jsonObj)

        setHasOptionsMenu(true)

        return view
    }

    /**
     * Binds one first-page response to the grid, both at creation and on refresh. Header and
     * footer views are reused and added only when the grid has none. Each call builds a new
     * adapter holding only this response's entries.
     */
    private fun updateFragmentData(parentView: View, jsonObj: JSONObject) {

        // FragmentTransactionを子FragmentManagerから取得
        val fragmentTransaction = this.childFragmentManager.beginTransaction()

        val pullRefresh = parentView.findViewById(R.id.profile_fragment) as SwipeRefreshLayout

        // The spinner is cleared at once and does not wait for the response.
        pullRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                this@ProfileFragment.onRefresh()
                pullRefresh.isRefreshing = false
            }
        })

        val listContentData = ArrayList<JSONObject>()
        val contentList = JSONArray(jsonObj.getString("content_list"))

        val length = contentList.length()
        for (i in 0 until length) {
            // Entries with no files are dropped, so the adapter can hold fewer items than were
            // received.
            if (contentList.getJSONObject(i).getInt("file_num") > 0) {
                listContentData.add(contentList.getJSONObject(i))
            }
        }

        val profileContent = parentView.findViewById(R.id.profile_grid) as HeaderFooterGridView

        // Inflated once per fragment instance, so a refresh reuses the same header.
        if (mHeaderGrid == null) {
            mHeaderGrid = LayoutInflater.from(activity as Context).inflate(R.layout.profile_grid_header, null, false)
        }
        val headerGrid = mHeaderGrid!!
        val poipoi = headerGrid.findViewById(R.id.poipoi) as Button
        poipoi.text = "ポイポイ\n" + jsonObj.getString("content_num_total")

        val selfTwitter = headerGrid.findViewById(R.id.self_twitter) as Button
        selfTwitter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setTwitterLink(jsonObj.getString("twitter_link"))
            }
        })

        // Checked so that repeated binds on refresh do not stack header copies.
        if(profileContent.headerViewCount == 0) {
            profileContent.addHeaderView(headerGrid)
        }

        // Full display width in pixels, passed to the adapter.
        val width = getWidth()
        // Built only while the fragment has a context. Both callbacks open the given URL in a
        // WebViewFragment through MainActivity and do nothing once detached.
        mMyBoxAdapter =
            context?.let {
                IllustThumbnailAdapter(
                    it,
                    R.layout.production_item,
                    listContentData,
                    mUserId,
                    width,
                    mCategryInfo,
                    object : ThumbnailIllustListener {
                        override fun onClickDrawIconListener(notifyLocationUrl: String) {
                            val mainActivity = activity as MainActivity?
                            if(mainActivity != null) {
                                mainActivity.addFragment(WebViewFragment.newInstance(notifyLocationUrl))
                            }
                        }

                        override fun onClickThumbnailListener(notifyLocationUrl: String) {
                            val mainActivity = activity as MainActivity?
                            if(mainActivity != null) {
                                mainActivity.addFragment(WebViewFragment.newInstance(notifyLocationUrl))
                            }
                        }

                    }
                )
            }

        //カスタマイズしたFooterのインスタンスを生成
        // Inflated once, like the header: the footer in the grid is the one that is removed later.
        if (mFooterGrid == null) {
            mFooterGrid = LayoutInflater.from(activity as Context).inflate(R.layout.profile_grid_footer, null, false)
        }

        // The footer is shown only while fewer entries are held than content_num_total. For
        // example, 20 held of 55 adds it.
        if(profileContent.footerViewCount == 0 && listContentData.size < jsonObj.getString("content_num_total").toInt()) {
            profileContent.addFooterView(mFooterGrid)
        }

        profileContent.adapter = mMyBoxAdapter

        profileContent.setOnScrollListener(object : AbsListView.OnScrollListener {

            override fun onScroll(listView: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

                // True when the last row is on screen, e.g. first 40 plus 12 visible equals a
                // total of 52. Repeated calls during one fetch are dropped by the loading flag.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    // content_num_total comes from the jsonObj captured at the last bind, not from
                    // later pages.
                    if (mMyBoxAdapter!!.count < jsonObj.getString("content_num_total").toInt()) {
                        reloadSetting(mMyBoxPageNum + 1, false)
                    }
                }
            }

            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }
        })

        fragmentTransaction.commit()
    }

    /** Reads the list again from its first page, as a pull does (MainActivity reloads the screen so too). */
    override fun onRefresh() {
        // Set to -1 so that page + 1 asks for page 0. Clearing the flag lets a refresh run even
        // while a scroll request is pending.
        mMyBoxPageNum = -1
        isMyBoxLoading = false
        reloadSetting(mMyBoxPageNum + 1, true)
    }

    private fun setTwitterLink(link : String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        startActivity(intent)
    }

    private fun getWidth(): Int {
        val metrics = DisplayMetrics()
        val mainActivity = activity as MainActivity
        mainActivity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * resetFlag true rebuilds the grid from the response, and false appends its entries to the
     * current adapter.
     */
    private fun reloadSetting(page: Int, resetFlag: Boolean) {
        val mainActivity = activity as MainActivity?
        val postData = HashMap<String, String>()

        // Returns before setting the flag, so only the first of overlapping calls sends a request.
        if(isMyBoxLoading == true) {
            return
        }

        isMyBoxLoading = true

        postData["ID"] = mUserId.toString()
        postData["PG"] = page.toString()

        // Sends ID and PG with the "GET" method; the callback receives the response text.
        AsyncHttpTask("https://service.example/api/MyIllustListF.jsp", postData, mainActivity,
            object : AsyncHttpTask.CallBackTask() {

                override fun CallBack(result: String?) {
                    super.CallBack(result)

                    try {
                        // If the view is gone this throws, and the catch below still clears the
                        // loading flag.
                        val parentView = view!!
                        val profileContent = parentView.findViewById(R.id.profile_grid) as HeaderFooterGridView
                        if(result != null ) {
                            // A null or blank response counts as a failure, so the page counter
                            // does not advance.
                            if(result!!.trim { it <= ' ' }.isEmpty()) {
                                throw Exception("result is empty")
                            }
                        } else  {
                            throw Exception("result null")
                        }
                        val rootObj = JSONObject(result!!)
                        // Incremented only after the JSON parses, so a failed page is asked for
                        // again with the same number.
                        mMyBoxPageNum ++

                        val contentList = JSONArray(rootObj.getString("content_list"))

                        if (resetFlag == true) {
                            // A refresh rebinds everything with the response, just as with the
                            // initial arguments.
                            updateFragmentData(view!!, rootObj)

                        } else {
                            val length = contentList.length()
                            for (i in 0 until length) {
                                if (contentList.getJSONObject(i).getInt("file_num") > 0) {
                                    mMyBoxAdapter?.add(contentList.getJSONObject(i))
                                }
                            }
                            // Removes the footer once the adapter count reaches the total, e.g. 55
                            // of 55.
                            if(profileContent.footerViewCount > 0 && mMyBoxAdapter!!.count >= rootObj.getString("content_num_total").toInt()) {
                                profileContent.removeFooterView(mFooterGrid)
                            }
                        }
                        isMyBoxLoading = false

                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A failed page may be asked for again by the next scroll.
                        isMyBoxLoading = false
                    }
                }
            }, "GET").execute()
    }

    /**
     * Delegates to MainActivity and does nothing once the fragment is detached.
     */
    private fun addSettingFragment() {
        val mainActivity = activity as MainActivity?
        if(mainActivity != null) {
            mainActivity.changeSettingFragment()
        }
    }

    /**
     * Handles the settings item but still returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_profile_setting -> {
                addSettingFragment()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called because onCreateView enables the options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_profile, menu)
    }
}
