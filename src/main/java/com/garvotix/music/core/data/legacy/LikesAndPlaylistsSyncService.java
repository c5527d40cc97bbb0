/*
 * Syncs the user's likes, playlists and liked covers with the server from a started Android
 * service. startSync sends ACTION_REQUESTSYNC, and onStartCommand queues at most one planned
 * SyncTask on a single-thread executor, so runs never overlap. A task that starts becomes the
 * running task and empties the planned slot, which lets one more request queue behind it. Each run
 * uploads pending likes, pulls playlists and the collection into DB, refreshes liked items and
 * covers, and broadcasts its progress; the service stops itself when a run ends and nothing is
 * planned.
 */
package com.garvotix.music.core.data.legacy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.IBinder;
import android.view.Display;
import android.view.WindowManager;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.core.data.legacy.api.API;
import com.garvotix.music.core.data.legacy.api.ApiErrorException;
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException;
import com.garvotix.music.core.data.legacy.db.DB;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.AlbumFull;
import com.garvotix.music.core.data.legacy.entity.Like;
import com.garvotix.music.core.data.legacy.entity.MyCollection;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.ResizeType;
import com.garvotix.music.core.data.legacy.entity.Selection;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

public class LikesAndPlaylistsSyncService extends Service {

	public static final String ACTION_PLAYLISTS_UPDATED = "ACTION_PLAYLISTS_UPDATED";

	public static final String EXTRA_SERVICE_STEP = "EXTRA_SERVICE_STEP";

	private static final String ACTION_REQUESTSYNC = "ACTION_REQUESTSYNC";

	/**
	 * runningQueueTask is the task now executing; plannedQueueTask is one that has been submitted
	 * but not started, or null.
	 */
	static SyncTask runningQueueTask;

	static SyncTask plannedQueueTask;

	final ExecutorService executor = Executors.newSingleThreadExecutor();

