/*
 * Declares what player code needs from a track or station: identity, stream location, cover, like
 * state, duration, notification texts and a local file, along with the share members it inherits
 * from IShare.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.content.Context;
import android.net.Uri;

import com.garvotix.music.core.data.legacy.api.ApiErrorException;
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException;

import java.io.File;

/**
 * A playable item (track or station). Java, so Kotlin callers may use both the property and the
 * getter form.
 */
public interface IPlayable extends IShare {
    int getId();

    Uri getUri();

    String getCover();

    boolean isLiked();

    int getDuration();

    String getNotificationTitle(Context context);

    String getNotificationText(Context context);

    String getComplexNotificationText(Context context);

    String getGenresAsString();

    File findLocalFile();

    /**
     * The throws clause makes every caller catch or pass on ApiErrorException and
     * NetworkUnavaliableException.
     */
    String getPlayingUrl() throws ApiErrorException, NetworkUnavaliableException;
}
