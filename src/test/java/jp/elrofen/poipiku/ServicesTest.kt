/*
 * Runs the app's background services against the stub server. Polling through AlarmService posts a
 * notification on the app's channel that reopens MainActivity at the notification list, posts
 * nothing when the cookie is empty, and leaves no timer thread after a restart and destroy. The
 * push service sets the activity tab's badge, posts a notification and registers a new token for
 * the logged-in user. Services are built with Robolectric and driven through create, startCommand
 * and destroy. Results are read from the shadow notification manager or from the stub's user
 * record.
 */
package jp.elrofen.poipiku

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import jp.elrofen.poipiku.TestSupport.app
import jp.elrofen.poipiku.TestSupport.login
import jp.elrofen.poipiku.TestSupport.waitUntil
import jp.elrofen.poipiku.service.AlarmService
import jp.elrofen.poipiku.service.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubClient
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    /**
     * A getter, so each read takes a fresh shadow of the app's notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun pollingPostsANotificationThatOpensTheList() {
        val lk = login()
        StubClient.addReaction(StubClient.userId(lk), "friend", 1, "nice", 0)
        // The COOKIE extra carries the login the service polls with. It is the same extra
        // MainActivityTest sees after a login.
        val service = Robolectric.buildService(AlarmService::class.java,
            Intent(app, AlarmService::class.java).putExtra("COOKIE", "POIPIKU_LK=$lk")).create().startCommand(0, 1)
        // The service is destroyed in finally, so its polling stops even when the wait fails.
        try {
            waitUntil { notifications.allNotifications.isNotEmpty() }
        } finally {
            service.destroy()
        }
        assertEquals("poipiku_channel", notifications.allNotifications[0].channelId)
        assertTrue((app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("poipiku_channel") != null)
        // The saved intent opens MainActivity with NOTIFY = 3, the value MainActivityTest starts
        // with to reach the notification list.
        val intent = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(3, intent.getIntExtra("NOTIFY", 0))
    }

    @Test
    fun pollingWithoutCookiePostsNothing() {
        val service = Robolectric.buildService(AlarmService::class.java,
            Intent(app, AlarmService::class.java).putExtra("COOKIE", "")).create().startCommand(0, 1)
        // With an empty cookie there is nothing to wait for, so a fixed 1.5 s pause gives polling
        // time to post before the list is checked to be empty.
        Thread.sleep(1500)
        service.destroy()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun aRestartedServiceLeavesNoPollingAfterItStops() {
        // Counts live threads whose names follow java.util.Timer's default naming, Timer- followed
        // by a number.
        fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }
        val before = timers()
        val intent = Intent(app, AlarmService::class.java).putExtra("COOKIE", "")
        // Starts the same service twice and then destroys it. The wait below passes only if the
        // second start leaves no extra timer running after destroy.
        Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1).startCommand(0, 2).destroy()
        waitUntil(2000) { timers() <= before }
    }

    @Test
    fun pushShowsTheBadgeNumberOnTheActivityTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val push = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A data message with badge_num 5, handed to the service as if it had come in as a push.
        push.onMessageReceived(RemoteMessage.Builder("sender@fcm").addData("badge_num", "5").build())
        waitUntil { true }
        val badge = activity.findViewById<BottomNavigationView>(R.id.navigation).getBadge(R.id.navigation_activity)
        assertEquals(5, badge!!.number)
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("poipiku_channel", notifications.allNotifications[0].channelId)
    }

    @Test
    fun newTokenIsRegisteredForTheLoggedInUser() {
        // Only the logged-in state is set up, and no user id is passed to the service, so the
        // token must end up on this user's record.
        val uid = StubClient.userId(login())
        val push = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        push.onNewToken("token-123")
        waitUntil { StubClient.user(uid).getJSONArray("tokens").length() == 1 }
        assertEquals("token-123", StubClient.user(uid).getJSONArray("tokens").getJSONObject(0).getString("token"))
    }
}
