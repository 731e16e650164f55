package com.obdetec.music;

/**
 * Told by AudioCacheMap.setStatus whenever an entry's state actually changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
