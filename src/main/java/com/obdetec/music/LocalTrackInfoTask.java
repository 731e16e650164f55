package com.obdetec.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The task owns the descriptor it is given and closes it.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, MetadataReceiver>
{
    private final TrackInfoTask.Listener listener;

    public LocalTrackInfoTask(TrackInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected MetadataReceiver doInBackground(AssetFileDescriptor... fd)
    {
        AssetFileDescriptor descriptor = fd[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset is a slice of the APK, so the offset and length select the track in it.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return MetadataReceiver.read(retriever);
        }
        catch (RuntimeException ex)
        {
            // A file the retriever cannot read still gets a dialog, filled from the item alone.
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
            try
            {
                descriptor.close();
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
