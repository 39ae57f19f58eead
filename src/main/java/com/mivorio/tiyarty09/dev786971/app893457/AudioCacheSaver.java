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

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheSaver extends IntentService {

    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    private volatile Cancelable cancelSignal;
    private boolean foreground;
    /** Saves started and not yet ended; the foreground state stays until the last one ends. */
    private final AtomicInteger queuedSaves = new AtomicInteger();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later the channel must exist before onStartCommand posts the foreground
        // notification, and onCreate always runs first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a save still running on the worker thread when the service is torn down.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
            return;
        String name = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
        Intent i;
        boolean ok = false;
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        // A missing map or a null or empty file name skips the save and ends in an ERROR
        // broadcast.
        if (map != null && name != null && name.length() > 0) {
            cancelSignal = new CancelSignal();
            try {
                map.write(this, name, cancelSignal);
                // A cancelled save still counts as handled, so it reports CANCELLED and no
                // ERROR broadcast follows.
                if (cancelSignal.isCancelled()) {
                    ok = true;
                    i = new Intent();
                    i.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.CANCELLED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The request's extras are copied so receivers can tell which file the
                        // result belongs to.
                        i.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(i);
                } else {
                    ok = true;
                    i = new Intent();
                    i.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        i.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(i);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!ok) {
            i = new Intent();
            i.setAction("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(i);
        }
        if (queuedSaves.decrementAndGet() == 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Counted before the foreground state is taken, so a save ending meanwhile keeps it.
            if (!"com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
                queuedSaves.incrementAndGet();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Set before startForeground so onDestroy and onHandleIntent know to remove the
                // notification.
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            String action = intent.getAction();
            if (action != null) {
                // A cancel request arrives here on the main thread while onHandleIntent may still
                // be saving on the worker thread, so it trips the shared signal directly
                // instead of waiting in the queue.
                if (action.equals("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheSaver.action.CANCEL")) {
                    if (cancelSignal != null) {
                        cancelSignal.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }
        // The intent is still passed on, so IntentService queues it for onHandleIntent, which
        // skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
