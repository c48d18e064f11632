/*
 * Shows and edits the signed-in user's account settings from one JSON object of settings, and
 * sends each change to its own web API endpoint. newInstance stores that JSON as a string
 * argument, onCreateView parses it, and updateFragmentData fills every widget from it and wires
 * every button; a pull-to-refresh fetches fresh JSON and runs updateFragmentData again on the same
 * view. Each update method builds a form map keyed by the user id, runs an AsyncHttpTask, reads
 * the integer "result" from the JSON reply and shows an OK dialog whose callback depends on the
 * outcome. Image uploads leave through a picker intent and come back through onActivityResult into
 * updateFile.
 */
package jp.elrofen.poipiku.setting

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder

import jp.elrofen.poipiku.Common
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.fragment.WebViewFragment
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.AsyncHttpTask.CallBackTask

import org.json.JSONObject

/**
 * mUserId is shared state: updateFragmentData sets it, and every request, the preview page, the
 * contact form and the ID label read it afterwards.
 */
class SettingFragment : Fragment() {
    /**
     * Limits for the remaining-character counters of the profile text, the mute keywords and the
     * tweet text. Each counter shows the limit minus the current length, so 30 characters of
     * profile text show 970, and the count can fall below zero.
     */
    private val MAX_INFO = 1000
    private val MAX_MUTE = 100
    private val MAX_TWEET = 100
    private val DEFAULT_PROFILE_ICON = "default_user.jpg"
    private val DEFAULT_HEADER_ICON = "default_transparency.gif"
    /**
     * Values for the MD field of resetProfileFile; they are internal so code outside the class can
     * pass them.
     */
    internal val MODE_PROFILE_ICON = 1
    internal val MODE_HEADER_ICON = 2
    /**
     * Stays -1 until updateFragmentData reads "user_id", so it must run before any request is
     * sent.
     */
    private var mUserId = -1
    /**
     * Inclusive bounds on nickname length, checked both by the live warning and by updateNickName
     * before it sends anything.
     */
    private var MIN_NAME_LENGTH = 3
    private var MAX_NAME_LENGTH = 16

