package com.obdetec.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at an http(s) URL. The retriever fetches only as much of the file as
 * it needs.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, MetadataReceiver>
{
    private final TrackInfoTask.Listener listener;

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected MetadataReceiver doInBackground(String... uri)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The headers overload is the one that accepts network URLs.
            retriever.setDataSource(uri[0], new HashMap<String, String>());
            return MetadataReceiver.read(retriever);
        }
        catch (RuntimeException ex)
        {
            // Unreachable or unreadable: the dialog is filled from the item alone.
            ex.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataReceiver metadata)
    {
        listener.onTrackInfo(metadata);
    }
}
