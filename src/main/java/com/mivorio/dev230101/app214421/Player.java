package com.mivorio.dev230101.app214421;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of one sound, with what the service needs to know about it: whether it is
 * prepared, whether it streams from the network, and whether its start has been announced.
 */
class Player implements MediaPlayer.OnPreparedListener {
    final AudioItem item;
    final boolean streaming;
    boolean prepared;
    boolean announced;
    private final MediaPlayer mediaPlayer;
    private final MediaPlayer.OnPreparedListener listener;

    Player(MediaPlayer mediaPlayer, AudioItem item, boolean streaming, MediaPlayer.OnPreparedListener listener) {
        this.mediaPlayer = mediaPlayer;
        this.item = item;
        this.streaming = streaming;
        this.listener = listener;
        mediaPlayer.setOnPreparedListener(this);
    }

    // Marks the player prepared before the service hears of it, so the service can start it.
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        listener.onPrepared(mp);
    }

    // A live stream cannot seek, nor can a player that is not prepared yet.
    boolean canPerform(PlaybackCommand command) {
        if (command == PlaybackCommand.SeekCommand.SEEK_TO) {
            return prepared && (item.mediaType == null || !item.mediaType.isLiveStream());
        }
        return false;
    }

    void seekTo(int ms) {
        if (canPerform(PlaybackCommand.SeekCommand.SEEK_TO)) {
            mediaPlayer.seekTo(ms);
        }
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