    /**
     * Needs the JSONDATA argument that newInstance sets, because the string is parsed here without
     * a fallback.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.setting_fragment, container, false)
        val transaction = childFragmentManager.beginTransaction()
        // Pull-to-refresh starts reloadSetting and clears the indicator at once, so the spinner is
        // gone before the reply arrives; the widgets update later, when the reply comes in.
        view.findViewById<SwipeRefreshLayout>(R.id.setting_fragment)
            .let {
                it.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        reloadSetting()
                        it.isRefreshing = false
                    }
                })
            }
        // The argument JSON is the data from when the fragment was created; a refresh updates the
        // widgets but not this argument.
        updateFragmentData(view, JSONObject(arguments?.getString(JSONDATA)))
        transaction.commit()
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Fills every settings widget from jsonObj and attaches its listeners. reloadSetting calls it
     * again with fresh JSON on the same view, and the click listeners read their URLs from the
     * jsonObj captured in the call that set them. Widgets in the linked-account block are set up
     * only when "twitter_link_info" is present.
     */
    private fun updateFragmentData(view: View, jsonObj: JSONObject) {
        mUserId = jsonObj.getInt("user_id")
        // The nickname field shows a warning while its length is outside
        // MIN_NAME_LENGTH..MAX_NAME_LENGTH, and its button hands the text to updateNickName, which
        // checks the same range again.
        view.findViewById<EditText>(R.id.setting_edit_change_name)
            .let { editTextChangeName ->
                editTextChangeName.apply {
                    setText(jsonObj.getString("user_name"))
                    addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {}
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            // Empty text leaves the warning as it was. Length counts UTF-16 chars,
                            // so "ab" (2) shows the warning, "abc" (3) hides it, and 17 characters
                            // show it again.
                            val value = s.toString()
                            if (value.isNotEmpty()) {
                                if (value.count() !in MIN_NAME_LENGTH..MAX_NAME_LENGTH) {
                                    view.findViewById<TextView>(R.id.name_warning_text)
                                        .let { it.visibility = View.VISIBLE }
                                } else {
                                    view.findViewById<TextView>(R.id.name_warning_text)
                                        .let { it.visibility = View.GONE }
                                }
                            }
                        }
                    })
                }
                // Reads the field at click time, so the request carries what is typed then, not
                // the text loaded from the JSON.
                view.findViewById<Button>(R.id.setthing_button_change_name)
                    .let { buttonChangeName ->
                        buttonChangeName.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                updateNickName(editTextChangeName.text.toString())
                            }
                        })
                    }
            }
        // A URL ending in the default icon name means no custom icon, so the delete button is
        // hidden. Both branches load the same image and differ only in the delete button.
        if (jsonObj.getString("profile_icon_image_url").endsWith(DEFAULT_PROFILE_ICON)) {
            view.findViewById<ImageButton>(R.id.setting_delete_profile_button)
                .apply {
                    visibility = View.GONE
                }
            Glide.with(this)
                .asBitmap()
                .load("https:" + jsonObj.getString("profile_icon_image_url"))
                .into(view.findViewById<CircleImageView>(R.id.setting_profile_icon))
        } else {
            view.findViewById<ImageButton>(R.id.setting_delete_profile_button)
                .apply {
                    visibility = View.VISIBLE
                }
            Glide.with(this)
                .asBitmap()
                .load("https:" + jsonObj.getString("profile_icon_image_url"))
                .into(view.findViewById<CircleImageView>(R.id.setting_profile_icon))
        }
        // Request code 1003 must match the profile-icon branch of onActivityResult, which picks
        // the upload endpoint.
        view.findViewById<ImageButton>(R.id.setting_upload_profile_button)
            .let {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        showSelectImageView(1003)
                    }
                })
            }
        // Deleting the icon is left to ProfileDeleteClickListener, which is given this fragment.
        view.findViewById<ImageButton>(R.id.setting_delete_profile_button)
            .let {
                it.setOnClickListener(ProfileDeleteClickListener(this))
            }
        // A default header hides both the image and its delete button and clears any drawable left
        // from an earlier fill, so a reload after deletion does not keep showing the old banner.
        view.findViewById<ImageView>(R.id.setting_header_imageview)
            .let { header_imageview ->
                if (jsonObj.getString("profile_header_image_url").endsWith(DEFAULT_HEADER_ICON)) {
                    view.findViewById<ImageButton>(R.id.setting_delete_banner_button)
                        .apply { visibility = View.GONE }
                    header_imageview.apply {
                        visibility = View.GONE
                        setImageDrawable(null)
                    }
                } else {
                    view.findViewById<ImageButton>(R.id.setting_delete_banner_button)
                        .apply { visibility = View.VISIBLE }
                    header_imageview.apply {
                        visibility = View.VISIBLE
                        // Header images go through Picasso with the same "https:" prefix used for
                        // the icon.
                        Picasso.get().load("https:" + jsonObj.getString("profile_header_image_url"))
                            .into(header_imageview)
                    }
                }
            }
        view.findViewById<ImageButton>(R.id.setting_upload_banner_button)
            .let {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        showSelectImageView(Common.RESULT_SELECT_HEADER_IMAGEFILE)
                    }
                })
            }
        view.findViewById<ImageButton>(R.id.setting_delete_banner_button)
            .let {
                it.setOnClickListener(BannerDeleteClickListener(this))
            }
        // The preview page is opened in a WebViewFragment through MainActivity, with the user id
        // in its query string; nothing happens when the fragment has no activity.
        view.findViewById<Button>(R.id.setting_preview_button)
            .let {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val url = "https://poipiku.com/MyIllustListAppV.jsp?ID=${mUserId}"
                        val main = activity as MainActivity?
                        main?.addFragment(WebViewFragment.newInstance(url))
                    }
                })
            }

        // Profile text: filled from "profile_message", saved by its button, with a counter of
        // characters left before MAX_INFO.
        view.findViewById<EditText>(R.id.editTextChangeInformation)
            .let { editChangeProfile ->
                editChangeProfile.apply {
                    setText(jsonObj.getString("profile_message"))
                }
                view.findViewById<Button>(R.id.changeInformationButton)
                    .let { changeInforButton ->
                        changeInforButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                updateProfileInfor(editChangeProfile.text.toString());
                            }
                        })

                    }
                // Sets the counter once from the loaded text, because the watcher below only fires
                // on later edits.
                view.findViewById<TextView>(R.id.limitWordCount).apply {
                    text = (MAX_INFO - editChangeProfile.length()).toString()
                }
                // Counts down on every edit. For example, 1,005 characters show -5; input is not
                // cut here.
                editChangeProfile.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                        view.findViewById<TextView>(R.id.limitWordCount).apply {
                            text = (MAX_INFO - p0.length).toString()
                        }
                    }

                    override fun afterTextChanged(p0: Editable) {}
                    override fun beforeTextChanged(
                        p0: CharSequence,
                        p1: Int,
                        p2: Int,
                        p3: Int
                    ) {
                    }
                })
            }

        // Mute keywords follow the same pattern as the profile text, with MAX_MUTE as the counter
        // base.
        view.findViewById<EditText>(R.id.editmuitword)
            .let { editMuitword ->
                editMuitword.apply {
                    setText(jsonObj.getString("mute_keyword"))
                }
                view.findViewById<Button>(R.id.changeMuitWord)
                    .let { changeMuitWord ->
                        changeMuitWord.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                updateMuteKeyword(editMuitword.text.toString());
                            }
                        })

                    }
                // Initial counter from the loaded keywords, for the same reason as the profile
                // counter.
                view.findViewById<TextView>(R.id.muitwordcount).apply {
                    text = (MAX_MUTE - editMuitword.length()).toString()
                }
                editMuitword.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                        view.findViewById<TextView>(R.id.muitwordcount).apply {
                            text = (MAX_MUTE - p0.length).toString()
                        }
                    }

                    override fun afterTextChanged(p0: Editable) {}
                    override fun beforeTextChanged(
                        p0: CharSequence,
                        p1: Int,
                        p2: Int,
                        p3: Int
                    ) {
                    }
                })
            }

        // The reaction switch is only read when its button is pressed; toggling it alone sends
        // nothing.
        view.findViewById<Switch>(R.id.switchactionchange)
            .let { switchActionChange ->
                switchActionChange.apply {
                    // "ng_reaction" comes as a string that must hold an integer; only 1 turns the
                    // switch on, and a non-numeric value makes parseInt throw.
                    isChecked = Integer.parseInt(jsonObj.getString("ng_reaction")) == 1
                }
                // Saves the switch state as "1" or "0", the same encoding used on load.
                view.findViewById<Button>(R.id.changeactionstop).let { changeActionStop ->
                    changeActionStop.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            updateNgReaction(if (switchActionChange.isChecked) "1" else "0")
                        }
                    })
                }
            }
        // Linking an account is done in a web page opened in a WebViewFragment; this screen only
        // shows the result after a refresh.
        view.findViewById<Button>(R.id.twitterconnectionbutton)
            .let {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val main = activity as MainActivity?
                        main?.addFragment(WebViewFragment.newInstance("https://poipiku.com/api/TokenFormTwitter.jsp"))

                    }
                })
            }

        // org.json's getString returns "null" for a JSON null, so this text compare detects an
        // unlinked account before getJSONObject would throw.
        val twitterInfo = jsonObj.getString("twitter_link_info")
        // Unlinked: the block of scheduled-tweet controls is hidden and only the status label
        // changes; none of those controls get listeners in this case.
        if (twitterInfo == "null") {
            view.findViewById<RelativeLayout>(R.id.twitterconnectionafter).apply {
                visibility = View.GONE
            }
            view.findViewById<TextView>(R.id.twitterconnectionstatus).apply {
                text = "[未連携]"
            }
        } else {
            view.findViewById<RelativeLayout>(R.id.twitterconnectionafter).apply {
                visibility = View.VISIBLE
            }
            val twitterInfoJson = jsonObj.getJSONObject("twitter_link_info")
            // The status is built as HTML with a link to the account page; LinkMovementMethod
            // makes that link clickable inside the TextView.
            view.findViewById<TextView>(R.id.twitterconnectionstatus).apply {
                text =
                    Html.fromHtml("<b>[連携中:</b><a href=\"https://twitter.com/${twitterInfoJson.getString("twitter_account_name")}\">@${twitterInfoJson.getString("twitter_account_name")}</a><b>]</b>")
                movementMethod = LinkMovementMethod.getInstance()
                setLinkTextColor(Color.BLUE)
            }
            val spinnerDay = view.findViewById<Spinner>(R.id.daylist)
            val spinnerTime = view.findViewById<Spinner>(R.id.timelist)
            val editTwitterContent = view.findViewById<EditText>(R.id.edittwittercontent)
            val switchDialyTwitterWithImage =
                view.findViewById<Switch>(R.id.switchtwitterdailywithimage)
            val switchDialyTwitter = view.findViewById<Switch>(R.id.switchdailytwitter)
            // Daily tweeting counts as on when either stored day or time differs from -1; the
            // dependent controls are enabled to match the switch.
            switchDialyTwitter.apply {
                isChecked =
                    (twitterInfoJson.getInt("tweet_day") != -1 || twitterInfoJson.getInt("tweet_time") != -1)
                spinnerDay.isEnabled = isChecked
                spinnerTime.isEnabled = isChecked
                editTwitterContent.isEnabled = isChecked
                switchDialyTwitterWithImage.isEnabled = isChecked
            }
            // Later toggles go to DailyTwitterCheckedListener, which is given the same four
            // controls that were enabled or disabled above.
            switchDialyTwitter.setOnCheckedChangeListener(
                DailyTwitterCheckedListener(
                    spinnerDay,
                    switchDialyTwitter,
                    spinnerTime,
                    editTwitterContent,
                    switchDialyTwitterWithImage
                )
            )

            // Day choices come from R.array.day_list; context!! requires the fragment to be
            // attached while this runs.
            val adapterDay = ArrayAdapter.createFromResource(
                context!!,
                R.array.day_list,
                android.R.layout.simple_spinner_item
            )
            adapterDay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerDay.adapter = adapterDay
            spinnerDay.onItemSelectedListener = DaySelectedListener(adapterDay as ArrayAdapter<Any?>, spinnerDay)
            // A stored value of -1 selects the first entry. Any other value is shown one position
            // further, the inverse of the save below, which sends the position minus one; so
            // value + 1 must be a valid index into R.array.day_list.
            spinnerDay.setSelection(
                if (twitterInfoJson.getInt("tweet_day") == -1) 0 else twitterInfoJson.getInt(
                    "tweet_day"
                ) + 1
            )
            // Time choices come from R.array.time_list and, unlike days, are used with no offset.
            val adapterTime = ArrayAdapter.createFromResource(
                context!!,
                R.array.time_list,
                android.R.layout.simple_spinner_item
            )
            adapterTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerTime.adapter = adapterTime
            spinnerTime.onItemSelectedListener = TimeSelectedListener(adapterTime as ArrayAdapter<Any?>, spinnerTime)
            // A stored time of -1 and a stored time of 0 both select the first entry; any other
            // value is used as the index directly, so it must be below the size of
            // R.array.time_list.
            spinnerTime.setSelection(
                if (twitterInfoJson.getInt("tweet_time") == -1) 0 else twitterInfoJson.getInt(
                    "tweet_time"
                )
            )
            editTwitterContent.apply {
                setText(twitterInfoJson.getString("default_tweet_message"))

            }
            // Counts down from MAX_TWEET on each edit of the tweet text; the initial value is set
            // just below.
            editTwitterContent.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                    view.findViewById<TextView>(R.id.twittercontentlength).apply {
                        text = (MAX_TWEET - p0.length).toString()
                    }
                }

                override fun afterTextChanged(p0: Editable) {}
                override fun beforeTextChanged(
                    p0: CharSequence,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }
            })
            view.findViewById<TextView>(R.id.twittercontentlength).apply {
                text = (MAX_TWEET - editTwitterContent.length()).toString()
            }
            // The thumbnail switch is on only when the stored value is 9, and saving sends 9 or 0
            // back, so any other stored value loads as off.
            switchDialyTwitterWithImage.isChecked =
                twitterInfoJson.getInt("tweet_with_thumbnail_enabled") == 9

            view.findViewById<Button>(R.id.changetwitterdailysetting).let { changeTwitterDailySetting ->
                changeTwitterDailySetting.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Switch off sends -1 for both day and time, which the load code above
                        // reads back as off. Switch on with day position 3 sends 2, and a stored 2
                        // selects position 3 again.
                        val spinnerPosition = if (switchDialyTwitter.isChecked) {
                            spinnerDay.selectedItemPosition - 1
                        } else {
                            -1
                        }
                        val spinnerTimePosition = if (switchDialyTwitter.isChecked) {
                            spinnerTime.selectedItemPosition
                        } else {
                            -1
                        }
                        // All four schedule values go in one request, so a change to the text
                        // alone still sends the current day, time and thumbnail choice.
                        updateAutoTweet(
                            spinnerPosition,
                            spinnerTimePosition,
                            editTwitterContent.text.toString(),
                            if (switchDialyTwitterWithImage.isChecked) 9 else 0
                        )
                    }
                })
            }
        }
        // The email field's button sends the typed address to updateEmail.
        view.findViewById<EditText>(R.id.editchangeemail)
            .let { editChangeEmail ->
                editChangeEmail.apply {
                    setText(jsonObj.getString("email_address"))
                }
                view.findViewById<Button>(R.id.buttonChangeEmail)
                    .let { changeemail ->
                        changeemail.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                updateEmail(editChangeEmail.text.toString())
                            }
                        })

                    }
            }
        // A non-empty "new_email_address" means a change is waiting for confirmation; the notice
        // shows the resource text followed by that address.
        val newEmail = jsonObj.getString("new_email_address")
        if (newEmail == "") {
            view.findViewById<TextView>(R.id.newemailwaitforauthentication).apply {
                visibility = View.GONE
            }
        } else {
            view.findViewById<TextView>(R.id.newemailwaitforauthentication).apply {
                visibility = View.VISIBLE
                text = getString(R.string.new_email_wait_authentication) + newEmail
            }
        }
        // Reads all three password fields at click time and sends them as they are; nothing is
        // compared on this side.
        view.findViewById<Button>(R.id.changepassword).let { changepassword ->
            changepassword.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    updatePassword(
                        view.findViewById<EditText>(R.id.editcurrentpassword).text.toString(),
                        view.findViewById<EditText>(R.id.editnewpassword).text.toString(),
                        view.findViewById<EditText>(R.id.editnewpasswordagain).text.toString()
                    )
                }
            })
        }
        // The reset button starts out enabled only if the checkbox is already checked; later
        // changes go to ResetCheckedListener, which is given the whole view.
        view.findViewById<Button>(R.id.resetbutton)
            .let { reset ->
                reset.isEnabled = view.findViewById<CheckBox>(R.id.resetcheckbox).isChecked()
                view.findViewById<CheckBox>(R.id.resetcheckbox)
                    .setOnCheckedChangeListener(ResetCheckedListener(view))
            }
        // Pressing reset only opens a confirmation dialog with a Cancel button; the OK path goes
        // to ResetConfirmCallback.
        view.findViewById<Button>(R.id.resetbutton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showDialog(getString(R.string.reset_confirm), ResetConfirmCallback(this@SettingFragment), true)
            }
        })

        // The underline flag is OR-ed into the existing paint flags so the other flags stay set.
        view.findViewById<Button>(R.id.howtouse).let { howToUseButton ->
            howToUseButton.setPaintFlags(howToUseButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            howToUseButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The JSON holds a path, and the site origin is put in front before opening
                    // it; the terms, guidelines and privacy links below work the same way.
                    val url = jsonObj.getString("how_to_use")
                    val main = activity as MainActivity?
                    main?.addFragment(WebViewFragment.newInstance("https://poipiku.com" + url))
                }
            })
        }
        view.findViewById<Button>(R.id.rule).let { ruleButton ->
            ruleButton.setPaintFlags(ruleButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            ruleButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val url = jsonObj.getString("terms_of_service_url")
                    val main = activity as MainActivity?
                    main?.addFragment(WebViewFragment.newInstance("https://poipiku.com" + url))
                }
            })
        }
        view.findViewById<Button>(R.id.guideline).let { guidelineButton ->
            guidelineButton.setPaintFlags(guidelineButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            guidelineButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val url = jsonObj.getString("guidelines_url")
                    val main = activity as MainActivity?
                    main?.addFragment(WebViewFragment.newInstance("https://poipiku.com" + url))
                }
            })
        }
        view.findViewById<Button>(R.id.privacypolicy).let { privacyButton ->
            privacyButton.setPaintFlags(privacyButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            privacyButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val url = jsonObj.getString("privacy_policy_url")
                    val main = activity as MainActivity?
                    main?.addFragment(WebViewFragment.newInstance("https://poipiku.com" + url))
                }
            })
        }
        // This link is opened as it comes from the JSON, with no origin added.
        view.findViewById<Button>(R.id.info_twitter).let { twitterInfoButton ->
            twitterInfoButton.setPaintFlags(twitterInfoButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            twitterInfoButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Read at click time from the captured JSON, so a missing key throws when the
                    // button is pressed, not when the screen is built.
                    val url = jsonObj.getString("official_twitter_url")
                    val main = activity as MainActivity?
                    main?.addFragment(WebViewFragment.newInstance(url))
                }
            })
        }
        // The contact form is opened as a WebViewFragment with a form body and a Referer header.
        view.findViewById<Button>(R.id.contact).let { contactButton ->
            contactButton.setPaintFlags(contactButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            contactButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // optJSONObject yields null for a missing or null "twitter_link_info", and the
                    // fallback gives an empty account name, so unlinked users can still open the
                    // form.
                    val twitterInfoJson = jsonObj.optJSONObject("twitter_link_info") ?: JSONObject().put("twitter_account_name", "")
                    val data_body: HashMap<String, String> =
                        hashMapOf("SRV" to "Poipiku")
                    data_body.put("EMAIL", jsonObj.getString("email_address"))
                    data_body.put("NNAME", jsonObj.getString("user_name"))
                    data_body.put("TWNAME", twitterInfoJson.getString("twitter_account_name"))
                    data_body.put("UID", mUserId.toString())
                    data_body.put("RET", "myurlscheme://inquireBack")
                    val dataHeaderMap: HashMap<String, String> =
                        hashMapOf("Referer" to "https://poipiku.com/MyEditSettingPcV.jsp")
                    // Without an "inquiry_url", whether the key is missing or null, the click does
                    // nothing.
                    if (!jsonObj.isNull("inquiry_url")) {
                        val url = jsonObj.getString("inquiry_url")
                        val main = activity as MainActivity?
                        main?.addFragment(
                            WebViewFragment.newInstance(
                                url,
                                data_body,
                                dataHeaderMap
                            )
                        )
                    }
                }
            })
        }
        view.findViewById<TextView>(R.id.text_version_id).apply {
            text = "Version：232"
        }
        // Shows the id read from the JSON, or -1 if updateFragmentData never got that far.
        view.findViewById<TextView>(R.id.text_user_id).apply {
            text = "ID：${mUserId}"
        }
        // Logout is handed to MainActivity; nothing is done when the fragment has no activity.
        view.findViewById<Button>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val main = activity as MainActivity?
                main?.logout()
            }
        })
    }

    /**
     * Adds the fragment on top of R.id.content rather than replacing it, and puts the transaction
     * on the back stack so Back removes it; the back stack name is the fragment's tag, which is
     * null for a fragment not yet added.
     */
    private fun changeFragment(fragment: Fragment) {
        (activity as MainActivity?)?.supportFragmentManager?.beginTransaction()?.apply {
            add(R.id.content, fragment)
            addToBackStack(fragment.tag)
            commit()
        }
    }

    /**
     * Checks the length first and sends nothing when it is outside the allowed range. The server
     * reply counts as success for any "result" of 0 or more, while most other updates here need a
     * value above 0.
     */
    private fun updateNickName(nickName: String) {
        val main = activity as MainActivity?
        val updateUrl = "https://poipiku.com/api/UpdateNickNameF.jsp"
        val data_body: HashMap<String, String> = hashMapOf("ID" to mUserId.toString())
        data_body.put("NN", nickName)
        // For example, a 2-character name goes to the warning branch and no request is made; 3 to
        // 16 characters are sent.
        when (nickName.count()) {
            in MIN_NAME_LENGTH..MAX_NAME_LENGTH -> {
                AsyncHttpTask(updateUrl, data_body, main, object : CallBackTask() {
                    override fun CallBack(result: String?) {
                        super.CallBack(result)
                        try {
                            result.let {
                                JSONObject(it).let {
                                    // A "result" of -1 or lower shows the error dialog with
                                    // NickNameErrorCallback.
                                    if (it.getInt("result") > -1) {
                                        showDialog(
                                            getString(R.string.update_nickname_success),
                                            NickNameSuccessCallback,
                                            false
                                        )
                                    } else {
                                        showDialog(
                                            getString(R.string.update_nickname_error),
                                            NickNameErrorCallback,
                                            false
                                        )
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A reply that cannot be parsed or has no integer "result" ends here
                            // and shows the same error text with a separate callback.
                            e.printStackTrace()
                            showDialog(
                                getString(R.string.update_nickname_error),
                                NickNameExceptionCallback,
                                false
                            )
                        }
                    }
                }).execute()
            }
            else -> {
                showDialog(
                    getString(R.string.name_change_warning),
                    NameChangeWarningCallback,
                    false
                )
            }
        }
    }


    /**
     * Sends the profile text under "DES" with the id under "ID"; only a "result" above 0 counts as
     * success.
     */
    private fun updateProfileInfor(infor: String) {
        val main = activity as MainActivity?
        val data_body: HashMap<String, String> = hashMapOf("ID" to mUserId.toString())
        data_body.put("DES", infor)
        val updateUrl = "https://poipiku.com/api/UpdateProfileTxtF.jsp"
        AsyncHttpTask(updateUrl, data_body, main, object : CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)
                try {
                    result.let {
                        JSONObject(it).let {
                            // Zero is treated as failure here.
                            if (it.getInt("result") > 0) {
                                showDialog(
                                    getString(R.string.update_profile_infor_success),
                                    ProfileInforSuccessCallback,
                                    false
                                )
                            } else {
                                showDialog(
                                    getString(R.string.update_profile_infor_error),
                                    ProfileInforErrorCallback,
                                    false
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog(
                        getString(R.string.update_profile_infor_error),
                        ProfileInforExceptionCallback,
                        false
                    )
                }
            }
        }).execute()
    }

    private fun updateMuteKeyword(nuteKeyword: String) {
        // This endpoint takes the id under "UID", not "ID", and the keywords under "DES".
        val main = activity as MainActivity?
        val data_body: HashMap<String, String> = hashMapOf("UID" to mUserId.toString())
        data_body.put("DES", nuteKeyword)
        val updateUrl = "https://poipiku.com/api/UpdateMuteKeywordF.jsp"
        AsyncHttpTask(updateUrl, data_body, main, object : CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)
                try {
                    result.let {
                        JSONObject(it).let {
                            if (it.getInt("result") > 0) {
                                showDialog(
                                    getString(R.string.update_mute_key_success),
                                    MuteKeywordSuccessCallback,
                                    false
                                )
                            } else {
                                showDialog(
                                    getString(R.string.update_mute_key_error),
                                    MuteKeywordErrorCallback,
                                    false
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog(
                        getString(R.string.update_mute_key_error),
                        MuteKeywordExceptionCallback,
                        false
                    )
                }
            }
        }).execute()
    }

    /**
     * Sends the switch value "1" or "0" under "MID"; any "result" of 0 or more counts as success.
     */
    private fun updateNgReaction(reaction: String) {
        val main = activity as MainActivity?
        val data_body: HashMap<String, String> = hashMapOf("UID" to mUserId.toString())
        data_body.put("MID", reaction)
        val updateUrl = "https://poipiku.com/api/UpdateNgReactionF.jsp"
        AsyncHttpTask(updateUrl, data_body, main, object : CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)
                try {
                    result.let {
                        JSONObject(it).let {
                            // Unlike the profile and mute updates, a "result" of exactly 0 is a
                            // success.
                            if (it.getInt("result") >= 0) {
                                showDialog(
                                    getString(R.string.update_ng_reaction_success),
                                    NgReactionSuccessCallback,
                                    false
                                )
                            } else {
                                showDialog(
                                    getString(R.string.update_ng_reaction_error),
                                    NgReactionErrorCallback,
                                    false
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog(
                        getString(R.string.update_ng_reaction_error),
                        NgReactionExceptionCallback,
                        false
                    )
                }
            }
        }).execute()
    }

    /**
     * Takes the values already mapped by the save button: day index with -1 for off, time index
     * with -1 for off, the tweet text, and 9 or 0 for the thumbnail.
     */
    private fun updateAutoTweet(
        autoTweetWeekDay: Int,
        autoTweetTime: Int,
        strAutoTweetTxt: String,
        autoTweetThumbNum: Int
    ) {
        val main = activity as MainActivity?
        val data_body: HashMap<String, String> = hashMapOf("ID" to mUserId.toString())
        // Each number is sent as its decimal string, so off is sent as "-1".
        data_body.put("AW", autoTweetWeekDay.toString())
        data_body.put("AT", autoTweetTime.toString())
        data_body.put("AD", strAutoTweetTxt)
        data_body.put("ATN", autoTweetThumbNum.toString())
        val updateUrl = "https://poipiku.com/api/UpdateAutoTweetF.jsp"
        AsyncHttpTask(updateUrl, data_body, main, object : CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)
                try {
                    result.let {
                        JSONObject(it).let {
                            if (it.getInt("result") > 0) {
                                showDialog(
                                    getString(R.string.update_auto_tweet_success),
                                    AutoTweetSuccessCallback,
                                    false
                                )
                            } else {
                                showDialog(
                                    getString(R.string.update_auto_tweet_error),
                                    AutoTweetErrorCallback,
                                    false
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog(
                        getString(R.string.update_auto_tweet_error),
                        AutoTweetExceptionCallback,
                        false
                    )
                }
            }
        }).execute()
    }

    /**
     * Sends the address under "EM"; only a "result" above 0 counts as success.
     */
    private fun updateEmail(email: String) {
        val main = activity as MainActivity?
        val data_body: HashMap<String, String> = hashMapOf("ID" to mUserId.toString())
        data_body.put("EM", email)
        val updateUrl = "https://poipiku.com/api/UpdateEmailAddressF.jsp"
        AsyncHttpTask(updateUrl, data_body, main, object : CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)
                try {
                    result.let {
                        JSONObject(it).let {
                            if (it.getInt("result") > 0) {
                                showDialog(
                                    getString(R.string.update_email_success),
                                    EmailSuccessCallback,
                                    false
                                )
                            } else {
                                showDialog(
                                    getString(R.string.update_email_error),
                                    EmailErrorCallback,
                                    false
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog(getString(R.string.update_email_error), EmailExceptionCallback, false)
                }
            }
        }).execute()
    }

    /**
     * Sends the current password and the new one twice; the reply is handled by
     * PasswordUpdateCallback, which is given this fragment and the activity.
     */
    private fun updatePassword(
        passwordOld: String,
        passwordNew: String,
        passwordNewAgain: String
    ) {
        val main = activity as MainActivity?
        val data_body: HashMap<String, String> = hashMapOf("ID" to mUserId.toString())
        data_body.put("PW", passwordOld)
        data_body.put("PW1", passwordNew)
        data_body.put("PW2", passwordNewAgain)
        val updateUrl = "https://poipiku.com/api/UpdatePasswordF.jsp"
        // The activity may be null here and is passed to the task as it is.
        AsyncHttpTask(
            updateUrl, data_body, main, PasswordUpdateCallback(this, main)
        ).execute()
    }

    /**
     * Posts only the user id; the reply goes to ResetCallback. It is internal so that the
     * confirmation path can call it.
     */
    internal fun reset() {
        val main = activity as MainActivity?
        val data_body: HashMap<String, String> = hashMapOf("ID" to mUserId.toString())
        AsyncHttpTask(
            "https://poipiku.com/api/DeleteUserF.jsp", data_body, main,
            ResetCallback(this, main)
        ).execute()
    }

    /**
     * Opens the system picker for any openable image; resultCode is used as the request code that
     * onActivityResult branches on.
     */
    private fun showSelectImageView(resultCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        // When this fragment is nested, the picker is launched through the parent fragment, so its
        // result is delivered to the parent's onActivityResult.
        val parentFragment = parentFragment
        if (parentFragment != null) {
            parentFragment.startActivityForResult(intent, resultCode)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_change)
        } else {
            startActivityForResult(intent, resultCode)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_change)
        }
    }

    /**
     * Fetches the settings again with a GET carrying the user id, then refills the same view; a
     * failed request or parse only prints the stack trace.
     */
    fun reloadSetting() {
        val main = activity as MainActivity?
        val data: HashMap<String, String> = HashMap()
        data.put("ID", mUserId.toString())
        val settingUrl = "https://poipiku.com/api/MyEditSettingF.jsp"
        // The reply is handled on the task's callback, which may run after the view is gone.
        AsyncHttpTask(settingUrl, data, main, object : CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)
                try {
                    result.let {
                        // If the view is gone by then, view!! throws inside the try and the reply
                        // is dropped after the stack trace is printed.
                        updateFragmentData(view!!, JSONObject(it))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, "GET").execute()
    }

    /**
     * Sends the mode under "MD" with a GET; ResetProfileFileCallback is given the same mode so it
     * can tell which image was reset.
     */
    internal fun resetProfileFile(mode: Int) {
        val main = activity as MainActivity?
        val data_body: HashMap<String, String> = hashMapOf("ID" to mUserId.toString())
        data_body.put("MD", mode.toString())
        AsyncHttpTask("https://poipiku.com/api/ResetProfileFileF.jsp", data_body, main,
            ResetProfileFileCallback(this, mode), "GET"
        ).execute()
    }

    /**
     * Every result message goes through here. okCallback is wrapped in DialogOkListener for the OK
     * button; context!! requires the fragment to be attached when the reply arrives.
     */
    internal fun showDialog(
        message: String,
        okCallback: () -> Unit,
        hasCancelButton: Boolean
    ) {
        val alertDialog = AlertDialog.Builder(context!!)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton("OK", DialogOkListener(okCallback))
        // A null listener on Cancel just dismisses the dialog.
        if (hasCancelButton) alertDialog.setNegativeButton("Cancel", null)
        alertDialog.create().show()
    }

    /**
     * Reads the whole picked image into memory, Base64-encodes it, URL-encodes that text and posts
     * it under "DATA" with the id under "UID"; the callback is given both messages so it can show
     * either one.
     */
    private fun updateFile(imageUri: Uri, apiUrl: String, successMsg: String, errorMsg: String) {
        val main = activity as MainActivity?
        val inputStream: InputStream = context?.contentResolver?.openInputStream(imageUri)!!
        // The stream is read in 1024-byte chunks until read returns 0 or -1, and use closes it
        // even if reading throws.
        val bos = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len: Int
        inputStream.use {
            while (inputStream.read(buffer, 0, buffer.size).also { len = it } > 0) {
                bos.write(buffer, 0, len)
            }
        }
        // NO_WRAP keeps the encoded data free of line breaks.
        val imageFile = Base64.encodeToString(
            bos.toByteArray(),  //１行で編集
            Base64.NO_WRAP
        )
        val data_body: HashMap<String, String> = hashMapOf("UID" to mUserId.toString())
        // Base64 output can contain '+', '/' and '=', which the URL encoding escapes before the
        // value goes into the form body.
        data_body.put("DATA", URLEncoder.encode(imageFile, "UTF-8"))
        AsyncHttpTask(apiUrl, data_body, main, UpdateFileCallback(
            this,
            successMsg,
            errorMsg
        )).execute()
    }

    /**
     * Handles only the two picker request codes and only RESULT_OK; a cancelled pick does nothing.
     * Each branch differs only in endpoint and messages.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1003 is the request code that the profile-icon upload button passes to
        // showSelectImageView.
        if (requestCode == 1003) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    var uri: Uri? = null
                    if (data != null) {
                        uri = data.data
                    }
                    val success_msg = getString(R.string.update_profile_icon_success)
                    val error_msg = getString(R.string.update_profile_icon_error)
                    // uri!! throws when a RESULT_OK comes back with no data or no URI.
                    updateFile(
                        uri!!,
                        "https://poipiku.com/api/UpdateProfileFileF.jsp",
                        success_msg,
                        error_msg
                    )
                }
            }
        } else if (requestCode == Common.RESULT_SELECT_HEADER_IMAGEFILE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    var uri: Uri? = null
                    if (data != null) {
                        uri = data.data
                    }
                    val success_msg = getString(R.string.update_profile_header_success)
                    val error_msg = getString(R.string.update_profile_header_error)
                    updateFile(
                        uri!!,
                        "https://poipiku.com/api/UpdateProfileHeaderFileF.jsp",
                        success_msg,
                        error_msg
                    )
                }
            }
        }
    }

    /**
     * Hides the profile-setting menu item while this screen is shown; setHasOptionsMenu(true) in
     * onCreateView is what makes this callback run.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.menu_profile_setting)?.apply {
            isVisible = false
        }
    }

    /**
     * JSONDATA is the argument key shared by newInstance and onCreateView.
     */
    companion object {
        const val JSONDATA = "json"

        /**
         * Stores the JSON as a string because a Bundle cannot hold a JSONObject; onCreateView
         * parses it back.
         */
        fun newInstance(json: JSONObject) =
            SettingFragment().apply {
                arguments = Bundle().apply {
                    putString(JSONDATA, json.toString())
                }
            }
    }
}
