/*
 * Setters change one item's progress, status or downloaded flag, and the remaining calls queue,
 * start or delete a download or ask about an item.
 */
package com.obdetec.music;

import android.app.PendingIntent;

/**
 * The cache operations that screens call on a bound AudioCacheService.
 */
public interface AudioCacheApi {
    void setItemProgress(String srcUri, int progress);

    void setItemStatus(String srcUri, CacheItem.CacheState status);

    void setItemDownloaded(String key, boolean downloaded);

    boolean queueDownload(String srcUri);

    boolean deleteFile(String srcUri);

    CacheItem getItem(String params);

    boolean hasItem(String params);

    boolean isCached(String params);

    String getItemPath(String params);

    /**
     * Unlike queueDownload, this takes an overwrite flag and an autoplay flag together with a
     * PendingIntent.
     */
    boolean download(String srcUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
}
