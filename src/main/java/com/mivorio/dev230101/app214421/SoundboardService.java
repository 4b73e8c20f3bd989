/*
 * A playback service built on AudioService that turns action-string intents into playback calls,
 * keeps a notification updated and manages audio focus. onStartCommand is the single dispatch
 * point: intents from the system and the becoming-noisy receiver both pass through it. The
 * receiver is registered on the application context in onCreate and removed from that same context
 * in onDestroy. Audio focus is requested and abandoned through audioFocusHelper, and focusState
 * changes only when the helper reports success; on Android O and later one lazily built
 * AudioFocusRequest is shared by both calls.
 */
package com.mivorio.dev230101.app214421;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;
    // Pauses playback when the audio output is about to become noisy.
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed straight to this instance's onStartCommand rather than sent
                // through the system, so the pause runs synchronously inside the receiver
                // callback.
                Intent pauseIntent = new Intent("com.mivorio.dev230101.app214421.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev230101.app214421.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Exceptions are swallowed so that a failed registration does not stop the service from
        // being created.
        try {
            getApplicationContext().registerReceiver(this.becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If registration in onCreate failed, unregisterReceiver throws
            // IllegalArgumentException, which the catch absorbs so destruction still completes.
            getApplicationContext().unregisterReceiver(this.becomingNoisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // For a title "Bell" the notification text becomes "Bell (" followed by the localized
        // playing label and ")".
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshControls();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // A null intent or an intent without an action dispatches nothing, and an unknown action
        // also falls through every branch.
        if (!(intent == null || (action = intent.getAction()) == null)) {
            if ("com.mivorio.dev230101.app214421.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.mivorio.dev230101.app214421.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev230101.app214421.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev230101.app214421.soundboard.action.PREVIOUS".equals(action)) {
                previous();
            } else if ("com.mivorio.dev230101.app214421.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev230101.app214421.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev230101.app214421.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev230101.app214421.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev230101.app214421.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        
        // After the process is killed, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    // Restarts the current sound from the beginning when it is already playing.
    @Override
    final void handlePlay(Intent intent) {
        // All three checks must pass before seeking. Example: playing at 5 s with a seekable
        // player, play again, seek to 0, then super.handlePlay runs. super.handlePlay runs in
        // every case.
        if (this.playbackState == AudioService.PlaybackState.Playing && this.player != null && this.player.canPerform(PlaybackCommand.SeekCommand.SEEK_TO)) {
            this.player.seekTo(0);
        }
        super.handlePlay(intent);
    }

    @Override
    final int getNotificationId() {
        // A fixed id means each update replaces the same notification instead of adding a new one.
        return 1;
    }

    @Override
    final int getNotificationImportance() {
        // Low importance, so the notification makes no sound.
        return NotificationManager.IMPORTANCE_LOW;
    }

    /**
     * These action getters return the same strings onStartCommand compares against, so intents
     * built from them route back to the matching branch.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev230101.app214421.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev230101.app214421.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev230101.app214421.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev230101.app214421.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev230101.app214421.soundboard.action.PREVIOUS";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev230101.app214421.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached so that requestFocus and abandonFocus receive the same request
        // object; on O and later focus is abandoned by that request.
        if (this.audioFocusRequest == null) {
            // willPauseWhenDucked makes the system notify the listener instead of lowering the
            // volume itself, and delayed gain lets a request be granted later.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
        }
        return this.audioFocusRequest;
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    final void giveUpAudioFocus() {
        // On O and later focus goes through the cached request, and below that through the
        // helper's stream-based calls; if abandoning fails, focusState stays FOCUSED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState == AudioService.FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.NO_FOCUS;
            }
        } else if (this.focusState == AudioService.FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
            this.focusState = AudioService.FocusState.NO_FOCUS;
        }
    }

    @Override
    final void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A request is skipped while already FOCUSED, and the state becomes FOCUSED only when
            // the helper reports that the request was granted.
            if (this.focusState != AudioService.FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.FOCUSED;
            }
        } else if (this.focusState != AudioService.FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.focusState = AudioService.FocusState.FOCUSED;
        }
    }

    /**
     * These status and playback hooks take no action in this service, so the base class's calls to
     * them have no further effect here.
     */
    @Override
    protected final void onStatusChanged(String state) {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onTrackChanged(String uri, long duration) {
    }
}
