/*
 * A RecyclerView row that shows one showcase of people as an endlessly looping carousel of round
 * cover images, with the centred person's name, genres, like state and play and share actions
 * below it. setShowCase binds a ShowCaseData once per distinct showcase hash and attaches the
 * inner ImagesAdapter through an InfiniteScrollAdapter. It then registers a scroll listener that
 * fades the texts and an item-changed listener that rewires the buttons for the centred person.
 * Genres and like state are read from DB on the calling thread, while like changes are written on
 * an IO coroutine. The inner adapter and both listeners read showCase, so setShowCase must succeed
 * before they run.
 */
package com.garvotix.music.recommendations.holder

import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import kotlin.math.abs
import kotlin.math.round

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * The holder inflates its own layout, and parent is kept so that the theme colour lookup and the
 * image measuring in ImagesAdapter can reach its context.
 */
class RecommendationsPeoplesHolder(private val parent: ViewGroup)
    : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_peoples_new, parent, false)), KoinComponent {

    private val navigation: Navigation by inject()
    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val prefs: Prefs by inject()
    private val sharer: Sharer by inject()
    private val playerHelper: PlayerHelper by inject()

    /**
     * Coroutine scope on the IO dispatcher, used only by changeLikePeople for its database writes.
     */
    private val bgScope = CoroutineScope(Dispatchers.IO)

    /**
     * Reading this before the first non-null setShowCase throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var showCase: ShowCase

    //views
    internal val imagesView: DiscreteScrollView = itemView.findViewById(R.id.images)
    /**
     * The infinite wrapper repeats the inner adapter's items, so its positions must go through
     * getRealPosition before indexing showCase.peoples.
     */
    internal val imagesAdapter: InfiniteScrollAdapter<ImagesAdapter.ViewHolder> = InfiniteScrollAdapter(
            ImagesAdapter())
    internal val peopleTextView: TextView = itemView.findViewById(R.id.people_title)
    internal val genresTextView: TextView = itemView.findViewById(R.id.genres)
    internal val shareImageView: ImageView = itemView.findViewById(R.id.share)
    internal val playImageView: ImageView = itemView.findViewById(R.id.play)
    internal val likeView: ImageView = itemView.findViewById(R.id.btn_like)
    private val moreButton: View = itemView.findViewById(R.id.more_button)
    /**
     * Hash of the bound showcase, where -1 means nothing is bound yet.
     */
    private var currentShowCaseHash = -1
    /**
     * Both listeners are stored only so the next bind can detach them, which stops handlers from
     * earlier showcases from piling up.
     */
    private var scrollListener: DiscreteScrollView.ScrollListener<ImagesAdapter.ViewHolder>? = null
    private var itemChangedListener: DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>? = null

    /**
     * Tints the arrow with the colour resolved from the theme attribute arrow_color.
     */
    init {
        itemView.findViewById<ImageView>(R.id.right_arrow_image)
                .setColorFilter(themeUtils.getColor(parent.context, R.attr.arrow_color), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * A null showcase returns at once and leaves the previous content on screen.
     */
    fun setShowCase(showCaseData: ShowCaseData) {
        val currentHashCode = showCaseData.showCase?.hashCode()
        if (showCaseData.showCase == null) {
            return
        }

        // The same showcase is already bound; rebinding would reset scrolling.
        if (currentShowCaseHash == currentHashCode) {
            return
        }

        showCase = showCaseData.showCase!!
        currentShowCaseHash = currentHashCode ?: -1
        itemView.findViewById<TextView>(R.id.title).text = showCase.title

        // Reassigning the adapter and notifying makes the images reload from the new showCase, and
        // scrolling to 0 starts the carousel again at its first position.
        imagesView.adapter = imagesAdapter
        imagesAdapter.notifyDataSetChanged()
        imagesView.scrollToPosition(0)

        // Listeners from a previous bind are removed before the new pair is added.
        scrollListener?.let { imagesView.removeScrollListener(it) }
        itemChangedListener?.let { imagesView.removeItemChangedListener(it) }
        imagesView.addScrollListener(object : DiscreteScrollView.ScrollListener<ImagesAdapter.ViewHolder> {
            override fun onScroll(scrollPosition: Float, currentPosition: Int, newPosition: Int, currentHolder: ImagesAdapter.ViewHolder?, newHolder: ImagesAdapter.ViewHolder?) {
                // Maps the adapter position back to an index in showCase.peoples, stepping to the
                // neighbour once scrollPosition rounds past half.
                val i = imagesAdapter.getRealPosition(currentPosition - round(scrollPosition).toInt())
                val people = showCase.peoples[i]
                // Texts fade out towards the middle of a transition and back in near an item
                val f = 2 * abs(abs(scrollPosition) - 0.5F)
                peopleTextView.alpha = f
                genresTextView.alpha = f * 0.5F

                peopleTextView.text = people.name
                genresTextView.text = genresForPeopleId(people.id)
            }
        }.also { scrollListener = it })

        // The centred image keeps its full size, and images moving away shrink towards 62.5%,
        // scaled about their centre.
        imagesView.setItemTransformer(ScaleTransformer.Builder()
                .setMaxScale(1.0F)
                .setMinScale(0.625F)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build())

        // Sets the like icon for the first person before any item-changed callback arrives; with
        // an empty list the icon is left as it was.
        showCase.peoples.getOrNull(0)?.let {
            configureIsLiked(peopleIsLiked(it))
        }

        // Sets how long, in milliseconds, the carousel takes to move from one item to the next.
        imagesView.setItemTransitionTimeMillis(100)
        imagesView.addOnItemChangedListener(
                object : DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
                    override fun onCurrentItemChanged(holder: RecyclerView.ViewHolder?, position: Int) {

                        // Nothing to act on with zero items.
                        if (imagesAdapter.realItemCount == 0) {
                            return
                        }

                        // The infinite adapter reports virtual positions; getRealPosition turns
                        // them into an index into showCase.peoples.
                        val i = imagesAdapter.getRealPosition(position)
                        val people = showCase.peoples[i]
                        // Plays the person's tracks, taken from showCase.tracks in that list's
                        // order and kept only if their id is in the person's id list. Nothing
                        // plays if the map has no entry or no track matches, and playback starts
                        // at index 0.
                        playImageView.setOnClickListener {
                            showCase.tracksForPeople[people.id]?.let { tracksForPeopleIds ->
                                val tracksForPeople = showCase.tracks.filter { tracksForPeopleIds.contains(it.id) }
                                if (tracksForPeople.isNotEmpty()) {
                                    playerHelper.playPeople(people, tracksForPeople, 0)
                                }
                            }
                        }
                        peopleTextView.text = people.name
                        genresTextView.text = genresForPeopleId(people.id)
                        configureIsLiked(peopleIsLiked(people))
                        // Inverts the state stored in DB and updates the icon right away, without
                        // waiting for the background write to finish.
                        likeView.setOnClickListener {
                            val isLiked = !peopleIsLiked(people)
                            changeLikePeople(people, isLiked)
                            configureIsLiked(isLiked)
                        }

                        shareImageView.setOnClickListener {
                            sharer.share(people)
                        }
                    }
                }.also { itemChangedListener = it })

        // With zero pages the more button is hidden. Otherwise a click sends a local broadcast
        // carrying the showcase slug for VmFragmentRecommendations to handle.
        if (showCaseData.showCase!!.pages == 0) {
            moreButton.visibility = View.GONE
        } else {
            moreButton.visibility = View.VISIBLE
            moreButton.setOnClickListener {
                val intent = Intent(VmFragmentRecommendations.SHOW_MORE_RECOMMENDATIONS)
                intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, showCase.slug)
                bm.sendBroadcast(intent)
            }
        }
    }

    /**
     * Looks up the genre ids stored for the person and loads those categories from DB on the
     * calling thread. Their capitalised names are joined with commas, so names "rock" and "jazz"
     * give "Rock, Jazz". A missing entry or an empty result gives "".
     */
    internal fun genresForPeopleId(peopleId: Int): String {
        val genres = showCase.genresForPeoples[peopleId]?.let { genreIds ->
            DB.instance().getCategoriesByIds(genreIds)
        }

        if (genres != null && genres.size > 0) {
            return genres.joinToString(", ") { it.name.capitalize() }
        }

        return ""
    }

    /**
     * Inner class so it can read the outer showCase; its positions are real indices into
     * showCase.peoples, not the wrapper's virtual ones.
     */
    inner class ImagesAdapter
        : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

        // The target size is measured once per adapter from the page layout's image view and then
        // used for every image request.
        private val artistImageSize = ImageManager.measureImageView(
                parent.context,
                R.layout.item_recommendations_peoples_page_image,
                R.id.image)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recommendations_peoples_page_image, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val people = showCase.peoples[position]
            val url = people.cover

            // Loads a circular image at the measured size with artist_cover_160 as the
            // placeholder, and reads only from the cache when Prefs reports offline mode.
            ImageManager.setImage(url,
                    holder.imageView,
                    artistImageSize.first, artistImageSize.second,
                    ResizeType.resize, R.drawable.artist_cover_160,
                    circle = true,
                    onlyCache = prefs.isOffline())

            // Tapping the centred image opens the person. Any tap with at least two items then
            // scrolls to the nearest virtual copy of that item.
            holder.imageView.setOnClickListener {
                if (imagesAdapter.realCurrentPosition == position) {
                    navigation.showPeople(people)
                }

                if (imagesAdapter.realItemCount < 2) {
                    return@setOnClickListener
                }

                imagesView.smoothScrollToPosition(imagesAdapter.getClosestPosition(position))
            }
        }

        override fun getItemCount(): Int {
            return showCase.peoples.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var imageView: ImageView = view.findViewById(R.id.image)
        }
    }

    /**
     * Changes only the drawable; click handling is set in the item-changed listener.
     */
    internal fun configureIsLiked(isLiked: Boolean) {
        if (isLiked) {
            likeView.setImageResource(R.drawable.ic_like_full_20dp)
        } else {
            likeView.setImageResource(R.drawable.ic_like)
        }
    }

    /**
     * Runs the database write off the main thread; the caller updates the icon.
     */
    internal fun changeLikePeople(people: People, isLiked: Boolean) = bgScope.launch {
        if (isLiked) {
            DB.instance().likePeople(people)
        } else {
            DB.instance().unlikePeople(people.id)
        }
    }

    /**
     * Blocking DB read, called from the click and scroll-change handlers on whatever thread runs
     * them.
     */
    internal fun peopleIsLiked(people: People) = DB.instance().isPeopleLiked(people.id)
}
