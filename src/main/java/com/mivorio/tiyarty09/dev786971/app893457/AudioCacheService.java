/*
 * An Android Service that keeps one current audio cache map (track key to cached-file state),
 * starts downloads through FileDownloader, and passes results from separate loader, saver and
 * updater services on to in-app listeners. Callers reach it through the AudioCacheOperations
 * methods (bound via ServiceBinder) or through start commands that onStartCommand dispatches by
 * action. The four receivers registered in onCreate take the results of cache-file loads and
 * saves, updater hand-offs and downloads, then update the shared state and re-broadcast under
 * AudioCache actions. That shared state is the current cache and currentFilename, the static
 * cacheMap registry keyed by cache filename, the in-flight markers savingFilename, loadingFilename
 * and queuedFilename, and the pendingDownloads set with the activeDownloads counter, which keeps
 * the service in the foreground. saveIfChanged writes only when lastUpdateTime is later than
 * lastSaveTime.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.tiyarty09.dev786971.app893457.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every operation acts on the cache field. While it is null, the setters do nothing and the
 * getters return defaults: an empty CacheItem, false, or "".
 */
public class AudioCacheService extends Service implements AudioCacheOperations {

    /**
     * Name of the SharedPreferences file that holds the not-found flags written by markNotFound
     * and read by isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /**
     * Static, so it is shared by every instance and outlives onDestroy. registerCache creates it
     * lazily, and getCacheMap returns null until then. ConcurrentHashMap rejects null keys and
     * values, which is why registerCache turns a null map into a removal and skips empty names.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    private StatusListener listener;
    /**
     * Wall-clock milliseconds of the last change to cache data, stamped by statusForwarder,
     * setPosition, openCache and the loader receiver. isChanged compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Advanced only when the saver reports SAVED for savingFilename, not when a save is requested,
     * so the cache counts as changed until the write is confirmed.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. The saver receiver
     * ignores results for any other name. saveCacheFile refuses to start a second save under the
     * same name.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight, or "" when none is. loadCache skips a
     * request for this same name, and the loader receiver only accepts a regular LOADED, CANCELLED
     * or error for this name or currentFilename.
     */
    private String loadingFilename;
    /**
     * Filename of the map held in cache, "" until the first switchCurrent. startDownload tags each
     * download with it, so FileDownloaderReceiver can tell whether a result belongs to the cache
     * that is current when the result arrives.
     */
    String currentFilename = "";
    /**
     * The application context, set in onCreate, for helpers that are given none (NetworkUtils,
     * AudioCacheMap.getDirectory).
     */
    static Context appContext;
    /**
     * A load to start once the in-flight save ends. The saver receiver starts and clears it after
     * SAVED, CANCELLED or ERROR for savingFilename. loadCache clears it when it starts that same
     * name directly.
     */
    private String queuedFilename = "";
    /**
     * Set in onCreate. All receiver registrations and all broadcasts sent here go through it, so
     * they stay within the app's own process.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Keys of downloads this service is tracking. The set is null rather than empty: every removal
     * sets it to null when it empties, addPending recreates it, and isPending treats null as
     * "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground reference count. Every download that startDownload hands to FileDownloader
     * increments it. Terminal results decrement it, and it is clamped at 0. At 0 the cache is
     * saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and the
     * progress updates change one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Callback that is called when deleting a file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean ok) {
            if (ok)
                sendDeleted(key, path);
            else
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current map. It is created by the field initializer before onCreate runs, replaced by
     * switchCurrent and by the merge path of the loader receiver, and set to null in onDestroy.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Callback that is called when the status of a cached item changes.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheStatus status) {

            // Update the time so we know later if we need to save:
            lastUpdateTime = System.currentTimeMillis();

            // Forward to anyone listening for broadcasts to inform of status changes:
            Intent intent = new Intent();
            intent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so renaming a CacheStatus constant
            // changes what receivers of STATUS_CHANGE get.
            intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            // Forward to any activity that sets a direct message callback:
            if (listener != null)
                listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Add the cache for the given filename to our map so we can use it later.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        // A null or empty filename is ignored entirely. A null map removes the entry instead of
        // storing it.
        if ((filename != null) && (filename.length() > 0)) {
            if ( cacheMap == null )
                cacheMap = new ConcurrentHashMap<>();
            if (cacheMap != null) {
                if (map != null)
                    cacheMap.put(filename, map);
                else
                    cacheMap.remove(filename);
            }
        }
    }

    /**
     * Saves the current cache if it changed since the last save.
     */
    private void saveIfChanged() {
        // Between requesting a save and receiving SAVED, isChanged stays true. A second call in
        // that window reaches saveCacheFile, which skips it because savingFilename already holds
        // the same name.
        if (isChanged()) {
            // This will save the current cached file list to the cache file:
            saveCacheFile(currentFilename, cache);
        }
    }

