/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent checks the
 * name, fills a map through the static read, registers the map unless the read was cancelled, and
 * reports the outcome by local broadcast. The only shared state is cancelSignal: onHandleIntent
 * sets it before reading and clears it afterwards, while onDestroy cancels through it from the
 * main thread.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.tiyarty09.dev786971.app893457.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file named by FILENAME (written by AudioCacheMap.write) into a new map and
 * registers it with AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service went away while reading) or ERROR, with the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Signal for the read in progress, null between requests; volatile because the worker thread
     * writes it and onDestroy reads it.
     */
    private volatile Cancelable cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a read that is still running, so the worker ends with CANCELLED instead of
        // registering a half-read map.
        if (cancelSignal != null)
            cancelSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME");
        // Stays ERROR for a missing or empty name and for any IOException other than a missing
        // file, including an unreadable one.
        String result = "ERROR";
        if (name != null && name.length() > 0) {
            Cancelable signal = new CancelSignal();
            cancelSignal = signal;
            try {
                AudioCacheMap map = read(this, name, signal);
                // A read cut short returns a partial map, so that map is never registered.
                if (signal.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(name, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                // Only a missing file lands here; this catch comes before the IOException one
                // because FileNotFoundException is its subclass.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelSignal = null;
        }
        // The action is the prefix plus the outcome, so LOADED gives
        // "...AudioCacheLoader.broadcast.LOADED".
        Intent i = new Intent("com.mivorio.tiyarty09.dev786971.app893457.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the outcome to its request.
        i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the app-private cache file into a new map (with no listeners). Stops early, returning
     * what was read, when cancelable is cancelled. Also used by AudioCacheUpdater.
     */
    static AudioCacheMap read(Context context, String fileName, Cancelable cancelable) throws IOException {
        // The whole file is buffered in memory first, because JSONObject parses from a string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            // Closed in finally so a failed read still releases the file.
            in.close();
        }
        // No delete listener and no status listener, so the setters below notify no one.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // Cancellation is checked before each entry; once it is set, the entries read so far
            // are returned.
            for (Iterator<String> keys = json.keys(); keys.hasNext() && !cancelable.isCancelled(); ) {
                String key = keys.next();
                JSONObject object = json.getJSONObject(key);
                // setFilename must come before setPosition, because it creates the entry and
                // setPosition only updates a key that is already present.
                map.setFilename(key, object.getString("filename"));
                map.setCached(key, object.getBoolean("cached"));
                // valueOf throws IllegalArgumentException for a status name that CacheStatus
                // lacks.
                map.setStatus(key, CacheStatus.valueOf(object.getString("status")));
                map.setProgress(key, object.getInt("progress"));
                map.setPosition(key, object.getInt("position"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON, missing fields, wrong types and unknown statuses all surface as one
            // IOException type.
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }
}
