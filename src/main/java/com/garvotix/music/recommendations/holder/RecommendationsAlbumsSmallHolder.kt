package com.garvotix.music.recommendations.holder

import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.adapter.AlbumCarouselSmallAdapter
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsAlbumsSmallHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_albums_small, parent, false)), KoinComponent {

    /**
     * Paging state. Requested equals received when no page request is in flight, and noMoreAlbums
     * stops further requests for the bound show case.
     */
    private var noMoreAlbums: Boolean = false
    private var showCasePageReceived: Int = 0
    private var showCasePageRequested: Int = 0

    /** recycler that contains albums */
    private val recycler: RecyclerView = itemView.findViewById(tj.tcell.music.R.id.recycler)
    /** title of show case, category name*/
    private val title: TextView = itemView.findViewById(androidx.media.R.id.title)
    /** adapter that contains albums, it is the same as generic list contains in recycler*/
    private val sliderAdapter = AlbumCarouselSmallAdapter()
    private val layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
    /** view that requests the full list of albums of this show case */
    private val moreButton: View

    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val internetModeUtils: InternetModeUtils by inject()

    /** hash code of [ShowCase] attached to this holder*/
    private var currentShowCaseHash: Int = -1

    init {
        recycler.layoutManager = layoutManager
        recycler.addItemDecoration(AlbumCarouselSmallAdapter.itemDecoration)
        moreButton = itemView.findViewById(R.id.more_button)

        val arrow = itemView.findViewById<ImageView>(R.id.right_arrow_image)

        arrow.setColorFilter(themeUtils.getColor(parent.context!!, R.attr.arrow_color), PorterDuff.Mode.SRC_ATOP)

    }

    fun setItems(showCaseData: ShowCaseData) {
        val showCase = showCaseData.showCase
        val hash = showCase?.hashCode()
        showCase?.let {
            // refresh only when a different show case is attached
            if (hash == null || currentShowCaseHash != hash) {
                noMoreAlbums = false

                title.text = it.title
                recycler.invalidateItemDecorations()
                sliderAdapter.items.clear()
                sliderAdapter.items.addAll(it.albums)

                recycler.adapter = sliderAdapter
                currentShowCaseHash = hash ?: -1

                // The bound show case already holds page 1, so the first scroll request asks for
                // page 2.
                showCasePageReceived = 1
                showCasePageRequested = 1

                // erase old slate, scroll to first item in recycler cause we are restarting our data
                recycler.scrollToPosition(0)

                // drop the listener of a previously bound show case
                recycler.clearOnScrollListeners()
                // The listener captures this show case, so its slug and categoryId go into every
                // request it sends.
                recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Only rightward scrolls that reveal the last album can trigger a request.
                        if (dx > 0) {
                            val lm = recyclerView.layoutManager as LinearLayoutManager?

                            if (lm != null) {
                                // we has scrolled to end of next items portion
                                if (lm.findLastVisibleItemPosition() + 1 == sliderAdapter.itemCount) {
                                    // One request runs at a time. With received 1 and requested 1,
                                    // page 2 is requested, and further scrolls send nothing until
                                    // addData raises received to 2.
                                    if (!noMoreAlbums && showCasePageRequested == showCasePageReceived) {
                                        // increment requested pages by one
                                        showCasePageRequested++

                                        // request more data for this show case object via broadcast and wait for items
                                        val intent = Intent(VmFragmentRecommendations.GIVE_ME_MORE)
                                        intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, it.slug)
                                        intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_PAGE, showCasePageRequested)
                                        intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_IS_ALBUM, true)
                                        intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_GENRE, it.categoryId)
                                        bm.sendBroadcast(intent)
                                    }
                                }
                            }
                        }
                    }
                })

                // With no pages, both the more button and scroll paging are turned off.
                if (it.pages == 0) {
                    // show case has no pages, disable more button
                    moreButton.visibility = View.GONE
                    // set no more albums to prevent items request
                    noMoreAlbums = true
                } else {
                    // show case has pages, enable more button
                    moreButton.visibility = View.VISIBLE
                    // The listener is replaced on each refresh, so it sends the slug of the
                    // currently bound show case.
                    moreButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The broadcast is sent only when this call returns false.
                            if (!internetModeUtils.showInternetModeToastIfNeed()) {

                                // user clicked more button, request the full show case identified by its slug
                                val intent = Intent(VmFragmentRecommendations.SHOW_MORE_RECOMMENDATIONS)
                                intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, it.slug)
                                bm.sendBroadcast(intent)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Appends a fetched page. Albums already shown are dropped by equality, so a page holding only
     * known albums ends paging for this show case until a refresh in setItems resets it.
     */
    fun addData(showCaseData: ShowCaseData) {

        val showCase = showCaseData.showCase
        // A null show case leaves received unchanged, so requested stays ahead and no further page
        // is requested until setItems resets the counters.
        if (showCase == null) return

        // create array to store new album portion
        val newAlbums = ArrayList<Album>()
        // get portion of new albums that are contained in new list
        newAlbums.addAll(showCase.albums)
        // remove albums that are contained in old list from the new ones
        newAlbums.removeAll(sliderAdapter.items)


        // if there are no new albums after filtering out the old ones
        if (newAlbums.isEmpty()) {
            // nothing new arrived, stop requesting further pages
            noMoreAlbums = true
        } else {
            // let's add new albums to the old ones and display it
            val start = sliderAdapter.itemCount
            sliderAdapter.items.addAll(newAlbums)
            val end = sliderAdapter.itemCount
            // For example, 10 albums shown and 5 new ones gives notifyItemRangeInserted(10, 5).
            sliderAdapter.notifyItemRangeInserted(start, end - start)

            // reset hashCode so the next bound show case refreshes the list
            currentShowCaseHash = -1
        }

        // mark the requested page as received
        showCasePageReceived++
    }
}
