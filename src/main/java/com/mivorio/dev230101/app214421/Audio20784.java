/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound audio playback service and
 * a bound cache service, through start intents and direct calls. The list is built from resource
 * arrays, or loaded, expanded and saved by Audio20784_PlaylistManager, which reports back through
 * local broadcasts handled by PlaylistManagerReceiver. Context menu entries start playback,
 * downloads, cache cancels and deletes, a track info dialog filled by background metadata tasks,
 * and sound assignment through SetRingtoneService once the write-settings and storage permissions
 * are granted. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters, so the service fields are usable only between the two. After the cache service
 * connects, CacheSyncTask reconciles cache records with files on storage.
 */
package com.mivorio.dev230101.app214421;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio20784 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    /**
     * Position of this class's name in the activity_000_classes resource array, found once in
     * onCreate and left at -1 when no entry matches; the share actions pass it to
     * ActivityTitles.getTitle for fallback text.
     */
    int activityIndex = -1;
    private static boolean playerFlag = true;
    /**
     * Static, so one helper serves every instance of this activity; here only isParentReachable
     * consults it.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    /**
     * Codes 1 to 3 serve twice: as the runtime-permission request code and as the
     * pending-operation code that onRequestPermissionsResult and setSoundWithPermission switch on
     * to pick the RingtoneManager type. REQUEST_WRITE_SETTINGS tags the system write-settings
     * screen in onActivityResult and must stay distinct from them.
     */
    private final static int REQUEST_CODE_SET_AS_RINGTONE = 1;
    private final static int REQUEST_CODE_SET_AS_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_CODE_SET_AS_ALARM_SOUND = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Together with pendingItemIndex, remembers which sound assignment waits on a permission and
     * for which playlist position; -1 in either means nothing is pending. A grant, refusal, dialog
     * cancel or completed assignment resets both to -1, so a stale request does not fire later.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so quick repeat-mode changes update the visible message
     * instead of stacking a new toast per tap.
     */
    private Toast toast = null;

    private int unsetColor = -536870913;
    private int unsetColorDefault = -536870913;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; onServiceDisconnected
     * leaves it in place. Most handlers check it for null and do nothing while the service is not
     * connected.
     */
    private AudioService audioService;
    /**
     * audioBound turns true only in onServiceConnected and false on disconnect or in onStop;
     * bindRequested is set from a bindService call until onStop clears it.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private View trackInfoView;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects. The download, delete and cancel actions call it directly
     * when present, and otherwise start AudioCacheService with an intent that carries the same
     * request.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheServiceBound;
    /**
     * Started on every cache-service connection and cancelled in onStop; its background loop
     * checks isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting, so turning one off both hides and
     * disables that action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true it shows it as an
     * always-visible action with an icon.
     */
    private boolean shareActionVisible = false;
    private boolean autoPlayPending;    // play the first track once the playlist is ready
    private int autoPlayTrackIndex = -1;    // track index from the launching intent to play once the playlist is ready
    /**
     * Current phase of the blinking elapsed-time label; flipped on every blinkHelper run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean needRefreshAction; // true if we have a refresh item in the toolbar, false if we don't
    /**
     * Records that a refresh animation was asked for while no refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable; // can the play list be refreshed
    /**
     * True while the track info dialog is on screen; saved in instance state so onPrepareDialog
     * fills it again after recreation, and so onCreate passes a zero max age to loadPlaylist
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Ids passed to showDialog; for each one, onCreateDialog builds the dialog and onPrepareDialog
     * fills it or starts its work.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Item whose metadata is being fetched. Each task callback compares its own item with this
     * field by identity and drops the result if they differ, which is how a cancelled or replaced
     * request is ignored. Saved as a parcelable so a rotation restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it; the
     * callbacks null it when they finish.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle; // item title formatted for the track info dialog
    String trackInfoDescription; // item description formatted for the track info dialog
    String trackInfoArtist; // item artist formatted for the track info dialog
    String trackInfoAlbum; // item album formatted for the track info dialog
    String trackInfoYear; // item year formatted for the track info dialog
    int trackInfoScrollY; // last scroll y position for track info dialog
    String trackInfoShoutcast; // shoutcast info formatted for the track info dialog
    /**
     * URI of the last live stream whose metadata read failed; isNewBadHtml skips a new read for
     * that same URI. Volatile because a task callback writes it while the UI thread reads it;
     * saved in instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Refresh action item found by onCreateOptionsMenu, or null when the menu has no refresh item;
     * startRefreshAnimation and stopRefreshAnimation touch it only when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs only for a configuration change,
     * and cleared at the end of onPause; onDestroy and onUserLeaveHint read it so a rotation does
     * not stop playback.
     */
    private boolean configChanging;
    /**
     * These views are looked up lazily on first use; onStop drops titleView and seekBar so the
     * next use finds the views again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * On connection, hands the activity's playlist to the service when the service has none or an
     * empty one, or adopts the service's own object when both describe the same list, so both
     * sides share one selection. A different non-empty list in the service is left untouched. Any
     * autoplay request from the launching intent is then honoured.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast requires the binder to be a ServiceBinder whose referenced service is an
            // AudioService; any other binder throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioBound = true;

            // With no playlist yet, because it is still loading from the manager, nothing is
            // handed over here; PlaylistManagerReceiver passes the loaded list through
            // syncServicePlaylist, and refreshList performs the autoplay.
            if (playlist != null && audioService != null)
            {
                Playlist playingList = audioService.getPlaylist();

                // An empty list in the service counts as none, so this activity's list replaces
                // it.
                if (playingList == null || playingList.size() == 0)
                {
                    audioService.setPlaylist(playlist); // set the playlist on the media player service
                    audioService.playerType = 1;
                    audioService.setNotificationVisible(false);
                }
                else
                {
                    // A different list that the service already holds is not replaced here, so
                    // whatever the service has keeps playing.
                    boolean playListIsSame = playlist.isSameAs(playingList);

                    if (playListIsSame)
                    {
                        playlist = playingList; // make sure it is the same list object
                        audioService.playerType = 1;
                        audioService.setNotificationVisible(false);

                        // The adapter must show the same object the service advances, otherwise
                        // selection changes made by the service would not appear in the list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }

                // An explicit track index from the intent wins over the plain autoplay flag, which
                // plays position 0; both are cleared so the play happens once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference and bindRequested stays
        // set until onStop unbinds.
        @Override public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * On connection, switches the cache service to the shared cache file, asks AudioCacheLoader to
     * merge this activity's own cache file into it, and then starts CacheSyncTask to reconcile
     * records with the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            AudioCacheService service = cacheService;

            // switch the service to the shared cache file, saving the one it had open
            if ("audio_cache.dat".length() > 0)
            {
                // The loadCache flag differs between the case where the open cache has no filename
                // and the other two cases. Keep each call as it stands when changing this branch.
                if (service.mCurrentCache != null)
                {
                    // Nothing changes when the shared file is already the open one.
                    if (!"audio_cache.dat".equals(service.mCurrentFile))
                    {
                        if (service.mCurrentFile == null || service.mCurrentFile.length() <= 0)
                        {
                            service.loadCache("audio_cache.dat", true);
                        }
                        else
                        {
                            // The open file's records are saved before it is closed, so switching
                            // to the shared file keeps them.
                            service.saveCache(service.mCurrentFile);
                            service.closeCache(service.mCurrentFile);
                            service.loadCache("audio_cache.dat", false);
                        }
                    }
                }
                else
                {
                    // No cache open at all: the shared file is loaded directly.
                    service.loadCache("audio_cache.dat", false);
                }
            }

            // merge this activity's own cache file into the shared one and delete it
            if ("Audio20784_cache.dat".length() > 0 && !AudioCacheService.isNotFound(service, "Audio20784_cache.dat")
                    && !"Audio20784_cache.dat".equals(service.mCurrentFile))
            {
                // The merge runs as a separate service start, so it completes asynchronously; it
                // is skipped when AudioCacheService.isNotFound reports the file absent or when
                // that file is already the open cache.
                Intent loaderIntent = new Intent(service, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev230101.app214421.extra.FILENAME", "Audio20784_cache.dat");
                loaderIntent.putExtra("com.mivorio.dev230101.app214421.extra.MERGE_AND_DELETE", true);
                service.startService(loaderIntent);
            }

            // reconcile the cache records with the files on disk
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the recycler view straight from the
            // activity, so this reference must be set before execute.
            cacheSyncTask.activity = Audio20784.this;
            cacheSyncTask.execute();
        }

        // The cacheService reference is kept; clearing cacheServiceBound stops onStop from
        // unbinding a connection that is gone.
        @Override public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, which gives a blink when
     * DelayedRunnable repeats it; runs before setCurrentTimeText has looked up the view do
     * nothing.
     */
    private DelayedRunnable blinkHelper = new DelayedRunnable(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and the elapsed-time text, then
     * reposts itself on the seek bar after 1000 ms while the service reports playing. Updates
     * therefore run once a second and stop by themselves when playback stops or the view or
     * service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means no position is known; the seek bar receives -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // keep updating while playing
                    if (audioService.isPlaying())
                    {
                        // Scheduling on the seek bar ties the callback to that view; once onStop
                        // drops seekBar, the next run does not reschedule.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the URI for remote items, all wrapped in the listening_to
     * string. Title "Song", no artist, album "Best" and year "1999" give "Song (Best, 1999)". With
     * an empty title only the URI is used.
     */
    private String describeItem(AudioItem item)
    {
        String trackDescription = "";

        if (item != null)
        {
            String name = item.title;

            if (name != null && name.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one detail exists; details are
                // joined with ", " in the fixed order artist, album, year. Artist "A" with year
                // "2001" gives " (A, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";

                    if (hasArtist)
                    {
                        name += artist;

                        if (hasAlbum)
                        {
                            name += ", " + album;
                        }

                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        name += album;

                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        name += year;
                    }

                    name += ")";
                }

                // Remote items get their URI after a space; local items stay title only.
                if (item.isRemote())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }

                    name += item.uri;
                }

                trackDescription = name;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackDescription = item.uri;
            }
        }

        // The result is always wrapped in listening_to, even when trackDescription stayed empty
        // for a null item.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Plays the tapped row; a negative position such as RecyclerView.NO_POSITION is ignored.
     */
    @Override
    public final void onItemClick(int pos)
    {
        if (pos < 0)
        {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds up to four entries whose group id names the action (1 ringtone, 2 notification, 3
     * alarm, 4 share) and whose item id carries the playlist position; onContextItemSelected
     * decodes both. An invalid position leaves the menu with no entries and no header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone assignment is offered only where hasTelephony reports a phone; the other
            // sound types have no such condition.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the operation and position as pending, then checks WRITE_EXTERNAL_STORAGE. Without
     * it, either shows the rationale dialog or requests the permission directly, using the
     * operation code as the request code so onRequestPermissionsResult can finish the job. With
     * it, assigns the sound at once and clears the pending state.
     */
    private void setSoundWithPermission(int requestCode, int pos)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal the rationale dialog comes first; OK requests the
            // permission, while Cancel, any other button or a dismissal clear the pending
            // operation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio20784.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: // fall through to default
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // An unknown code assigns nothing but still clears the pending state below.
            switch (requestCode)
            {
                case REQUEST_CODE_SET_AS_RINGTONE:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_AS_ALARM_SOUND:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Handles the return from the system write-settings screen. The result code is ignored and
     * canWriteSettings is read again; if writing is now allowed, the pending assignment resumes
     * through setSoundWithPermission, which may still ask for storage permission. Every request
     * code is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // permission not granted, reset pending flags
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons to the service by starting it with the action string the
     * service provides. Previous and next go to the service only when it plays this playlist;
     * otherwise they just move the list's selection. The repeat indicator cycles the repeat mode.
     */
    @Override public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Clicks that arrive before the service connects are ignored. Play first hands the
                // playlist to the service, then asks it to start the list's selected index, or
                // index 0 when there is no list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int selectedIndex = playlist != null ? playlist.getSelectedIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev230101.app214421.extra.TRACK_INDEX", selectedIndex);
                    serviceIntent.putExtra("com.mivorio.dev230101.app214421.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays another list, previous only moves this list's selection
                // and redraws the rows so the change shows; no playback starts.
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode stores each
                // step and shows its message. A tap while ONE_TRACK is set switches to ALL_TRACKS
                // with the repeating_all_songs text.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id picks the action. Each recognised
     * group returns true even when its guard skips the work; unknown groups and items with id -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();

        if (index != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 1:
                    // Sound assignment needs two grants in order: write-settings first, through
                    // the system screen, then storage through setSoundWithPermission. Without the
                    // first, requestWriteSettingsPermission records the operation and
                    // onActivityResult resumes it.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_CODE_SET_AS_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_AS_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_CODE_SET_AS_ALARM_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_AS_ALARM_SOUND, index);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        // Shares one item's description as plain text with ACTION_SEND; a missing
                        // item or playlist only shows an error toast.
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null)
                            {
                                String trackDescription = describeItem(audioItem);

                                if (trackDescription.length() == 0)
                                {
                                    trackDescription = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Download, then play: builds a PendingIntent that starts AudioService with the
                // track index, playlist id, playlist-manager prefix, title and a nested
                // PendingIntent that reloads the playlist, and hands it to the cache service as
                // the action to run after the download. Live streams and items that are not
                // downloadable are skipped.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream())
                        {
                            // Each PendingIntent takes a fresh code from RequestCodes.next(),
                            // because PendingIntents that differ only in extras would match an
                            // existing one and keep its extras.
                            int requestCode = RequestCodes.next();

                            String trackTitle = audioItem.title;

                            // create intent that will start playback
                            Intent playbackIntent = new Intent("com.mivorio.dev230101.app214421.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playbackIntent.putExtra("com.mivorio.dev230101.app214421.extra.TRACK_INDEX", index);
                            playbackIntent.putExtra("com.mivorio.dev230101.app214421.extra.PLAYER_TYPE", 1);

                            if (playlist != null)
                            {
                                playbackIntent.putExtra("com.mivorio.dev230101.app214421.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            // set the prefix for external playlist management
                            playbackIntent.putExtra(
                                    "com.mivorio.dev230101.app214421.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio20784_PlaylistManager.getPrefix());

                            // The title extra is left out for a null or empty title.
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                // put track details for external playlist management
                                playbackIntent.putExtra("com.mivorio.dev230101.app214421.extra.TITLE",
                                        trackTitle);
                            }

                            // create a service intent that will reload the play list
                            Intent loadIntent = Audio20784_PlaylistManager.createLoadIntent(
                                    this, "Audio20784_playlist.json");

                            // create a pending intent for the playlist load, put in the playback intent in case we need to start the playlist manager
                            playbackIntent.putExtra("com.mivorio.dev230101.app214421.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // we need a pending intent that will launch our playback service
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    playbackIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service gets the request directly; otherwise the
                                // same request travels as a DOWNLOAD intent with AUTOPLAY set and
                                // the PendingIntent as its autoplay action.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    //
                                    // if cache service is not bound, create service intent for the cache service
                                    //
                                    Intent serviceIntent = new Intent("com.mivorio.dev230101.app214421.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY", true);

                                    // we need a pending intent that will launch our playback service
                                    serviceIntent.putExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with no playback afterwards; the same bound-or-intent split as
                // above, with AUTOPLAY false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream())
                        {
                            Intent downloadIntent = null;

                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                //
                                // if cache service is not bound, create service intent for the cache service
                                //
                                downloadIntent = new Intent("com.mivorio.dev230101.app214421.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY", false);
                            }

                            if (downloadIntent != null)
                            {
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancels a download only while the cache reports it QUEUED or DOWNLOADING, by
                // sending FileDownloader a CANCEL intent with the URI, the current time and the
                // open cache file's name. Nothing happens while the cache service is not bound.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            AudioCacheService service = cacheService;
                            String uri = audioItem.uri;

                            // if item is downloading or queued, cancel it
                            if (service.mCurrentCache != null && uri != null && uri.length() > 0)
                            {
                                CacheItem.CacheStatus status = service.mCurrentCache.getStatus(uri);

                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.mivorio.dev230101.app214421.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI",
                                            uri);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214421.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214421.extra.AUDIO_CACHE_FILENAME",
                                            service.mCurrentFile);

                                    // start the service
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Both groups start playback of the chosen position.
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause applies only when the service plays this list and the chosen position is
                // its selected item; for any other row this entry does nothing.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean handleIt = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isSelected(index);

                        if (handleIt)
                        {
                            audioService.playerType = 1;
                            audioService.setNotificationVisible(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean handleIt = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isSelected(index);

                        if (handleIt)
                        {
                            audioService.playerType = 1;
                            audioService.setNotificationVisible(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Restarts a track from the beginning. For the selected item of the playing list
                // the player rewinds and the stored position is zeroed; for any other item only
                // the cache's stored position is set to 0. The rows are redrawn whenever something
                // changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean playThisList = playlist.isSameAs(audioService.getPlaylist());
                        boolean handleIt = playThisList && playlist.isSelected(index);
                        boolean refreshList = false;

                        if (handleIt)
                        {
                            audioService.playerType = 1;
                            audioService.setNotificationVisible(false);
                            audioService.rewind();

                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            }

                            refreshList = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            refreshList = true;
                        }

                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the item through the bound service, or through a
                // DELETE intent when it is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                //
                                // if cache service is not bound, create service intent for the cache service
                                //
                                Intent deleteIntent = new Intent("com.mivorio.dev230101.app214421.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI",
                                        audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for
                // GETTING_TRACK_INFO_DIALOG starts the actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            trackInfoItem = audioItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, finds this activity's index, restores dialog and refresh state, reads the
     * autoplay extra, and then either asks the playlist manager to load the list or builds it from
     * resource arrays. When the manager is already loading, its later broadcast delivers the list
     * instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        // Receivers registered through this manager get only broadcasts sent inside this app's
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio20784_activity_title);

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never alter the RecyclerView's own size, so it can skip a
        // full layout pass on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is found by comparing this class's full name with the package name plus "."
        // plus each array entry; an entry matches only when that concatenation equals the class
        // name exactly, otherwise the index stays -1.
        if (activityIndex == -1)
        {
            int index = -1;
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);

            String className = getClass().getName();
            String prefix = getPackageName() + ".";

            for (int i = 0, n = activityClasses.length; i < n; i++)
            {
                if (className.equals(prefix + activityClasses[i]))
                {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        // A restored item means a metadata fetch was still pending when state was saved.
        // gettingTrackInfo then records that a track info dialog is being restored.
        if (savedInstanceState != null)
        {
            // Restores what onSaveInstanceState wrote; the keys must match those used there letter
            // for letter, including LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved status text is shown again at once.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // These flags feed onCreateOptionsMenu, which runs after onCreate.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check intent for the auto play item index
        Intent intent = getIntent();

        if (intent != null)
        {
            // Position to autoplay, or -1 when the extra is absent; consumed by audioConnection or
            // refreshList, whichever first finds both the list and the service.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // not waiting for play list items yet
        autoPlayPending = false;

        // are we loading the play list?
        boolean isLoadingIt = Audio20784_PlaylistManager.isLoading(this);

        // if not loading it, set up our play list and get the loader going
        if (!isLoadingIt)
        {
            // if not expandable, we'll load what's on our resources instead
            playlistExpandable = Playlist.isExpandable(this);

            // if we are expandable and don't show the track info dialog or restoring for the track info dialog, check if we need to expand and refresh the playlist
            if (playlistExpandable)
            {
                needRefreshAction = true; // need a refresh action in the toolbar now

                boolean loadNow = !showingTrackInfo && !gettingTrackInfo;
                // A pending or visible track info dialog asks for a zero max age instead of one
                // day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = loadNow ? 24 * 60 * 60 * 1000 : 0;

                loadPlaylist(maxAge);
            }
            else
            {
                //
                // create initial play list using resource info
                //
                Playlist.Builder builder = new Playlist.Builder(this);

                // expandPlaylist builds its base list with this same id, so a list built here and
                // one expanded later carry one id.
                String folder = "Audio20784/playlist_0";

                builder.id = folder;
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio20784_track_files);
                String[] titles = resources.getStringArray(R.array.Audio20784_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio20784_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio20784_track_types);

                builder.setTracks(files, titles, descriptions, trackTypes);
                builder.sortMode = Playlist.SortMode.MANUAL;

                // The repeat mode comes from the stored preference through getRepeatMode, so a
                // list rebuilt from resources keeps the user's repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Installs the adapter for the new list and runs any autoplay that can run now.
                refreshList();
            }
        }
        else // set state of refresh animation, playlist creation takes care of it if we weren't loading
        {
            // With saved state the restored flags are kept; otherwise they are derived from
            // Playlist.isExpandable.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }

            // If an expansion is running, the refresh animation starts, or is recorded until the
            // menu item exists.
            if (Audio20784_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The starting rotation is kept for onPause, which stops playback only when the rotation
        // is unchanged.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    /**
     * TRACK_INFO_DIALOG inflates the info layout into trackInfoView for onPrepareDialog to fill;
     * its OK button and its cancel both clear showingTrackInfo, so a later recreation does not
     * show it again. GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel
     * stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a task runs; the item is cleared so late
                        // callbacks fail their identity check, and removeDialog discards the
                        // dialog so the next showDialog builds and prepares it again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Trims the inflated menu: the share item stays only with shareActionVisible, and the refresh
     * item only with needRefreshAction, which is also the only case that keeps refreshMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh requested before the menu existed starts now.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Leaving for good stops playback; a configuration change does not. The metadata task is
     * cancelled and the item cleared so no late callback shows a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null && !configChanging && audioService.isPlaying())
        {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items not handled here, and both shuffle items, go to the superclass. The repeat items store
     * the mode without a message; refresh saves the scroll position before expanding so
     * refreshList can restore it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.refresh:
            {
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
            {
                String trackDescription = "";

                // With a current track, the text is listening_to applied to the service's
                // now-playing text, skipped when that text is empty or equals the no_track string,
                // followed by a space and the URI when the item is remote. Here the URI sits
                // outside the formatted string, unlike in describeItem.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackDescription += getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (trackDescription.length() > 0)
                            {
                                trackDescription += " ";
                            }

                            trackDescription += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    // Without an active service track, the list's selected item is described; -1
                    // means no selection and leaves the text empty.
                    int index = playlist.getSelectedIndex();

                    if (index != -1)
                    {
                        AudioItem audioItem = playlist.getSelectedItem();

                        trackDescription = describeItem(audioItem);
                    }
                }

                // Falls back to the activity title so the shared text is never empty.
                if (trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(shareIntent);

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the activity goes to the background, but not when the pause comes from a
     * rotation: the current display rotation is compared with the one noted in onCreate. Created
     * at ROTATION_0 and paused at ROTATION_0 stops; paused at ROTATION_90 keeps playing.
     */
    @Override public void onPause()
    {
        super.onPause();

        if (audioService != null && audioService.isPlaying())
        {
            boolean stopPodcast = false;

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null)
            {
                // stop only if not just rotating
                if (initialRotation == display.getRotation())
                {
                    stopPodcast = true;
                }
            }

            if (stopPodcast)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }

        // The list position is stored on every pause so a restart or refresh returns to it.
        saveScrollPosition();

        // Cleared here so configChanging reflects only a retain call made after this pause.
        configChanging = false;
    }

    /**
     * For TRACK_INFO_DIALOG, fills the inflated view from the trackInfo fields; for
     * GETTING_TRACK_INFO_DIALOG, starts the background fetch for trackInfoItem, whose callbacks
     * swap the progress dialog for the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The view is filled only while showingTrackInfo is set and onCreateDialog has
                // inflated it.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        String title = trackInfoTitle;

                        // A null or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if (title == null || title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section shows heading, divider line and text together, or sets
                    // all three GONE so an empty field leaves no gap; artist, album, year, stream
                    // info and description all follow this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album section, same show-or-hide rule.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year section, same rule.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Stream status section; showTrackInfo fills it only when metadata was read,
                    // and leaves it empty otherwise.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description section; when shown, it also restores the saved scroll offset.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posting delays the scroll until the ScrollView has laid out the
                                // new text; scrolling before layout would clamp to the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Live streams are read with ShoutcastTask unless the stream is the one that failed
            // last; assets go to AssetTrackInfoTask and other items to UrlTrackInfoTask. Each
            // outcome, success or failure, ends by removing the progress dialog and calling
            // showTrackInfo on the main thread, with empty metadata after a failure.
            case GETTING_TRACK_INFO_DIALOG:
            {
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null)
                {
                    if (audioItem.mediaType.isLiveStream())
                    {
                        final String streamUri = audioItem.uri;

                        // A stream whose last read failed is not read again: if lastBadHtml equals
                        // its URI, the dialog shows empty metadata right away.
                        if (isNewBadHtml(streamUri))
                        {
                            trackInfoItem = audioItem; // make sure handler knows this is the one it needs to deal with

                            ShoutcastTask.Callback shoutcastCallback = new ShoutcastTask.Callback()
                            {
                                @Override
                                public void onShoutcastDataReady(String url, TrackMetadata metadata)
                                {
                                    trackInfoTask = null;

                                    // A result whose item no longer matches trackInfoItem belongs
                                    // to a cancelled or replaced request and is dropped.
                                    if (audioItem == trackInfoItem)
                                    {
                                        trackInfoItem = null;

                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                    showTrackInfo(audioItem, metadata);
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onShoutcastDataReadFailed(String url, Exception e)
                                {
                                    trackInfoTask = null;

                                    if (audioItem == trackInfoItem)
                                    {
                                        trackInfoItem = null;

                                        // An IOException goes to the handler that shows the error,
                                        // any other exception to the one that also logs it.
                                        if (e instanceof IOException)
                                        {
                                            MivorioApp.handleShowErrorFromThread(e);
                                        }
                                        else
                                        {
                                            MivorioApp.handleAndLogErrorFromThread(e);
                                        }

                                        // Remembering the URI makes the next request for this
                                        // stream skip the network read.
                                        if (audioItem != null && audioItem.uri != null)
                                        {
                                            lastBadHtml = audioItem.uri;
                                        }

                                        final TrackMetadata metadata = TrackMetadata.empty();

                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                    showTrackInfo(audioItem, metadata);
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            ShoutcastTask task = new ShoutcastTask(shoutcastCallback);

                            // Kept in trackInfoTask before execute so the progress dialog's cancel
                            // can stop it.
                            trackInfoTask = task;
                            task.execute(streamUri);
                        }
                        else
                        {
                            // showTrackInfo posts the removal of the progress dialog itself.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem; // make sure handler knows this is the one it needs to deal with

                        // Same identity check and main-thread hand-off as the stream callbacks,
                        // for file and URL metadata.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onMetadataReady(final TrackMetadata metadata)
                            {
                                trackInfoTask = null;

                                if (audioItem == trackInfoItem)
                                {
                                    trackInfoItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                showTrackInfo(audioItem, metadata);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onReadFailed(final String path, Exception e)
                            {
                                trackInfoTask = null;

                                if (audioItem == trackInfoItem)
                                {
                                    trackInfoItem = null;

                                    if (e instanceof IOException)
                                    {
                                        MivorioApp.handleShowErrorFromThread(e);
                                    }
                                    else
                                    {
                                        MivorioApp.handleAndLogErrorFromThread(e);
                                    }

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                showTrackInfo(audioItem, TrackMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        TrackInfoTask task;

                        // Asset paths are relative to the playlist folder. For example, folder "f"
                        // and uri "a.mp3" open "f/a.mp3". An empty or null folder, or no playlist
                        // yet (a dialog restored before the list loads), leaves the uri unchanged.
                        if (audioItem.isAsset())
                        {
                            task = new AssetTrackInfoTask(callback);

                            // Assigned before openFd so the catch below can clear it again.
                            this.trackInfoTask = task;

                            try
                            {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch then shows the dialog with empty metadata
                                // instead of leaving the progress dialog up.
                                AssetFileDescriptor afd = getAssets().openFd(filename);

                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(audioItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are not assets are read by URI.
                            task = new UrlTrackInfoTask(callback);

                            this.trackInfoTask = task;

                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // Nothing to fetch: the progress dialog is removed on a later main-thread
                    // turn, after this prepare call returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * True for a non-null URI other than the last failed one; a null URI gives false, so a live
     * stream without a URI shows empty metadata without a read.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Clears the task and item, then on the main thread replaces the progress dialog with the info
     * dialog. Metadata adds the song title under the item title and a block of stream status
     * lines; empty metadata leaves just the item's title and description. The identity test treats
     * metadata as empty only when it is the very object TrackMetadata.empty() returns.
     */
    private void showTrackInfo(final AudioItem finishedItem, final TrackMetadata metadata)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcastInfo = "";

                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = finishedItem.title;
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title goes under the item title after a blank line:
                        // item "Radio" and song "Tune" give "Radio", two line separators, then
                        // "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? finishedItem.title + newline + newline + metadata.getSongTitle() : finishedItem.title;

                        // A non-zero streamStatus reads as online; current and unique listeners,
                        // peak, maximum and bitrate follow, one per line.
                        shoutcastInfo = (metadata.streamStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        shoutcastInfo += newline + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked for every item here, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finishedItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view and a rotation
                    // restores the dialog.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; OFF, and any value not
     * listed, check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem checkedModeItem = subMenu.findItem(checkedItemId);

                if (checkedModeItem != null)
                {
                    checkedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant finishes the pending assignment for pendingItemIndex with the type matching the
     * request code; a refusal does nothing. Pending state is cleared for every request code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the list is expandable, reads the manager's stored status: EXPANDED expands again,
     * SAVED reloads with a one-day max age, and other states leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio20784_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs only when the activity is recreated for a configuration change, after onPause
        // cleared the flag, so onDestroy sees true and keeps playback running.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. trackInfoItem is saved only while a fetch is pending, and
     * onCreate treats its presence as a request to restart that fetch.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Written even when null, so the restored activity starts with the same value.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is captured only while the info dialog shows; otherwise
        // TrackInfoScrollY is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. bindRequested
     * keeps a second onStart from binding the audio service again before the first connection
     * arrives. Each receiver is registered only while its field is null, and onStop unregisters it
     * and clears the field.
     */
    @Override public void onStart()
    {
        super.onStart();

        // Read again on every start so a changed preference applies when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // if not bound to the audio service, bind now
        if (!audioBound && !bindRequested)
        {
            bindRequested = true;

            // The audio side is bound through SoundboardService with its START action and a player
            // type extra of 1; BIND_AUTO_CREATE creates the service if needed, and audioConnection
            // receives it.
            Intent serviceIntent = new Intent("com.mivorio.dev230101.app214421.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.mivorio.dev230101.app214421.extra.PLAYER_TYPE", 1);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // if not bound to the cache service, bind now
        if (!cacheServiceBound)
        {
            // The cache service is bound without a start intent; cacheConnection does the rest
            // once connected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register instance of our audio service receiver
        if (audioServiceReceiver == null)
        {
            // Local broadcasts from the audio service; AudioServiceReceiver ignores them unless
            // the service plays this list.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev230101.app214421.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214421.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214421.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214421.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214421.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // register instance of our ringtone service receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev230101.app214421.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev230101.app214421.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register instance of our playlist manager receiver
        if (playlistReceiver == null)
        {
            // The playlist manager reports load, save, expand and error results through these
            // actions.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart. The playlist is saved unless a save is already running. The cache sync task
     * is cancelled. The audio service is unbound once connected or while its bind is pending, the
     * cache service only once bound, and the receivers are removed.
     */
    @Override public void onStop()
    {
        super.onStop();

        // save our play list, if we can expand, always save it
        if (playlistExpandable)
        {
            // only need to save the playlist if we aren't saving it now
            if (!Audio20784_PlaylistManager.isSaving(this))
            {
                // Skipped while a save is already running, so two saves of the same file do not
                // overlap.
                savePlaylist();
            }
        }

        // if a cache sync task is running, shut it down
        if (cacheSyncTask != null)
        {
            // cancel(true) also interrupts the worker thread; the loop stops at its next
            // isCancelled check and onPostExecute does no redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // if bound or binding to the audio service, release it now
        if (audioBound || bindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // if bound to the cache service, release it now
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // unregister our audio state receiver and null it
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister our ringtone receiver and null it
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister our playlist receiver and null it
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again on next use.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private int toolbarSwatch;
    /**
     * Display rotation noted in onCreate; onPause compares against it.
     */
    private int initialRotation;

    /**
     * A swatch of -1 is ignored, keeping the last valid value.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int color)
    {
        if (swatch != -1)
        {
            this.toolbarSwatch = swatch;
        }
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Called when the user leaves by choice, such as pressing Home; playback stops unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !configChanging && audioService.isPlaying())
        {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio20784_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button; back or an
     * outside touch goes to cancelListener. The dialog is built and shown at once without being
     * kept.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the service and the list, stores its enum name under REPEAT_MODE for
     * loadRepeatMode, and shows the message when one is given. commit writes synchronously, so a
     * read right after sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The preferences file name must match the one loadRepeatMode reads the mode back from.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev230101.app214421.SoundBoardActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in track_title; the view is found
     * lazily because onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Looks up time_current lazily and ignores the call when the layout lacks it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before API 23 apps may write system settings without a grant, so true is returned; from API
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Records the pending operation, explains why, and on OK opens the system screen where the
     * user grants this package write-settings access; onActivityResult with REQUEST_WRITE_SETTINGS
     * continues. Cancel, another button or a dismissal clear the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the page for this one app rather than a
                                // list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev230101.app214421"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // fall through to default
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Selects the position in the list, then, if the adapter has an item there and the service is
     * connected, gives the service this list and starts playback at that index. Without a service
     * only the selection changes.
     */
    private void playTrack(int pos)
    {
        Intent serviceIntent;

        if (playlist != null)
        {
            // Selection is set even without a service, so the list still shows the choice.
            playlist.setSelectedIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter's item at pos serves only as a check that the position exists.
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        if (item != null && audioService != null)
        {
            // set the playlist on the media player service
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setNotificationVisible(false);

            // The TRACK_INDEX extra tells the service which position of the list it just received
            // to play.
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev230101.app214421.extra.TRACK_INDEX", pos);
            startService(serviceIntent);

            // The cached title view is dropped so setStatusText looks it up again.
            titleView = null;

            // if not bound to the audio service, bind now
            if (!audioBound)
            {
                // If the connection was lost, the play intent is reused to bind again, and
                // bindRequested lets onStop release it.
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount fails here, unlike CacheSyncTask's readability
     * check, which accepts it.
     */
    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * for ringtones a telephony device; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * answers through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int position, int soundType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item;

            if (playlist != null)
            {
                // An out-of-range position gives null and the could-not-get-item toast.
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    final Intent intent;

                    if (!item.mediaType.isLiveStream())
                    {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev230101.app214421.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder goes along because asset URIs in this list are relative
                            // to it, as the track info lookup also shows.
                            intent.putExtra("com.mivorio.dev230101.app214421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev230101.app214421.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names; any other value
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String soundTypeName(int soundType)
    {
        int resId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Yields "soundboard_event": the lowercased type name followed by "_event".
     */
    private static String getEventName()
    {
        String eventName = "Soundboard".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Ignores every broadcast unless the service plays this list. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and elapsed-time text, and ERROR shows the message in
     * the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The check comes before dispatch, so error messages from another list's playback do
            // not reach the status line here.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev230101.app214421.broadcast.STATE_CHANGED".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev230101.app214421.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra gives position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app214421.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev230101.app214421.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214421.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev230101.app214421.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded list replaces the activity's list,
     * keeps the stored repeat and shuffle modes, and goes to the service and the adapter; a loaded
     * one is also saved. NOT_LOADED starts an expansion from resources, and an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // should the service get the new playlist too?
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap and copied onto the new list, so the user's
                // settings survive the replacement.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager holds the loaded list statically; null leaves the current list in
                // place.
                Playlist newPlaylist = Audio20784_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the service's selection and resume state onto the
                    // new list when it describes the same playlist.
                    syncServicePlaylist(playlist);

                    // refresh the adapter
                    refreshList();

                    // now, save our play list to the app disk cache
                    savePlaylist();

                    // Because updateService was decided against the old list, a service that held
                    // the old list is moved to the new one even when syncServicePlaylist returned
                    // early.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the list from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // should the service get the new playlist too?
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio20784_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh the adapter
                    refreshList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The animation started by expandPlaylist stops here, or on an ERROR_EXPANDING
                // status.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Without a status name no action is taken.
                String statusName = intent.getStringExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.STATUS");

                if (statusName !=  null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it was playing. If
     * the service holds a list that differs from this activity's list, the hand-over happens only
     * when that list isSameAs newPlaylist, and then the selection moves to the playing item's
     * position in the new list. When the service holds any list, its resume state is copied onto
     * the new list first.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.verify();

                // is this description for the same playlist we have now?
                boolean samePlaylist = playlist == currentPlaylist;

                // Equality here is identity, or all ten compared fields equal through
                // ObjectUtils.equal; callers have just set playlist to newPlaylist.
                if (!samePlaylist && playlist != null)
                {
                    samePlaylist =
                            ObjectUtils.equal(currentPlaylist.sortMode, playlist.sortMode) &&
                                    ObjectUtils.equal(currentPlaylist.id, playlist.id) &&
                                    ObjectUtils.equal(currentPlaylist.title, playlist.title) &&
                                    ObjectUtils.equal(currentPlaylist.folder, playlist.folder) &&
                                    ObjectUtils.equal(currentPlaylist.shuffleMode, playlist.shuffleMode) &&
                                    ObjectUtils.equal(currentPlaylist.description, playlist.description) &&
                                    ObjectUtils.equal(currentPlaylist.repeatMode, playlist.repeatMode) &&
                                    ObjectUtils.equal(currentPlaylist.imageUrl, playlist.imageUrl) &&
                                    ObjectUtils.equal(currentPlaylist.items, playlist.items) &&
                                    ObjectUtils.equal(currentPlaylist.ownerClassName, playlist.ownerClassName);
                }

                // if not at our play list, see if we can adjust it
                if (!samePlaylist)
                {
                    // A service playing an unrelated list keeps it, and nothing is handed over.
                    if (!currentPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // keep the current index if its item matches the media player's item
                    int newIndex = currentPlaylist.getSelectedIndex();
                    // If the selected index of the service's list still holds the playing item,
                    // that same index is used in the new list.
                    boolean match =
                            (newIndex != -1) && AudioItem.matches(currentPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem());

                    // Otherwise the playing item is searched in the new list, first by equals,
                    // then by case-insensitive URI. With the player on "b.mp3" and new items
                    // "a.mp3" and "B.MP3", the URI pass picks index 1.
                    if (!match)
                    {
                        // look for the media player's item in our new list
                        newIndex = -1;
                        AudioItem mediaPlayerItem = audioService.getCurrentItem();

                        if (mediaPlayerItem != null)
                        {
                            // match by item
                            if (newPlaylist.items != null && mediaPlayerItem != null)
                            {
                                int i = 0;

                                for (int n = newPlaylist.items.size(); i < n; i++)
                                {
                                    if (mediaPlayerItem.equals(newPlaylist.items.get(i)))
                                    {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }

                            // no match, try to match by item file path
                            if (newIndex == -1)
                            {
                                String mediaPlayerItemPath = mediaPlayerItem.uri;

                                if (newPlaylist.items != null && mediaPlayerItemPath != null)
                                {
                                    int i = 0;

                                    for (int n = newPlaylist.items.size(); i < n; i++)
                                    {
                                        AudioItem playlistItem = newPlaylist.items.get(i);

                                        if (mediaPlayerItemPath
                                                .equalsIgnoreCase(playlistItem.uri))
                                        {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // select the matching index in the new list, if valid
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        // An index of -1, or one out of range, leaves the new list's selection
                        // unchanged.
                        newPlaylist.setSelectedIndex(newIndex);
                    }
                }

                // The service's resume state travels with the list it receives.
                newPlaylist.resumeState = audioService.getResumeState();
            }

            // update media player's current play list
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * True only when both service and list exist and the service's list isSameAs this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF; a stored name that is no RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev230101.app214421.SoundBoardActivity", MODE_PRIVATE);
        return settings != null ?
                Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The stored preference wins; the list, the service and OFF are consulted in that order only
     * when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // if not saved, try to get it from the playlist or service
        repeatMode = repeatMode != null ? repeatMode :
                playlist != null ? playlist.repeatMode :
                        audioService != null ? audioService.getRepeatMode() :
                                Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // if not set, try to get it from the playlist or service
        shuffleMode = shuffleMode != null ? shuffleMode :
                playlist != null ? playlist.shuffleMode :
                        audioService != null ? audioService.getShuffleMode() :
                                Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    /**
     * Asks the playlist manager to load Audio20784_playlist.json, passing period as the maximum
     * age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. A period of 86,400,000 stands for one day.
     */
    private void loadPlaylist(long period)
    {
        // create our intent that will load the playlist
        Intent serviceIntent = new Intent("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.action.LOAD", null, this, Audio20784_PlaylistManager.class);
        // Same file name as savePlaylist and expandPlaylist, so all three work on one stored copy.
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.FILENAME", "Audio20784_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.MAX_AGE_MILLISECS", period);
        startService(serviceIntent);
    }

    /**
     * The list reaches the manager through its static current playlist, set before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        // create our intent that will save the playlist
        Intent serviceIntent = new Intent("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.action.SAVE", null, this, Audio20784_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.FILENAME", "Audio20784_playlist.json");

        Audio20784_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Sets an unexpanded base list (id, sort mode, repeat and shuffle modes, owner class) as the
     * manager's current playlist, then asks the manager to build tracks from the four resource
     * arrays and report PLAYLIST_EXPANDED or ERROR. The intent uses the application context, and
     * the refresh animation starts at once.
     */
    private void expandPlaylist()
    {
        // create our intent that will expand the playlist
        Intent serviceIntent = new Intent("com.mivorio.dev230101.app214421.Audio20784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio20784_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        String folder = "Audio20784/playlist_0";

        builder.id = folder;
        builder.sortMode = Playlist.SortMode.MANUAL;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.ownerClassName = getClass().getName();

        // set an unexpanded play list as the base for expansion
        Audio20784_PlaylistManager.setCurrentPlaylist(builder.build());

        // put extras to indicate what we are doing
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20784_track_files);
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20784_track_titles);
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20784_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20784_track_types);
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.FILENAME", "Audio20784_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to store the expanded list itself;
        // PlaylistManagerReceiver's EXPANDED branch calls no savePlaylist.
        serviceIntent.putExtra("com.mivorio.dev230101.app214421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Installs the adapter on the first call or gives the existing one the current list, restores
     * the scroll position, then runs any pending autoplay if the service is connected. A pending
     * play starts only when the service is stopped, or paused on another list; the pending index
     * or flag is cleared either way, so a stale request does not play later.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its list.
        if (recyclerView.getAdapter() == null)
        {
            // create an adapter and set it for the RecyclerView
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist)); // set adapter
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // see if we were waiting for items to be loaded so we could play one
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playListIsSame = playlist.isSameAs(audioService.getPlaylist());

                // With the service paused on this same list, the autoplay index is dropped rather
                // than restarting that list.
                if (audioService.isStopped() || (audioService.isPaused() && !playListIsSame))
                {
                    playTrack(autoPlayTrackIndex);
                }

                // unset auto play index
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending autoplay there is nothing more to do.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playListIsSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playListIsSame))
                {
                    playTrack(0);
                }
            }

            // unset auto play flags
            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean startIt = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startIt = false;
        }

        startProgressWhenReady = startIt;
    }

    /**
     * Collapses the action view if present and clears the deferred start, so a later menu creation
     * does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Scrolls to the row index saved under listIndex in this activity's own preferences, or to row
     * 0 when none is saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; when no row is fully visible (NO_POSITION), 0 is stored.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            topIndex = topIndex != RecyclerView.NO_POSITION ? topIndex : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * On a background thread, for each playlist item the cache knows, sets or clears the cached
     * flag to match whether its file exists on readable storage, resets DOWNLOADED records whose
     * file is gone, and starts downloads for QUEUED items when online. With the audio service
     * connected it also marks stale PLAYING or STREAMING records STOPPED and writes the current
     * item's live state. It returns whether any record changed, and onPostExecute redraws the
     * list.
     */
    static final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reads this activity's fields directly from the worker
         * thread.
         */
        Audio20784 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                AudioItem nowItem;
                String extStoreState = Environment.getExternalStorageState();
                // A read-only mount still lets existence checks run, so it counts as readable
                // here.
                boolean canReadExtStorage =
                        Environment.MEDIA_MOUNTED.equals(extStoreState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStoreState);
                // Offline, QUEUED items stay queued.
                boolean isNetworkable = NetworkState.isConnected();
                boolean isPlayList = false;
                CacheItem.CacheStatus cacheStatus;
                boolean isThisItem;

                // With the audio service connected the loop also reconciles playback states;
                // without it only files and downloads are checked.
                if (activity.audioService != null)
                {
                    isPlayList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item comes from the service only when it plays this list.
                    nowItem = isPlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();

                    // sync app cache with external cache
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        boolean itemChanged = false;
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String audioItemUrl = audioItem.uri;

                            // The current item is matched after normalizing both URIs and ignoring
                            // case; a null URI never matches.
                            isThisItem = nowItem != null && audioItem.uri != null && nowItem.uri != null
                                    && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowItem.uri));

                            // Items the cache has no record for are not touched.
                            if (activity.cacheService.isItemLoaded(audioItemUrl))
                            {
                                CacheItem audioCacheItem = activity.cacheService.getItem(audioItemUrl);

                                // A record flagged cached whose file is missing, whose filename is
                                // empty, or whose storage is unreadable gets its flag cleared.
                                if (audioCacheItem.cached)
                                {
                                    boolean fileExists = canReadExtStorage && activity.cacheService != null &&
                                            // is there a filename
                                            audioCacheItem.filename != null &&
                                            audioCacheItem.filename.length() > 0 &&
                                            // does that file exist
                                            new File(activity.cacheService.getItemPath(audioItemUrl)).exists();

                                    if (!fileExists)
                                    {
                                        // file does not exist, update cache record
                                        activity.cacheService.setItemFlag(audioItemUrl, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (audioCacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED record not yet flagged cached gets the flag
                                    // when its file exists; otherwise its status drops back to
                                    // NONE. Either way the record counts as changed.
                                    boolean fileExists = canReadExtStorage && activity.cacheService != null &&
                                            // is there a filename
                                            audioCacheItem.filename != null &&
                                            audioCacheItem.filename.length() > 0 &&
                                            // does that file exist
                                            new File(activity.cacheService.getItemPath(audioItemUrl)).exists();

                                    if (fileExists)
                                    {
                                        // file checks out, just update cache info
                                        activity.cacheService.setItemFlag(audioItemUrl, true);
                                    }
                                    else
                                    {
                                        // file does not exist, reset its status
                                        activity.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheStatus.NONE);
                                    }

                                    itemChanged = true;
                                }

                                cacheStatus = audioCacheItem.status;

                                // if we can get the data and the item is queued, queue it for download
                                if (isNetworkable && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Only downloadable, non-live items are sent for download.
                                    if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                // an item shown as playing or streaming that isn't the current one is stopped
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isPlayList || !isThisItem))
                                {
                                    activity.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheStatus.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // The current item's record takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it as set above.
                            if (isPlayList && isThisItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemStatus(audioItemUrl,
                                            activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                                    itemChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheStatus.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }

                        // Any changed item makes the whole result true.
                        changed = changed || itemChanged;
                    }
                }
                else
                {
                    // The same file checks as above, without any playback-state handling.
                    int n = activity.playlist.size();

                    // sync app cache with external cache
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        boolean itemChanged = false;
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String audioItemUrl = audioItem.uri;

                            if (activity.cacheService.isItemLoaded(audioItemUrl))
                            {
                                CacheItem audioCacheItem = activity.cacheService.getItem(audioItemUrl);

                                if (audioCacheItem.cached)
                                {
                                    boolean fileExists = canReadExtStorage && activity.cacheService != null &&
                                            // is there a filename
                                            audioCacheItem.filename != null &&
                                            audioCacheItem.filename.length() > 0 &&
                                            // does that file exist
                                            new File(activity.cacheService.getItemPath(audioItemUrl)).exists();

                                    if (!fileExists)
                                    {
                                        // file does not exist, update cache record
                                        activity.cacheService.setItemFlag(audioItemUrl, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (audioCacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = canReadExtStorage && activity.cacheService != null &&
                                            // is there a filename
                                            audioCacheItem.filename != null &&
                                            audioCacheItem.filename.length() > 0 &&
                                            // does that file exist
                                            new File(activity.cacheService.getItemPath(audioItemUrl)).exists();

                                    if (fileExists)
                                    {
                                        // file checks out, just update cache info
                                        activity.cacheService.setItemFlag(audioItemUrl, true);
                                    }
                                    else
                                    {
                                        // file does not exist, reset its status
                                        activity.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheStatus.NONE);
                                    }

                                    itemChanged = true;
                                }
                            }
                        }

                        changed = changed || itemChanged;
                    }
                }
            }

            // Boxed because the untyped AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
            // nothing to clean up
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the
         * recycler view exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
