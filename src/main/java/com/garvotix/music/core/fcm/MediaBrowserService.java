/*
 * Plays one audio track whose URL is read from Prefs when the service object is built, and starts
 * preparing the player right away. Play, pause and stop arrive as start intents carrying
 * ACTION_PLAY, ACTION_PAUSE or ACTION_STOP. An intent with any other action, or none, only gets
 * the service created. Because preparation may still be running, start records a pending request
 * that onPrepared then carries out, and pause clears that request.
 */
package com.garvotix.music.core.fcm;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.garvotix.music.core.data.legacy.Prefs;

import java.io.IOException;

import org.koin.java.standalone.KoinJavaComponent;

public class MediaBrowserService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * The URL is read only in the constructor, so it must be stored before the service is first
     * created.
     */
    public static Prefs prefs = KoinJavaComponent.get(Prefs.class);

    public static String ACTION_PLAY = "ACTION_PLAY";
    public static String ACTION_STOP = "ACTION_STOP";
    public static String ACTION_PAUSE = "ACTION_PAUSE";

    /**
     * Set only after a real start, so pause does nothing to a player that has never played.
     */
    private boolean isPlayStarted = false;

    private boolean isPrepared = false;

    private boolean isStartPending = false;

    MediaPlayer mediaPlayer;

    public MediaBrowserService() {
        if (prefs.getUrlTrack() != null) {
            if (mediaPlayer == null) {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(prefs.getUrlTrack());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(MediaBrowserService.this);
                    // Preparation is asynchronous, so a play request that arrives before it
                    // finishes is deferred until onPrepared.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            start();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        // Not sticky: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        if (isStartPending) {
            isStartPending = false;
            start();
        }
    }

    public void start() {
        if (mediaPlayer != null) {
            if (!isPrepared) {
                isStartPending = true;
                return;
            }
            mediaPlayer.start();
            isPlayStarted = true;
        }
    }

    public void pause() {
        // Pausing before preparation ends cancels the deferred start, so the track will not begin
        // on its own later.
        isStartPending = false;
        if (mediaPlayer != null && isPlayStarted) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            // The player is released and the service stops itself. A later play intent then
            // creates a new service instance, which prepares whatever URL Prefs holds at that
            // time.
            mediaPlayer.stop();
            mediaPlayer.release();
            stopSelf();
        }

    }
}
