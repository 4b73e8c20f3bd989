/*
 * Drives the Audio20784 screen end to end under Robolectric and checks the results in the bound
 * SoundboardService, shared preferences, toasts, started intents, dialogs and the media store.
 * setUp records ringtone-service broadcasts, mounts external storage, launches the activity
 * through Host and takes the SoundboardService. Tests act through row clicks, long-press context
 * menus, context items delivered by group and row, the options menu and confirm dialogs, and call
 * Host.idle after each action before asserting. The ringtone tests move through write-settings
 * consent, the storage permission request and its answer, and the SetRingtoneService broadcast, in
 * that order.
 */
package com.mivorio.dev230101.app214421;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * Package prefix used to build action names, extra keys and the preferences file name.
     */
    private static final String P = "com.mivorio.dev230101.app214421.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions in the order received, with the prefix removed. Tests compare this list's
     * toString against the expected result.
     */
    private final List<String> ringtoneResults = new ArrayList<>();
    /**
     * Kept so tests can recreate, pause or signal user leave on the same activity.
     */
    private ActivityController<Audio20784> controller;
    private Audio20784 activity;
    private SoundboardService service;

    @Before
    public void setUp()
    {
        // Both result actions share one receiver. The DEFAULT category is added because an intent
        // carrying a category only matches a filter that lists that category too.
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ringtoneResults.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // Storage is mounted before launch. One test unmounts it to check the error path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Host.launch();
        activity = controller.get();
        service = Host.service(SoundboardService.class);
    }

    /**
     * Measures and lays out at a fixed 1080 by 1920 so the rows exist as children. Calling it
     * again after a change picks up rebound rows.
     */
    private RecyclerView list()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * The group id picks the action and the item id the row position, as the context-item tests
     * use them.
     */
    private static MenuItem item(int group, int row)
    {
        return new RoboMenu().add(group, row, Menu.NONE, "");
    }

    private boolean select(int group, int row)
    {
        boolean handled = activity.onContextItemSelected(item(group, row));
        Host.idle();
        return handled;
    }

    /** Long-presses the row and returns its context menu, shown as the system shows it. */
    private AlertDialog contextMenu(int row)
    {
        assertTrue(list().getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The confirm dialog (support library): its message, then answered with the given button. */
    private static String confirm(int button)
    {
        // The confirm dialog is the support-library class, unlike the platform AlertDialog used
        // for the context menu, so the cast differs.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        Host.idle();
        return message;
    }

    private static List<String> titles(AlertDialog menu)
    {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /**
     * The assert confirms that Settings.System.canWrite follows the op mode before a test relies
     * on it.
     */
    private void allowWriteSettings(boolean allowed)
    {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /**
     * Checks that the last request asked for storage alone, then answers with that request's own
     * code.
     */
    private void answerStorage(int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        Host.idle();
    }

    private void returnFromWriteSettings()
    {
        // Stands in for coming back from the write-settings screen, using request code 50. The
        // result is cancelled, so what follows depends on the state the activity keeps and on
        // canWrite.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        Host.idle();
    }

    private boolean serviceStarted(Class<?> cls)
    {
        // Looks at the next started service without consuming it.
        Intent intent = shadowOf(app).peekNextStartedService();
        return intent != null && intent.getComponent().getClassName().equals(cls.getName());
    }

    /** The default for the type is a copy in the type's shared folder, in the media store as that kind only. */
    private void assertSound(int type, String folder, String kind)
    {
        // Reads the file path, the kind flag and the music flag for the current system default of
        // the given type.
        Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{MediaStore.MediaColumns.DATA, kind, MediaStore.Audio.AudioColumns.IS_MUSIC}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
        // More than 100 bytes shows the sound was copied, not left as an empty file.
        assertTrue(copy.length() > 100);
        assertEquals(1, row.getInt(1));
        assertEquals(0, row.getInt(2));
        row.close();
    }

    private static int colour(View row)
    {
        // Rows use ColorDrawable backgrounds, so the colour compares directly.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void launchShowsTheSoundsAndATapPlaysThatSound()
    {
        assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
        RecyclerView list = list();
        assertEquals(3, list.getChildCount());
        assertEquals("Low tone", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("High tone", ((TextView) list.getChildAt(2)).getText().toString());

        // Tapping row 1 plays its sound, and the list is laid out again so the row highlight is
        // re-read.
        list.getChildAt(1).performClick();
        Host.idle();

        assertTrue(service.isPlaying());
        assertEquals("Middle tone", service.getCurrentItem().title);
        list = list();
        int selected = ContextCompat.getColor(app, R.color.playlist_row_selected);
        assertEquals(selected, colour(list.getChildAt(1)));
        // Only the playing row gets the selected colour.
        assertFalse(selected == colour(list.getChildAt(0)));
    }

    @Test
    public void pauseAndStopButtonsAndPrevNextMoveOnlyTheScreensSelectionWhenAnotherListPlays()
    {
        click(R.id.play);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.stop);
        assertTrue(service.isStopped());

        // After the service's playlist is swapped for another, prev and next move only the
        // screen's own list. The other list stays at -1, the service stays stopped and keeps the
        // other list.
        Playlist mine = service.getPlaylist();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "other";
        builder.setTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"});
        Playlist other = builder.build();
        service.setPlaylist(other);

        click(R.id.next);
        assertEquals(1, mine.getSelectedIndex());
        click(R.id.prev);
        assertEquals(0, mine.getSelectedIndex());
        assertEquals(-1, other.getSelectedIndex());
        assertTrue(service.isStopped());
        assertTrue(other == service.getPlaylist());
    }

    @Test
    public void prevAndNextWithNoPlaylistSayNoSoundsAreLoaded()
    {
        // Not idled: the playlist manager has not answered yet.
        Audio20784 loading = Robolectric.buildActivity(Audio20784.class).setup().get();
        // Both buttons show the same toast while the playlist is not yet loaded.
        String noPlaylist = app.getString(R.string.error_no_playlist);

        loading.findViewById(R.id.prev).performClick();
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
        // Cleared so the second check reads the toast from next and not the one from prev.
        ShadowToast.reset();
        loading.findViewById(R.id.next).performClick();
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatIndicatorCyclesAndIsSavedAndTheSubmenuSetsAndChecksIt()
    {
        // Starting from OFF, each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        // Every step is stored under REPEAT_MODE, applied to the service and announced by a toast.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < modes.length; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode().name());
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }

        // Picking the submenu item sets the mode. onPrepareOptionsMenu is then called so the check
        // marks are re-applied before they are read.
        Menu menu = optionsMenu();
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentSound()
    {
        // The screen keeps share out of its menu; the item is still handled when delivered.
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.share));
        MenuItem shareItem = new RoboMenuItem(R.id.share);
        activity.onOptionsItemSelected(shareItem);
        // With nothing played yet the share text names the screen's title. After a row plays it
        // names that row's sound.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Soundboard", share.getStringExtra(Intent.EXTRA_TEXT));

        list().getChildAt(2).performClick();
        Host.idle();
        activity.onOptionsItemSelected(shareItem);
        assertEquals("Listening to High tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        Host.idle();
        assertTrue(service.isStopped());
    }

    private Menu optionsMenu()
    {
        return actionMenu(activity.getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search of the view tree. Returns the first ActionMenuView found, or null when
     * there is none.
     */
    private static ActionMenuView actionMenu(View view)
    {
        if (view instanceof ActionMenuView)
        {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    @Test
    public void contextMenuNamesTheSoundOffersTheSystemSoundsAndNoShare()
    {
        // The menu title is the row's sound. Of the three choices, the ringtone comes first.
        AlertDialog menu = contextMenu(1);
        assertEquals("Middle tone", shadowOf(menu).getTitle().toString());
        assertEquals(3, titles(menu).size());
        assertEquals(app.getString(R.string.audio_context_menu_ringtone), titles(menu).get(0));
        menu.dismiss();

        // Sharing is switched off on this screen: a share choice does nothing.
        assertTrue(select(4, 1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without a phone radio there is no ringtone choice.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // One choice fewer without a phone radio, leaving two.
        assertEquals(2, titles(contextMenu(0)).size());
    }

    @Test
    public void setAsRingtoneGoesThroughWriteSettingsAndStorageToTheSystemDefault()
    {
        // Item 0 is the ringtone. Without write-settings consent it first asks with a confirm
        // dialog.
        allowWriteSettings(false);
        shadowOf(contextMenu(0)).clickOnItem(0);

        // Declined: coming back later does nothing.
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm(DialogInterface.BUTTON_NEGATIVE));
        allowWriteSettings(true);
        returnFromWriteSettings();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        allowWriteSettings(false);
        shadowOf(contextMenu(0)).clickOnItem(0);
        // Accepting opens the system write-settings screen for this package and waits for its
        // result.
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        allowWriteSettings(true);
        returnFromWriteSettings();
        // Write consent alone sets nothing: the storage permission is still asked for.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The grant is also made at app level so a later permission check agrees with the answer
        // passed in.
        shadowOf(app).grantPermissions(STORAGE);
        answerStorage(PackageManager.PERMISSION_GRANTED);

        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // Exactly one success broadcast is recorded.
        assertEquals("[SetRingtoneService.RINGTONE_SET]", ringtoneResults.toString());
    }

    @Test
    public void storageRefusedOrUnmountedSetsNothingAndGrantedSetsTheAlarmAtOnce()
    {
        // A refused storage request starts no ringtone service.
        shadowOf(contextMenu(1)).clickOnItem(1);
        answerStorage(PackageManager.PERMISSION_DENIED);
        assertFalse(serviceStarted(SetRingtoneService.class));

        // After a refusal the reason is shown first; declining it requests nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        ShadowActivity.PermissionsRequest refused = shadowOf(activity).getLastRequestedPermission();
        shadowOf(contextMenu(1)).clickOnItem(1);
        assertEquals(app.getString(R.string.file_save_permission_request), confirm(DialogInterface.BUTTON_NEGATIVE));
        assertSame(refused, shadowOf(activity).getLastRequestedPermission());
        assertFalse(serviceStarted(SetRingtoneService.class));

        shadowOf(app).grantPermissions(STORAGE);
        // With the permission granted but storage unmounted, choice 2, the alarm, only shows this
        // exact toast and starts no service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(contextMenu(1)).clickOnItem(2);
        assertEquals("Unable to set the " + app.getString(R.string.alarm_sound) + ": no external storage",
                ShadowToast.getTextOfLatestToast());
        assertFalse(serviceStarted(SetRingtoneService.class));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted and already granted, the alarm is set at once with no request, and the
        // notification default is left unset.
        shadowOf(contextMenu(1)).clickOnItem(2);
        Host.idle();
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void soundThatCannotBeCopiedIsReportedAsAnError()
    {
        // The service is started directly with an asset that does not exist, so the copy fails. It
        // must broadcast ERROR and leave the default unset.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.MediaType.ASSET));
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio20784/playlist_0");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Host.start(intent);
        Host.idle();

        assertEquals("[SetRingtoneService.ERROR]", ringtoneResults.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void errorFromAWorkerThreadIsShownOnTheMainThread() throws InterruptedException
    {
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MivorioApp.handleShowErrorFromThread(new IOException("Server not found"));
            }
        });
        // join makes sure the error is handed over before the main looper runs. The toast shows
        // only after Host.idle.
        worker.start();
        worker.join();
        Host.idle();
        assertEquals("Server not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextGroupsPlayPauseStopRewindAndDeleteActOnTheRow() throws IOException
    {
        // Groups used here: 14 plays, 16 pauses, 17 stops, 15 resumes, 18 rewinds and 19 deletes,
        // each applied to the given row, here row 2, High tone.
        assertTrue(select(14, 2));
        assertEquals("High tone", service.getCurrentItem().title);

        // Pause and stop on a row other than the playing one do nothing.
        select(16, 0);
        select(17, 0);
        assertTrue(service.isPlaying());
        select(16, 2);
        assertTrue(service.isPaused());

        select(15, 2);
        // Resuming and then advancing the clock 300 ms must move the position at least that far.
        // Rewind brings it back under 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.getCurrentPosition() >= 300);
        select(18, 2);
        assertTrue(service.getCurrentPosition() < 100);

        select(17, 2);
        assertTrue(service.isStopped());

        // Delete removes the row's downloaded copy through the bound cache service.
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // Registers the file name and marks it cached so the delete has a downloaded copy to
        // remove.
        cache.mCurrentCache.setFilename("high_tone.wav", "high_tone.wav");
        cache.setItemFlag("high_tone.wav", true);
        final File copy = new File(cache.getItemPath("high_tone.wav"));
        // The non-short-circuit OR runs both calls; the assert passes if either one created
        // something.
        assertTrue(copy.getParentFile().mkdirs() | copy.createNewFile());
        select(19, 2);
        // Waits for the cache to report the item gone before checking the file.
        Host.await(() -> !cache.isCached("high_tone.wav"));
        assertFalse(copy.exists());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButRotatingDoesNot()
    {
        click(R.id.play);
        // A rotation followed by recreation keeps playing. Leaving the screen and pausing it stops
        // playback.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.idle();
        assertTrue(service.isPlaying());

        controller.userLeaving().pause();
        Host.idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void statusTextAndRefreshActionSurviveRecreation()
    {
        // An error broadcast with the DEFAULT category puts its message in the title view. The
        // message and the refresh action are still there after recreation.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.ERROR_MESSAGE", "Cannot play"));
        Host.idle();
        assertEquals("Cannot play", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        activity = controller.recreate().get();
        Host.idle();
        assertEquals("Cannot play", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertNotNull(optionsMenu().findItem(R.id.refresh));
    }
}
