/*
 * Singleton function object passable as a no-argument Unit callback.
 */
package jp.elrofen.poipiku.setting

object PasswordUpdateExceptionCallback : () -> Unit {
    /**
     * The body is empty, so invoking it does nothing.
     */
    override fun invoke() {
    }
}
