/*
 * Shows a caller-supplied success or error message once a file update request returns. CallBack
 * runs the base handler, rejects null or blank bodies, parses the JSON and branches on its integer
 * "result". Only the success dialog reloads the settings after OK.
 */
package jp.elrofen.poipiku.setting

import jp.elrofen.poipiku.util.AsyncHttpTask
import org.json.JSONObject

class UpdateFileCallback(val fragment: SettingFragment, val successMsg: String, val errorMsg: String) : AsyncHttpTask.CallBackTask() {
    override fun CallBack(result: String?) {
        super.CallBack(result)
        try {
            if (result == null) throw Exception("result null")
            if (result.trim { it <= ' ' }.isEmpty()) throw Exception("result is empty")
            val jsonResult = JSONObject(result)
            // Here zero means success, unlike the reset callbacks. Any other value, positive
            // included, shows errorMsg and skips the reload.
            if (jsonResult.getInt("result") == 0) {
                fragment.showDialog( successMsg, {fragment.reloadSetting()}, false )
            } else {
                fragment.showDialog( errorMsg, {}, false )
            }
        }catch (e: Exception) {
            // Unparsable JSON or a missing "result" key also ends here with errorMsg.
            e.printStackTrace()
            fragment.showDialog( errorMsg, {}, false )
        }
    }
}
