/*
 * Handles a reset request's HTTP response by parsing its JSON, then shows a success dialog that
 * logs out on confirm, or an error dialog.
 */
package jp.elrofen.poipiku.setting

import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.AsyncHttpTask
import org.json.JSONObject

class ResetCallback(val fragment: SettingFragment, val activity : MainActivity?) : AsyncHttpTask.CallBackTask() {
    override fun CallBack(result: String?) {
        super.CallBack(result)
        try {
            if (result == null) throw Exception("result null")
            // A whitespace-only body is thrown here, so it ends in the error dialog.
            if (result.trim { it <= ' ' }.isEmpty()) throw Exception("result is empty")
            val jsonResult = JSONObject(result)
            // Any positive result counts as success, e.g. 1; zero or negative shows the error.
            if (jsonResult.getInt("result") > 0) {
                fragment.showDialog( fragment.getString(R.string.reset_success), { activity?.logout() }, false )
            } else {
                fragment.showDialog( fragment.getString(R.string.reset_error), {  }, false )
            }
        }catch (e: Exception) {
            e.printStackTrace()
            fragment.showDialog( fragment.getString(R.string.reset_error), {  }, false )
        }
    }
}
