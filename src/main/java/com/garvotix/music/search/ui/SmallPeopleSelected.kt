/*
 * A no-argument callback that only reports a suggest selection to analytics.
 */
package com.garvotix.music.search.ui

import com.garvotix.music.core.analytics.Analytics

internal object SmallPeopleSelected : () -> Unit {
    override fun invoke() {
        Analytics.Search.suggestSelected()
    }
}
