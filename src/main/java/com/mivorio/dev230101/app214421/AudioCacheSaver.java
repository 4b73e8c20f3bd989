package com.mivorio.dev230101.app214421;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService holds for FILENAME to that file in the app's private
 * files, as JSON, and broadcasts the result. It is started with startForegroundService, so it
 * runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Set when the service is destroyed while a save runs on the worker thread
     */
    private volatile boolean mCancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, createNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mCancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (null == cache) {
            broadcast("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        if (mCancelled) {
            broadcast("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        try {
            writeCache(this, filename, cache);
            broadcast("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    /**
     * Writes a map to a cache file that AudioCacheLoader reads. Writes are serialized, so the
     * saver and the updater never write a file at the same time.
     *
     * @param context Context whose private files hold the file
     * @param filename Name of the file
     * @param cache Map to write
     */
    static synchronized void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        byte[] json = cache.toJson().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json);
        } finally {
            out.close();
        }
    }

    /**
     * Builds the notification that a cache service started in the foreground shows, creating
     * its channel first where channels exist.
     *
     * @param service Service that shows the notification
     * @param title String resource of the notification's title
     */
    static Notification createNotification(Service service, int title) {
        // Same channel as AudioCacheService's download notification
        String channelId = "audio_cache";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(service, channelId)
                .setContentTitle(service.getString(title))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(intent);
    }
}