	private Prefs prefs = KoinJavaComponent.get(Prefs.class);
	private LocalStorageUtils localStorageUtils = KoinJavaComponent.get(LocalStorageUtils.class);
	private LocalBroadcastManager bm = KoinJavaComponent.get(LocalBroadcastManager.class);
	private NetworkUtils networkUtils = KoinJavaComponent.get(NetworkUtils.class);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_REQUESTSYNC.equals(intent.getAction())) {

			// A request that arrives while a task is already planned is absorbed by it; a request
			// that arrives while a task is only running queues a new one.
			if (plannedQueueTask == null) {
				plannedQueueTask = new SyncTask();
				plannedQueueTask.future = executor.submit(plannedQueueTask);
			}
		}

		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		WakefulBroadcastReceiver.completeWakefulIntent(getStartSyncIntent(this));
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Is the task of synchronizing collections running
	 */
	public static boolean isSyncing() {
		SyncTask task = runningQueueTask;
		return task != null && task.isInProgress();
	}

	public static void startSync(Context context) {
		try {
			// startService throws IllegalStateException when the app may not start a background
			// service; the request is then only logged.
			context.startService(getStartSyncIntent(context));
		} catch (IllegalStateException ise) {
			Timber.e(ise);
		}
	}

	public static Intent getStartSyncIntent(Context context) {
		Intent intent = new Intent(context, LikesAndPlaylistsSyncService.class);
		intent.setAction(ACTION_REQUESTSYNC);

		return intent;
	}

	public enum ServiceStep {START, LIKES_UPDATED, STOP}


	private class SyncTask implements Runnable {
		private volatile Future<?> future;
		private volatile boolean inProgress;

		private volatile boolean requestStop;

		private Point screenSize;
		Set<Integer> ids = new HashSet<>();
		Set<Integer> add = new HashSet<>();
		Set<Integer> remove = new HashSet<>();

		@Override
		public void run() {

			// The task is marked as running first, so isSyncing is true and START is broadcast
			// before any network work begins.
			setInProgress(true);

			WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

			if (wm != null) {

				Display display = wm.getDefaultDisplay();
				screenSize = new Point();
				display.getSize(screenSize);
			}

			// The run exits early when a stop was requested, the device is offline, or the user
			// has no collection access; setInProgress(false) still runs so the service can stop.
			if (isStopRequested() || !networkUtils.isConnected() || !Auth.isAllowCollection()) {
				setInProgress(false);

				return;
			}

			try {

				DB db = DB.instance();
				ArrayList<Playlist> playlists = API.getPlaylists();

				// Playlists absent from the server list are removed locally before the remaining
				// ones are added or updated.
				db.removeNotActualPlaylists(playlists);

				for (Playlist playlist : playlists) {

					db.addOrUpdatePlaylist(playlist);

					Intent intent = new Intent("PLAYLISTS_CHANGED");
					intent.putExtra("EXTRA_PLAYLIST", playlist);

					bm.sendBroadcast(intent);
				}

				//processing query in pending state
				processPending(1, "track");
				processPending(2, "album");
				processPending(3, "collection");
				processPending(4, "people");

				MyCollection mc = API.getMyCollection();

				prefs.setCollectionTracksId(mc.playlistTracksId);
				prefs.setCollectionAlbumsId(mc.playlistAlbumsId);
				prefs.setCollectionCollectionsId(mc.playlistCollectionsId);
				prefs.setCollectionPeoplesId(mc.playlistPeoplesId);

				// The cloud likes and the deletion of every pending record id gathered in ids are
				// committed in one transaction.
				db.transactionStart();
				db.cloudLikes_setLikedTracks(mc.tracks);
				db.cloudLikes_setLikedAlbums(mc.albums);
				db.cloudLikes_setLikedSelections(mc.selections);
				db.cloudLikes_setLikedPeoples(mc.peoples);

				if (ids.size() > 0)
					db.deleteLikesPending(ids);

				db.transactionCommit();

				Intent intent = new Intent("LIKES_CHANGED");
				intent.putExtra(EXTRA_SERVICE_STEP, ServiceStep.LIKES_UPDATED);

				bm.sendBroadcast(intent);

				// Each liked album, playlist and selection is fetched again with its tracks, one
				// API call per item.
				for (Album album : db.getLikedAlbums()) {

					AlbumFull albumFull = (AlbumFull) API.getAlbumFull(album.id).getValue();

					db.addOrUpdateAlbum(albumFull);
					db.setTracksToAlbum(album.id, albumFull.tracks);
				}

				for (Playlist playlist : db.getPlaylists()) {
					db.setTracksToPlaylist(playlist.id, API.getTrackList(playlist.id));
				}

				bm.sendBroadcast(new Intent(ACTION_PLAYLISTS_UPDATED));

				for (Selection selection : db.getLikedSelections()) {

					Selection s = API.getSelectionDetails(selection.id);

					db.addOrUpdateSelection(s);
					db.setTracksToSelection(s.id, s.tracks);


				}

				// A cover is downloaded only if no local file exists for it; if a temp or target
				// file can't be obtained, the whole run ends here and skips the cleanup below.
				for (String cover : Utils.getLikedCovers()) {
					File coverFile = localStorageUtils.findCoverFile(cover);
					if (coverFile == null) {

						File tmp = localStorageUtils.getTempCoverFile(cover);
						if (tmp == null) {
							setInProgress(false);
							return;
						}

						File fcover = localStorageUtils.getCoverFile(cover);
						if (fcover == null) {
							setInProgress(false);
							return;
						}

						downloadCover(cover, tmp, fcover);
					}
				}

				// Cover files for liked or downloaded items are kept; every other cover file is
				// deleted after the temp files are cleared.
				Set<String> actualCovers = new HashSet<>();
				actualCovers.addAll(Utils.getLikedCovers());
				actualCovers.addAll(Utils.getDownloadedCovers());

				localStorageUtils.deleteTempFiles();

				for (File file : localStorageUtils.getAllCoverFiles()) {
					if (!actualCovers.contains(file.getName())) {
						file.delete();
					}
				}
			} catch (Exception e) {
				// Any exception ends the run after being logged; setInProgress(false) still
				// follows.
				Timber.e(e);
			}
			setInProgress(false);

		}

		private boolean downloadCover(String name, File tmp, File fcover) throws IOException {

			// The screen width is used for both sides, so the cover requested is square.
			String url = API.getImageUrl(name, screenSize.x, screenSize.x, ResizeType.resize);

			URL _url = new URL(url);
			URLConnection conn = _url.openConnection();
			conn.connect();

			ReadableByteChannel rbc = Channels.newChannel(conn.getInputStream());
			FileOutputStream fos = new FileOutputStream(tmp);
			FileChannel foc = fos.getChannel();

			ByteBuffer buffer = ByteBuffer.allocateDirect(8192);

			// The loop continues past end of stream while bytes remain, because compact keeps
			// unwritten bytes at the front. For example, if read returns -1 with 100 bytes still
			// buffered, flip, write and compact repeat until position is 0.
			while (rbc.read(buffer) > -1 || buffer.position() > 0) {
				((Buffer) buffer).flip();
				foc.write(buffer);
				buffer.compact();

				// A stop request closes both channels, deletes the partial temp file and returns
				// false.
				if (isStopRequested()) {
					rbc.close();
					foc.close();

					tmp.delete();
					return false;
				}
			}

			rbc.close();
			foc.close();

			// Data goes into the temp file and is renamed to the cover name only after the whole
			// stream is written, so an interrupted download leaves no partial file under that
			// name.
			tmp.renameTo(fcover);
			return true;
		}


		private void processPending(int action, String type) throws NetworkUnavaliableException, ApiErrorException {

			// add and remove are reset for each type, while ids keeps collecting record ids across
			// all four calls.
			add.clear();
			remove.clear();

			for (Like.Pending p : DB.instance().getLikesPending(action)) {

				ids.add(p.id);

				// Records apply in the order getLikesPending returns them, and a later record for
				// the same item overrides an earlier one. For example, remove 5 followed by add 5
				// sends only a like for 5.
				if (p.isAdd()) {
					add.add(p.itemId);
					remove.remove(p.itemId);
				}

				if (p.isRemove()) {
					add.remove(p.itemId);
					remove.add(p.itemId);
				}
			}

			if (add.size() > 0)
				API.like(type, add);
			if (remove.size() > 0)
				API.unlike(type, remove);

		}

		private void setInProgress(boolean inProgress) {
			synchronized (this) {
				if (inProgress) {
					// Clearing the planned slot at start means a request made during this run
					// plans another task.
					plannedQueueTask = null;
					runningQueueTask = this;
				} else {
					runningQueueTask = null;
				}

				this.inProgress = inProgress;

				Intent intent = new Intent("LIKES_CHANGED");
				intent.putExtra(EXTRA_SERVICE_STEP, inProgress ? ServiceStep.START : ServiceStep.STOP);

				bm.sendBroadcast(intent);

				// The service stops only when no task is waiting; otherwise the planned task runs
				// next on the executor.
				if (!inProgress && plannedQueueTask == null) {
					LikesAndPlaylistsSyncService.this.stopSelf();
				}
			}
		}

		public boolean isInProgress() {
			synchronized (this) {
				return this.inProgress;
			}
		}

		public void requestStopped() {
			synchronized (this) {
				this.requestStop = true;
			}
		}

		public boolean isStopRequested() {
			synchronized (this) {
				return this.requestStop;
			}
		}
	}
}
