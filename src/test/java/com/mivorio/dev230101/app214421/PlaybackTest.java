/*
 * Drives SoundboardService and AudioService through intents and the screen's buttons, with Host
 * creating the services, delivering started intents and idling the loopers. setUp registers a
 * local receiver for the services' broadcasts before the launch, then keeps the SoundboardService
 * instance that the launch created. Helpers send one intent and settle, move the main looper clock
 * forward so playback progresses, and find the newest broadcast of a given kind. Host gives every
 * data source a length of 1000 ms, and the end-of-track and position checks rely on that.
 */
package com.mivorio.dev230101.app214421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix shared by the app's action, extra and broadcast names; broadcast actions take the
     * form P + "broadcast." + kind.
     */
    private static final String P = "com.mivorio.dev230101.app214421.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio20784 activity;
    private SoundboardService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent without categories still matches this filter, because only the intent's own
        // categories have to appear in it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Registering before the launch means broadcasts sent while the first screen starts are
        // recorded too.
        activity = Host.launch().get();
        // This is null if the launch did not start the service, and the tests would then fail with
        // a NullPointerException.
        service = Host.service(SoundboardService.class);
    }

    private void send(String action) {
        send(new Intent(action, null, app, SoundboardService.class));
    }

    /**
     * Host.start delivers the intent at once; idle then runs whatever the service posted and any
     * intents it started in turn.
     */
    private void send(Intent intent) {
        Host.start(intent);
        Host.idle();
    }

    /**
     * The play action string is taken from the service itself, while the track index extra uses
     * the shared prefix.
     */
    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, app, SoundboardService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    /**
     * idleFor moves the main looper clock forward by ms and runs the posts that fall due. For
     * example, advance(1000) passes the 1000 ms length Host gives each source, so the track ends.
     */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.idle();
    }

    /**
     * Both the service's flag and the player's are checked, so a service that reports playing over
     * a stopped player fails.
     */
    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertTrue(service.player.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
    }

    /**
     * Scans from the end so the newest broadcast of the kind wins, and returns null if none
     * arrived; callers that chain getStringExtra would then throw.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void playButtonPlaysSelectedSoundAndNextPreviousDriveTheService() {
        activity.findViewById(R.id.play).performClick();
        Host.idle();

        // Nothing was selected, so the first sound plays; the player is really started.
        assertPlaying("Low tone");
        assertEquals(0, service.getPlaylist().getSelectedIndex());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertNotNull(last("TRACK_CHANGED"));
        // FOCUSED shows that playing requested audio focus and was granted it.
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);

        activity.findViewById(R.id.next).performClick();
        Host.idle();
        assertPlaying("Middle tone");

        // Prev goes back one sound and the screen marks its row; after Stop it only moves the mark.
        click(R.id.prev);
        assertPlaying("Low tone");
        assertMarked(0);

        click(R.id.next);
        // Stop keeps the selection on track 1, the one Next had moved to.
        click(R.id.stop);
        assertMarked(1);
        click(R.id.prev);
        assertTrue(service.isStopped());
        assertMarked(0);
    }

    /**
     * Clicking only sends the intent; idling lets the service handle it and the screen catch up
     * before anything is asserted.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * The list is measured and laid out at 1080x1920 so its rows exist as child views; without
     * this the loop would check no rows. Child index equals row only while the list is unscrolled.
     */
    private void assertMarked(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(i == row, list.getChildAt(i).isSelected());
        }
    }

    @Test
    public void actionsPauseResumeRestartSkipAndStop() {
        play(0);
        Player player = service.player;
        advance(400);
        assertTrue(service.getCurrentPosition() >= 400);
        // Sending PLAY again for the track that is already playing restarts it on the same Player
        // object: the position drops from at least 400 to under 100.
        play(0);
        assertPlaying("Low tone");
        assertSame(player, service.player);
        assertTrue(service.getCurrentPosition() < 100);

        advance(300);
        send(service.getPauseAction());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 300);
        assertTrue(service.isPaused());
        assertFalse(service.player.isPlaying());
        // Pausing gives up audio focus, not just the player.
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        // PAUSE_IF_PLAYING on a service that is already paused changes nothing.
        send(P + "soundboard.action.PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        // PLAY while paused resumes where it was, it does not restart.
        play(0);
        assertPlaying("Low tone");
        assertTrue(service.getCurrentPosition() >= paused);

        send(P + "soundboard.action.PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(P + "soundboard.action.PLAY_IF_PAUSED");
        assertPlaying("Low tone");
        assertTrue(service.getResumeState() >= paused);

        // Rewind moves the position back below the paused point, which is at least 300.
        send(service.getRewindAction());
        assertTrue(service.getCurrentPosition() < paused);

        send(service.getSkipAction());
        assertPlaying("Middle tone");

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);

        // Stopped, skip only moves the selection; PLAY_IF_PAUSED does nothing.
        send(service.getSkipAction());
        assertTrue(service.isStopped());
        // Skip from track 1 while stopped only moves the selection to 2 and starts nothing.
        assertEquals(2, service.getPlaylist().getSelectedIndex());
        send(P + "soundboard.action.PLAY_IF_PAUSED");
        assertTrue(service.isStopped());
    }

    @Test
    public void noisyOutputAndFocusLossPause() {
        play(1);
        // This is a system-wide broadcast, unlike the local ones recorded in setUp.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertTrue(service.isPaused());
        assertFalse(service.player.isPlaying());

        play(1);
        assertPlaying("Middle tone");
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last focus request the shadow AudioManager recorded, the
        // one made by play(1). Calling it directly acts as a brief loss of focus to another app.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        assertFalse(service.player.isPlaying());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }

    @Test
    public void endOfSoundFollowsRepeatMode() {
        // Each row sets its repeat mode and then plays, so no row depends on where the previous
        // one ended.
        Object[][] cases = {
                // repeat mode, track played, track playing after it ends (null: stopped)
                {Playlist.RepeatMode.OFF, 0, "Middle tone"},
                {Playlist.RepeatMode.OFF, 2, null},
                {Playlist.RepeatMode.ONE_TRACK, 1, "Middle tone"},
                {Playlist.RepeatMode.ALL_TRACKS, 2, "Low tone"},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            play((Integer) c[1]);
            Player ended = service.player;
            // 1000 ms reaches the end of the track. Under OFF, track 0 moves on to 1 and the last
            // track, 2, stops; ONE_TRACK replays 1; ALL_TRACKS wraps from 2 to 0.
            advance(1000);
            if (c[2] == null) {
                assertTrue(service.isStopped());
            } else {
                assertPlaying((String) c[2]);
                // Even a replay of the same track gets a new Player.
                assertNotSame(ended, service.player);
            }
        }
    }

    @Test
    public void remoteSoundPlaysDownloadedFileElseStreamsAndErrorsStop() throws IOException {
        String cached = "http://127.0.0.1/cached.mp3";
        String remote = "http://127.0.0.1/remote.mp3";
        // When no cache is registered under this name, an empty map is created and registered so
        // the entries below have a place to go.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null) {
            cache = new AudioCacheMap(0, null);
            AudioCacheService.putCache("audio_cache.dat", cache);
        }
        // The cached URL is marked as downloaded and given a local file below, so the service
        // plays it from disk; the remote URL has no entry, so it is streamed.
        cache.setFilename(cached, "cached.mp3");
        cache.setDownloaded(cached, true);
        File file = new File(cache.getPath(cached));
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file is left over from an earlier run, and exists
        // covers that case.
        assertTrue(file.createNewFile() || file.exists());

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "remote";
        // The four parallel arrays are the URIs, titles, descriptions and types, one per track.
        Playlist list = builder.setTracks(new String[] {cached, remote}, new String[] {"Cached", "Remote"},
                new String[] {"", ""}, new String[] {"remote", "remote"}).build();
        service.setPlaylist(list);

        play(0);
        assertPlaying("Cached");
        assertFalse(service.isStreaming());
        play(1);
        assertPlaying("Remote");
        assertTrue(service.isStreaming());

        // URL plays the intent's address outside the list.
        send(new Intent(P + "soundboard.action.URL", Uri.parse("http://127.0.0.1/live"), app, SoundboardService.class));
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1/live", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        // The shadow player throws this IOException when given this source, so the service stops
        // and broadcasts an ERROR that carries playback_error formatted with the URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/broken"), new IOException("broken"));
        send(new Intent(P + "soundboard.action.URL", Uri.parse("http://127.0.0.1/broken"), app, SoundboardService.class));
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.playback_error, "http://127.0.0.1/broken"),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void audioServicePlaysTrackOfPlaylistItLoadsThroughTheManager() {
        // The load intent is wrapped in a PendingIntent that Host delivers as a started intent, so
        // AudioService can fetch its playlist through the manager.
        Intent load = Audio20784_PlaylistManager.createLoadIntent(app, "Audio20784_playlist.json");
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYER_TYPE", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio20784/playlist_0")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        send(intent);
        AudioService audio = Host.service(AudioService.class);
        // Loading runs on real threads, so a single idle is not enough; await polls and delivers
        // until the service plays.
        Host.await(() -> audio.isPlaying());

        assertEquals("High tone", audio.getCurrentItem().title);
        assertEquals("Audio20784/playlist_0", audio.getPlaylist().id);
        assertTrue(audio.player.isPlaying());
        // The foreground notification shows the current title as its text.
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals("High tone", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void timeFormat() {
        // Negative values and values under 1 s give 0:00, and 65000 ms is 1:05. Hours appear only
        // from 3600000 ms, and 36125000 ms is 10 h 2 min 5 s.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:05", TimeFormat.format(36125000));
    }
}
