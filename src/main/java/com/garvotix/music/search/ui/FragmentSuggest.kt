/*
 * Drives the search screen: it themes the search field, wires four result blocks (artists, albums,
 * tracks, selections) and a suggestion list, then reacts to view-model LiveData for search
 * progress, results, suggestions, network mode, player state and authorization. Typing reaches
 * vm.getSuggest through editTextWatcher, which is attached only between onResume and onPause,
 * while the keyboard's search action goes through search() to vm.search. The holder getters hand
 * out pooled item holders whose views are detached, so the block observers can refill lists
 * without inflating each time. The nothing-found panel and the fade overlay are derived from
 * currentNetworkMode, needSuggest and child counts; updateNothingFoundView runs before
 * updateFadeVisibility because the latter reads the panel's visibility.
 */
package com.garvotix.music.search.ui

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.holder.AlbumHolder
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.holder.PeopleLargeHolder
import com.garvotix.music.core.holder.PeopleSmallHolder
import com.garvotix.music.core.holder.SelectionLargeHolder
import com.garvotix.music.core.holder.TrackLargeInListHolder
import com.garvotix.music.core.holder.TrackSmallHolder
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.search.vm.VmFragmentSearch

import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentSuggest : Fragment(), KoinComponent {
    /**
     * Width and height pairs handed to holder constructors so item images are loaded at the
     * measured size; every pair is (0, 0) until onViewCreated measures the item layouts.
     */
    data class HolderImageSizes(
        val peopleLargeHolderSize: Pair<Int, Int> = Pair(0, 0),
        val peopleSmallHolderSize: Pair<Int, Int> = Pair(0, 0),
        val selectionLargeHolderSize: Pair<Int, Int> = Pair(0, 0),
        val albumLargeHolderSize: Pair<Int, Int> = Pair(0, 0),
        val trackLargeHolderSize: Pair<Int, Int> = Pair(0, 0),
        val trackSmallHolderSize: Pair<Int, Int> = Pair(0, 0),
    )

    companion object {
        /**
         * The arguments bundle is empty; the fragment takes no parameters.
         */
        fun newInstance(): FragmentSuggest {
            return FragmentSuggest().apply {
                arguments = Bundle()
            }
        }
    }

    private val prefs by inject<Prefs>()
    internal val vm by sharedViewModel<VmFragmentSearch>()
    private val vmPlayer by sharedViewModel<VmActivityMainPlayer>()
    internal val navigation by inject<Navigation>()
    private val bm by inject<LocalBroadcastManager>()
    private val networkUtils by inject<NetworkUtils>()
    private val themeUtils by inject<ThemeUtils>()
    /**
     * Created with no Looper argument, so it is bound to the thread that builds the fragment;
     * onPause removes all its pending callbacks and messages.
     */
    internal val keyboardHandler = Handler()

    /**
     * For each block, the *Layout field is the inner "elements" list that holds item views, the
     * *Container field is the whole block that hideViews toggles, and the *MoreButton field opens
     * the full list; all of them stay null until onViewCreated.
     */
    var searchTracksLayout: LinearLayout? = null
    var searchPeopleLayout: LinearLayout? = null
    var searchAlbumsLayout: LinearLayout? = null
    var searchSelectionsLayout: LinearLayout? = null
    var searchTracksMoreButton: View? = null
    var searchPeopleMoreButton: View? = null
    var searchAlbumsMoreButton: View? = null
    var searchSelectionsMoreButton: View? = null
    var searchTracksContainer: LinearLayout? = null
    var searchPeopleContainer: LinearLayout? = null
    var searchAlbumsContainer: LinearLayout? = null
    var searchSelectionsContainer: LinearLayout? = null

    /**
     * Holder pools: an entry counts as free when its itemView has no parent, so clearing a list
     * with removeAllViews returns its holders for reuse. The pools only grow.
     */
    private val peopleLargeHolders = mutableListOf<PeopleLargeHolder>() // контейнеры можно переиспользовать
    private val albumLargeHolders = mutableListOf<AlbumHolder>() // контейнеры можно переиспользовать
    private val trackLargeHolders = mutableListOf<TrackLargeInListHolder>() // контейнеры можно переиспользовать
    private val selectionLargeHolders = mutableListOf<SelectionLargeHolder>() // контейнеры можно переиспользовать
    private val trackSmallHolders = mutableListOf<TrackSmallHolder>()
    private val peopleSmallHolders = mutableListOf<PeopleSmallHolder>()
    /**
     * Cached copy of vm.networkMode; the text watcher, the keyboard search action,
     * showKeyboardIfNeed and updateNothingFoundView all branch on it. It stays UNKNOWN until the
     * value is read in onViewCreated or the observer fires.
     */
    private var currentNetworkMode: VmFragmentSearch.NetworkMode = VmFragmentSearch.NetworkMode.UNKNOWN

    /**
     * Set true by editTextWatcher for non-blank input and false on blank input or an explicit
     * search; it decides whether updateNothingFoundView judges emptiness by suggestions or by
     * result blocks.
     */
    var needSuggest = false
    /**
     * Replaced in onViewCreated, so only holders built after that receive real sizes; pooled
     * holders keep the sizes they were built with.
     */
    var holderImageSizes = HolderImageSizes() // параметры для масштабирования загружаемых картинок

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Установить фильтры иконкам и фону лупы
        requireView().findViewById<ImageView>(R.id.delete_imageview).clearColorFilter()
        requireView().findViewById<ImageView>(R.id.loupe_small_imageview).clearColorFilter()
        requireView().findViewById<ImageView>(R.id.loupe_large_imageview).clearColorFilter()

        // Only the exact string "light" selects light resources; any other theme value falls
        // through to the dark ones.
        val smallLoupeColor: Int
        val largeLoupeColor: Int
        var dividerDrawable: Drawable? = null

        if (prefs.theme == "light") {
            smallLoupeColor = ContextCompat.getColor(requireContext(), R.color.light_search_edittext_icon)
            largeLoupeColor = ContextCompat.getColor(requireContext(), R.color.light_search_loupe)
            dividerDrawable = AppCompatResources.getDrawable(requireContext(), R.drawable.list_divider_light)
            requireView().findViewById<LinearLayout>(R.id.search_edittext_container).setBackgroundResource(R.drawable.bg_search_edittext_light)
        } else {
            smallLoupeColor = ContextCompat.getColor(requireContext(), R.color.dark_search_edittext_icon)
            largeLoupeColor = ContextCompat.getColor(requireContext(), R.color.dark_search_loupe)
            dividerDrawable = AppCompatResources.getDrawable(requireContext(), R.drawable.list_divider_dark)
            requireView().findViewById<LinearLayout>(R.id.search_edittext_container).setBackgroundResource(R.drawable.bg_search_edittext_dark)
        }

        // Resolved from a theme attribute rather than a color resource, and used for the arrow in
        // all four block headers.
        @ColorInt val colorGray = themeUtils.getColor(view.context, R.attr.more_text_color_gray)

        requireView().findViewById<ImageView>(R.id.loupe_small_imageview).setColorFilter(smallLoupeColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>(R.id.delete_imageview).setColorFilter(smallLoupeColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>(R.id.loupe_large_imageview).setColorFilter(largeLoupeColor, PorterDuff.Mode.SRC_ATOP)

        // Найти разделы для заполнения
        val allBlocks: View = this.requireView().findViewById(R.id.search_result)

        // All four blocks reuse the same inner ids (elements, header, arrow, more button), so
        // every lookup is scoped to its own block container to avoid picking up another block's
        // views.
        val peopleContainer: LinearLayout = allBlocks.findViewById(R.id.people_block)
        searchPeopleContainer = peopleContainer
        searchPeopleLayout = peopleContainer.findViewById(R.id.elements)
        peopleContainer.findViewById<TextView>(R.id.search_result_block_header).setText(R.string.search_artists)
        peopleContainer.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP)
        searchPeopleMoreButton = peopleContainer.findViewById(R.id.more_elements_button)
        // Calls vm.searchMore for the artist type with 0 as its first argument before navigating,
        // so the request is started before the next screen opens.
        searchPeopleMoreButton?.setOnClickListener {
            vm.searchMore(0, DataType.ARTIST)
            navigation.showSearchMore(DataType.ARTIST)
        }

        val albumsContainer: LinearLayout = allBlocks.findViewById(R.id.albums_block)
        searchAlbumsContainer = albumsContainer
        searchAlbumsLayout = albumsContainer.findViewById(R.id.elements)
        albumsContainer.findViewById<TextView>(R.id.search_result_block_header).setText(R.string.search_albums)
        albumsContainer.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP)
        searchAlbumsMoreButton = albumsContainer.findViewById(R.id.more_elements_button)
        searchAlbumsMoreButton?.setOnClickListener {
            vm.searchMore(0, DataType.ALBUM)
            navigation.showSearchMore(DataType.ALBUM)
        }

        val tracksContainer: LinearLayout = allBlocks.findViewById(R.id.tracks_block)
        searchTracksContainer = tracksContainer
        searchTracksLayout = tracksContainer.findViewById(R.id.elements)
        tracksContainer.findViewById<TextView>(R.id.search_result_block_header).setText(R.string.search_tracks)
        tracksContainer.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP)
        searchTracksMoreButton = tracksContainer.findViewById(R.id.more_elements_button)
        searchTracksMoreButton?.setOnClickListener {
            vm.searchMore(0, DataType.TRACK)
            navigation.showSearchMore(DataType.TRACK)
        }

        val selectionsContainer: LinearLayout = allBlocks.findViewById(R.id.selections_block)
        searchSelectionsContainer = selectionsContainer
        searchSelectionsLayout = selectionsContainer.findViewById(R.id.elements)
        selectionsContainer.findViewById<TextView>(R.id.search_result_block_header).setText(R.string.search_selections)
        selectionsContainer.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP)
        searchSelectionsMoreButton = selectionsContainer.findViewById(R.id.more_elements_button)
        searchSelectionsMoreButton?.setOnClickListener {
            vm.searchMore(0, DataType.SELECTION)
            navigation.showSearchMore(DataType.SELECTION)
        }

        // The same divider drawable goes to the suggestion list and to all four element lists.
        requireView().findViewById<LinearLayout>(R.id.suggest_items).apply {
            this.dividerDrawable = dividerDrawable
        }
        searchPeopleLayout?.dividerDrawable = dividerDrawable
        searchAlbumsLayout?.dividerDrawable = dividerDrawable
        searchTracksLayout?.dividerDrawable = dividerDrawable
        searchSelectionsLayout?.dividerDrawable = dividerDrawable

        // Each item layout's image view is measured once per view creation; the resulting pairs
        // feed the constructors in the get*Holder methods.
        context?.let {ctx ->
            holderImageSizes = HolderImageSizes(
                peopleLargeHolderSize = ImageManager.measureImageView(ctx, R.layout.item_people_large, R.id.cover_imageview),
                peopleSmallHolderSize = ImageManager.measureImageView(ctx, R.layout.item_track_small, R.id.small_item_imageview),
                selectionLargeHolderSize = ImageManager.measureImageView(ctx, R.layout.item_selection_large, R.id.selection_cover_imageview),
                albumLargeHolderSize = ImageManager.measureImageView(ctx, R.layout.item_album_large, R.id.album_cover),
                trackLargeHolderSize = ImageManager.measureImageView(ctx, R.layout.item_track_large, R.id.cover),
                trackSmallHolderSize = ImageManager.measureImageView(ctx, R.layout.item_track_small, R.id.small_item_imageview),
            )
        }

        // Подключить обработчики событий
        requireView().findViewById<RelativeLayout>(R.id.search_delete_button).setOnClickListener {
            // setText("") fires editTextWatcher while it is attached, which hides the fade, the
            // panel and the delete button and passes the blank query to vm.getSuggest.
            Analytics.Search.inputReset()
            requireView().findViewById<EditText>(R.id.search_edittext).apply {
                setText("", TextView.BufferType.EDITABLE)
            }
        }
        requireView().findViewById<EditText>(R.id.search_edittext).apply {
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The submit is logged in every network mode, but the search only runs when
                    // CONNECTED; returning true consumes the search action either way.
                    Analytics.Search.inputSubmit(v.text.toString())
                    if (currentNetworkMode == VmFragmentSearch.NetworkMode.CONNECTED) {
                        search(v.text.toString())
                        requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.GONE // скрыть надпись "Ничего не найдено"
                        // Suggestions are dropped once a search starts; search() has already
                        // cleared needSuggest, so later nothing-found checks look at the result
                        // blocks.
                        requireView().findViewById<LinearLayout>(R.id.suggest_items).removeAllViews()
                    }
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }

        // Подключиться к вьюмодели
        vm.searchIsRunningLive.observe(viewLifecycleOwner, {
            // A null or false value hides the progress bar; the fade is recomputed because a
            // running search alone keeps it shown.
            requireView().findViewById<ProgressBar>(R.id.search_progressbar).visibility = if (it == true) View.VISIBLE else View.GONE
            updateFadeVisibility()
        })
        vm.searchResults.observe(viewLifecycleOwner, SearchResultsObserver<Any>(this))
        vm.searchSuggest.observe(viewLifecycleOwner, SuggestObserver<Any>(this))

        // player_stub mirrors the visibility of the activity's player view on every player-state
        // change and is GONE when the activity has no such view; the same rule is applied once
        // right away at 238 so the stub is correct before the first emission.
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, {
            requireView().findViewById<LinearLayout>(R.id.player_stub).visibility =
                if (activity?.findViewById<ViewPlayer>(R.id.player_view) != null) activity?.findViewById<ViewPlayer>(R.id.player_view)?.visibility ?: View.GONE
                else View.GONE
        })
        requireView().findViewById<LinearLayout>(R.id.player_stub).visibility =
            if (activity?.findViewById<ViewPlayer>(R.id.player_view) != null) activity?.findViewById<ViewPlayer>(R.id.player_view)?.visibility ?: View.GONE
            else View.GONE

        // Подписаться на изменения состояния сети
        vm.networkMode.observe(viewLifecycleOwner, {
            // The panel is updated before the fade because updateFadeVisibility reads the panel
            // visibility that updateNothingFoundView just set.
            currentNetworkMode = it
            updateNothingFoundView()
            updateFadeVisibility()
        })
        // LiveData observers only deliver once the owner is started, so the current value is read
        // here to give showKeyboardIfNeed and updateNothingFoundView below a real mode.
        currentNetworkMode = vm.networkMode.value ?: VmFragmentSearch.NetworkMode.UNKNOWN

        // Принимать нажатия на пустом поле, чтобы скрыть клавиатуру
        requireView().findViewById<View>(R.id.touch_stub).setOnTouchListener { _, _ ->
            hideKeyboard()
            // Returning false lets the touch continue to the views underneath; the stub only hides
            // the keyboard.
            return@setOnTouchListener false
        }
        // A touch on the fade first dismisses a visible nothing-found panel; otherwise it clears
        // any suggestions. Either case hides the fade and consumes the touch, and with neither
        // present the touch passes through.
        requireView().findViewById<View>(R.id.suggest_fade).setOnTouchListener { _, _ ->
            hideKeyboard()
            if (requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility == View.VISIBLE) {
                requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.GONE
                requireView().findViewById<View>(R.id.suggest_fade).visibility = View.GONE
                true
            } else {
                if (requireView().findViewById<LinearLayout>(R.id.suggest_items).childCount > 0) {
                    requireView().findViewById<LinearLayout>(R.id.suggest_items).removeAllViews()
                    requireView().findViewById<View>(R.id.suggest_fade).visibility = View.GONE
                    true
                } else false
            }

        }

        // Применить структуру тулбара
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            // Back arrow delegates to the activity's back handling, which ends in onDestroy
            // sending the broadcast.
            this.setNavigationIcon(R.drawable.ic_left_arrow_light)
            setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            this.inflateMenu(R.menu.menu_item_settings)
            setOnMenuItemClickListener {
                navigation.showSettings()
                // Returns false after opening settings, so the click is reported as not handled.
                return@setOnMenuItemClickListener false
            }
        }
        // Passes the vertical scroll delta, which is positive when scrolling down: moving from
        // scrollY 300 to 340 passes 40.
        requireView().findViewById<NestedScrollView>(R.id.suggest_scroll).setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            networkUtils.showInternetModeMessage(scrollY - oldScrollY)
        }
        // Called once on creation with a fixed -100, the same sign that a scroll toward the top
        // produces.
        networkUtils.showInternetModeMessage(-100)

        // Runs after currentNetworkMode was set at 248, which its first check needs.
        showKeyboardIfNeed()

        // The watcher is not attached yet (that happens in onResume), so restoring the last
        // suggest query here does not trigger another vm.getSuggest.
        requireView().findViewById<EditText>(R.id.search_edittext).setText(vm.lastSuggestQuery(), TextView.BufferType.EDITABLE)

        requireView().findViewById<ImageView>(R.id.authorize_button).setOnClickListener(AuthPreferencesClick)

        vm.isAuthorized.observe(viewLifecycleOwner, AuthStateObserver<Any>(this))

        // Final sync in the required order: panel first, then the fade that depends on it.
        updateNothingFoundView()
        updateFadeVisibility()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Returns the fragment's current view when it is non-null; otherwise it inflates
        // fragment_suggest without attaching it, as the fragment manager requires.
        return view ?: inflater.inflate(R.layout.fragment_suggest, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Typing drives suggestions only while resumed; the delete button is synced here because
        // text may have changed while the watcher was detached, as with the restore at 292.
        requireView().findViewById<EditText>(R.id.search_edittext).addTextChangedListener(editTextWatcher)
        requireView().findViewById<RelativeLayout>(R.id.search_delete_button).visibility =
            if (requireView().findViewById<EditText>(R.id.search_edittext).text.isBlank()) View.GONE else View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        // Drops anything still queued on keyboardHandler so it cannot run after the pause.
        keyboardHandler.removeCallbacksAndMessages(null)

        requireView().findViewById<EditText>(R.id.search_edittext).removeTextChangedListener(editTextWatcher)
        hideKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A local broadcast tells receivers that search is being left; it is sent whenever the
        // fragment is destroyed, whatever the cause.
        bm.sendBroadcast(Intent("ACTION_SEARCH_ON_BACK_PRESSED"))
    }

    internal fun showKeyboardIfNeed() {
        // The keyboard opens only when CONNECTED and isAuthorized holds exactly true; null counts
        // as not authorized.
        if (currentNetworkMode != VmFragmentSearch.NetworkMode.CONNECTED || vm.isAuthorized.value != true) return
        // Results exist and the panel is hidden, meaning the user is looking at results, so the
        // keyboard stays closed.
        if ( (vm.searchResults.value != null) && (!(requireView().findViewById<LinearLayout>(R.id.nothing_found_view)?.isVisible ?: false)) ) return
        requireView().findViewById<EditText>(R.id.search_edittext)?.apply {
            this.requestFocus()
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(this, 0)
        }
    }

    private fun hideKeyboard() {
        activity?.let { activity ->
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.let {
                // Uses the decor view's window token, so the keyboard closes whichever view in the
                // window has focus.
                it.hideSoftInputFromWindow(activity.window?.decorView?.windowToken, 0)
            }
        }
    }

    /**
     * Очистить UI (результаты поиска и подсказки), но не меняет видимость разделов
     */
    internal fun clearViews() {
        // Detaching item views here is what returns their holders to the pools read by the
        // get*Holder methods.
        searchTracksLayout?.removeAllViews()
        searchPeopleLayout?.removeAllViews()
        searchAlbumsLayout?.removeAllViews()
        searchSelectionsLayout?.removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.suggest_items).removeAllViews()
    }

    /**
     * Скрыть разделы (но не очищать)
     */
    internal fun hideViews() {
        searchTracksContainer?.visibility = View.GONE
        searchPeopleContainer?.visibility = View.GONE
        searchAlbumsContainer?.visibility = View.GONE
        searchSelectionsContainer?.visibility = View.GONE
    }

    /**
     * Keyboard and blocks are hidden and needSuggest is cleared before vm.search, so nothing-found
     * checks made while results arrive already use the result-block rule.
     */
    private fun search(query: String) {
        hideKeyboard()
        hideViews()
        needSuggest = false
        vm.search(query)
    }

    /**
     * Linear scan for the first pooled holder with a detached view; a reused holder gets the new
     * callback but ignores the parent argument. With three pooled holders of which two are
     * attached, the third is returned; with all three attached a new one is built and the pool
     * grows to four.
     */
    internal fun getLargeTrackHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback): TrackLargeInListHolder {
        trackLargeHolders.forEach {
            if(it.itemView.parent == null) {
                it.setCallback(callback)
                return it
            }
        }
        // New holders take their image size from holderImageSizes at this moment.
        val newHolder = TrackLargeInListHolder(
                parent,
                callback,
                holderImageSizes.trackLargeHolderSize.first,
                holderImageSizes.trackLargeHolderSize.second)
        trackLargeHolders.add(newHolder)
        return newHolder

    }

    /**
     * Same pooling rule as getLargeTrackHolder, using the small-track sizes.
     */
    internal fun getSmallTrackHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback): TrackSmallHolder {
        trackSmallHolders.forEach {
            if(it.itemView.parent == null) {
                it.setCallback(callback)
                return it
            }
        }
        val newHolder = TrackSmallHolder(
                parent,
                callback,
                holderImageSizes.trackSmallHolderSize.first,
                holderImageSizes.trackSmallHolderSize.second)
        trackSmallHolders.add(newHolder)
        return newHolder
    }

    /**
     * Reused people holders are returned as they are; nothing is reset here.
     */
    internal fun getLargePeopleHolder(parent: ViewGroup): PeopleLargeHolder {
        peopleLargeHolders.forEach {
            if(it.itemView.parent == null) {
                return it
            }
        }
        val newHolder = PeopleLargeHolder(
                parent,
                holderImageSizes.peopleLargeHolderSize.first,
                holderImageSizes.peopleLargeHolderSize.second)
        peopleLargeHolders.add(newHolder)
        return newHolder
    }

    internal fun getSmallPeopleHolder(parent: ViewGroup): PeopleSmallHolder {
        peopleSmallHolders.forEach {
            if(it.itemView.parent == null) {
                return it
            }
        }
        val newHolder = PeopleSmallHolder(
                parent,
                holderImageSizes.peopleSmallHolderSize.first,
                holderImageSizes.peopleSmallHolderSize.second)
        // The click handler is set only when a holder is created; reused holders keep it from then
        // on.
        newHolder.clicked = SmallPeopleSelected
        peopleSmallHolders.add(newHolder)
        return newHolder
    }

    internal fun getLargeAlbumHolder(parent: ViewGroup): AlbumHolder {
        albumLargeHolders.forEach {
            if(it.itemView.parent == null) {
                return it
            }
        }
        val newHolder = AlbumHolder(
                parent,
                holderImageSizes.albumLargeHolderSize.first,
                holderImageSizes.albumLargeHolderSize.second)
        albumLargeHolders.add(newHolder)
        return newHolder
    }

    internal fun getLargeSelectionHolder(parent: ViewGroup): SelectionLargeHolder {
        selectionLargeHolders.forEach {
            if(it.itemView.parent == null) {
                return it
            }
        }
        val newHolder = SelectionLargeHolder(
                parent,
                holderImageSizes.selectionLargeHolderSize.first,
                holderImageSizes.selectionLargeHolderSize.second)
        selectionLargeHolders.add(newHolder)
        return newHolder
    }

    internal fun updateNothingFoundView() {

        when(currentNetworkMode) {
            VmFragmentSearch.NetworkMode.CONNECTED -> {

                // While typing, the panel shows only when no suggestion views exist and the text
                // is non-blank: input "abc" with zero suggestions makes it VISIBLE, and blank
                // input hides it.
                if (needSuggest) {
                    requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility =
                        if (
                            requireView().findViewById<LinearLayout>(R.id.suggest_items).childCount > 0
                            || requireView().findViewById<EditText>(R.id.search_edittext).text.isBlank()
                        ) View.GONE
                        else View.VISIBLE
                } else {
                    // Local copies let all four counts be read from one snapshot. A null layout
                    // gives a null childCount, which is not equal to 0, so the panel then stays
                    // hidden.
                    val searchTracksLayout = searchTracksLayout
                    val searchAlbumsLayout = searchAlbumsLayout
                    val searchSelectionsLayout = searchSelectionsLayout
                    val searchPeopleLayout = searchPeopleLayout

                    // After a search for "rock" with every block at zero children the panel shows;
                    // a single item in any block, or a blank last query, hides it.
                    requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility =
                        if (
                            vm.lastSearchQuery().isNotBlank()
                            && searchTracksLayout?.childCount == 0
                            && searchAlbumsLayout?.childCount == 0
                            && searchSelectionsLayout?.childCount == 0
                            && searchPeopleLayout?.childCount == 0
                            ) View.VISIBLE
                        else View.GONE
                }
                // Re-enables the field and restores the connected texts and icon that the offline
                // branches below replace.
                requireView().findViewById<EditText>(R.id.search_edittext).isEnabled = true
                requireView().findViewById<TextView>(R.id.nothing_found_description).setText(R.string.search_check_query)
                requireView().findViewById<TextView>(R.id.nothing_found_header).visibility = View.VISIBLE
                context?.let {
                    requireView().findViewById<ImageView>(R.id.loupe_large_imageview).setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.loupe_large))
                }
            }
            VmFragmentSearch.NetworkMode.DISCONNECTED -> {
                // Without a connection the field is disabled and the panel and fade are forced
                // visible with the no-internet message; suggestions are removed so the fade's
                // touch handler only dismisses the panel.
                hideKeyboard()
                requireView().findViewById<LinearLayout>(R.id.suggest_items).removeAllViews()
                requireView().findViewById<EditText>(R.id.search_edittext).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.suggest_fade).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.nothing_found_description).setText(R.string.search_is_not_available_without_internet)
                requireView().findViewById<TextView>(R.id.nothing_found_header).visibility = View.GONE
                context?.let {
                    requireView().findViewById<ImageView>(R.id.loupe_large_imageview).setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.ic_search_no_internet_loupe))
                }
            }
            VmFragmentSearch.NetworkMode.OFFLINE_MODE -> {
                // Same as DISCONNECTED but with the offline-mode message; UNKNOWN falls to the
                // else branch and leaves every view unchanged.
                hideKeyboard()
                requireView().findViewById<LinearLayout>(R.id.suggest_items).removeAllViews()
                requireView().findViewById<EditText>(R.id.search_edittext).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.suggest_fade).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.nothing_found_description).setText(R.string.search_is_not_available_in_offline_mode)
                requireView().findViewById<TextView>(R.id.nothing_found_header).visibility = View.GONE
                context?.let {
                    requireView().findViewById<ImageView>(R.id.loupe_large_imageview).setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.ic_search_no_internet_loupe))
                }
            }
            else -> { /* ignore */ }
        }


    }

    internal fun updateFadeVisibility() {
        // The fade shows while any of three holds: the panel is visible, suggestions exist, or a
        // search runs. With a hidden panel, zero suggestions and a hidden progress bar it becomes
        // GONE.
        val nothingFound = requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility == View.VISIBLE
        val hasSuggest = requireView().findViewById<LinearLayout>(R.id.suggest_items).childCount > 0
        val searchRunning = requireView().findViewById<ProgressBar>(R.id.search_progressbar).visibility == View.VISIBLE
        if (nothingFound || hasSuggest || searchRunning) {
            requireView().findViewById<View>(R.id.suggest_fade).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.suggest_fade).visibility = View.GONE
        }
    }

    /**
     * Attached in onResume and removed in onPause, so it reacts only to edits made while the
     * fragment is resumed.
     */
    private val editTextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            // Outside CONNECTED every edit is ignored, including the text restores and clears made
            // by the code above.
            if (currentNetworkMode != VmFragmentSearch.NetworkMode.CONNECTED) return
            val query = editable.toString()

            // Управлять загрузкой подсказок и отображением прочего UI
            if (query.isBlank()) {
                requireView().findViewById<View>(R.id.suggest_fade).visibility =  View.GONE
                requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.suggest_items).removeAllViews()
                needSuggest = false
                requireView().findViewById<RelativeLayout>(R.id.search_delete_button).visibility = View.GONE
            } else {
                requireView().findViewById<View>(R.id.suggest_fade).visibility =  View.VISIBLE
                needSuggest = true
                requireView().findViewById<RelativeLayout>(R.id.search_delete_button).visibility = View.VISIBLE
            }
            // Called for blank and non-blank input alike, so the view model also sees the query
            // once it has been cleared.
            vm.getSuggest(query)
        }
        override fun beforeTextChanged(charSequence: CharSequence, pos: Int, removed: Int, inserted: Int) {}
        override fun onTextChanged(charSequence: CharSequence, pos: Int, removed: Int, inserted: Int) { }
    }
}
