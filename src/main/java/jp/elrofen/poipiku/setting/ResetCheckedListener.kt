package jp.elrofen.poipiku.setting

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import jp.elrofen.poipiku.R

/**
 * Keeps the reset button enabled only while this checkbox is checked.
 */
class ResetCheckedListener(private val view: View) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        view.findViewById<Button>(R.id.resetbutton).apply {
            isEnabled = isChecked
        }
    }
}
