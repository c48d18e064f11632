package jp.elrofen.poipiku.setting

/**
 * No-op callback; calling it any number of times has no effect.
 */
object SettingFragmentUpdatePassword1CallBack3 : () -> Unit {
    override fun invoke() {
    }
}
