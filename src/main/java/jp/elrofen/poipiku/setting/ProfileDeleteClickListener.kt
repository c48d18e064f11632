package jp.elrofen.poipiku.setting

import android.view.View
import jp.elrofen.poipiku.R

class ProfileDeleteClickListener(private val fragment: SettingFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.also {
            // The icon is reset only if the dialog calls the callback passed here.
            it.showDialog(
                it.getString(R.string.reset_profile_icon_image),
                { it.resetProfileFile(it.MODE_PROFILE_ICON) },
                true
            )
        }
    }
}
