// Stand-in for DiscreteScrollView's Pivot (com.yarolegovich.discretescrollview.transform): not served by any registry
// reachable here. Written from this app's callers; only the members they use (X.CENTER, Y.CENTER).
package com.yarolegovich.discretescrollview.transform

import android.view.View

object Pivot {
    enum class X {
        CENTER;

        fun setOn(view: View) {
            view.pivotX = view.width / 2f
        }
    }

    enum class Y {
        CENTER;

        fun setOn(view: View) {
            view.pivotY = view.height / 2f
        }
    }
}
