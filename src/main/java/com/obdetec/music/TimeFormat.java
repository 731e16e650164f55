package com.obdetec.music;

import java.util.Locale;

/**
 * Formats player times in milliseconds as "m:ss", like the "0:00" the screen starts with.
 */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
