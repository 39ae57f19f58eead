/*
 * Cache operations a bound client can call per track: setting an entry's cached flag, status and
 * progress, asking for a file to be downloaded or deleted, and looking up an entry, whether it is
 * ready, and its path.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.PendingIntent;

import com.mivorio.tiyarty09.dev786971.app893457.CacheItem.CacheStatus;

/**
 * What AudioCacheService offers its bound clients, keyed by track URI.
 */
public interface AudioCacheOperations {

    void setCacheFlag(String filename, boolean on);

    void setStatus(String filename, CacheStatus status);

    void setProgress(String filename, int percent);

    boolean startDownload(String filename, boolean force, boolean autoplay, PendingIntent intent);

    boolean downloadFile(String filename);

    boolean delete(String filename);

    CacheItem getCacheItem(String filename);

    boolean hasItem(String filename);

    boolean isReady(String filename);

    String getCachePath(String filename);
}
