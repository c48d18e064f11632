/*
 * Exercises the settings screens against the stub server. Each test logs in, opens the settings
 * list through open, taps rows to reach section screens, then edits, saves and checks both the
 * feedback shown (a snackbar or a dialog) and the stub's user record. The helpers cover each step:
 * tap and row open list entries, shown waits for a fragment type, save fires the toolbar's save
 * item, snack and dialog wait for a given message, pick answers the image chooser, and refresh
 * runs the swipe listener. Several tests call back before the reply arrives, to check that the
 * result still shows and is still stored.
 */
package jp.elrofen.poipiku

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.elrofen.poipiku.TestSupport.app
import jp.elrofen.poipiku.TestSupport.login
import jp.elrofen.poipiku.TestSupport.url
import jp.elrofen.poipiku.TestSupport.waitUntil
import jp.elrofen.poipiku.fragment.LoadingProgressFragment
import jp.elrofen.poipiku.fragment.NaviHomeFragment
import jp.elrofen.poipiku.fragment.WebViewFragment
import jp.elrofen.poipiku.setting.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubserver.StubClient
import com.squareup.picasso.PicassoProvider
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        // Spinners tell a selection on layout, as on a device (Robolectric's default tells it from setSelection at
        // once, so a listener that selects again never returns).
        private const val REAL_SPINNER = "robolectric.useRealSpinnerSelection"

        /**
         * Sets the spinner property for the whole class. done clears it afterward, so later
         * classes get Robolectric's default again.
         */
        @BeforeClass
        @JvmStatic
        fun server() {
            StubServer.ensureStarted()
            System.setProperty(REAL_SPINNER, "true")
        }

        @AfterClass
        @JvmStatic
        fun done() {
            System.clearProperty(REAL_SPINNER)
        }
    }

    /**
     * Replaced by each open call. Every helper below reads this field, so they all act on the most
     * recently opened activity.
     */
    private lateinit var activity: MainActivity
    /**
     * Set by open from the login key, and read by user() to fetch this account's record.
     */
    private var uid = 0

    /** Logs in as lk, starts the app and opens the settings list as the gear menu does. */
    private fun open(lk: String = login()): Fragment {
        // The system starts the manifest's providers with the app; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        login(lk)
        uid = StubClient.userId(lk)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for both a user id and the home fragment, so the settings list opens for a known
        // user with the home screen under it.
        waitUntil { app.poipikuUserId > 0 && top() is NaviHomeFragment }
        activity.changeSettingFragment()
        waitUntil { top() is SettingMenuFragment }
        return top()!!
    }

    /**
     * Takes the last fragment added but skips LoadingProgressFragment, so a progress overlay shown
     * during a request never counts as the current screen.
     */
    private fun top() = activity.supportFragmentManager.fragments.lastOrNull { it !is LoadingProgressFragment }

    /**
     * Pops synchronously, so the screen underneath is on top as soon as this returns.
     */
    private fun back() = activity.supportFragmentManager.popBackStackImmediate()

    /**
     * Builds the row view through the adapter and passes it to performItemClick, which calls the
     * list's item listener with position i and id i.
     */
    private fun tap(list: Fragment, i: Int) {
        val view = list.v<ListView>(R.id.list_setting_base)
        view.performItemClick(view.adapter.getView(i, null, view), i, i.toLong())
    }

    /**
     * The reified T lets the is check work at run time. The wait ends once a fragment of that type
     * is on top, not once its data has loaded.
     */
    private inline fun <reified T : Fragment> shown(): T {
        waitUntil { top() is T }
        return top() as T
    }

    private inline fun <reified T : Fragment> row(list: Fragment, i: Int): T {
        tap(list, i)
        return shown()
    }

    /**
     * requireView throws IllegalStateException if the fragment has no view yet.
     */
    private fun <V : View> Fragment.v(id: Int): V = requireView().findViewById(id)

    private fun click(f: Fragment, id: Int) = f.v<View>(id).performClick()

    private fun user() = StubClient.user(uid)

    /**
     * Passes the toolbar's save item to the fragment's own handler, as a tap on the menu would.
     */
    private fun save(f: Fragment) =
        f.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.item_menu_setting_save))

    /**
     * Walks the view tree depth-first and collects the text of every snackbar text view, so the
     * message is found wherever the snackbar is attached.
     */
    private fun snackTexts(v: View): List<String> = when {
        v.id == com.google.android.material.R.id.snackbar_text -> listOf((v as TextView).text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { snackTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits for the snackbar saying res (the clock runs on), then until it has gone. */
    private fun snack(res: Int) {
        val text = activity.getString(res)
        // Waits twice, first for the text to appear and then for it to go. Advancing the main
        // looper by 100 ms on each poll lets the snackbar's display time run out. Waiting for it
        // to go keeps a later snack call with the same text from matching this one.
        for (present in listOf(true, false)) waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            snackTexts(activity.window.decorView).contains(text) == present
        }
    }

    /** Waits for the dialog saying res and taps its OK; leave goes back right after the OK's listener, before any reply. */
    private fun dialog(res: Int, leave: Boolean = false) {
        val text = activity.getString(res)
        waitUntil {
            // A match needs the message text and a showing dialog, so an older dialog with another
            // message does not count.
            val d = ShadowDialog.getLatestDialog() as? AlertDialog
            d != null && d.isShowing && d.findViewById<TextView>(android.R.id.message)?.text.toString() == text
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The posted back() is queued behind the button's message, so it runs right after the OK
        // listener and before any reply.
        if (leave) Handler(Looper.getMainLooper()).post { back() }
        shadowOf(Looper.getMainLooper()).idle() // the button's listener runs from a message
    }

    /** Answers the image picker the screen started with a small PNG. */
    private fun pick() {
        // Writes the decoded PNG to the cache directory and returns its file URI as the chosen
        // image.
        val file = File(activity.cacheDir, "pick.png")
        file.writeBytes(Base64.getDecoder().decode(ProfileNotificationTest.PNG))
        // The screen must already have started a GET_CONTENT request. nextStartedActivityForResult
        // takes that request off the shadow's queue.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Calls the same private listener as ProfileNotificationTest's refresh, here on the layout
     * with id setting_fragment.
     */
    private fun refresh(page: Fragment) =
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(page.v(R.id.setting_fragment), "mListener").onRefresh()

    @Test
    fun settingsListOpensEachScreenAndHelpPage() {
        val menu = open()
        // The expected screen for each list row, in row order. Rows 4 to 6 are web pages whose
        // URLs are checked against pages.
        val screens = listOf(SettingProfileFragment::class.java, SettingMyPageFragment::class.java,
            SettingMuteFragment::class.java, SettingMailFragment::class.java, WebViewFragment::class.java,
            WebViewFragment::class.java, WebViewFragment::class.java, SettingAccountFragment::class.java,
            SettingTermsOfServiceFragment::class.java, SettingFragment::class.java)
        val pages = mapOf(4 to Common.URL_SETTINGS_POCHI, 5 to Common.URL_SETTINGS_FAVOLIST, 6 to Common.URL_SETTINGS_BLOCKLIST)
        for (i in screens.indices) {
            tap(menu, i)
            // isInstance lets the three WebViewFragment rows share one expected class.
            waitUntil { screens[i].isInstance(top()) }
            // Rows that have no entry in pages skip the URL check.
            pages[i]?.let { assertEquals(it, url(top() as WebViewFragment)) }
            back()
        }

        // Help pages: site paths on the help host, the official Twitter link as given, the contact form posted.
        val help = row<SettingTermsOfServiceFragment>(menu, 8)
        // Five pages built on the help host, followed by the fixed link.
        val urls = listOf("how_to_use", "terms", "guideline", "privacy", "info_account")
            .map { "https://service.example/$it.html" } + "https://twitter.com/official"
        for (i in urls.indices) {
            assertEquals(urls[i], url(row<WebViewFragment>(help, i)))
            back()
        }
        // Row 6 is the contact form. Its arguments carry the form URL and a post map with the
        // user's id as UID.
        val contact = row<WebViewFragment>(help, 6).requireArguments()
        assertEquals("https://poipiku.com/inquiry.html", contact.getString("url"))
        assertEquals("$uid", (contact.getSerializable("webfragment_post") as Map<*, *>)["UID"])
    }

    @Test
    fun profileScreensChangeNameIntroductionAndIcon() {
        val menu = open()
        val profile = row<SettingProfileFragment>(menu, 0)
        val name = row<SettingProfileUserNameFragment>(profile, 0)
        val nameEdit = name.v<EditText>(R.id.edit_setting_profile_name)
        // A two-letter name shows the warning at once and is refused on save.
        nameEdit.setText("ab")
        assertEquals(View.VISIBLE, name.v<View>(R.id.text_setting_profile_name_warning_text).visibility)
        save(name)
        snack(R.string.SETTINGS_USER_NAME_INVALID)
        nameEdit.setText("new name")
        assertEquals(View.GONE, name.v<View>(R.id.text_setting_profile_name_warning_text).visibility)
        // Leaving a screen before its reply: the result still shows, and what the reply changes is kept.
        save(name)
        // Leaves right after save, so the snackbar is awaited while the profile section is on top.
        back()
        snack(R.string.SETTINGS_USER_NAME_CHANGED)
        assertEquals("new name", user().getString("nickname"))

        val info = row<SettingProfileInformationFragment>(profile, 2)
        info.v<EditText>(R.id.edit_setting_profile_info).setText("Hello there!")
        // The limit counts down from 1000: typing the 12 characters of Hello there! leaves 988.
        assertEquals("988", info.v<TextView>(R.id.text_setting_profile_info_limit).text.toString())
        save(info)
        back()
        snack(R.string.SETTINGS_INTRODUCTION_CHANGED)
        assertEquals("Hello there!", user().getString("profile"))

        // Row 1 is the icon screen. custom() is true while its reset button is visible.
        val icon = row<SettingProfileUserIconFragment>(profile, 1)
        uploadAndReset(icon, R.id.icon_setting_profile_preview, R.id.button_setting_profile_reset,
            "profile_icon_file_id", R.string.reset_profile_icon_image) {
            icon.v<View>(R.id.button_setting_profile_reset).visibility == View.VISIBLE
        }

        // The one-page screen opened from the list shows what the section screens saved.
        back()
        // Two pops return to the list, one from the icon screen and one from the profile section.
        back()
        // Row 9 is the one-page settings screen.
        val page = row<SettingFragment>(menu, 9)
        assertEquals("new name", page.v<EditText>(R.id.setting_edit_change_name).text.toString())
        assertEquals("Hello there!", page.v<EditText>(R.id.editTextChangeInformation).text.toString())
    }

    /** Uploads a picked image, then resets it after the confirmation; custom() tells the reloaded screen shows one. */
    private fun uploadAndReset(screen: Fragment, preview: Int, reset: Int, field: String, confirm: Int, custom: () -> Boolean) {
        // Starts from the default image, so the change made by the upload can be seen.
        assertFalse(custom())
        // Tapping the preview starts the image chooser that pick answers.
        click(screen, preview)
        pick()
        snack(R.string.SAVE_OK)
        // A positive file id marks a stored image, and 0 marks the default.
        assertTrue(user().getInt(field) > 0)
        // The screen reloads after the save, so the check waits for custom() to become true.
        waitUntil(cond = custom)
        click(screen, reset)
        // Reset asks for confirmation first, and only the OK sends the request.
        dialog(confirm)
        snack(R.string.SAVE_OK)
        assertEquals(0, user().getInt(field))
        waitUntil { !custom() }
    }

    @Test
    fun myPageImagesAndSwitchesForPassportUsersOnly() {
        // A user created with true as the fourth argument, which the last part of this test sets
        // against an ordinary login. Row 1 is the my-page screen.
        var page = row<SettingMyPageFragment>(open(StubClient.newUser("paying", "p@example.com", "pw", true, null)), 1)
        click(page, R.id.button_setting_header_image)
        val header = shown<SettingMyPageHeaderFragment>()
        uploadAndReset(header, R.id.button_setting_profile_header_preview, R.id.button_setting_profile_header_reset,
            "profile_header_file_id", R.string.reset_profile_header_image) {
            // custom() is true once the default label is hidden.
            header.v<View>(R.id.text_setting_profile_header_default).visibility == View.GONE
        }
        back()
        click(page, R.id.button_setting_bg_image)
        val bg = shown<SettingMyPageBgFragment>()
        uploadAndReset(bg, R.id.button_setting_profile_bg_preview, R.id.button_setting_profile_bg_reset,
            "profile_bg_file_id", R.string.reset_profile_header_image) {
            bg.v<View>(R.id.text_setting_profile_bg_default).visibility == View.GONE
        }
        // Picks another background and leaves at once. The save still completes, and its snackbar
        // shows on the screen underneath.
        click(bg, R.id.button_setting_profile_bg_preview)
        pick()
        back()
        snack(R.string.SAVE_OK)
        for ((switch, field) in listOf(R.id.switch_setting_ad_mode to "ng_ad_mode",
                R.id.switch_setting_download to "ng_download", R.id.switch_setting_reaction to "ng_reaction")) {
            // Each switch saves on change. Turning it on stores 1 and shows the same status
            // snackbar for all three switches.
            page.v<CompoundButton>(switch).isChecked = true
            snack(R.string.SETTINGS_REACTION_STATUS_CHANGED)
            assertEquals(1, user().getInt(field))
        }
        // Turning reaction off and then leaving before the reply still stores 0.
        page.v<CompoundButton>(R.id.switch_setting_reaction).isChecked = false
        back()
        snack(R.string.SETTINGS_REACTION_STATUS_CHANGED)
        assertEquals(0, user().getInt("ng_reaction"))

        // Without a passport: no background, ad mode or download setting.
        page = row(open(), 1)
        // The controls are present for this user but disabled.
        for (id in listOf(R.id.button_setting_bg_image, R.id.switch_setting_ad_mode, R.id.switch_setting_download))
            assertFalse(page.v<View>(id).isEnabled)
    }

    @Test
    fun muteKeywordsMailAddressAndPasswordScreens() {
        val menu = open(StubClient.newUser("mailer", "m@example.com", "old secret"))
        val mute = row<SettingMuteFragment>(menu, 2)
        // The mute limit counts down from 100: the 12 characters of spoiler gore leave 88.
        mute.v<EditText>(R.id.edit_setting_mute).setText("spoiler gore")
        assertEquals("88", mute.v<TextView>(R.id.text_setting_mute_limit).text.toString())
        // The mute, address and password screens are left before their replies.
        save(mute)
        back()
        snack(R.string.update_mute_key_success)
        assertEquals("spoiler gore", user().getString("mute_keyword"))

        // Row 3 opens the mail section, where row 0 is the address screen and row 1 the password
        // screen.
        val mail = row<SettingMailFragment>(menu, 3)
        val address = row<SettingMailAddressFragment>(mail, 0)
        address.v<EditText>(R.id.edit_setting_mail_address).setText("new@example.com")
        save(address)
        back()
        snack(R.string.SETTINGS_MAILLOGIN_SEND_CONFIRMATION_MAIL)
        // The address is stored under new_email_address.
        assertEquals("new@example.com", user().getString("new_email_address"))
        // Reopening the address screen shows the stored new address at the end of its confirm
        // text.
        val confirm = row<SettingMailAddressFragment>(mail, 0).v<TextView>(R.id.text_setting_mail_address_confirm)
        assertTrue(confirm.text.endsWith("new@example.com"))
        back()

        val password = row<SettingMailPasswordFragment>(mail, 1)
        // Fills the three password fields, saves, leaves first if leave is set, and waits for the
        // snackbar res.
        fun change(current: String, new1: String, new2: String, res: Int, leave: Boolean = false) {
            password.v<EditText>(R.id.edit_setting_mail_password_current).setText(current)
            password.v<EditText>(R.id.edit_setting_mail_password_new).setText(new1)
            password.v<EditText>(R.id.edit_setting_mail_password_renew).setText(new2)
            save(password)
            if (leave) back()
            snack(res)
        }
        // Neither a mismatched new password nor a wrong current one changes the stored password.
        change("old secret", "new one", "new two", R.string.SETTINGS_MAILLOGIN_PASSWORDS_ARE_DIFFERENT)
        change("guess", "new one", "new one", R.string.SETTINGS_MAILLOGIN_PASSWORD_IS_WRONG)
        assertEquals("old secret", user().getString("password"))
        change("old secret", "new one", "new one", R.string.SETTINGS_MAILLOGIN_PASSWORD_CHANGED, leave = true)
        assertEquals("new one", user().getString("password"))
        // The new login cookie is kept.
        assertEquals(Common.POIPIKU_LK + "=" + user().getString("POIPIKU_LK"), app.poipikuCookie)
    }

    @Test
    fun accountScreenLogsOutOrDeletesAfterConfirming() {
        val lk = login()
        // Row 7 is the account screen. Logout clears the cookie and user id at once, with no
        // confirmation.
        click(row<SettingAccountFragment>(open(lk), 7), R.id.button_logout)
        assertEquals("", app.poipikuCookie)
        assertEquals(-1, app.poipikuUserId)

        // open(lk) logs the same user in again on a new activity.
        click(row<SettingAccountFragment>(open(lk), 7), R.id.button_reset)
        // Deleting needs the confirmation, and leaving right after the OK still completes it.
        dialog(R.string.SETTINGS_ACCOUNT_DELETEACCOUNT_MESSAGE, leave = true)
        snack(R.string.SETTINGS_RESET_IS_COMPLETE)
        // The stub marks a deleted user with user_id -1.
        assertEquals(-1, user().getInt("user_id"))
        assertEquals("", app.poipikuCookie)
    }

    @Test
    fun onePageSavesEachFieldAndOpensItsPages() {
        val menu = open()
        val page = row<SettingFragment>(menu, 9)
        val name = page.v<EditText>(R.id.setting_edit_change_name)
        // On this screen a short name also shows its warning, and the refusal comes as a dialog
        // instead of a snackbar.
        name.setText("ab")
        assertEquals(View.VISIBLE, page.v<View>(R.id.name_warning_text).visibility)
        click(page, R.id.setthing_button_change_name)
        dialog(R.string.name_change_warning)
        name.setText("one page")
        click(page, R.id.setthing_button_change_name)
        dialog(R.string.update_nickname_success)
        page.v<EditText>(R.id.editTextChangeInformation).setText("Hi")
        // 2 characters of 1000 leave 998.
        assertEquals("998", page.v<TextView>(R.id.limitWordCount).text.toString())
        click(page, R.id.changeInformationButton)
        dialog(R.string.update_profile_infor_success)
        page.v<EditText>(R.id.editmuitword).setText("cats")
        // The mute limit here is also 100: 4 characters leave 96.
        assertEquals("96", page.v<TextView>(R.id.muitwordcount).text.toString())
        click(page, R.id.changeMuitWord)
        dialog(R.string.update_mute_key_success)
        // The switch alone saves nothing. The changeactionstop button sends its state.
        page.v<CompoundButton>(R.id.switchactionchange).isChecked = true
        click(page, R.id.changeactionstop)
        dialog(R.string.update_ng_reaction_success)
        page.v<EditText>(R.id.editchangeemail).setText("one@example.com")
        click(page, R.id.buttonChangeEmail)
        dialog(R.string.update_email_success)
        val u = user()
        // All five fields are read from one copy of the record. ng_reaction is 1 because the
        // switch was on.
        assertEquals(listOf("one page", "Hi", "cats", 1, "one@example.com"),
            listOf("nickname", "profile", "mute_keyword", "ng_reaction", "new_email_address").map { u.get(it) })
        // Stop reactions off: the new state 0 is a success too.
        page.v<CompoundButton>(R.id.switchactionchange).isChecked = false
        click(page, R.id.changeactionstop)
        dialog(R.string.update_ng_reaction_success)
        assertEquals(0, user().getInt("ng_reaction"))
        // After the refresh, the pending-address notice shows because a new address was saved
        // above.
        refresh(page)
        waitUntil { page.v<View>(R.id.newemailwaitforauthentication).visibility == View.VISIBLE }

        // Each button opens a web page at its URL, and the preview link carries the user's id.
        val links = mapOf(R.id.howtouse to "https://poipiku.com/how_to_use.html", R.id.rule to "https://poipiku.com/terms.html",
            R.id.guideline to "https://poipiku.com/guideline.html", R.id.privacypolicy to "https://poipiku.com/privacy.html",
            R.id.info_twitter to "https://twitter.com/official",
            R.id.setting_preview_button to "https://poipiku.com/MyIllustListAppV.jsp?ID=$uid",
            R.id.twitterconnectionbutton to "https://poipiku.com/api/TokenFormTwitter.jsp")
        for ((button, link) in links) {
            click(page, button)
            assertEquals(link, url(shown<WebViewFragment>()))
            back()
        }
        // The contact form carries the same URL and UID post as the one in the help list.
        click(page, R.id.contact)
        val contact = shown<WebViewFragment>().requireArguments()
        assertEquals("https://poipiku.com/inquiry.html", contact.getString("url"))
        assertEquals("$uid", (contact.getSerializable("webfragment_post") as Map<*, *>)["UID"])

        // A section screen opened from the list afterwards shows what the one page saved.
        back()
        // Two pops return to the list, one from the last web page and one from the one-page
        // screen.
        back()
        // Row 0 of the list, then row 0 of the profile section, opens the name screen.
        val nameScreen = row<SettingProfileUserNameFragment>(row<SettingProfileFragment>(menu, 0), 0)
        assertEquals("one page", nameScreen.v<EditText>(R.id.edit_setting_profile_name).text.toString())
    }

    @Test
    fun onePageRegularTweetAndImagesOfATwitterUser() {
        // A user created with a linked account named tw_user, which the status text must show.
        val page = row<SettingFragment>(open(StubClient.newUser("tweeter", "t@example.com", "pw", false, "tw_user")), 9)
        assertTrue(page.v<TextView>(R.id.twitterconnectionstatus).text.contains("@tw_user"))
        page.v<CompoundButton>(R.id.switchdailytwitter).isChecked = true
        // Spinners are set by position. The property set in server makes the selection reach the
        // listener through layout.
        page.v<Spinner>(R.id.daylist).setSelection(3)
        page.v<Spinner>(R.id.timelist).setSelection(21)
        page.v<EditText>(R.id.edittwittercontent).setText("New work!")
        page.v<CompoundButton>(R.id.switchtwitterdailywithimage).isChecked = true
        click(page, R.id.changetwitterdailysetting)
        // The stored values trace the inputs: day position 3 is saved as tweet_day 2, time
        // position 21 as 21, and the image switch as 9.
        dialog(R.string.update_auto_tweet_success)
        val tweet = user().getJSONObject("twitter_link_info")
        assertEquals(listOf(2, 21, "New work!", 9), listOf("tweet_day", "tweet_time", "default_tweet_message",
            "tweet_with_thumbnail_enabled").map { tweet.get(it) })

        for ((upload, delete) in listOf(R.id.setting_upload_profile_button to R.id.setting_delete_profile_button,
                R.id.setting_upload_banner_button to R.id.setting_delete_banner_button)) {
            // The loop covers the icon and banner pairs. Each upload is checked and its delete
            // button waited for, then the image is deleted after confirming.
            val icon = upload == R.id.setting_upload_profile_button
            val field = if (icon) "profile_icon_file_id" else "profile_header_file_id"
            click(page, upload)
            pick()
            dialog(if (icon) R.string.update_profile_icon_success else R.string.update_profile_header_success)
            assertTrue(user().getInt(field) > 0)
            waitUntil { page.v<View>(delete).visibility == View.VISIBLE }
            click(page, delete)
            // Deleting shows a confirmation dialog and then a success dialog, and each one gets
            // its own OK.
            dialog(if (icon) R.string.reset_profile_icon_image else R.string.reset_profile_header_image)
            dialog(if (icon) R.string.reset_profile_icon_success else R.string.reset_profile_header_success)
            assertEquals(0, user().getInt(field))
            waitUntil { page.v<View>(delete).visibility == View.GONE }
        }
    }

    @Test
    fun onePageChangesPasswordAndDeletesTheAccountOnlyWhenChecked() {
        var page = row<SettingFragment>(open(StubClient.newUser("resetter", "r@example.com", "old")), 9)
        page.v<EditText>(R.id.editcurrentpassword).setText("old")
        page.v<EditText>(R.id.editnewpassword).setText("new")
        page.v<EditText>(R.id.editnewpasswordagain).setText("new")
        click(page, R.id.changepassword)
        dialog(R.string.update_password_success)
        assertEquals("new", user().getString("password"))
        // Changing the password here also clears the app's cookie, so the next step logs in with
        // the key now in the user record.
        assertEquals("", app.poipikuCookie)

        page = row(open(user().getString("POIPIKU_LK")), 9)
        // The delete button stays disabled until the checkbox is checked.
        assertFalse(page.v<View>(R.id.resetbutton).isEnabled)
        page.v<CompoundButton>(R.id.resetcheckbox).isChecked = true
        click(page, R.id.resetbutton)
        // A confirmation dialog comes first, then the success dialog.
        dialog(R.string.reset_confirm)
        dialog(R.string.reset_success)
        assertEquals(-1, user().getInt("user_id"))
        assertEquals("", app.poipikuCookie)
    }
}
