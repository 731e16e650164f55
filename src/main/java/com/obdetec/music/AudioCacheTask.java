package com.obdetec.music;

/**
 * A cache request (for example "com.obdetec.music.AudioCache.action.DOWNLOAD") on one item's URI,
 * held while AudioCacheService is not bound.
 */
final class AudioCacheTask {
    final String uri;
    final String action;

    AudioCacheTask(String uri, String action) {
        this.uri = uri;
        this.action = action;
    }
}
