package jp.elrofen.poipiku.setting

/**
 * No-op callback; calling it any number of times has no effect.
 */
object ProfileInforExceptionCallback : () -> Unit {
    override fun invoke() {
    }
}
