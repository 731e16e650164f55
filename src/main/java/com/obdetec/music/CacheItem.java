package com.obdetec.music;

/**
 * One entry of an AudioCacheMap. The map hands out copies, so a caller on another thread reads a
 * consistent snapshot while the map keeps changing.
 */
public class CacheItem {
    /**
     * Download states (NONE to DOWNLOADED, CANCELLED, ERROR) and player states mirrored by the
     * activity (READY to STOPPED) share one value per item.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /** Where the cached file is or will be; "" until the map gives the entry a path. */
    public String filePath = "";
    /** Set only once the file is complete on disk, which is what isCached reports. */
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.pinned = this.pinned;
        item.filePath = this.filePath;
        item.downloaded = this.downloaded;
        item.progress = this.progress;
        return item;
    }
}
