package jp.elrofen.poipiku.setting

import android.view.View
import jp.elrofen.poipiku.R

class BannerDeleteClickListener(private val fragment: SettingFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.also {
            // The header image is reset only if the dialog calls this callback.
            it.showDialog(
                it.getString(R.string.reset_profile_header_image),
                { it.resetProfileFile(it.MODE_HEADER_ICON) },
                true
            )
        }
    }
}
