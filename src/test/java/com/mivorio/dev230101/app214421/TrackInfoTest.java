/*
 * Tests the track info dialog against a local HTTP server that serves only /7.html. The server
 * counts every request, answers 404 while page is null, and can be held until the release latch
 * opens. Each test launches the activity through Host. Stream tests first swap playlist row 1 for
 * a live stream on the server's port, then select the row through the context menu and inspect the
 * dialog that replaces the progress dialog. The fields page, hold, hits and release are shared
 * between the test thread and the server's handler thread.
 */
package com.mivorio.dev230101.app214421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private HttpServer server;
    private volatile String page; // body of /7.html, null answers 404
    /**
     * Counts requests whatever the response, so tests can prove that a second selection of the
     * same row does not fetch again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opened in tearDown, so a handler blocked by hold is released before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;
    private ActivityController<Audio20784> controller;
    private Audio20784 activity;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 asks for any free port, so makeStreamRow reads the real port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            hits.incrementAndGet();
            try
            {
                if (hold)
                {
                    // The wait is capped at 10 seconds, after which the response is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException ignored)
            {
            }
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A length of -1 sends the 404 with no body; otherwise the exact byte count of the
            // UTF-8 page is declared.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        release.countDown();
        server.stop(0);
    }

    /** Makes row 1 a live stream on the local server; the activity shares its list with the bound service. */
    private void makeStreamRow() throws Exception
    {
        // Waits until the service is bound and its playlist has at least two entries, because
        // index 1 is replaced next.
        Host.await(() -> Host.service(SoundboardService.class) != null
                && Host.service(SoundboardService.class).getPlaylist() != null
                && Host.service(SoundboardService.class).getPlaylist().size() > 1);
        // The server has a handler only for /7.html, so any request counted in hits goes to that
        // path on this host and port.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
        Host.service(SoundboardService.class).getPlaylist().items.set(1,
                new AudioItem(uri, "Radio", "A live radio", AudioItem.MediaType.LIVE_STREAM));
    }

    private void select(int row)
    {
        // The item id carries the row index and group 6 marks the request; a false return from
        // onContextItemSelected fails the test.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Selects the row and waits for the track info dialog. */
    private Dialog showInfo(int row) throws Exception
    {
        select(row);
        // A ProgressDialog is shown first while the info loads, so the wait skips it and accepts
        // only a showing non-progress dialog.
        Host.await(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields give null, so tests can assert a field's absence with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetSoundShowsTitleAndDescriptionOnly() throws Exception
    {
        Dialog dialog = showInfo(0);

        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals("A short low beep", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void rotatingWhileAnAssetsInfoIsFetchedShowsItOnceRestored() throws Exception
    {
        select(0);
        // The recreate happens while the selection's work may still be in flight, standing in for
        // a rotation.
        activity = controller.recreate().get();
        // As a device restores the managed dialog, before the new screen has loaded its list
        activity.onPrepareDialog(Audio20784.GETTING_TRACK_INFO_DIALOG, new ProgressDialog(activity));
        Host.await(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        assertEquals("Low tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsStatusPage() throws Exception
    {
        // Going by the assertions, the fields are listeners 12, online flag 1, peak 30, maximum
        // 100, unique 9 and bitrate 128. Everything after the sixth comma is kept whole as the
        // title, so its own comma survives.
        page = "<html><head></head><body>12,1,30,100,9,128,Band, The - Song</body></html>";
        makeStreamRow();

        Dialog dialog = showInfo(1);

        assertTrue(text(dialog, R.id.title_text).endsWith("Band, The - Song"));
        String nl = System.getProperty("line.separator");
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void failedPageGivesEmptyInfoAndIsNotAskedAgain() throws Exception
    {
        // page is still null, so the fetch gets a 404 and the dialog falls back to the row's own
        // title with the status field hidden.
        makeStreamRow();

        Dialog dialog = showInfo(1);

        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.cancel();

        // A valid page is now available, but hits stays at 1, showing that the failed result is
        // reused rather than requested again.
        page = "1,1,1,1,1,1,Now up";
        dialog = showInfo(1);

        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingProgressStopsTheFetch() throws Exception
    {
        page = "1,1,1,1,1,1,Late";
        // Holding the handler keeps the fetch running, so the progress dialog can be cancelled
        // mid-request.
        hold = true;
        makeStreamRow();
        select(1);
        Host.await(() -> hits.get() == 1);
        TrackInfoTask task = activity.trackInfoTask;
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        progress.cancel();
        Host.idle();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(progress.isShowing());
        // Releasing the held response lets the cancelled task finish. It must not show the info
        // dialog, so the progress dialog remains the latest one.
        release.countDown();
        Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        Host.idle();
        assertFalse(activity.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shortOrBadStatusPageFails()
    {
        // The three inputs are a page with only six fields and no title, an empty string, and a
        // non-numeric second field; each must throw IOException.
        for (String html : new String[] {"<body>5,1,7,50,4,64</body>", "", "<body>5,x,7,50,4,64,T</body>"})
        {
            try
            {
                ShoutcastTask.parse(html);
                fail(html);
            }
            catch (IOException expected)
            {
            }
        }
    }
}
