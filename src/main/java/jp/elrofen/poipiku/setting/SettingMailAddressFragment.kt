/*
 * Shows the user's current mail address in an editable field and lets a save menu item send the
 * edited address to the server. The activity-scoped MyEditSettingData supplies userId,
 * emailAddress and newEmailAddress. A non-empty newEmailAddress is shown as a notice that the
 * address is awaiting authentication. saveMailAddress hides the keyboard, starts an AsyncHttpTask
 * and, when the JSON reply is positive, writes the sent address into newEmailAddress. Each time
 * the view is created again, the notice reflects that value.
 */
package jp.elrofen.poipiku.setting

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import org.json.JSONObject

import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.Util

class SettingMailAddressFragment : Fragment() {
    /**
     * Obtained through activityViewModels, so it is the instance shared with the hosting activity
     * and outlives this fragment.
     */
    private val mMyEditSettingData: MyEditSettingData by activityViewModels()
    /**
     * Assigned in onCreateView; saveMailAddress reads it, so saving must not run before the view
     * exists.
     */
    private lateinit var mMailAddressText: EditText

    companion object {
        fun newInstance(): SettingMailAddressFragment {
            return SettingMailAddressFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.setting_mail_address, container, false)
        Util.setTouchHideKeyboard(activity, view, true)

        mMailAddressText = view.findViewById(R.id.edit_setting_mail_address)
        mMailAddressText.setText(mMyEditSettingData.emailAddress)
        Util.setUnForcusHideKeyboard(activity, mMailAddressText)

        val newMailAddress = mMyEditSettingData.newEmailAddress
        // An empty string means no pending change, so the notice is hidden. For a pending address,
        // e.g. "a@b", the notice is the resource text followed directly by "a@b", with no
        // separator added.
        if (newMailAddress == "") {
            view.findViewById<TextView?>(R.id.text_setting_mail_address_confirm).visibility = View.GONE
        } else {
            view.findViewById<TextView?>(R.id.text_setting_mail_address_confirm).visibility = View.VISIBLE
            view.findViewById<TextView?>(R.id.text_setting_mail_address_confirm).text = getString(R.string.new_email_wait_authentication) + newMailAddress
        }
        // The save item appears only after this call, which comes after mMailAddressText is
        // assigned.
        setHasOptionsMenu(true)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_save, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_menu_setting_save) {
            saveMailAddress()
        }
        // The result of super is returned even when the save item was handled here.
        return super.onOptionsItemSelected(item)
    }

    private fun saveMailAddress() {
        // URL生成
        val url = "https://app.example/api/UpdateEmailAddressF.jsp"
        val map = HashMap<String, String>()
        // Captured before the request, so the value stored on success is exactly the one sent,
        // even if the field is edited meanwhile.
        val newMailAddress = mMailAddressText.text.toString()
        map["ID"] = mMyEditSettingData.userId.toString()
        map["EM"] = newMailAddress
        // キーボードを隠す
        val activity = (activity as AppCompatActivity)
        val v = activity.currentFocus
        // currentFocus is null when no view has focus; then there is no window token to hide the
        // keyboard from.
        if (v != null) {
            val ime = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            ime.hideSoftInputFromWindow(v.windowToken, 0)
        }
        // HTTPタスク開始
        val httpTask = AsyncHttpTask(url, map, activity, object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)
                try {
                    // A null reply, a whitespace-only reply, malformed JSON or a missing "result"
                    // key all end in the catch block, which shows the same error snack as a
                    // non-positive result.
                    if (result == null) {
                        throw Exception("result null")
                    }
                    if (result.trim { it <= ' ' }.isEmpty()) {
                        throw Exception("result is empty")
                    }
                    // Any value above zero, e.g. 1, counts as success; 0 or a negative value is an
                    // error. Only success updates newEmailAddress, and emailAddress is left
                    // unchanged.
                    if (JSONObject(result).getInt("result") > 0) {
                        (activity as MainActivity).showSnack(R.string.SETTINGS_MAILLOGIN_SEND_CONFIRMATION_MAIL)
                        mMyEditSettingData.newEmailAddress = newMailAddress
                    } else {
                        (activity as MainActivity).showSnack(R.string.update_email_error)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    (activity as MainActivity).showSnack(R.string.update_email_error)
                }
            }
        })
        // Returns at once; CallBack runs later with the server reply.
        httpTask.execute()
    }
}
