package jp.elrofen.poipiku.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import jp.elrofen.poipiku.Common
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.fragment.WebViewFragment
import jp.elrofen.poipiku.util.Util

/**
 * The settings sections; each row opens one settings screen.
 */
class SettingMenuFragment : Fragment() {
    private val mMyEditSettingData: MyEditSettingData by activityViewModels()
    private val mSettingMenuTitleList: MutableList<String> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_setting_base, container, false)
        // The order of titles added here must match the positions handled in addNextFragment.
        initListData()
        Util.setTouchHideKeyboard(activity, view, true)
        context?.let {
            val listView = view.findViewById<ListView>(R.id.list_setting_base)
            listView.adapter = ArrayAdapter(it, R.layout.setting_list_item, mSettingMenuTitleList)
        }
        view.findViewById<ListView>(R.id.list_setting_base).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                addNextFragment(position)
            }
        return view
    }

    private fun initListData() {
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_PROFILE))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_MYPAGE))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_MUTE))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_MAIL))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_POCHI))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_FAVOLIST))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_BLOCKLIST))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_ACCOUNT))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_TERMS))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MENU_ALL))
    }

    /** A settings screen opens with the current settings, read again on each tap; the web pages as they are. */
    private fun addNextFragment(position: Int) {
        val main = activity as MainActivity
        when (position) {
            4 -> main.addFragment(WebViewFragment.newInstance(Common.URL_SETTINGS_POCHI))
            5 -> main.addFragment(WebViewFragment.newInstance(Common.URL_SETTINGS_FAVOLIST))
            6 -> main.addFragment(WebViewFragment.newInstance(Common.URL_SETTINGS_BLOCKLIST))
            else -> main.request(Common.API_MY_EDIT_SETTING, hashMapOf("ID" to "${mMyEditSettingData.userId}"), "GET") { json ->
                mMyEditSettingData.settingJson(json)
                main.addFragment(when (position) {
                    0 -> SettingProfileFragment.newInstance()
                    1 -> SettingMyPageFragment.newInstance()
                    2 -> SettingMuteFragment.newInstance()
                    3 -> SettingMailFragment.newInstance()
                    7 -> SettingAccountFragment.newInstance()
                    8 -> SettingTermsOfServiceFragment.newInstance()
                    else -> SettingFragment.newInstance(json)
                })
            }
        }
    }

    companion object {
        fun newInstance() = SettingMenuFragment()
    }
}
