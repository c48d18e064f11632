/*
 * Shows a list of three profile setting entries and opens the matching editor when one is tapped.
 * onCreateView fills the title list from string resources and binds it to the ListView through an
 * ArrayAdapter. A click passes the row position to addNextFragment, which maps it to an editor
 * fragment and adds that fragment to the activity's R.id.content container with a fade and a back
 * stack entry.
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
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.Util

class SettingProfileFragment : Fragment() {
    /**
     * The order of entries here sets the row positions that addNextFragment switches on, so the
     * two must be changed together.
     */
    private val mSettingMenuTitleList: MutableList<String> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_setting_base, container, false)
        // Fills the list before the adapter is built, so the ListView shows all three titles at
        // once.
        initListData()
        Util.setTouchHideKeyboard(activity, view, true)
        context?.let {
            val listView = view.findViewById<ListView>(R.id.list_setting_base)
            listView.adapter = ArrayAdapter(it, R.layout.setting_list_item, mSettingMenuTitleList)
        }
        view.findViewById<ListView>(R.id.list_setting_base).onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, position, l ->
                addNextFragment(position)
            }
        return view
    }

    private fun initListData() {
        // Index 0, then index 1 for the profile image, then index 2 for the introduction; these
        // match the cases in addNextFragment.
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_USER_NAME))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_PROFILE_IMAGE))
        mSettingMenuTitleList.add(getString(R.string.SETTINGS_INTRODUCTION))
    }

    private fun addNextFragment(position: Int) {
        var fragment: Fragment? = null
        // Any position outside 0 to 2 leaves fragment null, so the click does nothing.
        when (position) {
            0 -> fragment = SettingProfileUserNameFragment.newInstance()
            1 -> fragment = SettingProfileUserIconFragment.newInstance()
            2 -> fragment = SettingProfileInformationFragment.newInstance()
        }
        fragment?.let {
            val activity = requireActivity()
            activity.supportFragmentManager.beginTransaction().apply {
                setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                // The editor is added on top, so this list fragment stays in the container below
                // it; the back stack entry lets Back remove the editor and show the list again.
                add(R.id.content, it)
                addToBackStack(it.tag)
                commit()
            }
        }
    }

    companion object {
        fun newInstance(): SettingProfileFragment {
            return SettingProfileFragment()
        }
    }
}
