// Stand-in for DiscreteScrollView's ScaleTransformer (com.yarolegovich.discretescrollview.transform): not served by
// any registry reachable here. Written from this app's callers; only the members they use. The current item gets
// maxScale, items one step or more away minScale, linearly in between, around the given pivot.
package com.yarolegovich.discretescrollview.transform

import android.view.View
import kotlin.math.abs
import kotlin.math.min

class ScaleTransformer private constructor(
    private val maxScale: Float,
    private val minScale: Float,
    private val pivotX: Pivot.X,
    private val pivotY: Pivot.Y
) : DiscreteScrollItemTransformer {

    override fun transformItem(item: View, position: Float) {
        pivotX.setOn(item)
        pivotY.setOn(item)
        val scale = maxScale - (maxScale - minScale) * min(1f, abs(position))
        item.scaleX = scale
        item.scaleY = scale
    }

    class Builder {
        private var maxScale = 1f
        private var minScale = 0.8f
        private var pivotX = Pivot.X.CENTER
        private var pivotY = Pivot.Y.CENTER

        fun setMaxScale(scale: Float) = apply { maxScale = scale }
        fun setMinScale(scale: Float) = apply { minScale = scale }
        fun setPivotX(pivot: Pivot.X) = apply { pivotX = pivot }
        fun setPivotY(pivot: Pivot.Y) = apply { pivotY = pivot }
        fun build() = ScaleTransformer(maxScale, minScale, pivotX, pivotY)
    }
}
