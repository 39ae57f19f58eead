package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * One track's entry in an AudioCacheMap: the file it is stored in (a name inside the cache
 * folder), whether that file is complete, and what is happening to the track.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String filename = "";
    /** Download progress in percent. */
    public int progress;
    /** Saved playback position in milliseconds. */
    public int position;

    /**
     * A new entry with no file and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
