package com.obdetec.music;

import android.os.AsyncTask;

/**
 * Common base of the tasks behind the track info dialog, so the screen can hold whichever one is
 * running in a single field and cancel it with cancel(true). Cancelled tasks report nothing,
 * because AsyncTask then calls onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Receives the metadata of a file track; null when it could not be read. */
    public interface Listener
    {
        void onTrackInfo(MetadataReceiver metadata);
    }
}
