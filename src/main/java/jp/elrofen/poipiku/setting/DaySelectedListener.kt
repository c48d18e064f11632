package jp.elrofen.poipiku.setting

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

class DaySelectedListener(
    private val dayAdapter: ArrayAdapter<Any?>,
    private val daylist: Spinner) : AdapterView.OnItemSelectedListener{

    /**
     * Nothing changes here, and daylist keeps its last position.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Applies the tapped position to daylist again.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // 選択されたアイテムの取得
        val item = dayAdapter.getItem(position) as CharSequence?
        daylist.setSelection(position)
    }
}
