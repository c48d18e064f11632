/*
 * Holds a user's account settings as a view model. settingJson takes a server JSON object, keeps
 * it and passes it to initData, which copies each key into a public field and hands the nested
 * twitter_link_info object to TwitterLinkInfo.init. Until settingJson is called, every field keeps
 * its default, so userId stays -1.
 */
package jp.elrofen.poipiku.setting

import androidx.lifecycle.ViewModel

import org.json.JSONException
import org.json.JSONObject

class MyEditSettingData : ViewModel() {
    /**
     * Stays -1 until initData reads user_id, and the account deletion request sends this value as
     * UID.
     */
    var userId = -1
    var passport_id = 0

    var userName = ""
    var profileMessage = ""
    var muteKeyword = ""

    var profileIconImageUrl = ""
    var profileHeaderImageUrl = ""
    var profileBgImageUrl = ""

    /**
     * Set first from passport_id and then overwritten by premiun_id, so it keeps the passport_id
     * value only when parsing stops between those two reads.
     */
    var premiunId = 0
    var adMode = false
    var download = false
    var stopReaction = false

    var emailAddress = ""
    var emailAddressConfirmed = false
    var newEmailAddress = ""

    var termsOfServiceUrl = ""
    var guidelinesUrl = ""
    var privacyPolicyUrl = ""
    var infoAccountUrl = ""
    var officialTwitterUrl = ""
    var howToUseUrl = ""
    var inquiryUrl = ""

    var twitterLinkInfo = TwitterLinkInfo()

    private var mSettingJson: JSONObject = JSONObject()

    /**
     * Filled from the nested twitter_link_info object, and defaults such as tweetHour 19 remain
     * until init reads that key.
     */
    class TwitterLinkInfo {
        var connectionStatus: Boolean = false
        var twitterAccountName : String = ""
        var tweetRegularlyEnabled : Boolean = false
        var tweetDay : Int = 0
        var tweetHour : Int = 19
        var defaultTweetMessage : String = ""
        var tweetWithThumbnailEnabled : Int = 0

        @Throws(JSONException::class)
        fun init(jsonData: JSONObject) {
            twitterAccountName =
                jsonData.getString("twitter_account_name")
                ?: ""
            tweetRegularlyEnabled = jsonData.getBoolean("tweet_regularly_enabled")
            tweetDay = jsonData.getInt("tweet_day")
            tweetHour = jsonData.getInt("tweet_time")
            defaultTweetMessage =
                jsonData.getString("default_tweet_message")
                ?: ""
            tweetWithThumbnailEnabled =
                jsonData.getInt("tweet_with_thumbnail_enabled")
            // connectionStatus is derived, not read: a non-empty account name sets it to true, and
            // an empty name leaves it as it was.
            if (twitterAccountName != "") {
                connectionStatus = true
            }
        }
    }

    fun settingJson(item: JSONObject) {
        mSettingJson = item
        initData(item)
    }

    /**
     * Keys are read in a fixed order inside one try block. A missing or mistyped key throws, and
     * the exception is only printed, so fields read before it are already updated while later ones
     * keep their earlier values.
     */
    private fun initData(jsonData: JSONObject) {
        try {
            userId = jsonData.getInt("user_id")
            passport_id = jsonData.getInt("passport_id")
            premiunId = jsonData.getInt("passport_id")

            userName = jsonData.getString("user_name")?:""
            profileIconImageUrl = jsonData.getString("profile_icon_image_url")?:""
            profileMessage = jsonData.getString("profile_message")?:""
            muteKeyword = jsonData.getString("mute_keyword")?:""

            profileHeaderImageUrl = jsonData.getString("profile_header_image_url")?:""
            profileBgImageUrl = jsonData.getString("profile_bg_image_url")?:""

            // The server sends these flags as integers: 1 maps to true, and any other value, such
            // as 0 or 2, maps to false.
            adMode = jsonData.getInt("ng_ad_mode") == 1
            download = jsonData.getInt("ng_download") == 1
            stopReaction = jsonData.getInt("ng_reaction") == 1

            emailAddress = jsonData.getString("email_address")?:""
            emailAddressConfirmed = jsonData.getBoolean("email_address_confirmed")
            newEmailAddress = jsonData.getString("new_email_address")?:""

            termsOfServiceUrl = jsonData.getString("terms_of_service_url")?:""
            guidelinesUrl = jsonData.getString("guidelines_url")?:""
            privacyPolicyUrl = jsonData.getString("privacy_policy_url")?:""
            infoAccountUrl = jsonData.getString("info_account_url")?:""
            officialTwitterUrl = jsonData.getString("official_twitter_url")?:""
            howToUseUrl = jsonData.getString("how_to_use")?:""
            inquiryUrl = jsonData.getString("inquiry_url")?:""

            premiunId = jsonData.getInt("premiun_id")

            // Parsed last, so any failure among the flat keys above leaves twitterLinkInfo
            // untouched.
            val jsonObject =
                jsonData.getJSONObject("twitter_link_info")
            twitterLinkInfo.init(jsonObject)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
