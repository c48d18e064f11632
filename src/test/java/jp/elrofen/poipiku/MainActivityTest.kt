/*
 * Drives MainActivity in Robolectric against a stub server and checks that tabs, the search box,
 * page links, login data, notification starts, downloads and file choosers each reach the expected
 * screen, request or stored state. Each test builds the activity, reads the fragment in
 * R.id.content with top and its pages through TestSupport helpers, and then waits with waitUntil,
 * because page loads and replies arrive asynchronously. Tests that need a user call login or
 * newUser before the activity starts. The assertions compare page URLs, intent extras, preferences
 * and recorded reload counts with fixed values.
 */
package jp.elrofen.poipiku

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.webkit.CookieManager
import android.webkit.ValueCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.elrofen.poipiku.TestSupport.app
import jp.elrofen.poipiku.TestSupport.click
import jp.elrofen.poipiku.TestSupport.login
import jp.elrofen.poipiku.TestSupport.pages
import jp.elrofen.poipiku.TestSupport.url
import jp.elrofen.poipiku.TestSupport.waitUntil
import jp.elrofen.poipiku.activity.UploadViewActivity
import jp.elrofen.poipiku.drawingtools.editor.drawingview.DrawingActivity
import jp.elrofen.poipiku.fragment.MenuSearchFragment
import jp.elrofen.poipiku.fragment.NaviActFragment
import jp.elrofen.poipiku.fragment.NaviHomeFragment
import jp.elrofen.poipiku.fragment.NaviPublicFragment
import jp.elrofen.poipiku.fragment.NotificationFragment
import jp.elrofen.poipiku.fragment.ProfileFragment
import jp.elrofen.poipiku.fragment.WebViewFragment
import jp.elrofen.poipiku.service.AlarmService
import jp.elrofen.poipiku.view.HeaderFooterGridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import stubserver.StubClient
import stubserver.StubServer

