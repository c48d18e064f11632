/*
 * Runs AsyncHttpTask and HttpSender against a stub server under Robolectric, with a MainActivity
 * as the task's context. run starts one task, waits for its callback and parses the body as JSON,
 * so each test checks single fields. The tests cover a profile update read back with the login
 * cookie, the login check without a cookie, a callback that arrives after the activity is stopped,
 * and an unreachable host.
 */
package jp.elrofen.poipiku

import android.view.WindowManager
import jp.elrofen.poipiku.TestSupport.login
import jp.elrofen.poipiku.TestSupport.waitUntil
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.HttpSender
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubClient
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AsyncHttpTaskTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private fun run(activity: MainActivity, url: String, params: HashMap<String, String>?, method: String): JSONObject {
        var result: String? = null
        AsyncHttpTask(url, params, activity, object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(r: String?) {
                result = r
            }
        }, method).execute()
        // Polls until the callback has set result; JSONObject then throws if the body is not a
        // JSON object.
        waitUntil { result != null }
        return JSONObject(result!!)
    }

    @Test
    fun updateIsSentAndReadBackWithTheLoginCookie() {
        val uid = StubClient.userId(login())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The & in DES checks that the value is encoded in the POST body and read back unchanged.
        val update = run(activity, "https://poipiku.com/api/UpdateProfileTxtF.jsp",
            hashMapOf("ID" to "$uid", "DES" to "hello & welcome"), "POST")
        assertEquals(1, update.getInt("result"))
        val setting = run(activity, "https://api.example/api/MyEditSettingF.jsp", hashMapOf("ID" to "$uid"), "GET")
        assertEquals("hello & welcome", setting.getString("profile_message"))
    }

    @Test
    fun withoutCookieTheLoginCheckSaysNoUser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A user_id of -1 is the answer when no login cookie is sent.
        assertEquals(-1, run(activity, Common.API_CHECK_LOGIN, null, "POST").getInt("user_id"))
    }

    @Test
    fun answerArrivingInTheBackgroundStillReachesItsCallback() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var result: String? = null
        AsyncHttpTask(Common.API_CHECK_LOGIN, null, controller.get(), object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(r: String?) {
                result = r
            }
        }).execute()
        // Stops the activity while the request is in flight, so the answer reaches a paused and
        // stopped activity.
        controller.pause().stop()
        waitUntil { result != null }
        // The callback must not leave FLAG_NOT_TOUCHABLE set on the window; masking the flags with
        // it gives 0 only when the bit is clear.
        assertEquals(0, controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun failedRequestGivesAnEmptyBody() {
        // An unreachable host gives an empty string rather than an exception.
        assertEquals("", HttpSender.get("https://unknown-host.example/api/CheckLoginF.jsp", "", null))
    }
}
