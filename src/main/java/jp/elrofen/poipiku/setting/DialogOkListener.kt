package jp.elrofen.poipiku.setting

import android.content.DialogInterface

/**
 * クリックリスナーを含むリスナーインタフェースを実装したクラス
 */
class DialogOkListener(val okCallback: (() -> Unit)?) : DialogInterface.OnClickListener {
    /**
     * The button pressed is ignored, and a null callback makes the tap do nothing.
     */
    override fun onClick(di: DialogInterface?, i: Int) {
        okCallback?.invoke()
    }
}
