/*
 * Builds the account settings screen with a logout button and an account deletion button, and
 * reads the user ID from a MyEditSettingData view model shared with the hosting activity. Logout
 * goes straight to MainActivity. Deletion first shows a dialog that is given reset as its
 * callback. reset sends the ID to the server through AsyncHttpTask, and its callback either
 * reports success and logs out or shows an error snackbar. The casts to MainActivity mean the
 * fragment has to be hosted by that activity.
 */
package jp.elrofen.poipiku.setting

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import java.util.HashMap

import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.ApplicationUtil
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.Util

import org.json.JSONObject

class SettingAccountFragment : Fragment(){

    /**
     * Scoped to the activity rather than the fragment, so it is the same instance other users of
     * the activity's view model see.
     */
    private val mMyEditSettingData: MyEditSettingData by activityViewModels()

    companion object {
        fun newInstance(): SettingAccountFragment {
            return SettingAccountFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.setting_account, container, false)
        Util.setTouchHideKeyboard(activity, view, true)

        view.findViewById<AppCompatButton>(R.id.button_logout)
            .setOnClickListener {
                logout()
            }
        view.findViewById<AppCompatButton>(R.id.button_reset)
            .setOnClickListener {
            (requireActivity().application as ApplicationUtil).showAlertDialog(
                requireContext(),
                "",
                getString(R.string.SETTINGS_ACCOUNT_DELETEACCOUNT_MESSAGE),
                {
                    reset()
                },
                true
            )
        }

        return view
    }

    private fun logout() {
        (activity as MainActivity).logout()
    }

    fun reset() {
        val TAG = "SettingAccount"
        Log.d(TAG, "reset")
        val parameters: MutableMap<String, String> = HashMap()
        // The user ID is the only parameter sent, as UID in a GET request.
        parameters["UID"] =
            mMyEditSettingData.userId.toString()
        val activity = activity as AppCompatActivity
        val request = AsyncHttpTask(
            "https://poipiku.com/api/DeleteUserF.jsp",
            parameters,
            activity,
            object : AsyncHttpTask.CallBackTask() {
                override fun CallBack(result: String?) {
                    super.CallBack(result)
                    Log.d(TAG, "CallBack")
                    try {
                        // Null, empty or whitespace-only responses are turned into exceptions so
                        // they reach the same error snackbar as malformed JSON. Trimming with it
                        // <= ' ' strips spaces and control characters.
                        if (result == null) {
                            throw Exception("result null")
                        } else if (result.trim { it <= ' ' }.isEmpty()) {
                            throw Exception("result is empty")
                        } else {
                            val json = JSONObject(result)
                            val resultCode = json.getInt("result")
                            Log.d(TAG, "resultCode:$resultCode")
                            // Only result 1 counts as success, and for any other code nothing
                            // beyond the log line happens.
                            if (resultCode == 1) {
                                (activity as MainActivity).showSnack(R.string.SETTINGS_RESET_IS_COMPLETE)
                                (activity as MainActivity).logout()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        (activity as MainActivity).showSnack(R.string.reset_error)
                    }
                }
            },
            "GET"
        )
        request.execute()
    }

}
