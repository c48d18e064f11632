package jp.elrofen.poipiku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import jp.elrofen.poipiku.activity.UploadViewActivity
import jp.elrofen.poipiku.drawingtools.editor.drawingview.DrawingActivity
import jp.elrofen.poipiku.fragment.LoadingProgressFragment
import jp.elrofen.poipiku.fragment.NaviActFragment
import jp.elrofen.poipiku.fragment.NaviHomeFragment
import jp.elrofen.poipiku.fragment.NaviPublicFragment
import jp.elrofen.poipiku.fragment.NotificationFragment
import jp.elrofen.poipiku.fragment.ProfileFragment
import jp.elrofen.poipiku.service.AlarmService
import jp.elrofen.poipiku.setting.MyEditSettingData
import jp.elrofen.poipiku.setting.SettingMenuFragment
import jp.elrofen.poipiku.util.ApplicationUtil
import jp.elrofen.poipiku.util.AsyncHttpTask
import org.json.JSONObject

/**
 * The start: five tabs (home, public, post, activity, me) over one content area where every
 * screen is placed.
 */
class MainActivity : AppCompatActivity() {
    private val TABS = intArrayOf(R.id.navigation_home, R.id.navigation_public, R.id.navigation_post,
        R.id.navigation_activity, R.id.navigation_me)

    private lateinit var mNavigation: BottomNavigationView
    private val mMyEditSettingData: MyEditSettingData by viewModels()
    private val mApplication get() = application as ApplicationUtil
    /** The screen shown at each depth of the back stack: a back returns to the one under the top. */
    private val mScreens = HashMap<Int, Fragment>()

