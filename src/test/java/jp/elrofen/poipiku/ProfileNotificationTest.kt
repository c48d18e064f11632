/*
 * Checks the me page and the notification list against the stub server. Works uploaded straight to
 * the server appear in the profile grid page by page, a refresh shows new ones, a failed page load
 * can be retried by scrolling again, and a thumbnail opens its work page. Reactions fill the
 * notification list or leave its empty label showing. The companion's upload is also used by
 * MainActivityTest to give a user works. Pull-to-refresh is run by calling the swipe layout's
 * private listener, and every step that depends on a reply waits through waitUntil.
 */
package jp.elrofen.poipiku

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.elrofen.poipiku.TestSupport.app
import jp.elrofen.poipiku.TestSupport.login
import jp.elrofen.poipiku.TestSupport.url
import jp.elrofen.poipiku.TestSupport.waitUntil
import jp.elrofen.poipiku.fragment.NotificationFragment
import jp.elrofen.poipiku.fragment.ProfileFragment
import jp.elrofen.poipiku.fragment.WebViewFragment
import jp.elrofen.poipiku.view.HeaderFooterGridView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import stubserver.StubClient
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ProfileNotificationTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.ensureStarted()

        // A 4x4 red PNG.
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR42mNgwAb+AxEMExYAAKWsEe/EOP0mAAAAAElFTkSuQmCC"

        /**
         * Posts one work for the user straight to the stub under key lk, bypassing the app's
         * screens. Each call sends the same fields, so repeated calls add works that differ only
         * in the ids the server gives them.
         */
        fun upload(lk: String, uid: Int) {
            StubClient.post(StubClient.BASE + "/api/UploadFileFirstF.jsp", lk,
                mapOf("UID" to "$uid", "CAT" to "4", "DES" to "work", "PID" to "0", "DATA" to PNG))
        }
    }

    /**
     * Unlike MainActivityTest's launch, this waits for a user id instead of loaded pages, so it
     * suits tests that logged in first. Without a login the wait's condition is never met.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil { app.poipikuUserId > 0 }
        return activity
    }

    private fun top(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.content)

    /**
     * Reads the layout's private mListener field and calls onRefresh on it, which runs what a
     * pull-down gesture would run.
     */
    private fun refresh(layout: SwipeRefreshLayout) =
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()

    @Test
    fun mePageShowsEveryWorkByPagesAndOpensOne() {
        val lk = login()
        val uid = StubClient.userId(lk)
        // Fourteen works fill more than the first page, so the grid starts with a footer below it.
        repeat(14) { upload(lk, uid) }
        val activity = launch()
        // Selecting the me item works here because the user logged in before launch.
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_me
        waitUntil { top(activity) is ProfileFragment }
        val profile = top(activity)!!
        waitUntil { profile.requireView().findViewById<TextView>(R.id.poipoi) != null }
        val grid = profile.requireView().findViewById<HeaderFooterGridView>(R.id.profile_grid)
        // The label shows the server's total of 14 works, not the number of thumbnails loaded.
        assertEquals("ポイポイ\n14", profile.requireView().findViewById<TextView>(R.id.poipoi).text.toString())
        assertEquals(1, grid.footerViewCount)

        // Refreshing after a new upload shows it.
        upload(lk, uid)
        // The refresh reads the total again: 14 plus the new upload gives 15.
        refresh(profile.requireView().findViewById(R.id.profile_fragment))
        waitUntil { profile.requireView().findViewById<TextView>(R.id.poipoi).text.endsWith("15") }

        // After a failed page load, scrolling to the end again loads the second page and the footer
        // goes.
        val fail = StubClient.BASE + "/stub/FailNext"
        // Tells the stub to fail the next request to the work-list endpoint.
        StubClient.post(fail, null, mapOf("PATH" to "/api/MyIllustListF.jsp"))
        // Scrolling to the last item asks for the next page, and that request now fails.
        grid.setSelection(grid.adapter.count - 1)
        // Polls the stub until its reply shows an empty path for the planned failure, then goes
        // on.
        waitUntil { StubClient.get(fail, null).contains("\"path\":\"\"") }
        // Returns to the top before jumping to the end again, so the second jump is a new scroll
        // that can ask for the page once more.
        grid.setSelection(0)
        waitUntil { grid.firstVisiblePosition == 0 }
        grid.setSelection(grid.adapter.count - 1)
        // The footer goes once the last page is in, so its removal marks the second page as
        // loaded.
        waitUntil { grid.footerViewCount == 0 }
        val adapter = grid.adapter
        var thumbnails = 0
        // Only non-null adapter items count as thumbnails, and all 15 works must be present after
        // both pages have loaded.
        for (i in 0 until adapter.count) if (adapter.getItem(i) != null) thumbnails++
        assertEquals(15, thumbnails)

        // A tap on a thumbnail opens that work's page.
        grid.setSelection(0)
        waitUntil { grid.firstVisiblePosition == 0 }
        // Position 3 is both the adapter item read here and the child tapped next. These match
        // only because the grid is scrolled to the top.
        val newest = (grid.adapter.getItem(3) as JSONObject).getInt("content_id")
        grid.getChildAt(3).findViewById<View>(R.id.thumbnail).performClick()
        waitUntil { top(activity) is WebViewFragment }
        // The work page URL takes the viewer's uid as ID and the item's content_id as TD.
        assertEquals(Common.URL_ILLUST_DETAIL + "?ID=$uid&TD=$newest", url(top(activity) as WebViewFragment))
    }

    @Test
    fun notificationsListEachReactionOrTheEmptyLabel() {
        val lk = login()
        val uid = StubClient.userId(lk)
        // Starts directly on the notification list. The user has no reactions yet, so the empty
        // label must be visible.
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("NOTIFY", 3))
        waitUntil { top(activity) is NotificationFragment }
        val view = top(activity)!!.requireView()
        assertEquals(View.VISIBLE, view.findViewById<TextView>(R.id.noneaction).visibility)

        // Both reactions are added after the list first loaded, so only the refresh below can show
        // them.
        StubClient.addReaction(uid, "friend", 1, "great", 0)
        StubClient.addReaction(uid, "fan", 3, "", 0)
        refresh(view.findViewById(R.id.notification_layout))
        val list = view.findViewById<RecyclerView>(R.id.notificationlist)
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals(View.GONE, view.findViewById<TextView>(R.id.noneaction).visibility)
        // Measuring and laying out the list creates its row views, which getChildAt needs.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val first = list.getChildAt(0)
        // The first row shows fan, the reaction added second, not friend.
        assertTrue(first.findViewById<TextView>(R.id.notification_title).text.contains("fan"))
    }
}
