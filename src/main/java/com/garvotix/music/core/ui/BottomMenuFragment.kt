/*
 * Shows one bottom-sheet action menu for the player, a track, an album, a selection, an artist
 * (people) or a playlist, chosen by the Item kept in the fragment arguments. onViewCreated labels
 * and wires the shared action rows, then runs configureVisibility, configureElements,
 * configureData and configureAnalyticsEvent in that order, each switching on item. Every row click
 * forwards to the activity-shared view model that matches item and then dismisses the sheet.
 * Delete and rename actions open themed AlertDialogs whose positive buttons call back into the
 * playlist, track or player view models.
 */
package com.garvotix.music.core.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat

import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.AlbumHolder
import com.garvotix.music.core.holder.PeopleLargeHolder
import com.garvotix.music.core.holder.PlaylistLargeHolder
import com.garvotix.music.core.holder.SelectionLargeHolder
import com.garvotix.music.core.holder.TrackLargeInListHolder
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerShuffle
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainAlbumMenu
import com.garvotix.music.core.vm.VmActivityMainPeopleMenu
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmActivityMainPlaylistMenu
import com.garvotix.music.core.vm.VmActivityMainSelectionMenu
import com.garvotix.music.core.vm.VmActivityMainTrackMenu
import com.garvotix.music.profile.ui.FragmentUserProfile
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * The public no-argument constructor lets the fragment manager rebuild the sheet; callers use the
 * Item constructor below. KoinComponent supplies inject() for the dependencies that are not view
 * models.
 */
class BottomMenuFragment() : BottomSheetDialogFragment(), KoinComponent {

    // Kept in the arguments, so the fragment manager can build the sheet again after recreation.
    constructor(item: Item) : this() { arguments = Bundle().apply { putSerializable("item", item) } }
    /**
     * Read from the arguments on every access rather than cached, so requireArguments throws if
     * the sheet was made through the no-argument constructor and never given arguments, and the
     * cast fails if "item" is missing.
     */
    private val item get() = requireArguments().getSerializable("item") as Item

    /**
     * Decides which rows are turned on, which view model receives each click and which DataType is
     * reported to analytics.
     */
    enum class Item {
        PLAYER, TRACK, ALBUM, SELECTION, PEOPLE, PLAYLIST
    }

    /**
     * Each sharedViewModel is scoped to the host activity, so the screen that opened the menu and
     * this sheet read the same current track, album, people, playlist or selection.
     */
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()
    private val vmActivityMainTrackMenu: VmActivityMainTrackMenu by sharedViewModel()
    private val vmActivityMainAlbumMenu: VmActivityMainAlbumMenu by sharedViewModel()
    private val vmActivityMainPeopleMenu: VmActivityMainPeopleMenu by sharedViewModel()
    private val vmActivityMainPlaylistMenu: VmActivityMainPlaylistMenu by sharedViewModel()
    private val vmActivityMainSelectionMenu: VmActivityMainSelectionMenu by sharedViewModel()

    /**
     * Injected lazily through Koin on first use; unlike the view models these do not depend on the
     * activity.
     */
    private val nav: Navigation by inject()
    private val themeUtils: ThemeUtils by inject()
    private val prefs: Prefs by inject()
    private val playerController: PlayerController by inject()

    /**
     * Both are set only through setPeopleMenuType and setTrackParentType and are read once in
     * configureVisibility, so they must be set before the view is created. Neither is written to
     * the arguments, so a rebuilt sheet sees null for both.
     */
    private var peopleMenuType: VmActivityMainPeopleMenu.PeopleMenuType? = null
    private var trackParentType: TrackHolderParentType? = null

