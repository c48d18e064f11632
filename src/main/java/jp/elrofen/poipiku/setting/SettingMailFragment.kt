/*
 * Lists two mail-login settings, address and password, and opens the matching settings fragment
 * when one is tapped. initListData fills the title list, and an ArrayAdapter displays it. The
 * tapped position picks the fragment by index, so the list order and the branch order in
 * addNextFragment must agree. The chosen fragment is added over R.id.content with a back stack
 * entry, so Back returns to this list.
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

import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.Util

class SettingMailFragment : Fragment()
{
    /**
     * Filled by initListData in onCreateView and shown through the adapter; index 0 is the address
     * entry and index 1 the password entry.
     */
    private val mSettingMenuTitleList = ArrayList<String>()

    companion object {
        fun newInstance(): SettingMailFragment {
            return SettingMailFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_setting_base, container, false)
        // リストデータ作成
        initListData()
        Util.setTouchHideKeyboard(activity, view, true)
        // The adapter is set only when a context is available, but the click listener below is
        // attached in either case.
        context?.let { context ->
            view.findViewById<ListView?>(R.id.list_setting_base).adapter = ArrayAdapter<String>(context, R.layout.setting_list_item, mSettingMenuTitleList)
        }
        view.findViewById<ListView?>(R.id.list_setting_base).onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            addNextFragment(position)
        }
        return view
    }

    private fun initListData() {
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MAILLOGIN_ADDRESS))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_MAILLOGIN_PASSWORD))
    }

    private fun addNextFragment(position: Int) {
        var nextFragment: Fragment? = null
        // Positions 0 and 1 follow the order titles were added in initListData; any other position
        // leaves nextFragment null and nothing happens.
        when (position) {
            0 -> {
                nextFragment = SettingMailAddressFragment.newInstance()
            }

            1 -> {
                nextFragment = SettingMailPasswordFragment.newInstance()
            }
        }
        if (nextFragment != null) {
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // add keeps this fragment underneath rather than replacing it, and the back stack
            // entry is named by nextFragment.tag, which is still null for a fragment that has not
            // yet been added.
            transaction.add(R.id.content, nextFragment)
            transaction.addToBackStack(nextFragment.tag)
            transaction.commit()
        }
    }
}
