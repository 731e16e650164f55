/*
 * Robolectric tests that open the Audio594500 screen and act on rows through its share item and
 * context menu. A context item's group id picks the action and its item id picks the row. The
 * tests then check the share intent the screen starts, and the toasts or dialog shown on refusal.
 * For the sound actions they check the SetRingtoneService broadcasts, the system default sound,
 * the copied file and the media store row. MediaStoreStandIn is installed under the media
 * authority so each inserted row can be read back.
 */
package com.obdetec.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sharing the playing track or a row, and setting a row as ringtone, notification or alarm sound
 * through SetRingtoneService, with the refusals before it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndRingtoneTest
{
    private AppHost host;
    private Audio594500 activity;

    @Before
    public void open()
    {
        host = new AppHost();
        // Settling after setup lets the playlist load or expand, so the rows exist before any is
        // picked.
        activity = Robolectric.buildActivity(Audio594500.class).setup().get();
        host.settle();
    }

    /**
     * RoboMenuItem's constructor argument becomes the item id, used as the row index, and the
     * group id chooses the action; groups 1 to 3 set a sound and group 4 shares.
     */
    private void contextItem(int action, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(action);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private String sharedText()
    {
        // Taking the next started activity consumes it, so each call reads the share started after
        // the previous one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * MODE_ERRORED makes the write-settings app-op fail for this app's uid and package, while
     * MODE_ALLOWED grants it.
     */
    private void allowWriteSettings(boolean allowed)
    {
        AppOpsManager ops = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void sharesThePlayingTrackAndARow()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out the recycler makes it bind view holders; without this, the
        // holder lookup below finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // Clicking row 1 makes Evening the playing track, which the toolbar's share then reports.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Evening", sharedText());

        // Group 4 on row 2 shares that row rather than the playing Evening; the text holds the
        // row's title and URL.
        contextItem(4, 2);
        assertEquals("Listening to Remote file http://localhost:8765/files/remote.ogg", sharedText());
    }

    /**
     * The device's media store. Robolectric's own one deletes only single items by id and refuses
     * a delete that matches nothing, which a device answers with 0.
     */
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Inserted rows keyed by the URI each insert returned; nothing is ever removed, so the
         * test can look up the row for any URI the service reports.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Ids count up from one, so the first insert under a table URI returns that URI with
            // /1 appended, and the next with /2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // Each sound goes to its own folder, so no earlier row matches.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    @Test
    public void setsTheRowAsEachSoundType() throws Exception
    {
        // The media authority is the one MediaStore content URIs use, so the service's inserts and
        // deletes reach this provider instead of Robolectric's own.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Write settings allowed, storage permission granted and storage mounted: every check
        // before the service passes.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<Intent> results = new ArrayList<>();
        // Only the service's success and error actions are recorded, with the default category
        // added so broadcasts carrying it still match.
        IntentFilter filter = new IntentFilter("com.obdetec.music.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.obdetec.music.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);
        byte[] asset;
        // Row 0's file, read whole so each public copy can be compared byte for byte.
        try (InputStream in = host.app.getAssets().open("audio/morning.ogg"))
        {
            asset = in.readAllBytes();
        }

        // Context menu groups 1, 2 and 3, with the sound type and public folder each stands for.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < 3; i++)
        {
            results.clear();
            contextItem(i + 1, 0);

            // Exactly one broadcast per request, and it must be the success action, not ERROR.
            assertEquals(1, results.size());
            Intent result = results.get(0);
            assertEquals("com.obdetec.music.SetRingtoneService.RINGTONE_SET", result.getAction());
            assertEquals(types[i], result.getIntExtra("com.obdetec.music.SetRingtoneService.RINGTONE_TYPE", -1));
            String uri = result.getStringExtra("com.obdetec.music.SetRingtoneService.RINGTONE_URI");
            assertNotNull(uri);
            // The URI in the broadcast is the one the system now returns as that type's default
            // sound.
            assertEquals(uri, String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i])));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning.ogg");
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            // The media row behind that URI records the copy's absolute path in its DATA column.
            assertEquals(copy.getAbsolutePath(), media.rows.get(Uri.parse(uri)).getAsString(MediaStore.MediaColumns.DATA));
        }
    }

    @Test
    public void refusesWhatCannotBeSet()
    {
        // The same preconditions as a successful set, so each refusal below comes only from the
        // row or the device state changed just before it.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 3 is a live stream, which is refused before anything else is checked.
        contextItem(1, 3);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE makes a ringtone request for row 0 fail, while that row would otherwise
        // be accepted.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(1, 0);
        assertEquals("This device has no phone, so a ringtone can't be set", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, group 2 (notification) fails on storage before reaching the
        // service.
        contextItem(2, 0);
        assertEquals("Unable to set the notification sound: external storage isn't available", ShadowToast.getTextOfLatestToast());
        // None of the refusals reached the service.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // Denying write settings makes an alarm request show a permission dialog instead of a
        // toast.
        allowWriteSettings(false);
        contextItem(3, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView)confirm.findViewById(android.R.id.message)).getText().toString());
    }
}
