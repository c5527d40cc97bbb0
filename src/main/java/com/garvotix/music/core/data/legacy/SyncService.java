/*
 * Runs offline-download syncing as a started Android service. Each start request plans one
 * SyncTask on a single-thread executor and asks any running task to stop, so the newest request
 * takes over once the old one returns. A task checks connectivity and download permission, then
 * downloads standalone tracks, albums, playlists and selections with their covers, and finally
 * deletes track and cover files that are no longer needed. Progress is kept in static id and
 * percent fields read through the static getters and announced by the local broadcasts
 * "DOWNLOAD_STATE_CHANGED" and "ACTION_DOWNLOAD_PROGRESS". Each file streams on its own thread
 * while the task thread waits on a latch, and the service stops itself when a task ends with
 * nothing planned.
 */
package com.garvotix.music.core.data.legacy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.core.data.legacy.api.API;
import com.garvotix.music.core.data.legacy.db.DB;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.AlbumFull;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.ResizeType;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.data.legacy.entity.Track;
import com.garvotix.music.core.util.LocalStorageUtils;
import com.garvotix.music.core.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

@SuppressWarnings("ALL")
public class SyncService extends Service {
    /**
     * Only its identity as a lock is used in this class: it guards plannedQueueTask and
     * runningQueueTask across the main thread and the sync thread.
     */
    static final Boolean SYNC = false;
    private static final String ACTION_REQUESTSYNC = "ACTION_REQUESTSYNC";
    /**
     * One worker thread, so at most one SyncTask runs at a time and a planned task waits until the
     * running one returns from run.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Submitted but not yet started; it is cleared by setInProgress(true) when it starts, so
     * repeated start requests while it waits reuse it instead of queueing more tasks.
     */
    static volatile SyncTask plannedQueueTask;
    /**
     * The task between setInProgress(true) and setInProgress(false); onStartCommand uses it to ask
     * the current pass to stop.
     */
    static volatile SyncTask runningQueueTask;
    /**
     * An id of 0 means nothing of that kind is being downloaded; each progress field holds a
     * percentage computed in run or downloadTrack and read by the getters below.
     */
    static int currentTrackId;
    static int currentTrackProgress;
    static int currentPlaylistId;
    static int currentPlaylistProgress;
    static int currentSelectionId;
    static int currentSelectionProgress;
    static int currentAlbumId;
    static int currentAlbumProgress;
    private LocalBroadcastManager broadcastManager = KoinJavaComponent.get(LocalBroadcastManager.class);
    private LocalStorageUtils localStorageUtils = KoinJavaComponent.get(LocalStorageUtils.class);
    private NetworkUtils networkUtils = KoinJavaComponent.get(NetworkUtils.class);

    /**
     * True only between a task's setInProgress(true) and setInProgress(false).
     */
    public static boolean isSyncing() {
        synchronized (SYNC) {
            return runningQueueTask != null && runningQueueTask.isInProgress();
        }
    }

    public static int getCurrentTrackId() {
        return currentTrackId;
    }

    public static int getCurrentTrackProgress() {
        return currentTrackProgress;
    }

    public static int getCurrentPlaylistId() {
        return currentPlaylistId;
    }

    public static int getCurrentPlaylistProgress() {
        return currentPlaylistProgress;
    }

    public static int getCurrentSelectionId() {
        return currentSelectionId;
    }

    public static int getCurrentSelectionProgress() {
        return currentSelectionProgress;
    }

    public static int getCurrentAlbumId() {
        return currentAlbumId;
    }

    public static int getCurrentAlbumProgress() {
        return currentAlbumProgress;
    }

    /**
     * Sends -1 as progress; receivers of these broadcasts read album, playlist or selection
     * percentages through the static getters instead.
     */
    private void sendDownloadProgress(int id) {
        sendDownloadProgress(id, -1);
    }