    /**
     * attachToRoot is false because the dialog, not this call, places the view in its window.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_bottom_menu, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Open the sheet fully expanded once it is shown
        dialog.setOnShowListener {
            // design_bottom_sheet is the Material container that holds BottomSheetBehavior; it
            // exists only once the dialog is shown, which is why the lookup runs in the show
            // listener. If it is not found, the sheet keeps its default state.
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let {
                BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Replaces the container background with the rounded-corner drawable so the top of the
        // sheet is rounded.
        requireView().findViewById<ConstraintLayout>(R.id.container).background = ContextCompat.getDrawable(view.context, R.drawable.rounded_corners_dialog)

        // bringToFront moves the close icon to the end of its parent's child order, so it is drawn
        // above, and receives touches before, any view that overlaps it, such as the custom title.
        requireView().findViewById<ImageView>(R.id.cross).bringToFront()
        requireView().findViewById<ImageView>(R.id.cross).setOnClickListener { dismiss() }

        // The like row's label and icon are not set here; setLiked fills them in later from
        // configureElements.
        requireView().findViewById<View>(R.id.like_container).setOnClickListener { likeClick() }

        requireView().findViewById<View>(R.id.add_to_playlist_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_addtoplaylist)
        requireView().findViewById<View>(R.id.add_to_playlist_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_to_playlist_20dp))
        requireView().findViewById<View>(R.id.add_to_playlist_container).setOnClickListener { addToPlaylistClick() }

        // Only the icon of the remove row is fixed here; its label and click listener depend on
        // item and are set in configureVisibility or configureData.
        requireView().findViewById<View>(R.id.remove_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_delete_20dp))

        // The rename row gets no click listener here; configureData adds one only for PLAYLIST and
        // only when playlistInfo is present.
        requireView().findViewById<View>(R.id.rename_playlist_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_rename_playlist)
        requireView().findViewById<View>(R.id.rename_playlist_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_edit_20dp))

        requireView().findViewById<View>(R.id.share_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_share)
        requireView().findViewById<View>(R.id.share_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_share_20dp))
        requireView().findViewById<View>(R.id.share_container).setOnClickListener { shareClick() }

        // Label and icon of the download row come from setDownloadIcon, which configureElements
        // calls for PLAYER and TRACK only.
        requireView().findViewById<View>(R.id.download_container).setOnClickListener { downloadClick() }

        requireView().findViewById<View>(R.id.go_to_album_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_gotoalbum)
        requireView().findViewById<View>(R.id.go_to_album_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_album_20dp))
        requireView().findViewById<View>(R.id.go_to_album_container).setOnClickListener { goToAlbumClick() }

        requireView().findViewById<View>(R.id.go_to_artist_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_gotoartist)
        requireView().findViewById<View>(R.id.go_to_artist_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_artist_20dp))
        requireView().findViewById<View>(R.id.go_to_artist_container).setOnClickListener { goToArtistClick() }

        requireView().findViewById<View>(R.id.shuffle_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_shuffle)
        // The icon shows what a tap will do: when the player is already shuffling it offers the
        // off icon. Every other case, including album, playlist and selection menus, whose tap
        // forces shuffle on, shows the on icon.
        if (vmPlayer.currentShuffleModeValue() == PlayerShuffle.ON && item == Item.PLAYER) {
            requireView().findViewById<View>(R.id.shuffle_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_shuffle_off_20dp))
        } else requireView().findViewById<View>(R.id.shuffle_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_shuffle_on_20dp))
        requireView().findViewById<View>(R.id.shuffle_container).setOnClickListener { shuffleClick() }

        // The repeat row's label and icon are set only by setRepeatMode for PLAYER.
        requireView().findViewById<View>(R.id.repeat_container).setOnClickListener { repeatClick() }

        // Order matters: configureVisibility first turns rows on and sets per-item remove labels
        // and listeners, then configureElements reflects current like, repeat and download state,
        // and configureData builds the header and may reveal the player's remove row. For PLAYER,
        // the remove label set in configureVisibility is what configureData later makes visible.
        configureVisibility()
        configureElements()
        configureData()
        configureAnalyticsEvent()
    }

    /**
     * Gives the sheet its own dialog style.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialog
    }

    /**
     * PLAYLIST has no branch, so a tap there only dismisses; configureVisibility never turns the
     * like row on for PLAYLIST.
     */
    private fun likeClick() {
        when (item) {
            Item.PLAYER -> vmPlayer.likeClick()
            Item.TRACK -> vmActivityMainTrackMenu.likeClick()
            Item.ALBUM -> vmActivityMainAlbumMenu.likeClick()
            Item.PEOPLE -> vmActivityMainPeopleMenu.likeClick()
            Item.SELECTION -> vmActivityMainSelectionMenu.likeClick()
        }

        dismiss()
    }

