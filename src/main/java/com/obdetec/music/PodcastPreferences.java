/*
 * Reads the playback settings from the app's default shared preferences, which every reader sees
 * alike.
 */
package com.obdetec.music;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in the default preferences.
 */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    static StreamingMode getStreamingMode(Context context)
    {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("streaming_mode", StreamingMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text is no StreamingMode
        // constant name.
        return StreamingMode.valueOf(mode);
    }
}
