package com.obdetec.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one list with its cursor and its shuffle and repeat modes. The screen and
 * AudioService share one instance once both hold the same list, so the cursor and the player
 * state written by the service show in the screen's rows.
 */
public class Playlist
{
    public enum CreationMode { AUTOMATIC }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is the user's next or previous; TRACK_ENDED is the player moving on by itself, which
     * alone repeats a single track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    // Track types of the resource arrays.
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Application context for reading playlist files from the assets while expanding; the
     * manager's builder is created without one.
     */
    private static Context appContext;
    private static Random random;

    public String id;
    public String title;
    public String key;
    public String ownerClass;
    public String folder;
    public int priority;
    public int openPositionMax;
    public boolean shoutcasts;
    public String[] subfolderNames;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.ExpanderState expanderState = Builder.ExpanderState.STATIC;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    Playlist()
    {
    }

    /**
     * Rebuilds a playlist that PlaylistStore has loaded.
     */
    Playlist(PlaylistStore store, Context context)
    {
        appContext = context.getApplicationContext();
        JSONObject json = store.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        key = json.optString("key", null);
        ownerClass = json.optString("ownerClass", null);
        folder = json.optString("folder", null);
        priority = json.optInt("priority");
        openPositionMax = json.optInt("openPositionMax");
        shoutcasts = json.optBoolean("shoutcasts");
        creationMode = CreationMode.valueOf(json.optString("creationMode", creationMode.name()));
        playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", playbackOrder.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expanderState = Builder.ExpanderState.valueOf(json.optString("expanderState", expanderState.name()));
        JSONArray names = json.optJSONArray("subfolderNames");
        if (names != null)
        {
            subfolderNames = new String[names.length()];
            for (int i = 0; i < names.length(); i++)
                subfolderNames[i] = names.optString(i);
        }
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Stream.valueOf(o.optString("stream", "FILE")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("key", key).put("ownerClass", ownerClass).put("folder", folder)
                .put("priority", priority).put("openPositionMax", openPositionMax).put("shoutcasts", shoutcasts)
                .put("creationMode", creationMode.name()).put("playbackOrder", playbackOrder.name())
                .put("repeatMode", repeatMode.name()).put("expanderState", expanderState.name())
                .put("currentIndex", currentIndex);
        if (subfolderNames != null)
        {
            JSONArray names = new JSONArray();
            for (String name : subfolderNames)
                names.put(name);
            json.put("subfolderNames", names);
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
        {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("stream", item.stream.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", array);
        return json;
    }

    /**
     * True when the app's track types hold a playlist file, which the manager expands into its
     * entries.
     */
    public static boolean isExpandable(Context context)
    {
        appContext = context.getApplicationContext();
        for (String type : context.getResources().getStringArray(R.array.Audio594500_track_types))
        {
            if (TYPE_PLAYLIST.equalsIgnoreCase(type.trim()))
                return true;
        }
        return false;
    }

    /**
     * Makes the random source that shuffle orders are drawn from ready.
     */
    public static synchronized void prepare()
    {
        if (random == null)
            random = new Random();
    }

    public int size()
    {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    /**
     * A row can be played, paused or stopped when it holds an item with a uri.
     */
    public boolean isSelectable(int index)
    {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Orders the items at random; the shuffled order is what moveToNext and moveToPrevious walk.
     */
    public void shuffle()
    {
        prepare();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next item of the playback order. A track that ends with repeat one
     * stays; repeat all wraps at the end; otherwise the end leaves the cursor and returns false.
     */
    public boolean moveToNext(AdvanceReason reason)
    {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        return step(1);
    }

    public boolean moveToPrevious()
    {
        return step(-1);
    }

    private boolean step(int direction)
    {
        int size = size();
        if (size == 0)
            return false;
        boolean shuffled = playbackOrder == PlaybackOrder.SHUFFLE;
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size))
            shuffle();
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        // With no current item, next starts at the first item of the order and previous, when it
        // wraps, at the last.
        position = position < 0 ? (direction > 0 ? 0 : -1) : position + direction;
        if (position < 0 || position >= size)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = (position + size) % size;
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * The same list: one list keeps its id through static building, expanding, saving and loading.
     */
    public boolean sameAs(Playlist other)
    {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Builds a playlist from the four resource arrays: directly with setTracks, or with expand,
     * which replaces each playlist file entry by the entries of that file.
     */
    public static class Builder
    {
        public enum ExpanderState { STATIC, PENDING, EXPANDING, EXPANDED, CANCELLED }

        public String id;
        public String title;
        public String key;
        public String ownerClass;
        public String folder;
        public int priority;
        public int openPositionMax;
        public boolean shoutcasts;
        public String[] subfolderNames;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
            appContext = context.getApplicationContext();
        }

        public Builder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), streamOf(at(trackTypes, i))));
            return this;
        }

        /**
         * Like setTracks, but each playlist entry becomes the entries of its .m3u file, read from
         * the assets or from its URL. Cancel is checked between entries. A file that cannot be
         * read leaves its entry out.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = ExpanderState.EXPANDING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                String type = at(trackTypes, i);
                if (type != null && TYPE_PLAYLIST.equalsIgnoreCase(type.trim()))
                {
                    try
                    {
                        readPlaylistFile(files[i], at(descriptions, i));
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), streamOf(type)));
            }
            if (!isCancelled())
                state = ExpanderState.EXPANDED;
            return this;
        }

        private void readPlaylistFile(String file, String description) throws IOException
        {
            boolean remote = file.contains("://");
            InputStream in = remote ? new URL(file).openStream() : appContext.getAssets().open(file);
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                String entryTitle = null;
                boolean live = false;
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        // "#EXTINF:<seconds>,<title>"; a length of -1 marks a live stream.
                        int comma = line.indexOf(',');
                        String length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        live = length.startsWith("-");
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // Relative entries of a remote file are resolved against its URL.
                        String uri = remote && !line.contains("://") ? new URL(new URL(file), line).toString() : line;
                        String name = entryTitle != null && entryTitle.length() > 0 ? entryTitle : uri.substring(uri.lastIndexOf('/') + 1);
                        items.add(new AudioItem(uri, name, description, live && uri.contains("://") ? AudioItem.Stream.LIVE : AudioItem.Stream.FILE));
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            finally
            {
                in.close();
            }
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            // A list built from resources is known by its key until it has an id of its own.
            playlist.id = id != null ? id : key;
            playlist.title = title;
            playlist.key = key;
            playlist.ownerClass = ownerClass;
            playlist.folder = folder;
            playlist.priority = priority;
            playlist.openPositionMax = openPositionMax;
            playlist.subfolderNames = subfolderNames;
            playlist.creationMode = creationMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.expanderState = state;
            playlist.items = new ArrayList<>(items);
            boolean live = shoutcasts;
            for (AudioItem item : items)
                live |= item.stream.isLive();
            playlist.shoutcasts = live;
            if (playbackOrder == PlaybackOrder.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        private static String at(String[] array, int i)
        {
            return array != null && i < array.length ? array[i] : null;
        }

        private static AudioItem.Stream streamOf(String type)
        {
            return type != null && TYPE_LIVE.equalsIgnoreCase(type.trim()) ? AudioItem.Stream.LIVE : AudioItem.Stream.FILE;
        }
    }

    /**
     * Writes a playlist and the time it was saved as JSON, and reads it back. Setting state to
     * CANCELLED from another thread stops a load between reads.
     */
    public static class PlaylistStore
    {
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        public long timestamp;
        JSONObject json;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            try
            {
                json = playlist.toJson();
            }
            catch (JSONException ex)
            {
                state = StoreState.FAILED;
            }
        }

        public boolean isCancelled()
        {
            return state == StoreState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException
        {
            if (json == null)
                throw new IOException("Playlist could not be converted");
            timestamp = System.currentTimeMillis();
            try
            {
                json.put("timestamp", timestamp);
            }
            catch (JSONException ex)
            {
                throw new IOException(ex);
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Throws FileNotFoundException when nothing was saved under the name, and an IOException
         * with the state FAILED for a file that is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = StoreState.LOADING;
            InputStream in;
            try
            {
                in = context.openFileInput(filename);
            }
            catch (IOException ex)
            {
                state = StoreState.FAILED;
                throw ex;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, n);
            }
            finally
            {
                in.close();
            }
            if (isCancelled())
                return;
            try
            {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = StoreState.DONE;
            }
            catch (JSONException ex)
            {
                state = StoreState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, ex);
            }
        }
    }
}
