/*
 * Inflates a divider row and sets the height of its inner divider view by type. FAT uses 10 dp and
 * PLAYER uses 38 dp, both converted to pixels through Dimens with the injected Context.
 */
package com.garvotix.music.core.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.util.Dimens
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FatDividerHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_fatdivider,
            parent,
            false)
    ), KoinComponent {

    /**
     * Context comes from Koin rather than from parent, so the dp conversion uses whatever Context
     * the container provides.
     */
    val context: Context by inject()
    val view: View

    init {
        view = itemView.findViewById(R.id.divider)
    }

    fun setType(dividerType: FatDividerMultiAdapter.Divider) {
        when (dividerType) {
            FatDividerMultiAdapter.Divider.FAT -> {
                // Only the height of the existing layout params is changed, and the params are set
                // back so the view lays out again; width and other params keep their inflated
                // values.
                val lp = view.getLayoutParams()
                lp.height = Dimens.dpToPx(context, 10)
                view.setLayoutParams(lp)
            }
            FatDividerMultiAdapter.Divider.PLAYER -> {
                val lp = view.getLayoutParams()
                lp.height = Dimens.dpToPx(context, 38)
                view.setLayoutParams(lp)
            }

        }
    }
}
