/*
 * Edits the profile introduction text and posts it to the server. The text starts from
 * MyEditSettingData, a view model scoped to the activity and shared with the other setting
 * fragments, and a counter shows how many of 1000 characters remain. The save menu item calls
 * saveUserInfo, which sends the user ID and text through AsyncHttpTask. The new text is written
 * back to the shared model only when the JSON reply reports a positive "result", and a snackbar
 * shows success or failure.
 */
package jp.elrofen.poipiku.setting

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.Util
import org.json.JSONObject

class SettingProfileInformationFragment : Fragment() {
    /**
     * activityViewModels returns the instance owned by the activity, so values written here are
     * seen by the other fragments of the same activity.
     */
    private val mMyEditSettingData: MyEditSettingData by activityViewModels()
    private lateinit var mInfoEditText: EditText
    /**
     * Used only to compute the counter; the code does not limit what can be typed.
     */
    private val kMaxInfoLength = 1000

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.setting_profile_information, container, false)
        Util.setTouchHideKeyboard(activity, view, true)
        // If the stored message is null, the field is left empty and the counter shows the full
        // 1000; for a 12-character message it shows 988.
        mMyEditSettingData.profileMessage.let {
            mInfoEditText = view.findViewById(R.id.edit_setting_profile_info)
            mInfoEditText.setText(it)
            it?.let {
                view.findViewById<TextView>(R.id.text_setting_profile_info_limit)
                    .text = (kMaxInfoLength - it.length).toString()
            } ?: run {
                view.findViewById<TextView>(R.id.text_setting_profile_info_limit)
                    .text = kMaxInfoLength.toString()
            }
            mInfoEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // s holds the whole current text, so the counter is 1000 minus the full length; at
                // 1005 characters it shows -5.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    s?.let {
                        view.findViewById<TextView>(R.id.text_setting_profile_info_limit)
                            .text = (kMaxInfoLength - it.length).toString()
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            Util.setUnForcusHideKeyboard(activity, mInfoEditText)
        }
        // Without this call onCreateOptionsMenu is not invoked, so the save item would not appear.
        setHasOptionsMenu(true)
        return view
    }

    private fun saveUserInfo() {
        val activity = activity as AppCompatActivity

        val reqData: MutableMap<String, String> = HashMap()
        val requestUrl = "https://poipiku.com/api/UpdateProfileTxtF.jsp"
        // The text is read before the request, so the model is later updated with exactly what was
        // sent and not with later edits.
        val newInfo = mInfoEditText.text.toString()
        val userId = mMyEditSettingData.userId
        // Hides the soft keyboard only when a view in the activity has focus.
        activity.currentFocus?.let {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it.windowToken, 0)
        }

        reqData["ID"] = userId.toString()
        reqData["DES"] = newInfo
        AsyncHttpTask(requestUrl, reqData, activity, object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)
                try {
                    if (result == null) throw Exception("result null")
                    // Trimming with it <= ' ' strips spaces and control characters, so a reply
                    // made only of whitespace counts as empty.
                    if (result.trim { it <= ' ' }.isEmpty()) throw Exception("result is empty")
                    // A result of 0 or below is a server-side failure. Invalid JSON or a missing
                    // "result" key throws and is handled by the catch below.
                    if (JSONObject(result).getInt("result") > 0) {
                        (activity as MainActivity).showSnack(R.string.SETTINGS_INTRODUCTION_CHANGED)
                        // Runs only on success, so the shared model and the other screens never
                        // see unsaved text.
                        mMyEditSettingData.profileMessage = newInfo
                    } else
                        (activity as MainActivity).showSnack(R.string.update_profile_infor_error)
                } catch (e: Exception) {
                    e.printStackTrace()
                    (activity as MainActivity).showSnack(R.string.update_profile_infor_error)
                }
            }
        }).execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_menu_setting_save -> {
                saveUserInfo()
            }
        }

        // The super call runs for every item, including save, so its return value is what is
        // reported.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_save, menu)
    }

    companion object {
        fun newInstance(): SettingProfileInformationFragment {
            return SettingProfileInformationFragment()
        }
    }

}
