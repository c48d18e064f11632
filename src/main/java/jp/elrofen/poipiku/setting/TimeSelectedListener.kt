package jp.elrofen.poipiku.setting

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

class TimeSelectedListener(
    private val timeAdapter: ArrayAdapter<Any?>,
    private val timelist: Spinner) : AdapterView.OnItemSelectedListener{

    /**
     * Nothing changes here, and timelist keeps its last position.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Applies the tapped position to timelist again.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // 選択されたアイテムの取得
        val item = timeAdapter.getItem(position) as CharSequence?
        timelist.setSelection(position)
    }
}
