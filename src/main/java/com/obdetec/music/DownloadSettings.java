package com.obdetec.music;

import android.os.Environment;

/**
 * Download settings of the audio cache: queued items are fetched on their own only when auto
 * download is on, which the app leaves off.
 */
final class DownloadSettings
{
    static boolean autoDownload = false;

    private DownloadSettings()
    {
    }

    static boolean isAutoDownloadEnabled()
    {
        return autoDownload;
    }

    static boolean isStorageReady()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
