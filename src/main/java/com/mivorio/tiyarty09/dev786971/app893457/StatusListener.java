package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * Told when a cache entry's status or cached flag changes.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
