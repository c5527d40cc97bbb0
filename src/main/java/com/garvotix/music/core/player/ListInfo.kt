/*
 * A serializable list description made of an id, names per language, which may be null, and a list
 * type.
 */
package com.garvotix.music.core.player

import com.garvotix.music.core.util.Locale
import java.io.Serializable

data class ListInfo(val id: Int, val names: Map<Locale.Language, String?>, val type: Type) : Serializable {

    enum class Type {

        UNKNOWN,
        PLAYLIST,
        SELECTION,
        ALBUM,
        PEOPLE,
        RADIO;

    }

}
