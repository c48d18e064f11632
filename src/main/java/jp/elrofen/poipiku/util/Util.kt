/*
 * Both hiding paths go through the activity's InputMethodManager, using a view's window token. A
 * null activity makes each of them a no-op. forceHideKeybord, which the touch helper uses, also
 * clears focus so the field stops holding it.
 */
package jp.elrofen.poipiku.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class Util {
    companion object {
        /**
         * A touch on view (and, when recursive, on each of its children that is not a text field)
         * hides the soft keyboard.
         */
        @JvmOverloads
        fun setTouchHideKeyboard(activity: Activity?, view: View, recursive: Boolean = false) {
            // Text fields are left alone, so a tap on one can still take focus and open the
            // keyboard.
            if (view !is EditText) {
                // This replaces any earlier touch listener. Returning false leaves the touch to
                // the view's own handling.
                view.setOnTouchListener { _, _ ->
                    forceHideKeybord(activity)
                    false
                }
            }
            if (recursive && view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    setTouchHideKeyboard(activity, view.getChildAt(i), true)
                }
            }
        }

        /**
         * The keyboard hides when view loses the focus.
         */
        fun setUnForcusHideKeyboard(activity: Activity?, view: View) {
            view.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                        ?.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }

        fun forceHideKeybord(activity: Activity?) {
            val focus = activity?.currentFocus ?: return
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                ?.hideSoftInputFromWindow(focus.windowToken, 0)
            // Focus is cleared only after hiding, since the token came from this focused view.
            focus.clearFocus()
        }
    }
}
