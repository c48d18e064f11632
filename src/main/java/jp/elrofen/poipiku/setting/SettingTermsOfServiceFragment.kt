/*
 * Shows a list of seven help, policy and contact entries and opens the chosen one in a
 * WebViewFragment. The tapped row position selects a URL built from values in the activity-scoped
 * MyEditSettingData. Positions 0 to 4 append a stored path to the service host, and position 5
 * uses a stored full URL. These pages are added with a fade transition on the back stack. Position
 * 6 instead opens the inquiry page through MainActivity.addFragment, passing form parameters and a
 * Referer header.
 */
package jp.elrofen.poipiku.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.fragment.WebViewFragment
import jp.elrofen.poipiku.util.Util

/**
 * 使い方・規約・問い合わせなどのリンクを選択する画面
 */
class SettingTermsOfServiceFragment : Fragment() {
    /**
     * Title order must match the position branches in addNextFragment, because the clicked row
     * index selects the URL.
     */
    private val mSettingMenuTitleList = ArrayList<String>()
    private val mMyEditSettingData : MyEditSettingData by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        // 画面共通化のうっすいViewを利用
        val view:View = inflater.inflate(R.layout.fragment_setting_base, container, false)

        // リスト項目初期化
        initListData()
        // タッチでキーボード隠す
        Util.setTouchHideKeyboard(activity, view, true)
        // リストを設定する
        context?.let {
            view.findViewById<ListView>(R.id.list_setting_base).adapter =
                ArrayAdapter(it, R.layout.setting_list_item, mSettingMenuTitleList)
        }
        // リスト選択
        view.findViewById<ListView>(R.id.list_setting_base).apply {
            // The row position i equals the index into the title list, and it goes straight to
            // addNextFragment.
            onItemClickListener = AdapterView.OnItemClickListener{ _, _, i, _ ->
                addNextFragment(i)
            }
        }

        return view
    }

    /** リスト項目初期化 */
    private
    fun initListData() {
        // menu title
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_HOWTO_HOWTOUSE_POIPIKU))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_HOWTO_TERMS))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_HOWTO_GUIDELINE))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_HOWTO_PRIVACYPOLYCY))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_HOWTO_INFO))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_HOWTO_OFFICIALTWITTER))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_HOWTO_INQUIRY))
    }

    /** リスト項目押下処理*/
    private
    fun addNextFragment(position : Int) {
        // An empty string means nothing is opened, which also covers any position the when does
        // not handle.
        var urlStr = ""
        when(position) {
            // Positions 0 to 4 hold paths relative to the service host, so the host is prepended
            // to each stored value.
            0 -> urlStr = "https://service.example" + mMyEditSettingData.howToUseUrl
            1 -> urlStr = "https://service.example" + mMyEditSettingData.termsOfServiceUrl
            2 -> urlStr = "https://service.example" + mMyEditSettingData.guidelinesUrl
            3 -> urlStr = "https://service.example" + mMyEditSettingData.privacyPolicyUrl
            4 -> urlStr = "https://service.example" + mMyEditSettingData.infoAccountUrl
            // Position 5 is used as stored, with no host prefix; if that value is empty, tapping
            // the row does nothing.
            5 -> urlStr = mMyEditSettingData.officialTwitterUrl

            6 -> {
                // 問い合わせだけはちょっと特殊なパラメータが必要
                val PARAM_INQUIRY_URL = "myurlscheme://inquireBack"

                var parameters = HashMap<String, String>()
                parameters["SRV"] = "Poipiku"
                parameters["EMAIL"] = mMyEditSettingData.emailAddress
                parameters["NNAME"] = mMyEditSettingData.userName
                parameters["TWNAME"] = mMyEditSettingData.twitterLinkInfo.twitterAccountName
                parameters["UID"] = mMyEditSettingData.userId.toString()
                parameters["RET"] = PARAM_INQUIRY_URL

                var headers = HashMap<String, String>()
                // The inquiry request carries this Referer header along with the user's email,
                // nickname, linked account name and ID.
                headers["Referer"] = "https://service.example/MyEditSettingPcV.jsp"

                val url = mMyEditSettingData.inquiryUrl

                (activity as MainActivity).addFragment(
                    WebViewFragment.newInstance(
                        url,
                        parameters,
                        headers
                    )
                )
                // Returning here keeps the inquiry page out of the generic transaction below.
                return
            }
        }

        if (urlStr.isNotEmpty()) {
            val webView = WebViewFragment.newInstance(urlStr)

            val transaction = requireActivity().supportFragmentManager.beginTransaction()

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

            // Adding on top, rather than replacing, keeps this list under the web view, and the
            // back-stack entry lets Back remove the page.
            transaction.add(R.id.content, webView)

            transaction.addToBackStack(webView.tag)

            transaction.commit()
        }
    }

    companion object {
        /**
         * Takes no arguments; the URLs and user details come from the shared view model.
         */
        fun newInstance(): SettingTermsOfServiceFragment {
            return SettingTermsOfServiceFragment()
        }
    }
}