    /**
     * For the player only a Track can be added: the is check also rejects null, so a Station or an
     * empty player ends with just a dismiss. The player route opens the add-to-playlist menu
     * through Navigation directly, while the track route leaves that to its view model.
     */
    private fun addToPlaylistClick() {
        when (item) {
            Item.PLAYER -> {
                val playable = vmPlayer.currentPlayableValue()
                if (playable != null && playable is Track) nav.showAddToPlaylistMenu(playable)
            }
            Item.TRACK -> {
                vmActivityMainTrackMenu.addtoplaylistClick()
            }
        }

        dismiss()
    }

    /**
     * Same routing as likeClick; PLAYLIST has no branch, and its share row is never turned on.
     */
    private fun shareClick() {
        when (item) {
            Item.PLAYER -> vmPlayer.shareClick()
            Item.TRACK -> vmActivityMainTrackMenu.shareClick()
            Item.ALBUM -> vmActivityMainAlbumMenu.shareClick()
            Item.PEOPLE -> vmActivityMainPeopleMenu.shareClick()
            Item.SELECTION -> vmActivityMainSelectionMenu.shareClick()
        }

        dismiss()
    }

    /**
     * For the player one call handles both cases, matching setDownloadIcon, which labels the row
     * as delete when the track is already loaded; the track menu sends downloadClick in both
     * states.
     */
    private fun downloadClick() {
        when (item) {
            Item.PLAYER -> vmPlayer.removeOrDownloadClick()
            Item.TRACK -> vmActivityMainTrackMenu.downloadClick()
        }

        dismiss()
        }

    /**
     * From the player, after the view model handles navigation, a user profile screen on top is
     * popped and the expanded player view is collapsed. From a track menu only the view model is
     * called.
     */
    private fun goToAlbumClick() {
        when (item) {
            Item.PLAYER -> {
                vmPlayer.gotoalbumClick()
                closeUserProfile()
                collapsePlayer()
            }
            Item.TRACK -> vmActivityMainTrackMenu.gotoalbumClick()
        }

        dismiss()
    }

    /**
     * The player route pops a user profile screen on top as goToAlbumClick does, but leaves the
     * player view expanded. PEOPLE goes through goToArtist, the others through gotoartistClick.
     */
    private fun goToArtistClick() {
        when (item) {
            Item.PLAYER -> {
                vmPlayer.gotoartistClick()
                closeUserProfile()
            }
            Item.TRACK -> vmActivityMainTrackMenu.gotoartistClick()
            Item.ALBUM -> vmActivityMainAlbumMenu.gotoartistClick()
            Item.PEOPLE -> vmActivityMainPeopleMenu.goToArtist()
        }

        dismiss()
    }

    /**
     * For album, playlist and selection the shared order controller is set to shuffle on before
     * the matching view model's shuffleClick runs, so shuffle is on whatever it then plays. The
     * player view model handles the mode itself.
     */
    private fun shuffleClick() {
        when (item) {
            Item.PLAYER -> vmPlayer.shuffleClick()
            Item.ALBUM -> {
                playerController.orderController.setShuffle(PlayerShuffle.ON)
                vmActivityMainAlbumMenu.shuffleClick()
            }
            Item.PLAYLIST -> {
                playerController.orderController.setShuffle(PlayerShuffle.ON)
                vmActivityMainPlaylistMenu.shuffleClick()
            }
            Item.SELECTION -> {
                playerController.orderController.setShuffle(PlayerShuffle.ON)
                vmActivityMainSelectionMenu.shuffleClick()
            }
        }

        dismiss()
    }

    /**
     * Only the player has a repeat action; for any other item the tap just dismisses.
     */
    private fun repeatClick() {
        when (item) {
            Item.PLAYER -> vmPlayer.repeatClick()
        }

        dismiss()
    }

