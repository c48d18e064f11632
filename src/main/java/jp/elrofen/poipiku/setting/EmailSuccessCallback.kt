/*
 * Singleton no-argument callback whose invoke body is empty, returning Unit.
 */
package jp.elrofen.poipiku.setting

object EmailSuccessCallback : () -> Unit {
    override fun invoke() {
    }
}
