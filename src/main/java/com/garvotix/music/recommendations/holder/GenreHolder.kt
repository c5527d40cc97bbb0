/*
 * Shows one music category as a genre tile in a RecyclerView: a localized title, an icon and a
 * background colour that reflects selection. Category ids 1 to 17 map to a GenreType, which picks
 * both the drawable and the colour resource, and other ids fall back to defaults. bindData must
 * run first: it stores the selection flag, paints the background and installs a click handler that
 * asks the listener for the new state and repaints. The Context comes from Koin injection, not
 * from the parent view.
 */
package com.garvotix.music.recommendations.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.core.util.Locale
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * The listener receives the category id and returns whether that genre is selected after the
 * click.
 */
class GenreHolder(parent: ViewGroup, val listener: (Int) -> Boolean) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_genre, parent, false)
), KoinComponent {

    /**
     * Holder state that is overwritten on every bind and every click; getColor reads it, so it
     * must be set before changeSelection runs.
     */
    private var isSelected = false
    private val context: Context by inject()
    /**
     * Reading the lazily injected context here resolves it while the holder is being constructed,
     * so Koin must already provide a Context at that point.
     */
    private val defaultColor = ContextCompat.getColor(context, R.color.genre_background_default)

    /**
     * Any id outside 1 to 17 looks up as null, which the colour and icon lookups handle
     * separately.
     */
    private val genreIdToGenreTypeMap = mapOf(
        1 to GenreType.EASY_LISTENING,
        2 to GenreType.R_AND_B,
        3 to GenreType.CHANSON,
        4 to GenreType.ROCK,
        5 to GenreType.CLASSICAL,
        6 to GenreType.ELECTRONIC,
        7 to GenreType.WORLD,
        8 to GenreType.POP,
        9 to GenreType.JAZZ,
        10 to GenreType.SOUNDTRACK,
        11 to GenreType.CHILDREN,
        12 to GenreType.ALTERNATIVE,
        13 to GenreType.RAP,
        14 to GenreType.KAZAKH,
        15 to GenreType.RUSSIAN,
        16 to GenreType.UZBEK,
        17 to GenreType.TAJIK
    )

    private val genreIcon: ImageView = itemView.findViewById(R.id.genre_icon)
    private val genreBackground: RelativeLayout = itemView.findViewById(R.id.genre_icon_container)
    private val title: TextView = itemView.findViewById(R.id.genre_title)
    private val genreItem: ConstraintLayout = itemView.findViewById(R.id.genre_item)

    /**
     * For example, an unselected id 4 gets defaultColor, a selected id 4 gets the rock colour, and
     * a selected id 99 gets genre_unknown.
     */
    private fun getColor(item: Category): Int {
        if (!isSelected) return defaultColor

        return ContextCompat.getColor(
            context,
            when (genreIdToGenreTypeMap[item.id]) {
                GenreType.EASY_LISTENING -> R.color.genre_background_easy_listening
                GenreType.R_AND_B -> R.color.genre_background_r_and_b
                GenreType.CHANSON -> R.color.genre_background_chanson
                GenreType.ROCK -> R.color.genre_background_rock
                GenreType.CLASSICAL -> R.color.genre_background_classical
                GenreType.ELECTRONIC -> R.color.genre_background_electronic
                GenreType.WORLD -> R.color.genre_background_world
                GenreType.POP -> R.color.genre_background_pop
                GenreType.JAZZ -> R.color.genre_background_jazz
                GenreType.SOUNDTRACK -> R.color.genre_background_soundtrack
                GenreType.CHILDREN -> R.color.genre_background_children
                GenreType.ALTERNATIVE -> R.color.genre_background_alternative
                GenreType.RAP -> R.color.genre_background_rap
                GenreType.KAZAKH -> R.color.genre_background_kazakh
                GenreType.RUSSIAN -> R.color.genre_background_russian
                GenreType.UZBEK -> R.color.genre_background_uzbek
                GenreType.TAJIK -> R.color.genre_background_tajik
                null -> R.color.genre_unknown
            }
        )
    }

    /**
     * Unlike getColor, this ignores selection, and an unknown id reuses the easy-listening icon
     * instead of a dedicated fallback.
     */
    private fun getIcon(item: Category) = when (genreIdToGenreTypeMap[item.id]) {
        GenreType.EASY_LISTENING -> R.drawable.ic_genre_easy_listening
        GenreType.R_AND_B -> R.drawable.ic_genre_r_and_b
        GenreType.CHANSON -> R.drawable.ic_genre_chanson
        GenreType.ROCK -> R.drawable.ic_genre_rock
        GenreType.CLASSICAL -> R.drawable.ic_genre_classical
        GenreType.ELECTRONIC -> R.drawable.ic_genre_electronic
        GenreType.WORLD -> R.drawable.ic_genre_world
        GenreType.POP -> R.drawable.ic_genre_pop
        GenreType.JAZZ -> R.drawable.ic_genre_jazz
        GenreType.SOUNDTRACK -> R.drawable.ic_genre_soundtrack
        GenreType.CHILDREN -> R.drawable.ic_genre_children
        GenreType.ALTERNATIVE -> R.drawable.ic_genre_alternative
        GenreType.RAP -> R.drawable.ic_genre_rap
        GenreType.KAZAKH -> R.drawable.ic_genre_kazakh
        GenreType.RUSSIAN -> R.drawable.ic_genre_russian
        GenreType.UZBEK -> R.drawable.ic_genre_uzbek
        GenreType.TAJIK -> R.drawable.ic_genre_tajik
        else -> R.drawable.ic_genre_easy_listening
    }

    /**
     * obj must be a Category, or the cast throws ClassCastException.
     */
    fun bindData(obj: Any, selected: Boolean) {
        val genre = obj as Category
        // Kazakh, Uzbek and Tajik all share name_kz, and languages not listed fall back to the
        // Russian name.
        val name = when (Locale.getCurrent()) {
            Locale.Language.ENGLISH -> genre.name_en
            Locale.Language.RUSSIAN -> genre.name
            Locale.Language.KAZAKH, Locale.Language.UZBEK, Locale.Language.TAJIK -> genre.name_kz
            else -> genre.name
        }
        title.text = name
        // The flag is assigned before changeSelection because getColor reads it.
        isSelected = selected
        changeSelection(genre)
        genreIcon.setImageResource(getIcon(genre))
        // Setting the listener again replaces the one from the previous bind of this recycled
        // holder, and the closure captures this bind's genre.
        genreItem.setOnClickListener {
            // The listener reports the new selection state of this genre
            isSelected = listener(genre.id)
            changeSelection(genre)
        }
    }

    /**
     * Only the background colour changes on selection; the title and icon stay as they were bound.
     */
    private fun changeSelection(category: Category) {
        genreBackground.setBackgroundColor(getColor(category))
    }

    enum class GenreType {
        EASY_LISTENING, R_AND_B, CHANSON, ROCK,
        CLASSICAL, ELECTRONIC, WORLD, POP, JAZZ,
        SOUNDTRACK, CHILDREN, ALTERNATIVE, RAP,
        KAZAKH, RUSSIAN, UZBEK, TAJIK
    }
}
