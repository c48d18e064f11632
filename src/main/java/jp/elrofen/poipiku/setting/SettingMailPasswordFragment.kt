/*
 * Lets the user change their mail-login password. When the save menu item is picked, three text
 * fields are read and checked locally, then sent with the user id from the activity-scoped
 * MyEditSettingData through AsyncHttpTask. The JSON reply decides which snackbar appears. On
 * success, the returned POIPIKU_LK value is passed to MainActivity as the new hash cookie and
 * saved. The fields are bound in onCreateView, so saving works only once the view exists.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.Util
import org.json.JSONObject

class SettingMailPasswordFragment : Fragment() {

    /**
     * Shared through activityViewModels, so it is the same instance that other fragments of the
     * hosting activity receive; only userId is read here.
     */
    private val mMyEditSettingData: MyEditSettingData by activityViewModels()

    private lateinit var oldPassword : EditText
    private lateinit var newPassword : EditText
    private lateinit var confirmPassword : EditText

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.setting_mail_password, container, false)
        Util.setTouchHideKeyboard(activity, view, true)
        oldPassword = view.findViewById(R.id.edit_setting_mail_password_current)
        newPassword = view.findViewById(R.id.edit_setting_mail_password_new)
        confirmPassword = view.findViewById(R.id.edit_setting_mail_password_renew)

        // Without this, onCreateOptionsMenu is not called and the save item that triggers
        // savePassword never appears.
        setHasOptionsMenu(true)
        return view
    }

    private fun savePassword(){
        // A host that is not an AppCompatActivity makes this cast throw; the callback later casts
        // the same object to MainActivity.
        val activity2:AppCompatActivity = activity as AppCompatActivity
        val old_pass = oldPassword.text.toString()
        val new_pass = newPassword.text.toString()
        val renew_pass = confirmPassword.text.toString()

        // If any field is empty, the method returns without a message or a request.
        if(old_pass.isNotEmpty() && new_pass.isNotEmpty() && renew_pass.isNotEmpty()){
            // A mismatch is caught here, so no request is sent; when both copies match, the server
            // still receives them as PW1 and PW2.
            if(new_pass != renew_pass){
                (activity as MainActivity).showSnack(R.string.SETTINGS_MAILLOGIN_PASSWORDS_ARE_DIFFERENT)
                return
            }
            val postData:HashMap<String, String> = HashMap();
            postData.put("ID", mMyEditSettingData.userId.toString())
            postData.put("PW", old_pass)
            postData.put("PW1", new_pass)
            postData.put("PW2", renew_pass)
            // Hides the soft keyboard from whichever view has focus before the request; if no view
            // has focus, nothing is hidden.
            val view = activity2.currentFocus
            if (view != null) {
                val inputMethodManager = activity2.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // The callback gets the reply text or null; a null, blank or unparsable reply, or a
            // missing result or POIPIKU_LK key, all end in the catch and show the generic error.
            AsyncHttpTask("https://poipiku.com/api/UpdatePasswordF.jsp",postData,activity2,object:AsyncHttpTask.CallBackTask(){
                override  fun CallBack(result : String?){
                    super.CallBack(result)
                    try
                    {
                        if( result == null )
                        {
                            throw Exception( "result null" )
                        }
                        // The trim drops every char up to the space code, so a whitespace-only
                        // reply counts as empty.
                        if( result.trim{ it <= ' ' }.isEmpty() )
                        {
                            throw Exception( "result is empty" )
                        }
                        val jsonObject = JSONObject(result);
                        val update_result = jsonObject.getInt("result")
                        // This is read before the result is checked, so a reply without POIPIKU_LK
                        // fails as an error even when it reports a wrong password.
                        val lk = jsonObject.getString( "POIPIKU_LK" )
                        // Success is signalled by the server echoing the user id: with userId 123,
                        // a result of 123 shows the changed message and stores the new cookie; any
                        // value other than the id or -10 shows nothing.
                        if(update_result == mMyEditSettingData.userId){
                            (activity2 as MainActivity).showSnack(R.string.SETTINGS_MAILLOGIN_PASSWORD_CHANGED)
                            (activity2 as MainActivity).setHashCookie(lk)
                            (activity2 as MainActivity).saveCookie()
                        }else if(update_result == -10){
                            // -10: the current password did not match
                            (activity2 as MainActivity).showSnack(R.string.SETTINGS_MAILLOGIN_PASSWORD_IS_WRONG)
                        }
                    }
                    catch( e: Exception )
                    {
                        e.printStackTrace();
                        (activity2 as MainActivity).showSnack(R.string.update_password_error)
                    }
                }
            }).execute();
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if( item.itemId == R.id.item_menu_setting_save )
        {
            savePassword()
        }
        // The super result is returned even after saving, so this fragment does not report the
        // click as consumed.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater){
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_save, menu)
    }

    companion object {
        fun newInstance() = SettingMailPasswordFragment()
    }
}
