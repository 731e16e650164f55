package com.obdetec.music;

/**
 * How remote tracks are played; the screen reads it from PodcastPreferences on each start.
 */
public enum StreamingMode
{
    STREAM
}
