/*
 * Handles one intent at a time on the IntentService worker thread: it checks the item and sound
 * type, picks the public folder for that type, then fills a file there from the app's assets or by
 * download. It then replaces any MediaStore row for that path with a new one carrying the type
 * flags, and makes the new row's URI the system default for the type. Each early exit sends an
 * ERROR broadcast, and success sends RINGTONE_SET carrying the type and URI; a null intent returns
 * without any broadcast.
 */
package com.obdetec.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Copies one playlist item into the public ringtone, notification or alarm folder, registers it
 * with the MediaStore and makes it the default sound of that type. The outcome is reported with a
 * local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.obdetec.music.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // The default -1 matches none of the three types below, so a missing extra ends in the
        // unknown-type error.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);

        if (item == null || item.uri == null || item.uri.isEmpty())
        {
            broadcastError("No item to set");
            return;
        }
        // A live stream has no end, so there is no finite file to copy into the sound folder.
        if (item.stream.isLive())
        {
            broadcastError("A live stream cannot be set as a sound");
            return;
        }

        String directory;
        if (type == RingtoneManager.TYPE_RINGTONE)
            directory = Environment.DIRECTORY_RINGTONES;
        else if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
        {
            broadcastError("Unknown sound type " + type);
            return;
        }

        // Remote URIs may carry a query, so their name comes from the parsed path; asset paths
        // are plain relative paths and are split as they are.
        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // getLastPathSegment gives null for a URL with no path, and an asset path ending in '/'
        // gives an empty name. For "a/b/tone.mp3" the split starts at index 4 and yields
        // "tone.mp3"; with no slash, index -1 + 1 = 0 keeps the whole string.
        if (name == null || name.isEmpty())
        {
            broadcastError("No file name in " + item.uri);
            return;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // An existing file of the same name in that folder is overwritten.
        File file = new File(dir, name);

        try
        {
            if (item.isAsset())
            {
                // The folder extra is the asset subfolder, so folder "sounds" and uri "bell.ogg"
                // open "sounds/bell.ogg".
                String assetPath = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file))
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
            }
            else if (item.isRemote())
            {
                // An HTML page in place of the audio (a login or error page) is refused.
                DownloadHelper.downloadToFile(item.uri, file, "audio/*", Collections.singletonList("text/html"), new DownloadHelper.ProgressListener()
                {
                    @Override
                    public int getChunkSize()
                    {
                        // Each progress step covers 64 KiB of the download.
                        return 64 * 1024;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes)
                    {
                    }

                    @Override
                    public boolean onProgress(long progressBytes)
                    {
                        // No one watches the progress; never stop the download.
                        return false;
                    }
                });
            }
            else
            {
                broadcastError("Unsupported location " + item.uri);
                return;
            }

            String path = file.getAbsolutePath();
            String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null && !item.title.isEmpty()) ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            if (item.artist != null && !item.artist.isEmpty())
                values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // Since type passed the check above, exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A row left from setting the same track earlier would make the insert clash.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
            // A null URI means the provider refused the row; the copied file stays in the folder.
            Uri newUri = getContentResolver().insert(contentUri, values);
            if (newUri == null)
            {
                broadcastError("Could not add " + name + " to the media store");
                return;
            }

            // This write to system settings is one place the SecurityException handled below can
            // come from.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

            Intent result = new Intent(PREFIX + "RINGTONE_SET");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
            // Listeners receive the URI as a string, not as a Uri object.
            result.putExtra(PREFIX + "RINGTONE_URI", newUri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        catch (IOException | SecurityException e)
        {
            // SecurityException comes from missing storage or WRITE_SETTINGS permission.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Sent with the same prefix and category as RINGTONE_SET, so one receiver can register for
     * both results.
     */
    private void broadcastError(String message)
    {
        Intent intent = new Intent(PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
