/*
 * A ConstraintLayout that carries a four-int argb array, zero-filled at creation; every
 * constructor forwards to the matching superclass constructor and then calls prepare.
 */
package jp.elrofen.poipiku.drawingtools.common

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class ColorCircle : ConstraintLayout {

    var argb: IntArray = IntArray(4) { 0 }

    constructor(context: Context) : super(context) {
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        prepare()
    }

    private fun prepare() {
    }

}
