// Stand-in for DiscreteScrollView's item transformer interface (com.yarolegovich.discretescrollview.transform): not
// served by any registry reachable here. Written from this app's callers; only what setItemTransformer takes.
package com.yarolegovich.discretescrollview.transform

import android.view.View

interface DiscreteScrollItemTransformer {
    /** position: the item's offset from the centre of the list in items, -1..1 (0 = the current item). */
    fun transformItem(item: View, position: Float)
}
