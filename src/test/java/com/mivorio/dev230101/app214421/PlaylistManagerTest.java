/*
 * Exercises the playlist manager service's LOAD, SAVE, EXPAND and CANCEL actions by starting it
 * through Host and recording the local broadcasts it sends. setUp deletes the saved file and
 * clears the current playlist, so each test starts with nothing stored, and it registers a
 * receiver for the manager's broadcasts. run builds the intent for one action, clears the record
 * and delivers the intent; sent turns what arrived into a short string such as
 * "PLAYLIST_NOT_LOADED/STALE" for comparison. The status kept in shared preferences is checked
 * through loadStatus and the isLoading, isSaving and isExpanding helpers.
 */
package com.mivorio.dev230101.app214421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts carry the Audio20784 segment, while extras use EXTRA, which does not.
     */
    private static final String BASE = "com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev230101.app214421.PlaylistManager.extra.";
    private static final String FILE = "Audio20784_playlist.json";
    /**
     * One day in milliseconds, 86,400,000, used both as a maximum age and to shift file stamps.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Host ends the last test's services and receivers before this test registers its own.
        Host.idle();
        app.deleteFile(FILE);
        Audio20784_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
        {
            filter.addAction(BASE + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * A null maxAge leaves the extra out entirely. EXPAND also passes the four track array
     * resources and asks for a save afterwards.
     */
    private void run(String action, String filename, Long maxAge)
    {
        Intent intent = new Intent(BASE + "action." + action, null, app, Audio20784_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge != null)
        {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        }
        if ("EXPAND".equals(action))
        {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20784_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio20784_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio20784_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio20784_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        // Clearing before delivery makes sent() describe this action alone.
        broadcasts.clear();
        Host.start(intent);
        Host.idle();
    }

    /** The kinds of the broadcasts of the last action, each with its status extra when it has one. */
    private String sent()
    {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts)
        {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The substring skips BASE and "broadcast." (10 characters), leaving the kind. For
            // example, an ERROR broadcast with status ERROR_LOADING becomes "ERROR/ERROR_LOADING".
            text.append(text.length() > 0 ? " " : "").append(intent.getAction().substring(BASE.length() + 10))
                    .append(status != null ? "/" + status : "");
        }
        return text.toString();
    }

    /**
     * A list with the id and a volume setting of 7 but no tracks; the expand test checks that this
     * setting survives.
     */
    private Playlist base()
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio20784/playlist_0";
        Playlist playlist = builder.build();
        playlist.settings = Collections.singletonMap("volume", "7");
        return playlist;
    }

    /**
     * Reads the whole saved JSON as one token (\A matches only at the start), replaces its
     * top-level timestamp and writes it back. This sets the file's age without waiting.
     */
    private void stampFile(long timestamp) throws Exception
    {
        InputStream in = app.openFileInput(FILE);
        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        json.put("timestamp", timestamp);
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsTheSavedList()
    {
        // With nothing stored, the launch expands the list from resources and saves it, leaving
        // the status SAVED with 3 tracks.
        ActivityController<Audio20784> first = Host.launch();

        assertEquals(PlaylistStatus.SAVED, Audio20784_PlaylistManager.loadStatus(app));
        assertEquals(3, Audio20784_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(app.getFileStreamPath(FILE).exists());

        first.pause().stop(); // saves the list again
        Host.idle();
        broadcasts.clear();
        ActivityController<Audio20784> second = Host.launch();

        // startsWith allows more broadcasts to follow, and passing sent() as the message shows the
        // actual sequence on failure.
        assertTrue(sent(), sent().startsWith("PLAYLIST_LOADED PLAYLIST_SAVED"));
        assertEquals("Low tone", Audio20784_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        second.pause().stop();
    }

    @Test
    public void loadReportsFreshStaleMissingAndBadFiles() throws Exception
    {
        // No file exists yet, so the status is NOT_FOUND.
        run("LOAD", FILE, DAY);
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", sent());

        Playlist saved = base();
        Audio20784_PlaylistManager.setCurrentPlaylist(saved);
        run("SAVE", FILE, null);
        Audio20784_PlaylistManager.setCurrentPlaylist(null);
        // DAY / 12 makes the file 2 hours old, well inside the one-day limit.
        stampFile(System.currentTimeMillis() - DAY / 12);

        run("LOAD", FILE, DAY);
        assertEquals("PLAYLIST_LOADED", sent());
        assertEquals(PlaylistStatus.FRESH, Audio20784_PlaylistManager.loadStatus(app));
        assertTrue(Audio20784_PlaylistManager.getCurrentPlaylist().isSameAs(saved));

        // Stale by age, and a stamp from the future; no limit (0) takes any age.
        stampFile(System.currentTimeMillis() - 2 * DAY);
        run("LOAD", FILE, DAY);
        assertEquals("PLAYLIST_NOT_LOADED/STALE", sent());
        stampFile(System.currentTimeMillis() + DAY);
        run("LOAD", FILE, DAY);
        assertEquals("PLAYLIST_NOT_LOADED/STALE", sent());
        run("LOAD", FILE, 0L);
        assertEquals("PLAYLIST_LOADED", sent());

        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // Truncated JSON fails to parse, which is reported as PLAYLIST_NOT_LOADED with
        // ERROR_LOADING.
        out.write("{\"id\": [".getBytes("UTF-8"));
        out.close();
        run("LOAD", FILE, DAY);
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", sent());

        // An empty file name yields an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        run("LOAD", "", DAY);
        assertEquals("ERROR/ERROR_LOADING", sent());
    }

    @Test
    public void expandBuildsFromTheTrackArraysAndSaves() throws Exception
    {
        Audio20784_PlaylistManager.setCurrentPlaylist(base());
        run("EXPAND", FILE, null);

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", sent());
        assertEquals(PlaylistStatus.SAVED, Audio20784_PlaylistManager.loadStatus(app));
        Playlist expanded = Audio20784_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("7", expanded.settings.get("volume"));
        // Track 2's path is the list folder joined with the item's URI.
        assertEquals("Audio20784/playlist_0/high_tone.wav", expanded.folder + "/" + expanded.getItemUri(2));
        assertTrue(expanded.getItem(0).isAsset());

        // Reading the file with a separate Loader shows that the saved items equal the expanded
        // ones.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, FILE);
        assertEquals(expanded.items, new Playlist(loader, app).items);

        Audio20784_PlaylistManager.setCurrentPlaylist(null);
        // With no current list, EXPAND reports ERROR_EXPANDING and leaves the current list null.
        run("EXPAND", FILE, null);
        assertEquals("ERROR/ERROR_EXPANDING", sent());
        assertNull(Audio20784_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audioServiceWaitingForAMissingListPlaysItOnceExpanded()
    {
        String p = "com.mivorio.dev230101.app214421.";
        Intent load = Audio20784_PlaylistManager.createLoadIntent(app, FILE);
        // AudioService is given a load intent while no file exists, so the manager reports
        // NOT_FOUND and the service is left waiting.
        Host.start(new Intent(p + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(p + "extra.TRACK_INDEX", 2)
                .putExtra(p + "extra.PLAYLIST_ID", "Audio20784/playlist_0")
                .putExtra(p + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        Host.idle();
        final AudioService audio = Host.service(AudioService.class);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio20784_PlaylistManager.loadStatus(app));

        // Expanded without saving: the service takes the rebuilt list itself
        Audio20784_PlaylistManager.setCurrentPlaylist(base());
        run("EXPAND", "", null);
        // Track index 2 of the expanded list is High tone; await polls because the service reacts
        // on other threads.
        Host.await(() -> audio.isPlaying());
        assertEquals("High tone", audio.getCurrentItem().title);
    }

    @Test
    public void saveWritesTheCurrentListAndRefusesAnEmptyName()
    {
        Audio20784_PlaylistManager.setCurrentPlaylist(base());
        run("SAVE", FILE, null);
        assertEquals("PLAYLIST_SAVED", sent());
        assertTrue(app.getFileStreamPath(FILE).exists());

        // An empty name is refused, and ERROR_SAVING is also stored as the status.
        run("SAVE", "", null);
        assertEquals("ERROR/ERROR_SAVING", sent());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio20784_PlaylistManager.loadStatus(app));
    }

    @Test
    public void cancelEndsTheManagerAndALaterLoadRunsOnANewOne()
    {
        Audio20784_PlaylistManager.setCurrentPlaylist(base());
        run("SAVE", FILE, null);

        // CANCEL makes the manager stop itself, so Host destroys it at once and service() returns
        // null; the next run creates a new instance.
        Host.start(new Intent(BASE + "action.CANCEL", null, app, Audio20784_PlaylistManager.class));
        assertNull(Host.service(Audio20784_PlaylistManager.class));

        // LOAD without a maximum age succeeds on the file just saved.
        run("LOAD", FILE, null);
        assertEquals("PLAYLIST_LOADED", sent());
    }

    @Test
    public void statusIsReadBackFromTheStoredValue()
    {
        // Each case pairs a status name with letters for the helpers that must return true: L for
        // isLoading, S for isSaving, E for isExpanding. UNKNOWN runs first with nothing stored,
        // and EXPANDING counts as all three.
        String[][] cases = { { "UNKNOWN", "" }, { "LOADING", "L" }, { "SAVING", "S" }, { "EXPANDING", "LSE" },
                { "SAVED", "" } };
        for (String[] c : cases)
        {
            if (!"UNKNOWN".equals(c[0]))
            {
                // The preferences file is named BASE without its trailing dot, and commit writes
                // synchronously, so the next read sees the value.
                app.getSharedPreferences(BASE.substring(0, BASE.length() - 1), Context.MODE_PRIVATE).edit()
                        .putString("STATUS", c[0]).commit();
            }
            assertEquals(PlaylistStatus.valueOf(c[0]), Audio20784_PlaylistManager.loadStatus(app));
            // The status name serves as the failure message and identifies the failing case.
            assertEquals(c[0], c[1].contains("L"), Audio20784_PlaylistManager.isLoading(app));
            assertEquals(c[0], c[1].contains("S"), Audio20784_PlaylistManager.isSaving(app));
            assertEquals(c[0], c[1].contains("E"), Audio20784_PlaylistManager.isExpanding(app));
        }
    }
}
