/*
 * Runs each SET_DOWNLOADED request on the IntentService worker thread. Before queuing a request,
 * onStartCommand on the main thread counts it and takes the foreground state. queuedRequests links
 * the two threads: onHandleIntent decrements it after broadcasting and drops the notification only
 * when the count reaches zero, while onDestroy drops the notification regardless. The map comes
 * from AudioCacheService when one is registered, otherwise from AudioCacheLoader.read, and is
 * saved with AudioCacheMap.write; both steps use the one cancelSignal that onDestroy cancels.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.tiyarty09.dev786971.app893457.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SET_DOWNLOADED: records a finished download in a cache that is not the current one. The cache
 * named by AUDIO_CACHE_FILENAME (its registered map, else its file, else a new map) gets KEY cached
 * at PATH and is written back to its file. Broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Channel created in onCreate on Android 8.0 and later; the saving notification is posted to
     * it.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread sets it and onDestroy cancels it from the main thread.
     */
    private volatile Cancelable cancelSignal;
    /**
     * Whether startForeground was called, so stopForeground runs only after it.
     */
    private boolean foreground;
    /** Requests started and not yet ended; the foreground state stays until the last one ends. */
    private final AtomicInteger queuedRequests = new AtomicInteger();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0 onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted before the foreground state is taken, so a request ending meanwhile keeps it.
        queuedRequests.incrementAndGet();
        // Started through startForegroundService, so it must go to the foreground at once.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foreground = true;
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The base class queues the intent for onHandleIntent on the worker thread and stops the
        // service once every started request is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels a read or write in progress; a cancelled write leaves the old cache file as it
        // was.
        if (cancelSignal != null)
            cancelSignal.cancel();
        // The foreground state is dropped even if requests are still counted, since the service is
        // going away.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        String filename = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PATH");
        // All of these checks must pass; otherwise nothing is changed and ERROR is broadcast.
        if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Cancelable signal = new CancelSignal();
            cancelSignal = signal;
            try {
                // A registered map is changed in place and then written; without one, the file's
                // contents are the starting point.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename, signal);
                    } catch (FileNotFoundException e) {
                        // A cache that has no file yet starts empty; the write below creates its
                        // file.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the file name is stored, because the map resolves names inside its cache
                // folder; a path ending in /song.mp3 stores song.mp3.
                map.setFilename(key, new File(path).getName());
                // These setters notify the map's status listener only when the value actually
                // changes.
                map.setCached(key, true);
                map.setStatus(key, CacheStatus.DOWNLOADED);
                map.write(this, filename, signal);
                // Cancellation can arrive during the read or the write; in either case
                // registerCache is skipped and CANCELLED is sent.
                if (signal.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // A map that was just read or created is registered too, so a later request
                    // for this cache finds it without reading the file.
                    AudioCacheService.registerCache(filename, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                // Any IOException, such as an unreadable file or a failed rename, leaves the
                // result at ERROR.
                e.printStackTrace();
            }
            cancelSignal = null;
        }
        Intent i = new Intent("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back so the receiver can act on the download this result is
        // about.
        i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
        // Decremented after each broadcast. With two queued requests, the first takes the count
        // from 2 to 1 and keeps the notification; the second takes it to 0 and removes it.
        if (queuedRequests.decrementAndGet() == 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
