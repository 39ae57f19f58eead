/*
 * Loads, expands and saves one playlist on the IntentService worker thread. It keeps the result in
 * the static currentPlaylist, which other components read and set, and it reports each outcome as
 * a local broadcast. setStatus mirrors every state change into shared preferences, so the static
 * checks such as isLoadingOrExpanding can read it without a service instance. Cancel intents are
 * caught in onStartCommand on the main thread, ahead of the queue, and flag the helper the worker
 * is running. EXPAND and SAVE work on currentPlaylist, so one of them only finds a playlist after
 * a successful LOAD, EXPAND or setCurrentPlaylist.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio465806_PlaylistManager extends IntentService {

	// Accepted Intent Actions
	/** Action for Intent to load a playlist from a file. **/
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Action for Intent to save the current playlist to a file. **/
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Action for Intent to tell PlaylistManger to expand the current playlist. **/
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** Action for Intent to tell PlaylistManger to stop whatever it is currently doing and go away. **/
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Intent Extras
	/** Intent Extra: File Name of playlist to load or save. **/
	private static final String EXTRA_FILENAME = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.FILENAME";
	/**
	 * Intent Extras: Resource IDs of the string arrays whose entries are added to the playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This flag is ignored when the file name extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent Extra: Length of time (in milliseconds) after which a loaded playlist is considered stale.
	 * The default value is 24 hours expressed as milliseconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcasts
	// Used by PlaylistManager to tell other components when there is news about a playlist.
	/** Broadcast that the requested playlist has been saved successfully. **/
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Broadcast that the requested playlist has been loaded successfully. **/
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Broadcast that the requested playlist was not loaded successfully. **/
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast that an error occurred during any PlaylistManager operation. **/
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Returned from Broadcasts
	/** Used to return an error status of playlist operation. **/
	private static final String EXTRA_STATUS = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.STATUS";
	/** Used to return the id of the playlist an operation worked on. **/
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.PLAYLIST_ID";

	// Loader Helpers
	private volatile Playlist.PlaylistHelper playlistLoader;
	/**
	 * Both helpers are volatile because onStartCommand and onDestroy on the main thread read and
	 * cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Singleton
	private static Playlist currentPlaylist;

	// Used for thread safe error state
	private volatile boolean cancelRequested;
	/**
	 * broadcastError sends this value, so each error path sets it before broadcasting.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return "com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.";
	}

	/**
	 * Returns an Intent that will load the playlist identified by fileName.
	 * 
	 * @param fileName
	 *            Name of the file holding the playlist.
	 * @return An Intent to load the playlist identified by fileName.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The explicit component targets this service directly.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio465806_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// An age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; the 24 hour default only applies to intents without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	public Audio465806_PlaylistManager() {
		super("Audio465806_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, not after the queued
			// work, so it can interrupt a load or expansion already running.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistHelper.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy below, which also marks running helpers as
				// cancelled.
				stopSelf();
			}
		}
		// The super call still queues the intent, so onHandleIntent later receives ACTION_CANCEL
		// and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading returns and wins over any playlist
					// that was loaded.
					if (cancelRequested || ((playlistLoader != null) && playlistLoader.isBusy()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcaster.sendBroadcast(broadcast);
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Takes a local copy of the shared playlist so a concurrent setCurrentPlaylist
				// cannot change it partway through.
				final Playlist thisPlaylist = currentPlaylist;
				if (thisPlaylist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = thisPlaylist.playlistId;
					// A missing extra gives id 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is caught below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes this check, but savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.playlistId);
					} else if (thisPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							String[] fileNames = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							playlistExpander = new Playlist.PlaylistBuilder(thisPlaylist.playlistId, thisPlaylist.source);
							if (playlistExpander != null) {
								try {
									fileNames = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.name = thisPlaylist.name;
									playlistExpander.author = thisPlaylist.author;
									playlistExpander.description = thisPlaylist.description;
									playlistExpander.genre = thisPlaylist.genre;
									// The metadata is copied from the current playlist, and the
									// four resource arrays supply the entries.
									newPlaylist = playlistExpander.setEntries(fileNames, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// newPlaylist stays null, which is reported below.
								}
							}
						}
					}
					// A cancel during the build takes priority over a successful result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// Receives the expanded playlist, which currentPlaylist becomes below.
						AudioService.notifyPlaylistExpanded(newPlaylist);
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after the service has been notified of
						// the new playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
						broadcaster.sendBroadcast(broadcast);
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or an empty or null name makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) ;
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public void onDestroy() {
		// A helper that is saving is left alone, so a write in progress is not marked cancelled.
		if (status != PlaylistManagerStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.state == Playlist.PlaylistHelper.LoadState.LOADING || playlistLoader.state == Playlist.PlaylistHelper.LoadState.SAVING)
				playlistLoader.state = Playlist.PlaylistHelper.LoadState.CANCELLED;
		}
		if (playlistExpander != null) {
			// The expander is cancelled only when its source is RUNNING or QUEUED.
			if (playlistExpander.source == Playlist.PlaylistBuilder.BuilderSource.RUNNING || playlistExpander.source == Playlist.PlaylistBuilder.BuilderSource.QUEUED)
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the loaded playlist, or returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING; a helper still busy leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist result = null;

		playlistLoader = new Playlist.PlaylistHelper();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// towards the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isBusy() || playlistLoader.state == Playlist.PlaylistHelper.LoadState.INVALID) {
					// nothing loaded; the caller reports it
					if (playlistLoader.state == Playlist.PlaylistHelper.LoadState.INVALID)
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
				} else {
					long playlistAgeInMilliseconds = now - playlistLoader.lastModified;
					// A negative age, with lastModified in the future, also counts as stale. For
					// example, with the 86,400,000 ms limit a file last changed 25 hours ago is
					// 90,000,000 ms old and is STALE.
					if (maxAgeMillis > 0 && (playlistAgeInMilliseconds < 0 || playlistAgeInMilliseconds > maxAgeMillis)) {
						setStatus(PlaylistManagerStatus.STALE);
					} else {
						result = new Playlist(playlistLoader, this, (byte) 0);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.notifyPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist list, final String fileName) {
		if (list != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replacing playlistLoader lets onDestroy see the saving helper and leave it
			// uncancelled.
			playlistLoader = new Playlist.PlaylistHelper(list);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.state = Playlist.PlaylistHelper.LoadState.SAVING;
				DataOutputStream stream = null;
				try {
					// MODE_PRIVATE overwrites any existing file with the same name.
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					playlistLoader.writeTo(stream);
					playlistLoader.state = Playlist.PlaylistHelper.LoadState.SAVED;
				} catch (IOException e) {
					playlistLoader.state = Playlist.PlaylistHelper.LoadState.INVALID;
					// Rethrowing skips the SAVED broadcast and lands in the outer catch, which
					// falls through to the error report.
					throw e;
				} finally {
					// In any case, flush all internal buffers and close stream.
					if (stream != null) {
						try {
							// flush runs inside try so that close still runs if flush throws.
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}
				setStatus(PlaylistManagerStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcast);
				// Returning here skips the ERROR_SAVING report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after a rejected list or name, or after an IOException.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The broadcast carries the current status name, so callers call setStatus first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		return result;
	}

	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", newStatus.name());
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread.
				prefsEdit.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistManagerStatus tmpStatus = getStatus(context);
		return tmpStatus == PlaylistManagerStatus.LOADING || tmpStatus == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistManagerStatus tmpStatus = getStatus(context);
		return tmpStatus == PlaylistManagerStatus.SAVING || tmpStatus == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistManagerStatus tmpStatus = getStatus(context);
		return tmpStatus == PlaylistManagerStatus.EXPANDING;
	}

	/** Whether an expansion is running; it saves the playlist itself when it is done. **/
	static boolean hasActiveExpansion(Context context) {
		// Wraps a plain Context so the ContextWrapper-based check can be used.
		return isExpanding(new ContextWrapper(context));
	}

	/**
	 * Lets other components set the playlist that EXPAND and SAVE will act on.
	 */
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This initializer comes last, but the constant is only read inside methods, after class
	 * initialization has finished.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
}
