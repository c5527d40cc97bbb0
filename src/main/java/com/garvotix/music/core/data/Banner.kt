/*
 * Picks the bonus banner drawable by current locale: Russian gets one image, every other language
 * gets the other.
 */
package com.garvotix.music.core.data

import androidx.annotation.DrawableRes

import com.garvotix.music.R
import com.garvotix.music.core.util.Locale

class Banner {

    val imageId: Int
        @DrawableRes get() = if (Locale.getCurrent() == Locale.Language.RUSSIAN) R.drawable.ic_4g_bonus_banner else R.drawable.ic_4g_bonus_banner_uz

}
