/*
 * Lets the user edit their nickname, starting from the name held in the activity-scoped
 * MyEditSettingData and showing a warning while the length is outside 3 to 16 characters. The save
 * menu item, which only appears because onCreateView calls setHasOptionsMenu, runs saveUserName.
 * That method hides the keyboard and checks the length again, then posts the user ID and the new
 * name with AsyncHttpTask. The callback parses the JSON reply and writes the new name back to the
 * shared data only when the server reports success.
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

class SettingProfileUserNameFragment : Fragment() {
    private lateinit var mNameEditText: EditText
    /**
     * Scoped to the host activity, so other settings fragments of the same activity read and write
     * the same instance; it supplies the user ID and current name and receives the saved name.
     */
    private val mMyEditSettingData : MyEditSettingData by activityViewModels()

    /**
     * Inclusive bounds shared by the live warning and the save check: a 2-character name is
     * rejected, while names of 3 or 16 characters pass.
     */
    private val kMinNameLength = 3
    private val kMaxNameLength = 16

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.setting_profile_user_name, container, false)

        // タッチでキーボード隠す
        Util.setTouchHideKeyboard(activity, view, true)


        // インプット処理
        mNameEditText = view.findViewById(R.id.edit_setting_profile_name)
        // The text is filled in before the watcher is attached, so this initial setText does not
        // run the length check.
        mNameEditText.setText(mMyEditSettingData.userName)
        mNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 空の設定はない
                val textStr = s.toString()
                // Empty text skips both branches, so the warning keeps whatever visibility it last
                // had; saving still rejects it because length 0 is below the minimum.
                if (textStr.isNotEmpty()) {
                    if (textStr.length >= kMinNameLength &&
                        textStr.length <= kMaxNameLength) {
                        view.findViewById<TextView>(R.id.text_setting_profile_name_warning_text).visibility = View.GONE
                    } else {
                        view.findViewById<TextView>(R.id.text_setting_profile_name_warning_text).visibility = View.VISIBLE
                    }
                }
            }
        })
        // アンフォーカス時にキーボードを消す.
        Util.setUnForcusHideKeyboard(activity, mNameEditText)

        // Fregment用のMenu
        setHasOptionsMenu(true)

        return view
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_menu_setting_save) {
            saveUserName()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveUserName() {
        val activity = this.activity as AppCompatActivity

        // The request parameters are built before validation but are sent only if the length check
        // below passes.
        var parameters = HashMap<String, String>()
        var userNameText = mNameEditText.text.toString()
        parameters["ID"] = mMyEditSettingData.userId.toString()
        parameters["NN"] = userNameText

        // キーボード消す
        val v = activity.currentFocus
        // The window token comes from the focused view, so the keyboard can only be hidden when
        // some view has focus.
        if (v != null) {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }

        // Uses the same inclusive bounds as the live warning; for example, a 17-character name
        // shows the invalid-name snack and sends no request.
        if (userNameText.length >= kMinNameLength &&
            userNameText.length <= kMaxNameLength
        ) {
            val task = AsyncHttpTask(
                "https://service.example/api/UpdateNickNameF.jsp",
                parameters,
                activity,
                object : AsyncHttpTask.CallBackTask() {
                    override
                    // A null or blank reply is thrown into the catch block so it shows the same
                    // error snack as a failed update; a JSON "result" of 0 or more counts as
                    // success.
                    fun CallBack(result: String?) : Unit {
                        super.CallBack(result)

                        // Captures the outer local activity and casts it to MainActivity to reach
                        // showSnack; the cast throws if the host is any other activity.
                        val activity = activity as MainActivity
                        try {
                            if (result == null)
                                throw Exception("result null")
                            if (result.trim().isEmpty())
                                throw Exception("result is empty")

                            // JSONObject and getInt throw on non-JSON text or a missing "result"
                            // key, which also ends in the error snack.
                            val jsonRoot = JSONObject(result)
                            if (jsonRoot.getInt("result") > -1) {
                                activity.showSnack(R.string.SETTINGS_USER_NAME_CHANGED)
                                // Stores the text captured when save was tapped, so edits made
                                // while the request is pending are not written here.
                                this@SettingProfileUserNameFragment.mMyEditSettingData.userName = userNameText
                            } else {
                                activity.showSnack(R.string.update_nickname_error)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace();

                            activity.showSnack(R.string.update_nickname_error)
                        }
                    }
                }
            )
            // Runs asynchronously; saveUserName returns before the callback shows any result.
            task.execute()
        } else {
            (getActivity() as MainActivity).showSnack(R.string.SETTINGS_USER_NAME_INVALID)
        }
    }

    override
    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_save, menu)
    }

    companion object {

        /**
         * Takes no arguments because all state comes from the shared view model.
         */
        fun newInstance():SettingProfileUserNameFragment {
            return SettingProfileUserNameFragment()
        }
    }
}
