/*
 * Bundles a Playlist with an ArrayList of its tracks as two read-only properties.
 */
package com.garvotix.music.core.data

import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import java.util.ArrayList

class PlaylistInfo(val playlist: Playlist, val tracks: ArrayList<Track>)