/**
 * Each test runs in a simulated Android environment, so activities, services and web views are
 * built and driven from the test thread.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Runs once before the class's tests, so every page load below has a server to answer it.
         */
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    /**
     * Builds the activity through create, start and resume, then blocks until a fragment is in
     * R.id.content and it has at least one page, so callers can index pages(...)[0] without a null
     * or an empty list. The default intent carries no extras, and callers pass their own intent to
     * test startup options.
     */
    private fun launch(intent: Intent = Intent(TestSupport.app, MainActivity::class.java)): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil { top(activity) != null && pages(top(activity)!!).isNotEmpty() }
        return activity
    }

    /**
     * Returns null before the first fragment is attached. Tab switches and link taps replace the
     * fragment, so the tests call this again after each step instead of keeping the first result.
     */
    private fun top(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.content)

    @Test
    fun tabsShowTheirScreensAndPages() {
        val activity = launch()
        assertTrue(top(activity) is NaviHomeFragment)
        // The home tab's first page carries a version query, unlike the new-arrival page checked
        // next.
        assertEquals("https://illust-app.example/MyHomeAppV.jsp?VER=232", url(pages(top(activity)!!)[0]))

        // switchTabBar takes a tab index: 1 leads to the public list and 3 to the activity list.
        // Each switch replaces the fragment, so the wait needs both the new type and a loaded
        // page.
        activity.switchTabBar(1)
        waitUntil { top(activity) is NaviPublicFragment && pages(top(activity)!!).isNotEmpty() }
        assertEquals("https://app.example/NewArrivalAppV.jsp", url(pages(top(activity)!!)[0]))

        activity.switchTabBar(3)
        waitUntil { top(activity) is NaviActFragment && pages(top(activity)!!).isNotEmpty() }
        assertEquals("https://illust-app.example/ActivityListAppV.jsp?MOD=0", url(pages(top(activity)!!)[0]))

        // The post tab offers images or drawing and stays on the current tab.
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        // Setting the selected item fires the navigation listener as a tap would. The post item
        // opens a chooser dialog rather than a screen.
        navigation.selectedItemId = R.id.navigation_post
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 of the chooser is the drawing entry, as the started activity checked next
        // shows.
        choice.listView.performItemClick(null, 1, 1)
        assertEquals(DrawingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The selection stays on the tab chosen by switchTabBar(3), so the post item is never kept
        // as selected.
        assertEquals(R.id.navigation_activity, navigation.selectedItemId)

        // Logged out, the me tab is refused.
        navigation.selectedItemId = R.id.navigation_me
        // No login ran in this test, and the selection left by switchTabBar(3) is unchanged.
        assertEquals(R.id.navigation_activity, navigation.selectedItemId)
    }

    @Test
    fun searchKeywordReachesTheSearchPages() {
        val activity = launch()
        // The search view is the action view of a toolbar menu item, so it is reached through the
        // menu rather than by a view id. Submitting the query, with true as the second argument,
        // replaces the content with the search fragment.
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_menu_search_view)
        (item.actionView as SearchView).setQuery("blue sky", true)
        waitUntil { top(activity) is MenuSearchFragment && pages(top(activity)!!).isNotEmpty() }
        // The space in the keyword is form-encoded as a plus sign in KWD.
        assertEquals("https://illust-app.example/SearchIllustByKeywordAppV.jsp?KWD=blue+sky", url(pages(top(activity)!!)[0]))
    }

    @Test
    fun authDataKeepsTheLoginAndLogoutDropsIt() {
        // A fresh user key. The activity starts logged out and learns of this user only through
        // the cookie set next.
        val lk = TestSupport.newUser()
        val activity = launch()
        // The cookie goes into the web view's cookie store, not into the app. The assertions below
        // show that the auth_data link copies it into the app's field, its preferences and the
        // service extra.
        CookieManager.getInstance().setCookie(Common.BASE_URL, "POIPIKU_LK=$lk")
        click(pages(top(activity)!!)[0], "myurlscheme://auth_data")

        // The next request sends the cookie: the server knows the user by it.
        waitUntil { app.poipikuUserId > 0 }
        // The id comes back from the server for that key, so it must equal the id the stub gave
        // the key.
        assertEquals(StubClient.userId(lk), app.poipikuUserId)
        assertEquals("POIPIKU_LK=$lk", app.poipikuCookie)
        val prefs = app.getSharedPreferences(Common.PREF_KEY, 0)
        assertEquals("POIPIKU_LK=$lk", prefs.getString(Common.POIPIKU_LK, null))
        // The cookie is also handed to the started service under COOKIE, the same extra
        // ServicesTest passes to AlarmService.
        assertEquals("POIPIKU_LK=$lk", shadowOf(activity).nextStartedService.getStringExtra("COOKIE"))
        // The next start of the app reads it back.
        app.poipikuCookie = ""
        // The field is cleared and the application's onCreate is called again. The cookie coming
        // back shows it is read from the stored preferences.
        app.onCreate()
        assertEquals("POIPIKU_LK=$lk", app.poipikuCookie)

        // Logout has to clear every place the login was kept: the field, the user id (back to -1),
        // the preference and the web cookie. It also stops AlarmService.
        activity.logout()
        assertEquals("", app.poipikuCookie)
        assertEquals(-1, app.poipikuUserId)
        assertNull(prefs.getString(Common.POIPIKU_LK, null))
        assertNull(CookieManager.getInstance().getCookie(Common.BASE_URL))
        assertEquals(AlarmService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun pageLinksReachTheirScreens() {
        val activity = launch()
        val page = pages(top(activity)!!)[0]
        // In a fresh activity, reloadAll reloads the page's web view exactly once.
        click(page, "myurlscheme://reloadAll")
        assertEquals(1, shadowOf(TestSupport.webView(page)).reloadInvocations)

        // The reEdit query values become integer extras of the upload screen's intent. If either
        // were missing, getIntExtra would return its default of 0 and the assertions would fail.
        click(page, "myurlscheme://reEdit?ID=3&TD=7")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UploadViewActivity::class.java.name, started.component!!.className)
        assertEquals(3, started.getIntExtra("ID", 0))
        assertEquals(7, started.getIntExtra("TD", 0))

        // A link that no installed app opens stays on the page.
        shadowOf(TestSupport.webView(page)).webViewClient.onPageFinished(TestSupport.webView(page), null)
        // checkActivities(true) makes Robolectric refuse intents that no installed activity
        // resolves, so the unknown scheme has no handler.
        shadowOf(app).checkActivities(true)
        click(page, "unknownapp://open")
        // No activity was started, so the link was not passed on to the system.
        assertNull(shadowOf(activity).nextStartedActivity)

        // This link changes the bottom navigation's selection as well as the content fragment.
        click(page, "myurlscheme://moveTabNewArrival")
        waitUntil { top(activity) is NaviPublicFragment }
        assertEquals(R.id.navigation_public, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun deletedAndReloadParentReloadTheScreenUnderThePage() {
        // Logs in and uploads one work before launch, so the account has a work when the me page
        // loads later.
        val lk = login()
        val uid = StubClient.userId(lk)
        ProfileNotificationTest.upload(lk, uid)
        val activity = launch()
        val home = pages(top(activity)!!).map { TestSupport.webView(it) }
        // Reload counts recorded by the shadow only grow, so the expected lists below are running
        // totals.
        fun reloads(view: WebView) = shadowOf(view).reloadInvocations
        // On a tab's root, with nothing under it, its own pages reload.
        click(pages(top(activity)!!)[0], "myurlscheme://reloadParent")
        // The tab has two pages, and both reload once.
        assertEquals(listOf(1, 1), home.map { reloads(it) })

        // A site link opens a page over the tab: the tab's pages under it reload, not the page.
        shadowOf(home[0]).webViewClient.onPageFinished(home[0], home[0].url)
        // The page load is marked finished first. A site link then opens a WebViewFragment on top
        // instead of loading in the same page.
        click(pages(top(activity)!!)[0], "https://app.example/IllustViewAppV.jsp?ID=1")
        waitUntil { top(activity) is WebViewFragment }
        val work = top(activity) as WebViewFragment
        click(work, "myurlscheme://reloadParent")
        // The pages under the work page rise to 2, while the work page itself stays at 0.
        assertEquals(listOf(2, 2), home.map { reloads(it) })
        assertEquals(0, reloads(TestSupport.webView(work)))
        // deleted both returns to the home fragment and reloads its pages a third time.
        click(work, "myurlscheme://deleted")
        waitUntil { top(activity) is NaviHomeFragment }
        assertEquals(listOf(3, 3), home.map { reloads(it) })

        // Deleted on a work page over the me page: the me page reads its list again.
        activity.switchTabBar(4)
        // The wait covers both the me fragment (tab 4) and its poipoi count view, which the steps
        // below read.
        waitUntil { top(activity) is ProfileFragment && top(activity)!!.view?.findViewById<View>(R.id.poipoi) != null }
        // Keeps the profile's root view so its count can still be read after the work page on top
        // of it is removed.
        val me = top(activity)!!.requireView()
        me.findViewById<HeaderFooterGridView>(R.id.profile_grid).getChildAt(3).findViewById<View>(R.id.thumbnail).performClick()
        waitUntil { top(activity) is WebViewFragment }
        // A second upload before deleted makes the expected count 2. The wait below ends only if
        // the profile reads its list again instead of keeping the old count of 1.
        ProfileNotificationTest.upload(lk, uid)
        click(top(activity) as WebViewFragment, "myurlscheme://deleted")
        waitUntil { top(activity) is ProfileFragment && me.findViewById<TextView>(R.id.poipoi).text.endsWith("2") }
    }

    @Test
    fun tappedNotificationOpensTheNotificationList() {
        val lk = login()
        // One reaction gives the notification list exactly one item.
        StubClient.addReaction(StubClient.userId(lk), "friend", 1, "nice", 0)
        // NOTIFY = 3 is the extra that the polling notification in ServicesTest carries, and
        // starting with it opens the notification list directly.
        val intent = Intent(app, MainActivity::class.java).putExtra("NOTIFY", 3)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil { top(activity) is NotificationFragment }
        val list = top(activity)!!.requireView().findViewById<RecyclerView>(R.id.notificationlist)
        assertEquals(1, list.adapter!!.itemCount)
        // The activity tab is marked as selected even though the app opened straight on the
        // notification screen.
        assertEquals(R.id.navigation_activity, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun downloadFromAPageIsSavedInDownloadsUnderItsName() {
        val activity = launch()
        // Calls the page's download listener directly, with a content disposition that names a
        // file inside a folder.
        shadowOf(TestSupport.webView(pages(top(activity)!!)[0])).downloadListener.onDownloadStart(
            "https://poipiku.com/files/1.png", "", "attachment; filename=\"works/a.png\"", "image/png", 10)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val destination = shadowOf(shadowOf(manager).getRequest(0)).destination
        // Only the last segment of the given name is kept, so works/a.png is saved as a.png
        // directly in the public Downloads folder.
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.png").path, destination.path)
    }

    @Test
    fun fileChosenForAPageReachesItsCallback() {
        val activity = launch()
        val page = pages(top(activity)!!)[0]
        var chosen: Array<Uri>? = null
        val view = TestSupport.webView(page)
        // Opening the chooser through the page's chrome client must start a GET_CONTENT activity
        // for a result.
        shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { chosen = it }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Returning one content URI completes the callback with a one-element array. chosen stays
        // null if the result never reaches the page.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(Uri.parse("content://media/1")), chosen?.toList())
    }
}