    /**
     * Only turns rows on and sets remove labels and listeners; the sole row it hides is the title
     * group for PLAYER, so any row not named in a branch keeps the visibility the layout gives it.
     */
    private fun configureVisibility() {
        when (item) {
            Item.PLAYER -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.add_to_playlist_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.shuffle_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.repeat_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.download_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_album_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_artist_container).visibility = View.VISIBLE

                // configureData never calls showCustomTitle for PLAYER, so the player menu never
                // shows a header.
                requireView().findViewById<Group>(R.id.title_group).visibility = View.GONE

                // The label is set now, but the row is made visible and given a listener later in
                // configureData, and only when the current list is a playlist found among the
                // user's playlists.
                requireView().findViewById<View>(R.id.remove_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_remove_from_playlist)
            }
            Item.TRACK -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.download_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_album_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_artist_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.add_to_playlist_container).visibility = View.VISIBLE

                // The remove row appears only when the track was opened from a playlist. If the
                // track view model has no parentPlaylist the tap does nothing, and the sheet stays
                // open because dismiss is inside the let.
                if (trackParentType != null) {
                    if (trackParentType == TrackHolderParentType.PLAYLIST) {
                        requireView().findViewById<View>(R.id.remove_container).visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.remove_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_remove_from_playlist)
                        // false tells the dialog to describe the track menu's track and to remove
                        // through vmActivityMainTrackMenu.
                        requireView().findViewById<View>(R.id.remove_container).setOnClickListener { vmActivityMainTrackMenu.parentPlaylist?.let { showDeleteFromPlaylistDialog(it, false); dismiss() }}
                    }
                }
            }
            Item.ALBUM -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.shuffle_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_artist_container).visibility = View.VISIBLE
            }
            Item.PEOPLE -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE

                // Go to artist appears only when the menu was opened from a people item; with a
                // null type or any other type it stays as the layout has it.
                if (peopleMenuType != null && peopleMenuType == VmActivityMainPeopleMenu.PeopleMenuType.SHOW_MENU_FROM_PEOPLE_ITEM) requireView().findViewById<View>(R.id.go_to_artist_container).visibility = View.VISIBLE
            }
            // Here the remove row deletes the whole playlist after confirmation, so its label is
            // switched to the delete-playlist text.
            Item.PLAYLIST -> {
                requireView().findViewById<View>(R.id.shuffle_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.rename_playlist_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.remove_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.remove_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.button_to_delete_playlist)
                requireView().findViewById<View>(R.id.remove_container).setOnClickListener { showDeletePlaylistDialog(); dismiss() }
            }
            Item.SELECTION -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.shuffle_container).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills in state-dependent icons for the rows turned on above; PLAYLIST has nothing to
     * reflect, so it has no branch.
     */
    private fun configureElements() {
        when (item) {
            Item.PLAYER -> {
                setLiked(vmPlayer.isCurrentTrackLiked())
                setRepeatMode(vmPlayer.currentRepeatModeValue())
                setDownloadIcon(vmPlayer.isTrackLoaded())
            }
            Item.TRACK -> {
                setLiked(vmActivityMainTrackMenu.isTrackLiked())
                setDownloadIcon(vmActivityMainTrackMenu.isTrackLoaded())
            }
            Item.ALBUM -> setLiked(vmActivityMainAlbumMenu.isCurrentAlbumLiked())
            Item.PEOPLE -> setLiked(vmActivityMainPeopleMenu.isCurrentPeopleLiked())
            Item.SELECTION -> setLiked(vmActivityMainSelectionMenu.isCurrentSelectionLiked())
        }
    }

    private fun configureData() {
        when (item) {
            Item.PLAYER -> {
                val listInfo = vmPlayer.currentPlaylistInfo.value
                // An id of 0 is skipped. For a playlist list whose id is, for example, 12, the row
                // appears only if getPlaylists has an entry with id 12, and that Playlist is the
                // one passed to the dialog.
                if (listInfo != null && listInfo.type == ListInfo.Type.PLAYLIST && listInfo.id != 0) {
                    vmPlayer.getPlaylists().firstOrNull { it.id == listInfo.id }?.let {
                        requireView().findViewById<View>(R.id.remove_container).visibility = View.VISIBLE
                        // The click parameter is named _ so that it keeps referring to the matched
                        // Playlist from the outer let instead of the clicked view.
                        requireView().findViewById<View>(R.id.remove_container).setOnClickListener { _ -> showDeleteFromPlaylistDialog(it, true); dismiss() }
                    }
                }
            }
            Item.TRACK -> {
                // The cover size pair that ImageManager returns for the list item layout goes into
                // the holder, so the header cover matches the one in lists. The holder's controls
                // are hidden so the header only displays the track.
                vmActivityMainTrackMenu.getInitializedTrack()?.let {
                    val size = ImageManager.measureImageView(requireContext(), R.layout.item_track_large, R.id.cover)
                    val holder = TrackLargeInListHolder(requireView().findViewById<FrameLayout>(R.id.title), null, size.first, size.second)
                    holder.setTrack(it)
                    holder.hideControls()
                    showCustomTitle(holder.itemView)
                } ?: run { showCustomTitle(null) }
            }
            Item.ALBUM -> {
                vmActivityMainAlbumMenu.album.value?.let {
                    val size = ImageManager.measureImageView(requireContext(), R.layout.item_album_large, R.id.album_cover)
                    val holder = AlbumHolder(requireView().findViewById<FrameLayout>(R.id.title), size.first, size.second)
                    holder.setAlbum(it)
                    // Clearing the item click listener and hiding the menu button keep the header
                    // from opening the album screen or another menu.
                    holder.itemView.setOnClickListener(null)
                    holder.hideMenuButton()
                    showCustomTitle(holder.itemView)
                } ?: run { showCustomTitle(null) }
            }
            Item.PEOPLE -> {
                vmActivityMainPeopleMenu.people.value?.let {
                    // Same header pattern as the album branch: measure the cover, fill the holder,
                    // disable its click and menu, then show it as the title.
                    val size = ImageManager.measureImageView(requireContext(), R.layout.item_people_large, tj.tcell.music.R.id.cover_imageview)
                    val holder = PeopleLargeHolder(requireView().findViewById<FrameLayout>(R.id.title), size.first, size.second)
                    holder.setPeople(it)
                    holder.itemView.setOnClickListener(null)
                    holder.hideMenuButton()
                    showCustomTitle(holder.itemView)
                } ?: run { showCustomTitle(null) }
            }
            Item.PLAYLIST -> {
                // With no playlistInfo, the header is hidden and the rename row keeps no listener.
                vmActivityMainPlaylistMenu.playlistInfo?.let {
                    val size = ImageManager.measureImageView(requireContext(), R.layout.item_playlist_large, tj.tcell.music.R.id.cover_imageview)
                    val holder = PlaylistLargeHolder(requireView().findViewById<FrameLayout>(R.id.title), size.first, size.second)
                    holder.setPlaylist(it.playlist, it.tracks)
                    holder.itemView.setOnClickListener(null)
                    holder.hideMenuButton()
                    showCustomTitle(holder.itemView)

                    // The _ parameter keeps it bound to the playlistInfo, so the dialog receives
                    // its playlist and pre-fills that title.
                    requireView().findViewById<View>(R.id.rename_playlist_container).setOnClickListener { _ -> renamePlaylistDialog(it.playlist); dismiss() }
                } ?: run { showCustomTitle(null) }
            }
            Item.SELECTION ->  {
                // The selection is assigned through a property on the holder rather than a setter
                // call; the rest follows the other header branches.
                vmActivityMainSelectionMenu.selection.value?.let {
                    val size = ImageManager.measureImageView(requireContext(), R.layout.item_selection_large, R.id.selection_cover_imageview)
                    val holder = SelectionLargeHolder(requireView().findViewById<FrameLayout>(R.id.title), size.first, size.second)
                    holder.selection = it
                    holder.itemView.setOnClickListener(null)
                    holder.hideMenuButton()
                    showCustomTitle(holder.itemView)
                } ?: run { showCustomTitle(null) }
            }
        }
    }

    /**
     * Reports which kind of menu was opened; a people menu is reported as ARTIST.
     */
    private fun configureAnalyticsEvent() {
        when (item) {
            Item.PLAYER -> Analytics.Functional.menuOpened(DataType.PLAYER)
            Item.TRACK -> Analytics.Functional.menuOpened(DataType.TRACK)
            Item.ALBUM -> Analytics.Functional.menuOpened(DataType.ALBUM)
            Item.PEOPLE -> Analytics.Functional.menuOpened(DataType.ARTIST)
            Item.PLAYLIST -> Analytics.Functional.menuOpened(DataType.PLAYLIST)
            Item.SELECTION -> Analytics.Functional.menuOpened(DataType.SELECTION)
        }
    }

    /**
     * The stored theme string "light" selects the light style and background color; any other
     * value selects the dark ones. The message is the playlist title from the view model, and only
     * the positive button deletes; cancel or back just closes.
     */
    private fun showDeletePlaylistDialog() {
        val builder = if (prefs.getTheme() == "light") AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Light))
        else AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Dark))

        builder.setTitle("${getString(R.string.button_to_delete_playlist)}?")
        builder.setCancelable(true)
        builder.setMessage(vmActivityMainPlaylistMenu.getPlaylistTitle())
        builder.setNegativeButton(R.string.button_to_cancel, null)
        builder.setPositiveButton(R.string.button_to_delete) { _, _ ->
            vmActivityMainPlaylistMenu.deletePlaylist()
        }

        // The window background is set after create and before show, replacing the themed one with
        // the color matching the preference.
        val dialog: AlertDialog = builder.create()
        if (prefs.getTheme() == "light") {
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.light_dialog_background)))
        } else {
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.dark_dialog_background)))
        }
        dialog.show()
    }

    /**
     * fromPlayerLarge picks the source: true uses the player's current playable and removes
     * through vmPlayer; false uses the track menu's track and its view model. The playlist to
     * remove from is passed in by the caller.
     */
    private fun showDeleteFromPlaylistDialog(playlist: Playlist, fromPlayerLarge: Boolean) {
        val builder = if (prefs.getTheme() == "light") AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Light))
        else AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Dark))

        builder.setTitle(R.string.delete_from_playlist_title)
        builder.setCancelable(true)

        // A Track is described as peoplesAsString, " - ", then name, for example "Artist - Song";
        // a Station shows its title; no playable or any other type leaves the message empty.
        var trackDescription = ""
        if (fromPlayerLarge) {
            vmPlayer.currentPlayable.value?.let {
                if (it is Track) trackDescription = "${it.peoplesAsString} - ${it.name}"
                if (it is Station) trackDescription = it.title
            }
        } else {
            vmActivityMainTrackMenu.track.let { trackDescription = "${it.peoplesAsString} - ${it.name}" }
        }

        builder.setMessage(trackDescription)
        builder.setNegativeButton(R.string.button_to_cancel, null)
        builder.setPositiveButton(R.string.button_to_delete) { _, _ ->
            if (fromPlayerLarge) vmPlayer.removeFromPlaylistClick(playlist)
            else vmActivityMainTrackMenu.removeFromPlaylistClick(playlist)
        }

        val dialog: AlertDialog = builder.create()
        if (prefs.getTheme() == "light") {
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.light_dialog_background)))
        } else {
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.dark_dialog_background)))
        }
        dialog.show()
    }

    /**
     * The positive button saves whatever the field holds, including an unchanged or empty title;
     * checking the value is left to renamePlaylist.
     */
    private fun renamePlaylistDialog(playlist: Playlist) {
        val builder = if (prefs.getTheme() == "light") AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Light))
        else AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Dark))

        builder.setTitle(R.string.bottom_menu_rename_playlist)

        // Built from builder.context so the field takes the colors of the light or dark themed
        // wrapper.
        val input = EditText(builder.context)
        input.setText(playlist.title)
        input.isSingleLine = true
        // Typing or pasting beyond 64 characters is cut off by the filter.
        input.filters = arrayOf(InputFilter.LengthFilter(64))
        // The FrameLayout wrapper gives the field a parent whose layout params honor the margins,
        // which come from activity_horizontal_margin on all four sides.
        val container = FrameLayout(requireContext())
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        params.setMargins(margin, margin, margin, margin)
        input.layoutParams = params
        container.addView(input)
        builder.setView(container)

        builder.setNegativeButton(R.string.button_to_cancel, null)
        builder.setPositiveButton(R.string.button_to_save) { _, _ ->
            vmActivityMainPlaylistMenu.renamePlaylist(input.text.toString())
        }

        val dialog: AlertDialog = builder.create()
        if (prefs.getTheme() == "light") {
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.light_dialog_background)))
        } else {
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.dark_dialog_background)))
        }
        dialog.show()
        // Focus the input and bring up the keyboard once the dialog is on screen
        Handler().postDelayed({
            // The Handler is made on the calling thread, the main thread here, so the focus
            // request and keyboard call run on the UI thread after the 300 ms delay.
            input.requestFocus()
            (input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 300)
    }

    /**
     * A null view hides the whole title group. Otherwise the frame is cleared first so repeated
     * calls leave only one header view.
     */
    private fun showCustomTitle(view: View?) {
        if (view == null) {
            requireView().findViewById<Group>(R.id.title_group).visibility = View.GONE
        } else {
            requireView().findViewById<FrameLayout>(R.id.title).removeAllViews()
            requireView().findViewById<Group>(R.id.title_group).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.title).addView(view)
        }
    }

    /**
     * Also sets the row label each time. Liked shows the full icon untinted and opaque; not liked
     * shows the empty icon tinted with the theme's color_player_small_icon and at 0.25 alpha, so
     * it looks dimmed.
     */
    private fun setLiked(liked: Boolean) {
        val like = requireView().findViewById<View>(R.id.like_container).findViewById<ImageView>(R.id.icon)
        requireView().findViewById<View>(R.id.like_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_like)

        if (liked) {
            like.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_like_full_20dp))
            like.clearColorFilter()
            like.alpha = 1.0f
        } else {
            like.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_like_empty_20dp))
            // SRC_ATOP keeps the icon's shape and replaces its color with the tint.
            like.setColorFilter(themeUtils.getColor(requireContext(), R.attr.color_player_small_icon), PorterDuff.Mode.SRC_ATOP)
            like.alpha = 0.25f
        }
    }

    private fun setRepeatMode(playerRepeat: PlayerRepeat) {
        requireView().findViewById<View>(R.id.repeat_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_repeat)

        // The when is used as an expression over the enum, so adding a PlayerRepeat value without
        // a branch here stops the build.
        val icon = when (playerRepeat) {
            PlayerRepeat.NONE -> R.drawable.ic_repeat_none_20dp
            PlayerRepeat.ALL -> R.drawable.ic_repeat_all_20dp
            PlayerRepeat.ONE -> R.drawable.ic_repeat_one_20dp
        }

        requireView().findViewById<View>(R.id.repeat_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), icon))
    }

    /**
     * A loaded track offers deletion with the delete icon and text; otherwise the row offers
     * download. The same row click covers both states.
     */
    private fun setDownloadIcon(trackLoaded: Boolean) {
        if (trackLoaded) {
            requireView().findViewById<View>(R.id.download_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.delete_track)
            requireView().findViewById<View>(R.id.download_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_delete_20dp))
        } else {
            requireView().findViewById<View>(R.id.download_container).findViewById<TextView>(R.id.text).text = requireContext().getString(R.string.bottom_menu_download)
            requireView().findViewById<View>(R.id.download_container).findViewById<ImageView>(R.id.icon).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_download_20dp))
        }
    }

    /**
     * Compares the tag of the last fragment in the activity's manager with FragmentUserProfile's
     * class name and, on a match, triggers one back press. If any step is null, such as no
     * activity or no fragments, nothing happens.
     */
    private fun closeUserProfile() {
        activity?.supportFragmentManager?.fragments?.lastOrNull()?.tag?.let {
            if (it == FragmentUserProfile::class.java.name) activity?.onBackPressed()
        }
    }

    /**
     * Looks the player view up in the activity; if the activity or the view is missing, nothing is
     * collapsed.
     */
    private fun collapsePlayer() {
        activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.collapse()
    }

    /**
     * Must be called after construction and before the view is created, since configureVisibility
     * reads the value only once.
     */
    fun setTrackParentType(trackParentType: TrackHolderParentType) {
        this.trackParentType = trackParentType
    }

    /**
     * Same timing rule as setTrackParentType; only SHOW_MENU_FROM_PEOPLE_ITEM changes what is
     * shown.
     */
    fun setPeopleMenuType(peopleMenuType: VmActivityMainPeopleMenu.PeopleMenuType) {
        this.peopleMenuType = peopleMenuType
    }
}
