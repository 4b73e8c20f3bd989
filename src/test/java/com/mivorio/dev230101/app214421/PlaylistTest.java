/*
 * Exercises Playlist stepping under each repeat mode, its loose identity check, a JSON save and
 * load through Playlist.Loader, and AudioItem parceling and URI matching. Robolectric supplies the
 * application Context that Playlist.Builder and Playlist.Loader take. The build helper gives every
 * list the same id, so lists built by separate calls differ only in repeat mode and tracks.
 */
package com.mivorio.dev230101.app214421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes the file names as both of the first two track arrays and leaves the third null. The
     * kind array always has three entries, whatever number of files is given, zero included.
     */
    private Playlist build(Playlist.RepeatMode repeat, String... files)
    {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio20784/playlist_0";
        builder.repeatMode = repeat;
        builder.setTracks(files, files, null, new String[] { "asset", "remote", "stream" });
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAtTheEnds()
    {
        // OFF: a finished last track stops (-1) and keeps the selection; a manual step stays.
        Playlist off = build(Playlist.RepeatMode.OFF, "a", "b", "c");
        // On a fresh three-track list the first completed advance lands on 0. Under OFF, previous
        // at the first track stays at 0 and does not wrap to the last track.
        assertEquals(0, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, off.previous());
        off.setSelectedIndex(2);
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getSelectedIndex());
        // A manual step at the last track under OFF returns the last index, 2, rather than -1, so
        // only a track that finished on its own stops playback.
        assertEquals(2, off.next(Playlist.AdvanceReason.MANUAL));

        // ONE_TRACK: a finished track repeats, a manual step moves on.
        Playlist one = build(Playlist.RepeatMode.ONE_TRACK, "a", "b", "c");
        one.setSelectedIndex(1);
        // With track 1 selected, COMPLETED gives 1 again, MANUAL moves on to 2, and COMPLETED at 2
        // stays on 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.next(Playlist.AdvanceReason.COMPLETED));

        // ALL_TRACKS wraps both ways.
        Playlist all = build(Playlist.RepeatMode.ALL_TRACKS, "a", "b", "c");
        all.setSelectedIndex(2);
        // From the last index, 2, a completed advance wraps to 0 and previous from 0 wraps back to
        // 2, leaving 2 selected.
        assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
        assertTrue(all.isSelected(2));

        // A list with no tracks returns -1 even with wrapping on and a manual step.
        assertEquals(-1, build(Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void isSameAsIsLooserThanEquality()
    {
        Playlist list = build(Playlist.RepeatMode.OFF, "a", "b");
        Playlist other = build(Playlist.RepeatMode.ALL_TRACKS, "b", "c", "d");
        other.ownerClassName = "x";

        // The lists differ in repeat mode, tracks and owner but share the helper's id, and
        // isSameAs still holds. Changing only the id makes it fail.
        assertTrue(list.isSameAs(other));
        assertNotEquals(list.items, other.items);
        assertFalse(list.isSameAs(null));

        other.id = "Audio20784/playlist_1";
        assertFalse(list.isSameAs(other));
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception
    {
        // The second argument becomes the title. Settings and extras are set before expand, so
        // they are carried into the built list.
        Playlist.Expander expander = new Playlist.Expander("Audio20784/playlist_0", "Tones");
        expander.settings = Collections.singletonMap("k", "v");
        // A null map value is included so the round trip must keep a key whose value is null.
        expander.extras = Collections.singletonMap("n", null);
        Playlist saved = expander.expand(new String[] { "a.wav", "http://h/b.mp3" },
                new String[] { "A", "B" }, new String[] { null, "d" }, new String[] { "asset", "remote" }).build();
        saved.items.get(1).artist = "Art";
        saved.description = "desc";
        saved.resumeState = 1234;
        saved.setSelectedIndex(1);

        // The loader's timestamp must fall between this reading and the check after loading.
        long before = System.currentTimeMillis();
        new Playlist.Loader(saved).save(context, "round.json");
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "round.json");
        Playlist loaded = new Playlist(loader, context);

        assertEquals(Playlist.Loader.State.DONE, loader.state);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isSameAs(saved));
        // Fields are compared as lists so a failing run shows which position, and so which field,
        // differs.
        Object[] a = { saved.id, saved.title, saved.folder, saved.description, saved.imageUrl, saved.sortMode,
                saved.shuffleMode, saved.repeatMode, saved.ownerClassName, saved.items, saved.resumeState,
                saved.settings, saved.options, saved.metadata, saved.extras, saved.getSelectedIndex() };
        Object[] b = { loaded.id, loaded.title, loaded.folder, loaded.description, loaded.imageUrl, loaded.sortMode,
                loaded.shuffleMode, loaded.repeatMode, loaded.ownerClassName, loaded.items, loaded.resumeState,
                loaded.settings, loaded.options, loaded.metadata, loaded.extras, loaded.getSelectedIndex() };
        assertEquals(java.util.Arrays.asList(a), java.util.Arrays.asList(b));
        // The test never sets folder, yet after the round trip it equals the first argument given
        // to the Expander.
        assertEquals("Audio20784/playlist_0", loaded.folder);
        // The kind string "remote" comes back as the REMOTE media type.
        assertEquals(AudioItem.MediaType.REMOTE, loaded.getItem(1).mediaType);
    }

    @Test
    public void audioItemParcelsAndUrisNormalise()
    {
        AudioItem item = new AudioItem("http://h/s", "T", null, AudioItem.MediaType.LIVE_STREAM);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The position must go back to 0 after writing, or readParcelable would start at the end
        // of the data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertEquals(item, copy);
        assertTrue(copy.isRemote() && !copy.isDownloadable() && copy.mediaType.isLiveStream());

        // A default port of 80, a trailing slash, a percent-encoded space against a raw space, and
        // leading whitespace must all normalise to the same string.
        assertEquals(AudioItem.normalizeUri("http://Host:80/a%20b/"), AudioItem.normalizeUri(" http://Host/a b"));
        // Matching compares normalised URIs only: scheme case and an explicit port 80 differ, and
        // the other item's fields are null.
        assertTrue(AudioItem.matches(item, new AudioItem("HTTP://h:80/s", null, null, null)));
        assertFalse(AudioItem.matches(item, null));
    }
}
