/*
 * Turns the server reply to a profile icon or header reset into a message dialog. CallBack runs
 * the base handler first, then rejects null or blank bodies, parses the JSON and reads its integer
 * "result". The mode picks which pair of strings is shown. On success the dialog's action reloads
 * the settings through the fragment, and every failure path shows the matching error text with an
 * empty action.
 */
package jp.elrofen.poipiku.setting

import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.AsyncHttpTask
import org.json.JSONObject

/**
 * mode 1 selects the icon messages. Every other value, including 0 or negatives, selects the
 * header messages.
 */
class ResetProfileFileCallback(val fragment: SettingFragment, val mode: Int) : AsyncHttpTask.CallBackTask() {
    override fun CallBack(result: String?) {
        super.CallBack(result)
        try {
            // Both checks throw so that the catch below turns them into the error dialog.
            if (result == null) throw Exception("result null")
            if (result.trim { it <= ' ' }.isEmpty()) throw Exception("result is empty")
            val jsonResult = JSONObject(result)
            // Only a positive result counts as success. The settings reload after the user taps
            // OK.
            if (jsonResult.getInt("result") > 0) {
                val message = when(mode) {
                    fragment.MODE_PROFILE_ICON -> fragment.getString(R.string.reset_profile_icon_success)
                    else-> fragment.getString(R.string.reset_profile_header_success)
                }
                fragment.showDialog( message, { fragment.reloadSetting() }, false )
            } else {
                val message = when(mode) {
                    fragment.MODE_PROFILE_ICON -> fragment.getString(R.string.reset_profile_icon_error)
                    else-> fragment.getString(R.string.reset_profile_header_error)
                }
                fragment.showDialog( message , {  }, false )
            }
        }catch (e: Exception) {
            // Bad JSON, a missing key and a non-positive result all show the same error text, so
            // the user cannot tell them apart.
            e.printStackTrace()
            val message = when(mode) {
                fragment.MODE_PROFILE_ICON -> fragment.getString(R.string.reset_profile_icon_error)
                else-> fragment.getString(R.string.reset_profile_header_error)
            }
            fragment.showDialog( message, {  }, false )
        }
    }
}