    /**
     * Delivered through LocalBroadcastManager, so only receivers inside this app process get it.
     */
    private void sendDownloadProgress(int id, int progress) {
        Intent intent = new Intent("ACTION_DOWNLOAD_PROGRESS");
        intent.putExtra("id", id);
        intent.putExtra("progress", progress);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * startService throws IllegalStateException when the app may not start a service from the
     * background; the request is then only logged and dropped.
     */
    public static void startSync(Context context) {
        try {
            context.startService(getStartSyncIntent(context));
        } catch (IllegalStateException e) {
            Timber.e(e);
        }
    }

    public static Intent getStartSyncIntent(Context context) {
        Intent intentToStartSync = new Intent(context, SyncService.class);
        intentToStartSync.setAction(ACTION_REQUESTSYNC);
        return intentToStartSync;
    }

    /**
     * Coalesces requests: a second request while a task is still planned adds nothing, and a
     * running task is told to stop so the planned one starts next. cancel(false) does not
     * interrupt the worker thread; the running task notices the stop flag at its next check.
     * START_REDELIVER_INTENT asks the system to restart the service with this intent if its
     * process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_REQUESTSYNC.equals(intent.getAction())) {
            Timber.d("SyncService: new sync command");
            synchronized (SYNC) {
                if (plannedQueueTask == null) {
                    plannedQueueTask = new SyncTask();
                    plannedQueueTask.future = executor.submit(plannedQueueTask);
                }
                if (runningQueueTask != null) {
                    runningQueueTask.requestStopped();
                    runningQueueTask.future.cancel(false);
                }
            }
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        WakefulBroadcastReceiver.completeWakefulIntent(getStartSyncIntent(this));
        // shutdown accepts no new tasks but lets the running task and any already submitted one
        // still execute.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Callbacks run on the download thread. onProgress receives the cumulative byte count;
     * onFinish reports a normal end, a stop (aborted true) or an IOException.
     */
    private interface IDownloadNotifier {
        void onStart();

        void onFinish(boolean aborted, Exception e);

        void onProgress(int total);
    }

    /**
     * One sync pass. Its state is confined to the pass: the ids of tracks it visited, a reusable
     * buffer, its future and the stop and progress flags guarded by the task's own monitor.
     */
    private class SyncTask implements Runnable {
        /**
         * Gets every track passed to downloadTrack, including tracks skipped or failed; during
         * cleanup track files whose id is not here are deleted.
         */
        Set<Integer> trackIDsToDownload = new HashSet<>();
        /**
         * 8 KiB direct buffer allocated on the first download and reused; downloads do not overlap
         * because the task thread waits on each latch before starting the next.
         */
        ByteBuffer buffer = null;
        /**
         * Set by onStartCommand right after submit and used there to cancel a running pass.
         */
        private volatile Future<?> future;
        private volatile boolean requestStop;
        private volatile boolean inProgress;
        /**
         * Default display size; x is passed as both width and height, so covers are requested as
         * squares at screen width. downloadTrack skips covers while it is null.
         */
        private Point screenSize;

        @SuppressWarnings("deprecation")
        public void run() {
            // Marks itself running first: this clears plannedQueueTask so a new request plans a
            // fresh task, and makes isSyncing return true.
            setInProgress(true);

            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                screenSize = new Point();
                display.getSize(screenSize);
            }

            // Early exits still call setInProgress(false), which also lets the service stop
            // itself.
            if (!networkUtils.isConnected()) {
                setInProgress(false);
                return;
            }
            if (requestStop || !Auth.isAllowDownload()) {
                setInProgress(false);
                return;
            }
            try {
                DB db = DB.instance();
                // treks
                List<Track> downloadsTracks = db.getDownloadsTracks();
                // The ids returned by checkTracks mark tracks to skip. Example: downloads {5, 7},
                // checkTracks returns {7}: track 5 gets state true and is downloaded, track 7 gets
                // state false, is skipped, and its download entry is removed below.
                if (downloadsTracks.size() > 0) {
                    Set<Integer> tmpIds = new HashSet<>();
                    for (Track track : downloadsTracks) {
                        tmpIds.add(track.getId());
                    }
                    tmpIds = API.checkTracks(tmpIds);
                    for (Track track : downloadsTracks) {
                        track.setState(!(tmpIds.contains(track.getId())));
                    }
                    for (Track track : downloadsTracks) {
                        if (!track.getState()) continue;
                        downloadTrack(track);
                        // Stopping or losing the connection here leaves the pass before the
                        // removals below are committed.
                        if (isStopRequested() || !networkUtils.isConnected()) {
                            setInProgress(false);
                            return;
                        }
                    }
                    // Removals are batched in one transaction, using the same kind code 1 that
                    // cleanup uses for track removals.
                    db.transactionStart();
                    for (int id : tmpIds) {
                        db.removeDownload(1, id);
                    }
                    db.transactionCommit();
                }

                // albums
                for (Album album : db.getDownloadsAlbums()) {
                    // The album id is published at 0% before the network fetch so the UI can show
                    // it as pending.
                    currentAlbumId = album.id;
                    currentAlbumProgress = 0;
                    broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));
                    sendDownloadProgress(album.id);

                    // Album metadata and its track list are stored before the stop check, so they
                    // are saved even if the pass stops here.
                    final AlbumFull albumFull = API.getAlbumFull(album.id).getValue();
                    db.addOrUpdateAlbum(albumFull);
                    db.setTracksToAlbum(album.id, albumFull.tracks);

                    if (isStopRequested()) {
                        setInProgress(false);
                        return;
                    }

                    // One unit for the fetched metadata, one per track and one per cover; current
                    // starts at 1 for the metadata. Example: 10 tracks and 2 covers give total 13;
                    // after both covers current is 3, giving 23%, and after all tracks 13/13 gives
                    // 100%. Tracks skipped by getState do not advance current.
                    float total = 1 + (int) albumFull.tracks.size() + albumFull.getCovers().size();
                    float current = 1;

                    for (String coverName : albumFull.getCovers()) {
                        String imageUrl = API.getImageUrl(coverName, screenSize.x, screenSize.x, ResizeType.resize);

                        URLConnection connection = new URL(imageUrl).openConnection();
                        connection.connect();
                        File destTempFile = localStorageUtils.getTempCoverFile(coverName);
                        // break leaves only the cover loop; the remaining covers are skipped and
                        // the album's tracks are still downloaded.
                        if (destTempFile == null) break;
                        File destFile = localStorageUtils.getCoverFile(coverName);
                        if (destFile == null) break;

                        // The anonymous callback cannot assign locals, so these one-element arrays
                        // carry the result from the download thread back to this thread.
                        final CountDownLatch latch = new CountDownLatch(1);
                        final Exception[] exception = {null};
                        final boolean[] isInterrupted = {false};

                        doFileDownloadAsync(connection, destTempFile, destFile, new IDownloadNotifier() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(boolean aborted, Exception e) {
                                isInterrupted[0] = aborted;
                                exception[0] = e;
                                latch.countDown();
                            }

                            @Override
                            public void onProgress(int total) {
                            }
                        });

                        // Blocks the task thread until onFinish counts down; an
                        // InterruptedException goes to the outer catch.
                        latch.await();

                        // A download failure is rethrown so the outer catch ends the whole pass
                        // and skips cleanup.
                        if (exception[0] != null) throw exception[0];
                        if (isInterrupted[0]) return;

                        current++;
                        currentAlbumProgress = (int) ((current / total) * 100);
                        sendDownloadProgress(album.id);
                    }

                    // An album without tracks skips straight to its download flag.
                    if (albumFull.tracks.size() > 0) {
                        currentAlbumProgress = (int) ((current / total) * 100);
                        sendDownloadProgress(album.id);
                        for (Track track : albumFull.tracks) {
                            if (!track.getState()) continue;
                            downloadTrack(track);
                            current++;
                            currentAlbumProgress = (int) ((current / total) * 100);
                            sendDownloadProgress(album.id);
                            if (isStopRequested() || !networkUtils.isConnected()) {
                                setInProgress(false);
                                return;
                            }
                        }
                    }

                    // Reached only when no stop or disconnect ended the loops above, so the flag
                    // is written after all covers and tracks were handled.
                    db.setDownloadFlag(2, album.id, 1);
                    // Id 0 tells the UI no album is in progress; the broadcasts announce that
                    // change.
                    currentAlbumId = 0;
                    broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));
                    sendDownloadProgress(album.id);
                }

                // playlists
                for (Playlist playlist : db.getDownloadsPlaylists()) {
                    currentPlaylistId = playlist.id;
                    currentPlaylistProgress = 0;
                    broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));
                    sendDownloadProgress(playlist.id);

                    // The track list is stored before the stop check, as with albums.
                    List<Track> tracks = API.getTrackList(playlist.id);
                    db.setTracksToPlaylist(playlist.id, tracks);

                    if (isStopRequested()) {
                        setInProgress(false);
                        return;
                    }

                    // An empty playlist goes straight to its download flag.
                    if (tracks.size() > 0) {
                        // One unit for the fetched list plus one per track. Example: 4 tracks give
                        // total 5, so progress is 20% after the list and rises 20 points per
                        // downloaded track.
                        float total = 1 + tracks.size();
                        float current = 1;
                        currentPlaylistProgress = (int) ((current / total) * 100);
                        sendDownloadProgress(playlist.id);
                        for (Track track : tracks) {
                            if (!track.getState()) continue;
                            downloadTrack(track);
                            current++;
                            currentPlaylistProgress = (int) ((current / total) * 100);
                            sendDownloadProgress(playlist.id);
                            if (isStopRequested() || !networkUtils.isConnected()) {
                                setInProgress(false);
                                return;
                            }
                        }
                    }

                    db.setDownloadFlag(3, playlist.id, 1);
                    currentPlaylistId = 0;
                    broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));
                    sendDownloadProgress(playlist.id);
                }

                // selection
                for (Selection selection : db.getDownloadsSelections()) {
                    currentSelectionId = selection.id;
                    currentSelectionProgress = 0;
                    broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));
                    sendDownloadProgress(selection.id);

                    Selection selectionFull = API.getSelectionDetails(selection.id);
                    List<Track> tracks = selectionFull.tracks;
                    db.setTracksToSelection(selectionFull.id, tracks);

                    if (isStopRequested()) {
                        setInProgress(false);
                        return;
                    }

                    // One unit for the details plus one per track; a cover adds one to both total
                    // and current below, so it counts as done. Example: 3 tracks and a cover give
                    // total 5 and current 2, so 40% after the cover.
                    float total = 1 + tracks.size();
                    float current = 1;

                    // Labeled block so that break cover skips only the cover when no temp or
                    // target file is available, continuing with the tracks.
                    cover: if (selectionFull.cover != null) {
                        total++;
                        current++;

                        String imageUrl = API.getImageUrl(selectionFull.cover, screenSize.x, screenSize.x, ResizeType.resize);

                        URLConnection connection = new URL(imageUrl).openConnection();
                        connection.connect();
                        File destTempFile = localStorageUtils.getTempCoverFile(selectionFull.cover);
                        if (destTempFile == null) break cover;
                        File destFile = localStorageUtils.getCoverFile(selectionFull.cover);
                        if (destFile == null) break cover;

                        final CountDownLatch latch = new CountDownLatch(1);
                        final Exception[] exception = {null};
                        final boolean[] isInterrupted = {false};

                        doFileDownloadAsync(connection, destTempFile, destFile, new IDownloadNotifier() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(boolean aborted, Exception e) {
                                isInterrupted[0] = aborted;
                                exception[0] = e;
                                latch.countDown();
                            }

                            @Override
                            public void onProgress(int total) {
                            }
                        });

                        latch.await();

                        // As in the album loop, a failure ends the pass via the outer catch.
                        if (exception[0] != null) throw exception[0];
                        if (isInterrupted[0]) return;
                        currentSelectionProgress = (int) ((current / total) * 100);
                        sendDownloadProgress(selectionFull.id);
                    }

                    if (tracks.size() > 0) {
                        currentSelectionProgress = (int) ((current / total) * 100);
                        sendDownloadProgress(selectionFull.id);
                        for (Track track : tracks) {
                            if (!track.getState()) continue;
                            downloadTrack(track);
                            current++;
                            currentSelectionProgress = (int) ((current / total) * 100);
                            sendDownloadProgress(selectionFull.id);
                            if (isStopRequested() || !networkUtils.isConnected()) {
                                setInProgress(false);
                                return;
                            }
                        }
                    }

                    // Written only when no stop or disconnect ended the track loop.
                    db.setDownloadFlag(4, selectionFull.id, 1);
                    currentSelectionId = 0;
                    broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));
                    sendDownloadProgress(selectionFull.id);
                }

                // delete unused tracks and covers
                Set<String> neededCoverFileNames = new HashSet<>();
                //noinspection unchecked
                neededCoverFileNames.addAll(Utils.getLikedCovers());
                // Covers of liked items and of downloaded items are kept; any other cover file is
                // deleted below.
                neededCoverFileNames.addAll(Utils.getDownloadedCovers());

                localStorageUtils.deleteTempFiles();

                // Cleanup runs only when the pass got here without returning early. Files whose id
                // cannot be read (-1) are kept; a track file not visited by downloadTrack in this
                // pass loses its download entry and is deleted.
                for (File downloadedTrackFile : localStorageUtils.getAllTrackFiles()) {
                    int trackId = Utils.getIdByFile(downloadedTrackFile);
                    if (trackId != -1) {
                        if (!trackIDsToDownload.contains(trackId)) {
                            db.removeDownload(1, trackId);
                            downloadedTrackFile.delete();
                        }
                    }
                }

                for (File localCoverFile : localStorageUtils.getAllCoverFiles()) {
                    String coverFileName = localCoverFile.getName();
                    if (!neededCoverFileNames.contains(coverFileName)) {
                        localCoverFile.delete();
                    }
                }
            } catch (Exception e) {
                // Any API, I/O or latch failure ends the pass here; setInProgress(false) below
                // still runs.
                Timber.e(e);
            }

            setInProgress(false);
        }

        /**
         * Downloads one track and its missing covers, blocking until each file finishes and
         * keeping currentTrackId and currentTrackProgress up to date. Failures are logged and do
         * not end the pass, so the caller moves on to the next track.
         */
        private void downloadTrack(Track track) {
            // Recorded before any other step so that cleanup keeps this track's file even when the
            // download is skipped or fails.
            trackIDsToDownload.add(track.getId());

            if (isStopRequested()) {
                setInProgress(false);
                return;
            }

            currentTrackId = track.getId();
            currentTrackProgress = 0;
            broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));
            sendDownloadProgress(track.getId());

            try {

                String trackUrl = null;
                // A URL is requested only when no local file exists; an already downloaded track
                // only gets its missing covers.
                if (track.findLocalFile() == null) {
                    trackUrl = API.getTrackURL(track.getId(), 1);
                }

                final Map<String, String> coverUrls = new HashMap<>();
                for (String coverName : track.getAllNeededCovers()) {
                    // Covers already on disk are not downloaded again, and none are while the
                    // screen size is unknown.
                    if (localStorageUtils.findCoverFile(coverName) == null && screenSize != null) {
                        String imageUrl = API.getImageUrl(coverName, screenSize.x, screenSize.x, ResizeType.resize);
                        coverUrls.put(coverName, imageUrl);
                    }
                }

                if (isStopRequested()) {
                    return;
                }

                int trackContentLength = 0;
                int coverContentLength = 0;

                URLConnection connection = null;
                if (trackUrl != null) {
                    connection = new URL(trackUrl).openConnection();
                    connection.connect();
                    trackContentLength = connection.getContentLength();
                }
                // estimated size of each cover
                coverContentLength = coverUrls.size() * 102400;

                final int finalTrackLength = trackContentLength;
                final int finalLength = trackContentLength + coverContentLength;

                if (connection != null) {

                    File destTempFile = localStorageUtils.getTempTrackFile(track.getId());
                    if (destTempFile == null) return;
                    File destFile = localStorageUtils.getTrackFile(track.getId());
                    if (destFile == null) return;

                    final CountDownLatch latch = new CountDownLatch(1);
                    final Exception[] exception = {null};
                    final boolean[] isInterrupted = {false};

                    // The track is written to a temp file and renamed to destFile only after a
                    // complete download.
                    doFileDownloadAsync(connection, destTempFile, destFile, new IDownloadNotifier() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish(boolean aborted, Exception e) {
                            // On a stop, the current track is cleared and announced so the UI
                            // stops showing it.
                            if (aborted) {
                                currentTrackId = 0;
                                currentTrackProgress = 0;
                                sendDownloadProgress(track.getId());
                            }
                            isInterrupted[0] = aborted;
                            exception[0] = e;
                            latch.countDown();
                        }

                        @Override
                        public void onProgress(int total) {
                            // Percentage of track bytes plus estimated cover bytes, so it stays
                            // below 100 while covers remain.
                            currentTrackProgress = (int) (((float) total / finalLength) * 100);

                            Intent broadcastIntent = new Intent("DOWNLOAD_STATE_CHANGED");
                            broadcastIntent.putExtra("EXTRA_TRACK", track);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            sendDownloadProgress(track.getId(), currentTrackProgress);
                        }
                    });

                    latch.await();

                    if (exception[0] != null) throw exception[0];
                    if (isInterrupted[0]) return;

                }

                // Covers are fetched one after another after the track, each waiting on its own
                // latch.
                for (final Map.Entry<String, String> coverUrlEntry : coverUrls.entrySet()) {
                    URLConnection coverConnection = new URL(coverUrlEntry.getValue()).openConnection();
                    coverConnection.connect();
                    final int coverLength = coverConnection.getContentLength();

                    File destTempCoverFile = localStorageUtils.getTempCoverFile(coverUrlEntry.getKey());
                    if (destTempCoverFile == null) return;
                    File destCoverFile = localStorageUtils.getCoverFile(coverUrlEntry.getKey());
                    if (destCoverFile == null) return;

                    final CountDownLatch latch = new CountDownLatch(1);
                    final Exception[] exception = {null};
                    final boolean[] isInterrupted = {false};

                    doFileDownloadAsync(coverConnection, destTempCoverFile, destCoverFile, new IDownloadNotifier() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish(boolean aborted, Exception e) {
                            if (aborted) {
                                currentTrackId = 0;
                                currentTrackProgress = 0;
                                sendDownloadProgress(track.getId());
                            }
                            isInterrupted[0] = aborted;
                            exception[0] = e;
                            latch.countDown();
                        }

                        @Override
                        public void onProgress(int total) {
                            currentTrackProgress = (int) ((((float) total / coverLength) * 100.0f + finalTrackLength) / finalLength * 100.0f);

                            Intent broadcastIntent = new Intent("DOWNLOAD_STATE_CHANGED");
                            broadcastIntent.putExtra("EXTRA_TRACK", track);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            sendDownloadProgress(track.getId());
                        }
                    });

                    latch.await();

                    if (exception[0] != null) throw exception[0];
                    if (isInterrupted[0]) return;

                }

            } catch (Exception e) {
                Timber.e(e);
            }

            // Clears the current track after success or a caught error and announces the change.
            currentTrackId = 0;
            currentTrackProgress = 0;
            sendDownloadProgress(track.getId());
            broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));

        }

        /**
         * Streams the connection on a new thread into tempFile, renaming it to destFile only on a
         * normal end so destFile never holds a partial file. A stop deletes the temp file. The
         * caller must wait for onFinish before starting another download, because the shared
         * buffer is not guarded.
         */
        private void doFileDownloadAsync(final URLConnection connection, final File tempFile, final File destFile, final IDownloadNotifier iDownloadNotifier) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    iDownloadNotifier.onStart();
                    try {
                        ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        FileChannel fileChannel = fos.getChannel();
                        if (buffer == null) {
                            buffer = ByteBuffer.allocateDirect(8192);
                        }
                        long notifyMillis = SystemClock.elapsedRealtime();
                        int totalRead = 0;
                        while (true) {
                            // compact after each write keeps bytes the channel did not write yet,
                            // so the loop carries on with a partly filled buffer.
                            int read = rbc.read(buffer);
                            // finished once the stream is exhausted and the buffer is drained
                            if (read <= -1 && buffer.position() <= 0) {
                                rbc.close();
                                fileChannel.close();
                                tempFile.renameTo(destFile);
                                iDownloadNotifier.onFinish(false, null);
                                return;
                            }
                            ((Buffer) buffer).flip();
                            fileChannel.write(buffer);
                            buffer.compact();

                            totalRead += read;

                            // At most one progress callback per second; the last partial second is
                            // not reported before onFinish.
                            if ((SystemClock.elapsedRealtime() - notifyMillis) > 1_000) {
                                notifyMillis = SystemClock.elapsedRealtime();
                                iDownloadNotifier.onProgress(totalRead);
                            }

                            // Checked after every chunk, so a stop takes effect within one read of
                            // at most 8 KiB.
                            if (isStopRequested()) {
                                rbc.close();
                                fileChannel.close();
                                tempFile.delete();
                                iDownloadNotifier.onFinish(true, null);
                                return;
                            }
                        }
                    } catch (IOException e) {
                        // Only IOException is reported; the temp file is left in place.
                        iDownloadNotifier.onFinish(false, e);
                    }
                }
            }).start();
        }

        /**
         * Starting moves this task from planned to running under SYNC; stopping clears
         * runningQueueTask and the current ids (progress fields are left as they are). The monitor
         * of this task is held throughout, and SYNC is taken inside it.
         */
        private void setInProgress(boolean inProgress) {
            synchronized (SyncTask.this) {
                if (inProgress) {
                    Timber.d("SyncService: sync started");
                    synchronized (SYNC) {
                        plannedQueueTask = null;
                        runningQueueTask = this;
                    }
                } else {
                    Timber.d("SyncService: sync stopped");
                    synchronized (SYNC) {
                        runningQueueTask = null;
                    }
                    currentTrackId = 0;
                    currentAlbumId = 0;
                    currentPlaylistId = 0;
                    currentSelectionId = 0;
                }

                this.inProgress = inProgress;

                broadcastManager.sendBroadcast(new Intent("DOWNLOAD_STATE_CHANGED"));

                // The service stops only if no request planned another task meanwhile; otherwise
                // it stays up for that task.
                if (!inProgress) {
                    if (plannedQueueTask == null) {
                        SyncService.this.stopSelf();
                    }
                }
            }
        }

        public boolean isInProgress() {
            synchronized (SyncTask.this) {
                return inProgress;
            }
        }

        /**
         * Only sets a flag; nothing is interrupted. The pass and any active download check it
         * between steps and chunks.
         */
        public void requestStopped() {
            synchronized (SyncTask.this) {
                requestStop = true;
            }
        }

        public boolean isStopRequested() {
            synchronized (SyncTask.this) {
                return requestStop;
            }
        }

    }
}
