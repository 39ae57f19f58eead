package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.tiyarty09.dev786971.app893457.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of the tracks, keyed by track URI. Cached files live in one folder (see
 * getDirectory) under names made by generateFilename. Changes of an entry's status or cached flag
 * go to statusListener. write puts the map into an app-private file as JSON, one object per
 * URI with "filename", "cached", "status", "progress" and "position"; AudioCacheLoader reads it.
 * Methods are synchronized: the saver and updater services read maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /** A shared map with no entries, standing for "no cache". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or a new empty one (not added) for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheStatus status) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setCached(String key, boolean on) {
        CacheStatus status = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.cached != on) {
                item.cached = on;
                status = item.status;
            }
        }
        if (status != null)
            notifyStatus(key, status);
    }

    public void setStatus(String key, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(key, status);
    }

    /**
     * Download progress in percent.
     */
    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    /**
     * Playback position in milliseconds; only kept for a track the map already has.
     */
    public synchronized void setPosition(String key, int ms) {
        CacheItem item = items.get(key);
        if (item != null)
            item.position = ms;
    }

    /**
     * The entry's file name, inside the cache folder.
     */
    public synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    /**
     * A file name for the URI: the name the URL suggests, prefixed with the URI's hash so that two
     * URLs ending in the same name do not share a file. The same URI always gets the same name.
     */
    public String generateFilename(String key) {
        return Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * The path of the entry's file. For a name that is no key (or a key without a file name) it is
     * that name inside the cache folder, so an entry's file name can be passed too.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null && item.filename != null && item.filename.length() > 0) ? item.filename : key;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The cache folder: the Music folder of the app's files on shared storage. "" while shared
     * storage is unavailable.
     */
    public String getDirectory() {
        File dir = AudioCacheService.appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return dir != null ? dir.getPath() : "";
    }

    /**
     * Folds other into this map: entries this map lacks are copied, and a cached entry of other
     * replaces one here that is not cached. When both hold the track cached in different files,
     * this map's file is kept and other's is deleted, which deleteListener hears of.
     */
    public void merge(AudioCacheMap other) {
        final Map<String, String> duplicates = new LinkedHashMap<>();
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    String key = entry.getKey();
                    CacheItem theirs = entry.getValue();
                    CacheItem ours = items.get(key);
                    if (ours == null || (theirs.cached && !ours.cached)) {
                        items.put(key, copy(theirs));
                    } else if (theirs.cached && !theirs.filename.equals(ours.filename)) {
                        duplicates.put(key, other.getPath(key));
                    }
                }
            }
        }
        for (final Map.Entry<String, String> duplicate : duplicates.entrySet()) {
            new DeleteTask(new DeleteTask.Listener() {
                @Override
                public void onComplete(boolean ok) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(duplicate.getKey(), duplicate.getValue(), ok);
                }
            }).execute(duplicate.getValue());
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = CacheItem.empty();
        result.cached = item.cached;
        result.status = item.status;
        result.filename = item.filename;
        result.progress = item.progress;
        result.position = item.position;
        return result;
    }

    /**
     * Writes the map to the app-private file fileName. The entries go to a temporary file first,
     * which replaces fileName only when all were written; when cancelable is cancelled on the way,
     * the old file stays as it was.
     */
    public void write(Context context, String fileName, Cancelable cancelable) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (cancelable != null && cancelable.isCancelled())
                        return;
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("filename", item.filename);
                    object.put("cached", item.cached);
                    object.put("status", item.status.name());
                    object.put("progress", item.progress);
                    object.put("position", item.position);
                    json.put(entry.getKey(), object);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File target = context.getFileStreamPath(fileName);
        File temp = new File(target.getPath() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            writer.write(json.toString());
        } finally {
            writer.close();
        }
        if (cancelable != null && cancelable.isCancelled()) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
    }
}
