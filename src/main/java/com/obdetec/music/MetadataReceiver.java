package com.obdetec.music;

import android.media.MediaMetadataRetriever;

/**
 * The tags the track info dialog shows for a file track. Any of them may be null when the file
 * does not carry it.
 */
public class MetadataReceiver
{
    public String title, artist, album, year;

    /** Reads the tags from a retriever whose data source is already set. */
    static MetadataReceiver read(MediaMetadataRetriever retriever)
    {
        MetadataReceiver metadata = new MetadataReceiver();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (metadata.year == null)
        {
            // Some files only carry a date such as "20080101T000000.000Z"; its first four digits
            // are the year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.matches("\\d{4}.*"))
                metadata.year = date.substring(0, 4);
        }
        return metadata;
    }
}