    private val mBadgeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val number = intent.getIntExtra("Number", 0)
            if (number > 0) {
                mNavigation.getOrCreateBadge(R.id.navigation_activity).number = number
            } else {
                mNavigation.removeBadge(R.id.navigation_activity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        mNavigation = findViewById(R.id.navigation)
        mNavigation.setOnItemSelectedListener { onTabSelected(it.itemId) }
        mNavigation.setOnItemReselectedListener { onTabSelected(it.itemId) }
        LocalBroadcastManager.getInstance(this).registerReceiver(mBadgeReceiver, IntentFilter("UpdageBadge"))
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                if (f.id == R.id.content && f !is LoadingProgressFragment) mScreens[fm.backStackEntryCount] = f
            }
        }, false)

        if (savedInstanceState == null) {
            // The login of the last start goes on: the pages get its cookie and polling starts again.
            val cookie = mApplication.poipikuCookie
            if (cookie.isNotEmpty()) {
                CookieManager.getInstance().setCookie(Common.BASE_URL, cookie)
                startService(Intent(this, AlarmService::class.java).putExtra("COOKIE", cookie))
            }
            showRoot(NaviHomeFragment.newInstance())
        }
        checkLogin { openNotify(intent) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openNotify(intent)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBadgeReceiver)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Common.RESULT_UPLOAD_COMPLETE && resultCode == RESULT_OK) {
            reloadAllViews()
        }
    }

    private fun onTabSelected(itemId: Int): Boolean {
        when (itemId) {
            R.id.navigation_home -> showRoot(NaviHomeFragment.newInstance())
            R.id.navigation_public -> showRoot(NaviPublicFragment.newInstance())
            R.id.navigation_activity -> showRoot(NaviActFragment.newInstance())
            R.id.navigation_post -> {
                choosePost()
                return false
            }
            R.id.navigation_me -> {
                val userId = mApplication.poipikuUserId
                if (userId <= 0) {
                    showSnack(R.string.error_login)
                    return false
                }
                request(Common.API_GET_SETTING_MYILLUSTLIST, hashMapOf("ID" to "$userId", "PG" to "0"), "GET") { illust ->
                    request(Common.API_GET_CATEGORY_LIST, null, "POST") { category ->
                        showRoot(ProfileFragment.newInstance(illust, category))
                    }
                }
            }
        }
        return true
    }

    private fun choosePost() {
        AlertDialog.Builder(this)
            .setTitle(R.string.post_choose_title)
            .setItems(arrayOf(getString(R.string.post_choose_images), getString(R.string.post_choose_draw))) { _, which ->
                if (which == 0) {
                    startActivityForResult(Intent(this, UploadViewActivity::class.java), Common.RESULT_UPLOAD_COMPLETE)
                } else {
                    startActivity(Intent(this, DrawingActivity::class.java))
                }
                overridePendingTransition(R.anim.slide_up, R.anim.no_change)
            }
            .show()
    }

    /** A tab's root screen in place of everything shown before. */
    private fun showRoot(fragment: Fragment) {
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
    }

    /** Runs url and hands on the JSON it answers; an empty or broken answer shows network_error. */
    fun request(url: String, params: HashMap<String, String>?, method: String, onResult: (JSONObject) -> Unit) {
        AsyncHttpTask(url, params, this, object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(result: String?) {
                try {
                    onResult(JSONObject(result!!))
                } catch (e: Exception) {
                    e.printStackTrace()
                    showSnack(R.string.network_error)
                }
            }
        }, method).execute()
    }

    /** Reads the user id of the login cookie, then runs next. */
    private fun checkLogin(next: () -> Unit) {
        if (mApplication.poipikuCookie.isEmpty()) {
            mApplication.poipikuUserId = -1
            next()
            return
        }
        request(Common.API_CHECK_LOGIN, null, "POST") {
            mApplication.poipikuUserId = it.getInt("user_id")
            next()
        }
    }

    /** A tapped notification (NOTIFY = 3) opens the activity tab and the notification list. */
    private fun openNotify(intent: Intent?) {
        if (intent?.getIntExtra("NOTIFY", 0) != 3) {
            return
        }
        intent.removeExtra("NOTIFY")
        switchTabBar(3)
        mNavigation.removeBadge(R.id.navigation_activity)
        request(Common.API_NOTIFICATION, hashMapOf("ID" to "${mApplication.poipikuUserId}"), "GET") {
            addFragment(NotificationFragment.newInstance(it))
        }
    }

    fun showSnack(stringRes: Int) {
        Snackbar.make(findViewById<View>(R.id.content), stringRes, Snackbar.LENGTH_SHORT).show()
    }

    fun addFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .add(R.id.content, fragment)
            .addToBackStack(fragment.tag)
            .commit()
    }

    fun changeSettingFragment() {
        request(Common.API_MY_EDIT_SETTING, hashMapOf("ID" to "${mApplication.poipikuUserId}"), "GET") {
            mMyEditSettingData.settingJson(it)
            addFragment(SettingMenuFragment.newInstance())
        }
    }

    fun switchTabBar(index: Int) {
        mNavigation.selectedItemId = TABS[index]
    }

    fun reEditImage(id: Int, td: Int) {
        val intent = Intent(this, UploadViewActivity::class.java).putExtra("ID", id).putExtra("TD", td)
        startActivityForResult(intent, Common.RESULT_UPLOAD_COMPLETE)
    }

    /** Reloads every page on screen. */
    fun reloadAllViews() {
        reloadPages(supportFragmentManager.fragments)
    }

    /** Reloads the pages of the screen a back returns to; on a tab's root, its own pages. */
    fun reloadLastView() {
        mScreens[maxOf(supportFragmentManager.backStackEntryCount - 1, 0)]?.let { reloadPages(listOf(it)) }
    }

    private fun reloadPages(fragments: List<Fragment>) {
        for (fragment in fragments) {
            if (fragment is SwipeRefreshLayout.OnRefreshListener) {
                fragment.onRefresh()
            }
            if (fragment.host != null) {
                reloadPages(fragment.childFragmentManager.fragments)
            }
        }
    }

    /** After a login change: the user id again, and every tab from its root. */
    fun restartAllViews() {
        checkLogin {}
        switchTabBar(0)
    }

    /** Keeps the login cookie that the pages got, for every request and the next start. */
    fun saveCookie() {
        val cookies = CookieManager.getInstance().getCookie(Common.BASE_URL) ?: return
        val lk = cookies.split(";").map { it.trim() }.firstOrNull { it.startsWith(Common.POIPIKU_LK + "=") } ?: return
        mApplication.poipikuCookie = lk
        getSharedPreferences(Common.PREF_KEY, MODE_PRIVATE).edit().putString(Common.POIPIKU_LK, lk).apply()
        CookieManager.getInstance().flush()
        startService(Intent(this, AlarmService::class.java).putExtra("COOKIE", lk))
    }

    fun setHashCookie(lk: String) {
        CookieManager.getInstance().setCookie(Common.BASE_URL, Common.POIPIKU_LK + "=" + lk)
    }

    fun logout() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        getSharedPreferences(Common.PREF_KEY, MODE_PRIVATE).edit().remove(Common.POIPIKU_LK).apply()
        mApplication.poipikuCookie = ""
        mApplication.poipikuUserId = -1
        stopService(Intent(this, AlarmService::class.java))
        restartAllViews()
    }
}
