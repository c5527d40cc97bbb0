/*
 * Builds a list dialog from the view model's playlists and sends the choice back to it. A playlist
 * row adds the track there, the first row opens a second dialog that asks for a name, and Cancel
 * or dismissal reports cancelMenuClick.
 */
package com.garvotix.music.core.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.garvotix.music.R
import com.garvotix.music.core.vm.VmActivityMainAddToPlaylistMenu

import org.koin.android.viewmodel.ext.android.sharedViewModel

/**
 * The add-to-playlist picker: the first row asks for the name of a new playlist, the others are the
 * user's playlists. The track and the work stay in the activity's view model.
 */
class DialogAddToPlaylist : DialogFragment() {

    private val vm: VmActivityMainAddToPlaylistMenu by sharedViewModel()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val playlists = vm.getPlaylists()
        // Row 0 is the new-playlist label, so row n maps to playlists[n - 1]; with playlists A and
        // B, tapping row 2 adds to B.
        val rows = listOf(getString(R.string.main_new_playlist)) + playlists.map { it.title }
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.bottom_menu_addtoplaylist)
            .setItems(rows.toTypedArray()) { _, which ->
                if (which == 0) askNewPlaylistName() else vm.addTrackToPlaylist(playlists[which - 1])
            }
            .setNegativeButton(R.string.button_to_cancel) { _, _ -> vm.cancelMenuClick() }
            .create()
    }

    /**
     * Back or an outside touch ends up here, not in the Cancel button's listener, so each path
     * reports cancelMenuClick once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        vm.cancelMenuClick()
    }

    private fun askNewPlaylistName() {
        // The save lambda keeps this local copy rather than reaching back through the fragment,
        // which closes when the picker does.
        val vm = vm
        // 64 characters, as for renaming a playlist.
        val name = EditText(requireActivity()).apply { filters = arrayOf(InputFilter.LengthFilter(64)) }
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.main_new_playlist)
            .setView(name)
            .setPositiveButton(R.string.button_to_save) { _, _ ->
                name.text.toString().trim().takeIf { it.isNotEmpty() }?.let { vm.addToNewPlaylist(it) }
            }
            .setNegativeButton(R.string.button_to_cancel, null)
            .show()
    }
}
