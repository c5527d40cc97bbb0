/*
 * Shows one performer's tracks and starts playback when a track is tapped. newInstance stores the
 * tracks and the performer id in the arguments, and onViewCreated passes them to the fragment's
 * view model and to the list adapter. A tap on a track goes from the lazily built adapter to
 * vm.play. A view model shared with the activity supplies player state, and each change re-syncs
 * the bottom spacer with the activity's player view.
 */
package com.garvotix.music.people.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.adapter.TrackLargeMultiAdapter
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.SimpleDividerItemDecoration
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.people.vm.VmFragmentPeopleTracks
import kotlinx.android.synthetic.main.fragment_recycler.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * Фрагмент треков одного исполнителя
 */
class FragmentPeopleTracks : Fragment() {

    /**
     * vm belongs to this fragment, while vmPlayer is obtained through sharedViewModel, so its
     * playerController is the one the activity sees.
     */
    private val vm: VmFragmentPeopleTracks by viewModel()
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()

    // утилита для темы
    private val themeUtils: ThemeUtils by inject()

    // утилита для интернета
    private val networkUtils: NetworkUtils by inject()

    // для навигации
    private val navigation: Navigation by inject()

    // размер обложки в элементе списка, без контекста нулевой
    private val coverViewSize by lazy { context?.let { ImageManager.measureImageView(it, R.layout.item_track_large, R.id.cover) } ?: Pair(0, 0) }

    /**
     * The adapter is built on first use in onViewCreated, so the cover size is taken from
     * coverViewSize once a context exists.
     */
    private val trackLargeMultiAdapter by lazy { object : TrackLargeMultiAdapter(coverViewSize.first, coverViewSize.second) {
        override fun onItemClick(track: Track) {
            // The label makes the receiver the fragment's vm, because inside the anonymous object
            // a plain this refers to the adapter.
            this@FragmentPeopleTracks.vm.play(track)
        }
    } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recycler, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // кнопка настроек
        toolbar.setTitle(R.string.screen_people_tracks)
        toolbar.inflateMenu(R.menu.menu_item_settings)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                navigation.showSettings()
                // Every menu item opens settings; returning false leaves the click unconsumed.
                return false
            }
        })

        // кнопка назад
        context?.let {
            toolbar.navigationIcon?.setColorFilter(themeUtils.getColor(it, R.attr.toolbar_text), PorterDuff.Mode.SRC_IN)
        }

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Goes back one back stack entry; nothing happens if fragmentManager is null.
                fragmentManager?.popBackStack()
            }
        })


        val adapter = MultiAdapter(1)
        adapter.addAdapter(trackLargeMultiAdapter)

        recycler.layoutManager = LinearLayoutManager(activity)
        // The divider is added only when a context is available.
        context?.let { recycler.addItemDecoration(SimpleDividerItemDecoration(it)) }
        recycler.adapter = adapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // показываем сообщение о режиме интернета
                networkUtils.showInternetModeMessage(dy)
            }
        })

        // достаем переданный лист с треками автора, который передается при инициализации фрагмента
        arguments?.getParcelableArrayList<Track>(KEY_PEOPLE_TRACKS)?.let {
            // The same list object is stored in the view model and given to the adapter; if the
            // argument is absent, neither is set.
            vm.tracks = it
            adapter.setItems(it)
        }

        arguments?.let {
            // A missing id reads as 0. The id is assigned whenever arguments exist, even if no
            // tracks were passed.
            val peopleId = it.getInt(KEY_PEOPLE_ID, 0)
            vm.peopleId = peopleId
        }

        // добавляем отступ к списку, если отображается плеер
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, object : Observer<PlayerState> {
            override fun onChanged(playerState: PlayerState) {
                // Each emitted player state re-reads the player view's visibility and copies it to
                // the spacer, or hides the spacer when the view is not found. Because the observer
                // is bound to viewLifecycleOwner, it is removed when the view is destroyed, so
                // player_stub is never touched after that.
                val playerView = (activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view))
                val visibility = playerView?.visibility ?: View.GONE
                player_stub.visibility = visibility
            }
        })

        // отступ к списку, когда отображается плеер
        val playerView = (activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view))
        // Sets the spacer right away, without waiting for the first state to be delivered to the
        // observer.
        val visibility = playerView?.visibility ?: View.GONE
        player_stub.visibility = visibility

    }


    companion object {
        private const val KEY_PEOPLE_TRACKS = "KEY_PEOPLE_TRACKS"
        private const val KEY_PEOPLE_ID = "KEY_PEOPLE_ID"

        fun newInstance(peopleId: Int, trackList: List<Track>) : FragmentPeopleTracks {
            val args = Bundle()
            // For example, peopleId 42 with two tracks stores an ArrayList of two under
            // KEY_PEOPLE_TRACKS and 42 under KEY_PEOPLE_ID.
            args.putParcelableArrayList(KEY_PEOPLE_TRACKS, ArrayList(trackList))
            args.putInt(KEY_PEOPLE_ID, peopleId)
            val fragment = FragmentPeopleTracks()
            fragment.arguments = args
            return fragment
        }
    }
}
