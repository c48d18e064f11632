package jp.elrofen.poipiku.setting

/**
 * Zero-argument callback that passes the click on to fragment.reset().
 */
class ResetConfirmCallback(private val fragment: SettingFragment) : () -> Unit {
    override fun invoke() {
        fragment.reset()
    }
}
