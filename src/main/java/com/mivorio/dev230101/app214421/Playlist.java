package com.mivorio.dev230101.app214421;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of sounds with a selection and the modes that decide what plays next. Built from
 * the track arrays (Builder, Expander) or read back from the app's private files (Loader).
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum SortMode { MANUAL }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current sound ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String folder;
    public String description;
    public String imageUrl;
    public SortMode sortMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public String ownerClassName;
    public List<AudioItem> items;
    // Playback position in ms, as AudioService.getResumeState() gives it.
    public int resumeState;
    public Map<String, String> settings;
    public Map<String, String> options;
    public Map<String, String> metadata;
    public Map<String, String> extras;

    private int selectedIndex = -1;


    private Playlist()
    {
        items = new ArrayList<>();
    }

    /**
     * Makes the playlist that loader last loaded; an empty one when it loaded nothing.
     */
    Playlist(Loader loader, Context context)
    {
        this();

        Playlist loaded = loader != null ? loader.playlist : null;

        if (loaded != null)
        {
            id = loaded.id;
            title = loaded.title;
            folder = loaded.folder;
            description = loaded.description;
            imageUrl = loaded.imageUrl;
            sortMode = loaded.sortMode;
            shuffleMode = loaded.shuffleMode;
            repeatMode = loaded.repeatMode;
            ownerClassName = loaded.ownerClassName;
            items = loaded.items;
            resumeState = loaded.resumeState;
            settings = loaded.settings;
            options = loaded.options;
            metadata = loaded.metadata;
            extras = loaded.extras;
            selectedIndex = loaded.selectedIndex;
        }
    }

    /**
     * Whether this app's playlist goes through the playlist manager (load, else expand), from the
     * bool resource playlist_expandable.
     */
    static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * The model keeps no shared state between playlists, so there is nothing to check before
     * playlists are compared.
     */
    static void verify()
    {
    }

    int size()
    {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index)
    {
        AudioItem item = getItem(index);

        return item != null ? item.uri : null;
    }

    int getSelectedIndex()
    {
        return isValidIndex(selectedIndex) ? selectedIndex : -1;
    }

    /**
     * -1 clears the selection; any other index outside the list is ignored.
     */
    void setSelectedIndex(int index)
    {
        if (index == -1 || isValidIndex(index))
        {
            selectedIndex = index;
        }
    }

    AudioItem getSelectedItem()
    {
        return getItem(getSelectedIndex());
    }

    boolean isSelected(int index)
    {
        return index != -1 && index == getSelectedIndex();
    }

    /**
     * Moves the selection to the next track and returns it. With nothing selected
     * the first track is selected. ONE_TRACK keeps the track when it COMPLETED. After the last
     * track ALL_TRACKS wraps to the first; otherwise a MANUAL advance stays on the last track and
     * a COMPLETED one returns -1 (playback stops) leaving the selection as it was. An empty list
     * gives -1.
     */
    int next(AdvanceReason reason)
    {
        int n = size();

        if (n == 0)
        {
            return -1;
        }

        int current = getSelectedIndex();

        if (current == -1)
        {
            selectedIndex = 0;
            return selectedIndex;
        }

        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED)
        {
            return current;
        }

        int position = current + 1;

        if (position >= n)
        {
            if (repeatMode == RepeatMode.ALL_TRACKS)
            {
                position = 0;
            }
            else if (reason == AdvanceReason.COMPLETED)
            {
                return -1;
            }
            else
            {
                return current;
            }
        }

        selectedIndex = position;
        return selectedIndex;
    }

    /**
     * Moves the selection to the previous track and returns it. With nothing
     * selected the first track is selected. Before the first track ALL_TRACKS wraps to the last;
     * otherwise the first stays selected. An empty list gives -1.
     */
    int previous()
    {
        int n = size();

        if (n == 0)
        {
            return -1;
        }

        int current = getSelectedIndex();
        int position = current == -1 ? 0 : current - 1;

        if (position < 0)
        {
            position = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
        }

        selectedIndex = position;
        return selectedIndex;
    }

    /**
     * Same playlist, possibly another copy or version of it: same id and folder. Items, modes,
     * selection and owner may differ (a resource-built list and an expanded one with the same id
     * describe the same playlist). False for null.
     */
    boolean isSameAs(Playlist other)
    {
        return other != null
                && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(folder, other.folder);
    }

    /**
     * Fills one item per file. The track type words give the kind; a missing title, description
     * or type is left null (an asset).
     */
    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes)
    {
        List<AudioItem> items = new ArrayList<>();

        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.MediaType.fromTrackType(at(trackTypes, i))));
            }
        }

        return items;
    }

    private static String at(String[] values, int i)
    {
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Makes a playlist. Its folder is its id: asset items live under that asset folder.
     */
    static class Builder
    {
        enum Source { RESOURCES }

        String id;
        Source source;
        SortMode sortMode = SortMode.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        private String title;
        private List<AudioItem> items = new ArrayList<>();
        private Map<String, String> settings;
        private Map<String, String> options;
        private Map<String, String> metadata;
        private Map<String, String> extras;

        Builder(Context context)
        {
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            items = createItems(files, titles, descriptions, trackTypes);
            return this;
        }

        Playlist build()
        {
            Playlist playlist = new Playlist();

            playlist.id = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            playlist.settings = settings;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.extras = extras;

            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file among the app's private files. The file
     * also holds when it was saved (timestamp, ms).
     */
    static class Loader
    {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;

        // The playlist to save, or the one last loaded.
        private Playlist playlist;

        Loader()
        {
        }

        Loader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it cannot be
         * read as a playlist. A load cancelled meanwhile keeps nothing.
         */
        void load(Context context, String filename) throws IOException
        {
            state = State.RUNNING;

            try
            {
                InputStream in = context.openFileInput(filename);
                String text;

                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;

                    while ((count = in.read(buffer)) != -1 && !isCancelled())
                    {
                        bytes.write(buffer, 0, count);
                    }

                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                finally
                {
                    in.close();
                }

                if (isCancelled())
                {
                    return;
                }

                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);

                timestamp = json.getLong("timestamp");
                playlist = loaded;

                if (state == State.RUNNING)
                {
                    state = State.DONE;
                }
            }
            catch (JSONException | IllegalArgumentException e)
            {
                failed();
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e)
            {
                failed();
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;

            try
            {
                if (playlist == null)
                {
                    throw new IOException("No playlist to save");
                }

                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);

                json.put("timestamp", now);

                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

                try
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally
                {
                    out.close();
                }

                timestamp = now;
                state = State.DONE;
            }
            catch (JSONException e)
            {
                failed();
                throw new IOException("Could not write playlist " + filename, e);
            }
            catch (IOException e)
            {
                failed();
                throw e;
            }
        }

        private void failed()
        {
            if (state != State.CANCELLED)
            {
                state = State.FAILED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();

            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("sortMode", name(playlist.sortMode));
            json.put("shuffleMode", name(playlist.shuffleMode));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("resumeState", playlist.resumeState);
            json.put("selectedIndex", playlist.selectedIndex);
            json.put("settings", mapToJson(playlist.settings));
            json.put("options", mapToJson(playlist.options));
            json.put("metadata", mapToJson(playlist.metadata));
            json.put("extras", mapToJson(playlist.extras));

            if (playlist.items != null)
            {
                JSONArray items = new JSONArray();

                for (AudioItem item : playlist.items)
                {
                    JSONObject jsonItem = new JSONObject();

                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("mediaType", name(item.mediaType));

                    items.put(jsonItem);
                }

                json.put("items", items);
            }

            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();

            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.folder = text(json, "folder");
            playlist.description = text(json, "description");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.sortMode = json.isNull("sortMode") ? null : SortMode.valueOf(json.getString("sortMode"));
            playlist.shuffleMode = json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.ownerClassName = text(json, "ownerClassName");
            playlist.resumeState = json.getInt("resumeState");
            playlist.selectedIndex = json.getInt("selectedIndex");
            playlist.settings = jsonToMap(json, "settings");
            playlist.options = jsonToMap(json, "options");
            playlist.metadata = jsonToMap(json, "metadata");
            playlist.extras = jsonToMap(json, "extras");

            if (json.isNull("items"))
            {
                playlist.items = null;
            }
            else
            {
                JSONArray items = json.getJSONArray("items");

                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject jsonItem = items.getJSONObject(i);
                    AudioItem item = new AudioItem(text(jsonItem, "uri"), text(jsonItem, "title"),
                            text(jsonItem, "description"), jsonItem.isNull("mediaType") ? null
                                    : AudioItem.MediaType.valueOf(jsonItem.getString("mediaType")));

                    item.artist = text(jsonItem, "artist");
                    item.album = text(jsonItem, "album");
                    item.year = text(jsonItem, "year");

                    playlist.items.add(item);
                }
            }

            return playlist;
        }

        private static String name(Enum<?> value)
        {
            return value != null ? value.name() : null;
        }

        // A missing key or JSON null reads as null.
        private static String text(JSONObject json, String key) throws JSONException
        {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static JSONObject mapToJson(Map<String, String> map) throws JSONException
        {
            if (map == null)
            {
                return null;
            }

            JSONObject json = new JSONObject();

            for (Map.Entry<String, String> entry : map.entrySet())
            {
                json.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : JSONObject.NULL);
            }

            return json;
        }

        private static Map<String, String> jsonToMap(JSONObject json, String key) throws JSONException
        {
            if (json.isNull(key))
            {
                return null;
            }

            JSONObject jsonMap = json.getJSONObject(key);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = jsonMap.keys();

            while (keys.hasNext())
            {
                String name = keys.next();
                map.put(name, text(jsonMap, name));
            }

            return map;
        }
    }

    /**
     * Makes the full playlist from the track arrays, keeping the original's id, title, settings,
     * options, metadata and extras. Can be cancelled from another thread.
     */
    static class Expander
    {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        Map<String, String> settings;
        Map<String, String> options;
        Map<String, String> metadata;
        Map<String, String> extras;

        private final String id;
        private final String title;

        Expander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        /**
         * Returns a builder of the expanded playlist. A cancelled expansion adds no tracks and
         * stays CANCELLED.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (state == State.PENDING)
            {
                state = State.RUNNING;
            }

            Builder builder = new Builder(null);

            builder.id = id;
            builder.title = title;
            builder.settings = settings;
            builder.options = options;
            builder.metadata = metadata;
            builder.extras = extras;

            if (!isCancelled())
            {
                builder.items = createItems(files, titles, descriptions, trackTypes);
            }

            if (state == State.RUNNING)
            {
                state = State.DONE;
            }

            return builder;
        }
    }
}
