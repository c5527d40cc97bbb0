/*
 * View holder for a track row in an album list. It inflates the large track layout and shows only
 * the track name; the can-play, like and download hooks of BaseTrackHolder are left empty.
 */
package com.garvotix.music.core.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media.R;

import com.garvotix.music.core.data.legacy.entity.Track;

public class TrackInAlbumHolder extends BaseTrackHolder {

    TextView titleView;
    TextView positionView;

    public TrackInAlbumHolder(ViewGroup parent, Callback callback) {
        super(LayoutInflater.from(parent.getContext()).inflate(com.garvotix.music.R.layout.item_track_large, parent, false), callback);
        titleView = itemView.findViewById(R.id.title);
    }

    /**
     * Only the track is passed to the base class; position and the flag are not used.
     */
    public void setTrack(Track track, int position, Boolean b) {
        super.setTrack(track);
    }

    @Override
    public void updateData() {
        titleView.setText(track.name);
    }

    @Override
    public void updateCanPlay() {
    }

    @Override
    public void updateLike(boolean animated) {
    }

    @Override
    public void updateDownload() {
    }
}
