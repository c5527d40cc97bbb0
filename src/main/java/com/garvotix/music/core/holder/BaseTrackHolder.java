/*
 * Base for track rows in RecyclerView lists. setTrack stores the track, then asks the subclass to
 * redraw its data and after that its download state. Playability and like updates are triggered
 * separately from outside, and the swappable callback is the holder's only route to starting
 * playback.
 */
package com.garvotix.music.core.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garvotix.music.core.data.legacy.entity.Track;

/**
 * A row showing one track; subclasses fill the views. The callback starts playback of the tapped
 * track and may be swapped while the holder is reused.
 */
public abstract class BaseTrackHolder extends RecyclerView.ViewHolder {

    protected Track track;
    protected Callback callback;

    public BaseTrackHolder(View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;
    }

    /** Stores the track, then refreshes the main data and the download state. */
    public void setTrack(Track track) {
        this.track = track;
        // updateData runs before updateDownload, and both run after the field is set, so
        // subclasses can read track in either.
        updateData();
        updateDownload();
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract void updateData();

    /**
     * setTrack calls neither this nor updateLike; they redraw single parts on demand.
     */
    public abstract void updateCanPlay();

    public abstract void updateLike(boolean isLiked);

    public abstract void updateDownload();

    public interface Callback {
        void playTrack(Track track);
    }
}
