package jp.elrofen.poipiku.setting

import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.AsyncHttpTask
import org.json.JSONObject

class PasswordUpdateCallback(private val fragment: SettingFragment, private val activity: MainActivity?) : AsyncHttpTask.CallBackTask() {
    override fun CallBack(result: String?) {
        super.CallBack(result)
        try {
            // A null or blank response throws, so the catch shows the same error dialog.
            if(result == null) {
                throw Exception("result null")
            }
            // strips control characters and spaces (code <= 0x20) from both ends
            if(result.trim { it <= ' ' }.isEmpty()) {
                throw Exception("result is empty")
            }
            val jsonObject: JSONObject = JSONObject(result)
            // Only a positive "result" counts as success; a missing or non-numeric key throws into
            // the catch.
            if(jsonObject.getInt("result")>0) {
                fragment.apply {
                    // The logout runs from the dialog callback, and only if an activity was given.
                    showDialog(
                        getString(R.string.update_password_success),
                        { this@PasswordUpdateCallback.activity?.logout() },
                        false
                    )
                }
                return
            }
            fragment.apply {
                showDialog(
                    getString(R.string.update_password_error),
                    PasswordUpdateErrorCallback,
                    false
                )
            }
            return
        } catch(e:Exception) {
            e.printStackTrace()
            fragment.apply {
                showDialog(
                    getString(R.string.update_password_error),
                    PasswordUpdateExceptionCallback,
                    false
                )
            }
        }
    }
}
