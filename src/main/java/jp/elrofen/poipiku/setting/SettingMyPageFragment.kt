/*
 * Builds the my-page settings screen, opens header and background image editors as fragments
 * stacked over R.id.content, and ties three switches to flags kept on the server. All state is
 * read from and written back to the activity-scoped MyEditSettingData view model, so other
 * fragments of the same activity see the same values. Each toggle sends the user id and a "1" or
 * "0" flag through AsyncHttpTask, and the callback stores the server's integer "result" as the new
 * setting and shows a snackbar.
 */
package jp.elrofen.poipiku.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.Util
import org.json.JSONObject

class SettingMyPageFragment : Fragment() {
    /**
     * Resolved from the hosting activity's view model store, so the values persist while this
     * fragment is replaced or recreated within that activity.
     */
    private val mMyEditSettingData: MyEditSettingData by activityViewModels()

    companion object {
        fun newInstance(): SettingMyPageFragment {
            return SettingMyPageFragment()
        }
    }

    /**
     * Wires every control once per view creation. The passport checks run three times against the
     * same passport_id, so all three gated controls are enabled or disabled together.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.setting_my_page, container, false)
        Util.setTouchHideKeyboard(activity, view, true)

        view.findViewById<AppCompatButton>(R.id.button_setting_header_image).setOnClickListener{
            // The ?.let means nothing is opened when newInstance yields null.
            SettingMyPageHeaderFragment.newInstance()?.let {
                requireActivity().supportFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // Adding rather than replacing keeps this screen underneath the editor, and
                    // the back stack entry lets Back remove the editor and show this screen again.
                    add(R.id.content, it)
                    addToBackStack(it.tag)
                    commit()
                }
            }
        }

        // Background image, ad mode and download settings are only available with a passport
        if(mMyEditSettingData.passport_id < 1) {
            // With no passport the button stays disabled and never gets a listener.
            view.findViewById<AppCompatButton>(R.id.button_setting_bg_image).isEnabled  = false
        } else {
            view.findViewById<AppCompatButton>(R.id.button_setting_bg_image).also{
                it.setOnClickListener{
                    SettingMyPageBgFragment.newInstance()?.let {
                        requireActivity().supportFragmentManager.beginTransaction().run {
                            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            add(R.id.content, it)
                            addToBackStack(it.tag)
                            commit()
                        }
                    }
                }
            }
        }

        // Without a passport both the title and the switch are greyed out, and the switch keeps
        // its layout default checked state.
        if(mMyEditSettingData.passport_id < 1) {
            view.findViewById<TextView>(R.id.text_setting_ad_mode_title).isEnabled  = false
            view.findViewById<Switch>(R.id.switch_setting_ad_mode).isEnabled  = false
        } else {
            view.findViewById<Switch>(R.id.switch_setting_ad_mode).also{
                // The checked state is set before the listener is attached, so restoring the
                // stored value does not send a request.
                it.isChecked = mMyEditSettingData.adMode
                it.setOnCheckedChangeListener{ _, isChecked ->
                    updateNgAdMode(if(isChecked) "1" else "0")
                }
            }
        }

        if(mMyEditSettingData.passport_id < 1) {
            view.findViewById<TextView>(R.id.text_setting_download_title).isEnabled  = false
            view.findViewById<Switch>(R.id.switch_setting_download).isEnabled  = false
        } else {
            view.findViewById<Switch>(R.id.switch_setting_download).also{
                it.isChecked = mMyEditSettingData.download
                it.setOnCheckedChangeListener{ _, isChecked ->
                    updateNgDownload(if(isChecked) "1" else "0")
                }
            }
        }


        // The reaction switch has no passport check and is wired for every user.
        view.findViewById<Switch>(R.id.switch_setting_reaction).also{
            it.isChecked = mMyEditSettingData.stopReaction
            it.setOnCheckedChangeListener{ _, isChecked ->
                updateNgReaction(if(isChecked) "1" else "0")
            }
        }


        return view
    }

    /**
     * Posts UID and MID to the ad-mode endpoint. For example, turning the switch on for user 42
     * sends UID "42" and MID "1".
     */
    private fun updateNgAdMode(flag:String) {
        val userId = mMyEditSettingData.userId
        // Inside apply, this is the parameter map itself, which is why it is passed as the
        // request's second argument.
        HashMap<String, String>().apply {
            val activity = activity as AppCompatActivity
            put("UID", userId.toString())
            put("MID", flag)
            AsyncHttpTask("https://app-server.example/api/UpdateNgAdModeF.jsp", this, activity,
                object : AsyncHttpTask.CallBackTask() {
                    override fun CallBack(result: String?) {
                        super.CallBack(result)

                        try {
                            // A null or blank reply is turned into an exception so it reaches the
                            // same error snackbar as a JSON failure.
                            if (result == null) {
                                throw Exception("result null")
                            }
                            if (result.trim().isEmpty()) {
                                throw Exception("result is empty")
                            }

                            val json = JSONObject(result)
                            // getInt throws when "result" is missing or not numeric, which also
                            // lands in the catch block.
                            val state = json.getInt("result")

                            (activity as MainActivity).showSnack(R.string.SETTINGS_REACTION_STATUS_CHANGED)
                            // The stored value follows the server's reply rather than the switch,
                            // so {"result":1} gives true and any other number gives false.
                            mMyEditSettingData.adMode = (state==1)
                        } catch (e: Exception) {
                            // On failure the view model is left unchanged while the switch keeps
                            // whatever position the user moved it to.
                            e.printStackTrace()
                            (activity as MainActivity).showSnack(R.string.common_error)
                        }
                    }
                }).execute()
        }
    }