    private boolean isChanged() {
        // Both times start at 0, so a fresh service reports unchanged. Example: a change at 1000
        // and a save at 900 give true. A SAVED at 1200 gives false until the next change.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * filename must not be null, since length() is called on it. Empty returns false. The flag
     * lives under NOT_FOUND_PREFIX + filename, e.g. "notfound_main" for "main".
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            // A missing key reads as false through the default passed to getBoolean.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * Handles the AudioCacheSaver results. All three outcomes are acted on only when the name
     * matches savingFilename. Each one clears that marker and then starts any queued load, so a
     * queued load runs only after the save has ended, whatever its outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Now is later than every lastUpdateTime stamped so far, so isChanged
                        // becomes false until the next change.
                        lastSaveTime = System.currentTimeMillis();
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME", filename);
                        // The result is re-broadcast under the AudioCache action, so listeners
                        // only need to follow this service's actions and not the saver's.
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        savingFilename = "";
                        if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        sendCancelled(filename);
                        savingFilename = "";
                        if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // sendError carries an empty FILE extra and no message, so listeners
                        // cannot tell which save failed.
                        sendError();
                        savingFilename = "";
                        if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }


    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, or when nothing has been registered yet.
        // switchCurrent and openCache treat null as "no map for this file yet".
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMap != null)
                result = cacheMap.get(filename);
        }
        return result;
    }

    /**
     * Null or empty names are ignored. apply() writes to disk in the background but updates the
     * in-memory preferences at once, so a following isNotFound call in this process sees the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles two kinds of AudioCacheLoader results. A regular load is for the current file or
     * loadingFilename. A MERGE_AND_DELETE load is for another file: its data is folded into the
     * current cache, its file is deleted, and its name is flagged as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.MERGE_AND_DELETE", false)) {
                        // This was no currently-switched file, just check for data, merge and delete:
                        boolean didUpdate = false;
                        // The current file is excluded, so this branch never merges the current
                        // map with its own registry entry.
                        if ((filename != null) && (filename.length() > 0) &&
                                (!filename.equals(currentFilename))) {
                            // The loaded map is found through the registry. If none is registered
                            // under the name, nothing changes and no LOADED is sent.
                            AudioCacheMap other = getCacheMap(filename);
                            if (other != null) {
                                // The listeners are pointed at this service, so status changes and
                                // deletes in the adopted map are reported like those of any
                                // current map.
                                other.deleteListener = deleteListener;
                                other.statusListener = statusForwarder;
                                // The current entries go into the other map, that map becomes
                                // current, and it is registered under currentFilename. The
                                // registry entry under its own name is removed below, so the
                                // merged map ends up only under the current name.
                                if ((other != cache) && (cache != null))
                                    other.merge(cache);
                                cache = other;
                                registerCache(currentFilename, cache);

                                // Delete the other cache file now that we have merged in the data and not
                                // expecting to merge with this cache in the future:
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteTask task = new DeleteTask(new DeleteTask.Listener() {
                                        @Override
                                        public void onComplete(boolean ok) {/*no-op*/}
                                    });
                                    task.execute(path);
                                }

                                // Remember that we've done this so that if it happens again, we don't keep
                                // merging the same file:
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMap != null))
                                    cacheMap.remove(filename);
                                didUpdate = true;
                            }
                        }
                        if (didUpdate) {
                            // The merged data exists only in memory until it is written, so
                            // stamping the change makes the next saveIfChanged write it.
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        switchCurrent(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastUpdateTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                if (filename != null) {
                    // A cancel for any other name is ignored, so a stale loader result cannot
                    // clear the marker of a newer load.
                    if (filename.equals(loadingFilename)) {
                        sendCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                // With MERGE_AND_DELETE, a missing file only sets the flag. A null filename is
                // dropped by markNotFound. Without the extra, an error is reported only for the
                // file being loaded.
                if (intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.MERGE_AND_DELETE", false)) {
                    // Remember this was not-found so we don't have to keep checking:
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                // Failures of merge-and-delete loads produce no broadcast and leave every marker
                // untouched.
                if (!intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.MERGE_AND_DELETE", false)) {
                    // This was not a merge+delete, so it was for the current cache:
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle updating the status of one of the pending downloads and decrementing the pending count
     * all in one place.
     *
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED arrives for downloads that FileDownloaderReceiver handed to AudioCacheUpdater
            // because they were queued under a cache that was no longer current. The autoplay
            // intent runs whether or not the key is pending here.
            if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String other = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.KEY");
                if ((other != null) && (other.length() > 0)) {
                    String otherPath = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PATH");

                    // Even if these were enqueued for some other cache file, still run their autoplay
                    // intent if we asked for it:
                    if (intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                // CanceledException means the PendingIntent's creator has
                                // cancelled it, so there is nothing to run and the error is
                                // dropped.
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignore) { }
                        }
                    }
                    // Only keys in pendingDownloads release a foreground reference, which keeps
                    // activeDownloads from being decremented for downloads this service never
                    // counted. An unknown key is still announced as downloaded.
                    if (isPending(other)) {
                        pendingDownloads.remove(other);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        sendDownloaded(other, otherPath);
                        activeDownloads--;
                        // Clamping at 0 absorbs extra decrements. When the count reaches 0, the
                        // cache is saved if changed and stopForeground(true) removes the download
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(other, otherPath);
                    }
                }
            } else if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled hand-off only releases the pending key and counter. It sends no
                // broadcast.
                String other = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.KEY");
                if ((other != null) && (other.length() > 0)) {
                    if (isPending(other)) {
                        pendingDownloads.remove(other);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error, like a cancel, releases the pending key and counter without
                // any broadcast.
                String other = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.KEY");
                if ((other != null) && (other.length() > 0)) {
                    if (isPending(other)) {
                        pendingDownloads.remove(other);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. The action checks are separate ifs, but an intent has one
     * action, so at most one branch runs. AUDIO_CACHE_FILENAME is the cache name that
     * startDownload tagged the download with.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUDIO_CACHE_FILENAME");
            // Whether the download was queued for the current cache:
            boolean current = ((filename != null) && (filename.equals(currentFilename)));
            if ("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH");
                        cache.setStatus(from, CacheStatus.DOWNLOADING);
                        // The key becomes pending without incrementing activeDownloads.
                        // startDownload already counted downloads it queued, and it adds the same
                        // key, which the set stores once.
                        addPending(from);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", from);
                        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH", to);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    boolean release = false;
                    if (current || cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH");
                        // Both calls go through the map's statusListener, which stamps
                        // lastUpdateTime, so the new cached flag is saved later.
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheStatus.DOWNLOADED);
                        // release is computed before the key is removed from pendingDownloads
                        // below, because after the removal isPending would return false.
                        release = (current || isPending(from));
                        if (intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ignore) { }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloaded(from, to);
                        if (release) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Hand the download to the updater of the cache it was queued for:
                    if (!current) {
                        String to = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0)
                                && (to != null) && (to.length() > 0)) {
                            Intent updaterIntent = new Intent(
                                    "com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the downloader broadcast is copied first, then the
                            // filename, key and path are set explicitly under the names the
                            // updater receives.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.KEY", from);
                            updaterIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || cache.hasItem(from)) {
                        long progress = intent.getLongExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TOTAL_BYTES", 0);
                        String file = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH");
                        String text = "";
                        if (file != null) {
                            // The notification shows only the last path segment. Example:
                            // "/x/music/track.mp3" gives "track.mp3", and a path with no '/' or
                            // '\' is shown whole.
                            int index = file.lastIndexOf('/');
                            if (index < 0) index = file.lastIndexOf('\\');
                            text = (index < 0) ? file : file.substring(index + 1);
                        }
                        // The byte counts are narrowed to int for setProgress, and the content
                        // text is replaced on each update of the shared builder.
                        Notification notification = getNotificationBuilder().setContentText(text)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // The notification uses the same id as startForeground, so the progress
                        // replaces the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || cache.hasItem(from)) {
                        // The CANCELLED status is recorded for the current map, and the foreground
                        // reference is released only if the download was queued under the current
                        // cache or is pending.
                        cache.setStatus(from, CacheStatus.CANCELLED);
                        if (current || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || cache.hasItem(from)) {
                        cache.setStatus(from, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // We were told what happened, so we can use that info:
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Never told what went wrong, so just forward the error:
                            sendError();
                        }
                        // As with a cancel, the reference is released only for downloads queued
                        // under the current cache or still pending, and the count is clamped at 0.
                        if (current || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    void sendLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null and empty names are ignored, as is the name already loading. loadingFilename is set
     * when the loader is started, so the loader receiver will accept that name's results. A
     * matching queuedFilename is cleared, so the saver receiver does not start the same load
     * again.
     */
    void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Makes the cache for the given filename the current one, merging the previous current cache
     * into it if asked to.
     */
    final void switchCurrent(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        // With no registered map, an empty one is registered at once, so later getCacheMap calls
        // find it, and a load of the file is started. No merge happens in this branch; openCache
        // does that itself.
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusForwarder;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusForwarder;
            // The merge is skipped when the map is already current, since merging would copy a map
            // into itself.
            if (merge && (cache != null) && (map != cache))
                map.merge(cache);
            cache = map;
        }
        // currentFilename is set after cache changes, so downloads started after this call are
        // tagged with the file whose map is now current.
        currentFilename = filename;
    }

    /**
     * Makes the cache of the given file the current one. With merge, the entries of the cache
     * open so far go into it, also while it is still loading (they wait in its placeholder).
     */
    public void openCache(String filename, boolean merge) {
        AudioCacheMap previous = cache;
        // This must be read before switchCurrent, because switchCurrent registers a placeholder
        // map, after which getCacheMap no longer returns null.
        boolean loading = getCacheMap(filename) == null;
        switchCurrent(filename, merge);
        // switchCurrent merges only into a map that already existed, so this covers the
        // placeholder. Example: "a" is current and "b" is unregistered, so loading is true,
        // switchCurrent creates an empty "b" map and starts its load, and the entries of "a" are
        // copied into it here.
        if (merge && loading && (previous != null))
            cache.merge(previous);
        if (merge)
            lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Detaches the cache of the given file from this service. It stays registered, so a save
     * already requested and downloads still queued for it can reach its file.
     */
    public void releaseCache(String filename) {
        // An unregistered name does nothing. Releasing the current file's map also stops its
        // status broadcasts until a switchCurrent or loader merge attaches the listeners again.
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    /**
     * Remembers the playback position, in milliseconds, of a track the cache holds.
     */
    public void setPosition(String uri, int ms) {
        if (cache != null) {
            cache.setPosition(uri, ms);
            // lastUpdateTime is stamped here so saveIfChanged writes the new position.
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * The argument is a download key, the same string passed to startDownload as filename. A null
     * set or null key gives false.
     */
    boolean isPending(String filename) {
        if (pendingDownloads == null)
            return false;
        if (filename == null)
            return false;
        return pendingDownloads.contains(filename);
    }

    private void addPending(String filename) {
        if (pendingDownloads == null) {
            // The support ArraySet is created on first use. Adding a key already present leaves
            // one copy.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * This method is called by the various operation results that need to check for errors -- it just
     * lets any listener know that there was a problem.
     *
     */
    void sendError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as "" and no ERROR_MESSAGE is sent, unlike sendErrorFor.
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Send an error intent for a particular operation (like a failed load or save).
     *
     */
    void sendErrorFor(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.ERROR_MESSAGE", errorMessage);
        // The message and the cache key travel together, so listeners can show which file failed.
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void sendCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void saveCache(String filename) {
        // The current map is saved under the given name whether or not it changed. saveIfChanged
        // and ONLY_IF_CHANGED do the checking.
        saveCacheFile(filename, cache);
    }

    private void saveCacheFile(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            // savingFilename holds one name. A save of "b" started while "a" is saving replaces
            // it, and the saver receiver then ignores the later result for "a".
            if ((cache != null) && (!filename.equals(savingFilename))) {
                // This will save the current (modified) cached file list to the cache file:
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the target name before the saver starts, so
                // getCacheMap returns it for that name.
                AudioCacheService.registerCache(filename, cache);
                saverIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    void sendDownloaded(String filename, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The key goes in FROM_URI and the local path in TO_PATH, the same extras as the
        // ALREADY_IN_CACHE broadcast.
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", filename);
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void sendDeleted(String filename, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", filename);
        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate. Ongoing keeps the
            // notification from being dismissed, and setOnlyAlertOnce keeps progress updates
            // silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void setCacheFlag(String filename, boolean on) {
        // Like the other setters, this does nothing while the service has no cache.
        if (cache != null)
            cache.setCached(filename, on);
    }

    @Override
    public void setStatus(String filename, CacheStatus status) {
        if (cache != null)
            cache.setStatus(filename, status);
    }

    @Override
    public void setProgress(String filename, int percent) {
        if (cache != null) {
            cache.setProgress(filename, percent);
        }
    }

    /**
     * Returns true for an already pending key without touching the counter. Also returns true for
     * a cached file that still exists, and for a queued download. Returns false with no cache, an
     * empty key or no network. The counter and foreground state change only for a queued
     * download.
     */
    @Override
    public boolean startDownload(String filename, boolean force, boolean autoplay,
                                 PendingIntent intent) {
        boolean result = false;
        // The pending check comes before the cache and network checks, so a repeat request for a
        // key in flight returns true at once and does not count the download twice.
        if (isPending(filename))
            return true;
        if (cache != null) {
            if ((filename != null) && (filename.length() > 0)) {
                // Do we have the file already? There's no point downloading it again
                // in that case:
                if (!force && cache.isCached(filename)) {
                    String to = cache.getPath(filename);
                    if (new File(to).exists()) {
                        cache.setStatus(filename, CacheStatus.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", filename);
                        broadcastIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH", to);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return true;
                    }
                }
                // With no network, the method returns false and the status is left unchanged.
                if (NetworkUtils.isAvailable()) {
                    cache.setStatus(filename, CacheStatus.QUEUED);
                    File folder = new File(cache.getDirectory());
                    // The mkdirs result is ignored, since an existing folder gives false as well.
                    folder.mkdirs();
                    String file = cache.generateFilename(filename);
                    // The generated name is stored before TO_PATH is read, so getPath returns the
                    // new location.
                    cache.setFilename(filename, file);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", filename);
                    downloaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH", cache.getPath(filename));
                    downloaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY", autoplay);
                    // The tag is the file current now. If the current cache changes before the
                    // result arrives, FileDownloaderReceiver hands the result to AudioCacheUpdater
                    // for this file.
                    downloaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null)
                        downloaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY_INTENT", intent);
                    // OVERWRITE is sent as false even when force is true.
                    downloaderIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    // text/html is listed as unacceptable, so a page served in place of the audio
                    // is not accepted as the file.
                    unacceptable.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                    // Each queued download adds one reference. The receivers release it on a
                    // terminal result, and the foreground notification is removed when the count
                    // returns to 0.
                    activeDownloads++;
                    // Calling startForeground again with the same id only replaces the
                    // notification, so downloads running at the same time share it.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloaderIntent);
                    addPending(filename);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean downloadFile(String filename) {
        // This is a plain download: no force, no autoplay, and no PendingIntent.
        return startDownload(filename, false, false, null);
    }

    @Override
    public boolean delete(String filename) {
        boolean result = false;
        if (cache != null) {
            if ((filename != null) && (filename.length() > 0)) {
                // No network gives false even though the delete is local. A key that is not cached
                // also gives false.
                if (NetworkUtils.isAvailable()) {
                    if (cache.isCached(filename)) {
                        // true means a delete was accepted, not that it succeeded. The outcome
                        // comes later as DELETED or as an error. A cached key with an empty path
                        // returns true and does nothing.
                        result = true;
                        final String path = cache.getPath(filename);
                        if ((path != null) && (path.length() > 0)) {
                            if (new File(path).exists()) {
                                DeleteTask task = new DeleteTask(new DeleteTask.Listener() {
                                    @Override
                                    public void onComplete(boolean ok) {
                                        // The callback reads the cache field when it runs, so it
                                        // updates whichever map is current at that moment.
                                        if (ok) {
                                            cache.setCached(filename, false);
                                            cache.setStatus(filename, CacheStatus.READY);
                                            sendDeleted(filename, path);
                                        } else {
                                            sendErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // A cached entry whose file is already gone is reset at once,
                                // without a DELETED broadcast.
                                cache.setCached(filename, false);
                                cache.setStatus(filename, CacheStatus.READY);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public CacheItem getCacheItem(String filename) {
        CacheItem result;
        if (cache != null) {
            // With a cache, the result is whatever getItem returns for the key. Without one, it is
            // CacheItem.empty(), never null.
            result = cache.getItem(filename);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public boolean hasItem(String filename) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(filename);
        }
        return result;
    }

    @Override
    public boolean isReady(String filename) {
        boolean result = false;
        if (cache != null) {
            // isReady reports the cached flag only. Unlike startDownload, it does not check that
            // the file still exists.
            result = cache.isCached(filename);
        }
        return result;
    }

    @Override
    public String getCachePath(String filename) {
        String result = "";
        if (cache != null) {
            // With no cache this returns "". Otherwise it returns getPath, which startDownload
            // also uses for TO_PATH.
            result = cache.getPath(filename);
        }
        return result;
    }

    /* Below this is the implementation of the Service methods, etc. */

    @Override
    public void onCreate () {
        // onCreate sets up the channel, the cache map and the receivers. Each receiver is
        // registered once, guarded by its null field, and onDestroy undoes the registrations.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        appContext = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 (API 26), a notification must belong to a channel. The channel has low
        // importance, is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Normally the field initializer has already made a map. The EMPTY sentinel is replaced by
        // a real map so that changes are never written into it.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteListener);
        }

        // The field initializer cannot attach statusForwarder, so it is attached here and status
        // changes start stamping lastUpdateTime.
        cache.statusListener = statusForwarder;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The saving marker starts empty each time the saver receiver is registered, so no
                // result can match a save from before.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The loading marker likewise starts empty each time the loader receiver is
                // registered.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy () {
        // The receivers are unregistered first, so no late result changes state while the service
        // tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just cleared, so this save starts even if one for the same name was
        // in flight. Its result arrives after the saver receiver is gone.
        saveIfChanged(); // The last change before the service goes away

        // The listeners are detached from the map. The map itself stays in the static registry
        // under its names.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind (Intent intent) {
        // A new binder is made for each onBind call, and it wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        boolean handled = false;
        // Actions are checked in turn, and the handled flag stops at the first match. Unknown
        // actions fall through without effect.
        String action = intent.getAction();
        if (action.equals("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.START")) {
            // Nothing to do besides keeping the service running:
            handled = true;
        }
        if (!handled) {
            if (action.equals("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.SAVE_CACHE")) {
                // Save the filename from EXTRA_FILENAME if present
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                if (filename == null)
                    filename = "";
                // An empty or missing name falls back to currentFilename. If both are empty,
                // saveCacheFile ignores the request.
                if ((filename.length() == 0) && (currentFilename.length() > 0))
                    filename = currentFilename;
                // With ONLY_IF_CHANGED set, the save is skipped unless isChanged is true. Without
                // it, the save always goes to saveCache.
                if (!intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.ONLY_IF_CHANGED", false) ||
                    (isChanged())) {
                    saveCache(filename);
                }
                handled = true;
            }
        }
        if (!handled) {
            if (action.equals("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.LOAD_CACHE")) {
                // Load the filename from EXTRA_FILENAME if present
                String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
                if (filename == null)
                    filename = "";
                // Same fallback as for saving. loadCache then ignores an empty name or one already
                // loading.
                if ((filename.length() == 0) && (currentFilename.length() > 0))
                    filename = currentFilename;
                loadCache(filename);
                handled = true;
            }
        }
        if (!handled) {
            if (action.equals("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.SET_ITEM")) {
                // SET_ITEM is accepted and has no effect.
                handled = true;
            }
        }
        if (!handled) {
            if (action.equals("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");

                boolean overwrite = intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.OVERWRITE", false);

                boolean autoplay = intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY", false);

                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY_INTENT");

                // The result of startDownload is not used. Callers learn the outcome from the
                // broadcasts it and the downloader send.
                startDownload(key, overwrite, autoplay, autoplayIntent);
                handled = true;
            }
        }
        if (!handled) {
            if (action.equals("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");

                delete(key);
                handled = true;
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return Service.START_NOT_STICKY;
    }
}
