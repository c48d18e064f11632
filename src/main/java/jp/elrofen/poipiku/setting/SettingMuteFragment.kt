/*
 * Edits the user's mute keyword text. onCreateView fills the field from the activity-scoped
 * MyEditSettingData and keeps a label showing how many of 100 characters remain. The save menu
 * item sends the text with the user id through AsyncHttpTask. The new text is written back to
 * MyEditSettingData only when the server's result is positive, so the shared copy follows what the
 * server accepted. Every failure path ends in the same error snackbar.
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

class SettingMuteFragment : Fragment() {

    private val mMyEditSettingData: MyEditSettingData by activityViewModels()
    private lateinit var mMuteEditText : EditText;
    /**
     * Used only for the remaining-count label; nothing here limits the length of the text field
     * itself.
     */
    private val kMaxMuteLength = 100;

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.setting_mute, container, false)
        Util.setTouchHideKeyboard(activity, view, true)
        // May be null when no keyword is held; the field then starts empty and the label starts at
        // the full 100.
        val muteKeyword:String? = mMyEditSettingData.muteKeyword

        mMuteEditText = view.findViewById(R.id.edit_setting_mute)
        mMuteEditText.setText(muteKeyword)
        if(muteKeyword != null) {
            val limitWords = view.findViewById<TextView>(R.id.text_setting_mute_limit)
            // The remaining count is 100 minus the current length: a 30-character keyword shows
            // 70, and a keyword longer than 100 gives a negative number.
            limitWords.setText((kMaxMuteLength - muteKeyword.length).toString())
        }
        else
        {
            val limitWords = view.findViewById<TextView>(R.id.text_setting_mute_limit)
            limitWords.setText(kMaxMuteLength.toString())
        }

        mMuteEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            // Runs on every edit and uses the whole current text, so the label tracks the full
            // length rather than only the changed span.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    val limitWords = view.findViewById<TextView>(R.id.text_setting_mute_limit)
                    limitWords.setText((kMaxMuteLength-s.length).toString())
                }
            }
        })

        Util.setUnForcusHideKeyboard(activity, mMuteEditText);

        // Needed for onCreateOptionsMenu to add the save item that calls saveMuteKeyword.
        setHasOptionsMenu(true);


        return view
    }

    private fun saveMuteKeyword(){
        val activity2:AppCompatActivity = activity as AppCompatActivity
        val postData:HashMap<String, String> = HashMap();
        // Read before the request, so the callback stores exactly the text that was sent, even if
        // the field is edited while the request is pending.
        val muteKeyword = mMuteEditText.text.toString()
        val userId = mMyEditSettingData.userId

        val view = activity2.currentFocus
        if (view != null) {
            val inputMethodManager = activity2.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }

        postData.put("UID", userId.toString())
        // The keyword is sent under DES as typed; an empty field is sent as an empty string.
        postData.put("DES", muteKeyword)
        AsyncHttpTask("https://poipiku.com/api/UpdateMuteKeywordF.jsp",postData,activity2,object:AsyncHttpTask.CallBackTask(){
            override  fun CallBack(result : String?){
                super.CallBack(result)
                try
                {
                    if( result == null )
                    {
                        throw Exception( "result null" )
                    }
                    // The trim removes every char up to the space code, so a whitespace-only reply
                    // is treated as empty and leads to the error snackbar.
                    if( result.trim{ it <= ' ' }.isEmpty() )
                    {
                        throw Exception( "result is empty" )
                    }
                    val jsonObject = JSONObject(result);
                    val successUpdate = jsonObject.getInt("result")
                    // Any positive result counts as success, for example 1; zero or a negative
                    // value shows the error and leaves the stored keyword unchanged.
                    if(successUpdate > 0){
                        (activity2 as MainActivity).showSnack(R.string.update_mute_key_success)
                        // Because the shared data changes only here, a recreated fragment shows
                        // the last accepted keyword rather than unsaved edits.
                        mMyEditSettingData.muteKeyword = muteKeyword;
                    }else{
                        (activity2 as MainActivity).showSnack(R.string.update_mute_key_error)
                    }
                }
                catch( e: Exception )
                {
                    e.printStackTrace();
                    (activity2 as MainActivity).showSnack(R.string.update_mute_key_error)
                }
            }
        }).execute();
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if( item.itemId == R.id.item_menu_setting_save )
        {
            saveMuteKeyword()
        }
        // Returns the super result, so this fragment does not mark the save click as handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater){
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_save, menu)
    }

    companion object {
        fun newInstance() = SettingMuteFragment()
    }
}