    /**
     * Same request and reply handling as updateNgAdMode, aimed at the download endpoint.
     */
    private fun updateNgDownload(flag:String) {
        val userId = mMyEditSettingData.userId
        HashMap<String, String>().apply {
            val activity = activity as AppCompatActivity
            put("UID", userId.toString())
            put("MID", flag)
            AsyncHttpTask("https://app-server.example/api/UpdateNgDownloadF.jsp", this, activity,
                object : AsyncHttpTask.CallBackTask() {
                    override fun CallBack(result: String?) {
                        super.CallBack(result)

                        try {
                            if (result == null) {
                                throw Exception("result null")
                            }
                            if (result.trim().isEmpty()) {
                                throw Exception("result is empty")
                            }

                            val json = JSONObject(result)
                            val state = json.getInt("result")

                            (activity as MainActivity).showSnack(R.string.SETTINGS_REACTION_STATUS_CHANGED)
                            // Only a reply of exactly 1 marks download as enabled.
                            mMyEditSettingData.download = (state==1)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            (activity as MainActivity).showSnack(R.string.common_error)
                        }
                    }
                }).execute()
        }
    }

    /**
     * Same flow as the other two updates, but it uses the reaction endpoint and shows its own
     * error message.
     */
    private fun updateNgReaction(flag:String) {
        val userId = mMyEditSettingData.userId
        HashMap<String, String>().apply {
            val activity = activity as AppCompatActivity
            put("UID", userId.toString())
            put("MID", flag)
            AsyncHttpTask("https://app-server.example/api/UpdateNgReactionF.jsp", this, activity,
                object : AsyncHttpTask.CallBackTask() {
                    override fun CallBack(result: String?) {
                        super.CallBack(result)

                        try {
                            if (result == null) {
                                throw Exception("result null")
                            }
                            if (result.trim().isEmpty()) {
                                throw Exception("result is empty")
                            }

                            val json = JSONObject(result)
                            val state = json.getInt("result")

                            (activity as MainActivity).showSnack(R.string.SETTINGS_REACTION_STATUS_CHANGED)
                            // stopReaction becomes true only when the server returns 1.
                            mMyEditSettingData.stopReaction = (state==1)
                        } catch (e: Exception) {
                            // This is the only update that shows a reaction-specific error string
                            // instead of the common error.
                            e.printStackTrace()
                            (activity as MainActivity).showSnack(R.string.update_ng_reaction_error)
                        }
                    }
                }).execute()
        }
    }
}
