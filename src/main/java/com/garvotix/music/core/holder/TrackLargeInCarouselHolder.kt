package com.garvotix.music.core.holder

import android.view.ViewGroup

/**
 * Holder for showing track inside carousel
 */

class TrackLargeInCarouselHolder(parent: ViewGroup, callback: Callback?,
                                 coverWidth: Int,
                                 covetHeight : Int) : TrackLargeHolder(parent, callback, coverWidth, covetHeight)
