/*
 * Keeps four daily-tweet settings controls enabled only while the daily tweet switch is on.
 */
package jp.elrofen.poipiku.setting

import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch

class DailyTwitterCheckedListener(
    private val daylist: Spinner,
    private val switchdailytwitter: Switch,
    private val timelist: Spinner,
    private val edittwittercontent: EditText,
    private val switchtwitterdailywithimage: Switch) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        // Reads switchdailytwitter directly instead of the checked argument, so all four controls
        // follow that switch whichever button fired.
        daylist.isEnabled = switchdailytwitter.isChecked
        timelist.isEnabled = switchdailytwitter.isChecked
        edittwittercontent.isEnabled = switchdailytwitter.isChecked
        switchtwitterdailywithimage.isEnabled = switchdailytwitter.isChecked
    }
}
