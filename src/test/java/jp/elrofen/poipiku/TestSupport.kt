package jp.elrofen.poipiku

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import jp.elrofen.poipiku.fragment.WebViewFragment
import jp.elrofen.poipiku.util.ApplicationUtil
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubserver.StubClient

/** Shared steps of the tests: a logged-in user on the server stand-in, and waiting for requests. */
object TestSupport {
    private var count = 0

    val app: ApplicationUtil get() = RuntimeEnvironment.getApplication() as ApplicationUtil

    /** A new user on the stand-in; returns its cookie value. */
    fun newUser(): String {
        count++
        return StubClient.newUser("user$count", "user$count@example.com", "pass$count")
    }

    /** Logs in as the app keeps a login (cookie in the preferences and the application); returns the cookie value. */
    fun login(lk: String = newUser()): String {
        val cookie = Common.POIPIKU_LK + "=" + lk
        app.getSharedPreferences(Common.PREF_KEY, Context.MODE_PRIVATE).edit().putString(Common.POIPIKU_LK, cookie).commit()
        app.poipikuCookie = cookie
        return lk
    }

    /** Runs the main looper until cond holds (requests run on background threads). */
    fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time")
            Thread.sleep(20)
        }
    }

    fun pages(fragment: Fragment): List<WebViewFragment> =
        fragment.childFragmentManager.fragments.filterIsInstance<WebViewFragment>()

    fun webView(page: WebViewFragment): WebView = page.requireView().findViewById(R.id.webview)

    fun url(page: WebViewFragment): String? = shadowOf(webView(page)).lastLoadedUrl

    /** A tap on a link of the page (a second after the last one: the page ignores double taps). */
    fun click(page: WebViewFragment, url: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = webView(page)
        @Suppress("DEPRECATION")
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, url)
    }
}
