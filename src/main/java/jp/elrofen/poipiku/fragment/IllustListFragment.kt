/*
 * Shows the illustration list layout and can swap the main screen's content. changeFragment
 * replaces whatever sits in R.id.content of the host activity's fragment manager with the given
 * fragment, and commits right away.
 */
package jp.elrofen.poipiku.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R

class IllustListFragment : Fragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.illustlist_fragment, container, false)

        val fragm = childFragmentManager.beginTransaction()
        fragm.commit()

        return view
    }

    // フラグメントを修正
    fun changeFragment(fragment: Fragment)
    {
        // The cast throws if the host isn't a MainActivity; a null activity turns every later step
        // into a no-op.
        val activity = getActivity() as MainActivity?
        val transaction  = activity?.supportFragmentManager?.beginTransaction()
        transaction?.replace(R.id.content, fragment)

        transaction?.commit()
    }


    companion object
    {
        fun newInstance(): IllustListFragment
        {
            return IllustListFragment()
        }
    }

}
