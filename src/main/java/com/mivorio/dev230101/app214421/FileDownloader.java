/*
 * Downloads files on an IntentService worker thread and reports each stage as a local broadcast
 * that carries the request's extras plus FROM_URI. onHandleIntent reads the request, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and announces DOWNLOADING. It then
 * calls DownloadManager.download with a DownloadProgressListener that sends PROGRESS broadcasts,
 * and a DOWNLOADED, CANCELLED or ERROR broadcast follows. Cancel intents are handled in
 * onStartCommand, which sets the volatile flags shared with the worker thread and the listener.
 * broadcastManager is set in onCreate, and every broadcast path depends on it.
 */
package com.mivorio.dev230101.app214421;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  
  /**
   * Set in onCreate and used by every broadcast, including those sent from the listener.
   */
  LocalBroadcastManager broadcastManager;
  
  /**
   * Written by onStartCommand and onDestroy and read by onHandleIntent on the worker thread, so it
   * is volatile. Nothing sets it back to false.
   */
  private volatile boolean cancelled;

  /**
   * URI of the request being handled; onStartCommand compares cancel requests against it.
   */
  private volatile String fromUri;
  
  /**
   * Listener of the current download, replaced for each download. The cancel paths flag it so
   * DownloadManager can learn of the cancellation through onProgress.
   */
  volatile DownloadProgressListener progressListener;
  
  /**
   * TIMESTAMP extra of the current request, or 0 when it is absent, which turns off the age check
   * in onStartCommand.
   */
  private volatile long timestamp;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the target file, or null when an argument is null or an IOException was turned into an
   * ERROR broadcast. The IllegalArgumentException for an unknown filename is not caught here.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
    File file = null;
    if (fromUri != null && toPath != null) {
      file = new File(toPath);
      if (file.isDirectory()) {
        // A directory target gets the file name guessed from the URI and placed inside that
        // directory.
        String filename = URLUtil.guessFileName(fromUri, null, null);
        if (filename == null)
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        file = new File(file, filename);
      }
      // An existing file is returned with no download and no DOWNLOADING broadcast, and the caller
      // then reports it as DOWNLOADED.
      if (!overwrite && file.exists())
        return file;
      // Keep Wi-Fi awake while the download runs
      WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
      try {
        if (wl != null) {
          // Without reference counting, the single release in finally frees the lock however many
          // acquires happened.
          wl.setReferenceCounted(false);
          try {
            wl.acquire();
          }
          catch (UnsupportedOperationException e) {
            // A lock that cannot be acquired is only logged, and the download goes ahead without
            // it.
            e.printStackTrace();
          }
        }
        final String path = file.getAbsolutePath();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
          intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
        // Assigned before the download starts, so a cancel that arrives meanwhile can flag this
        // listener.
        progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
        DownloadManager.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
        return file;
      }
      catch (IOException e) {
        e.printStackTrace();
        broadcastError(fromUri, e.getMessage(), originalIntent);
      }
      finally {
        // The finally block runs on the successful return too, so the lock never outlives the
        // call.
        if (wl != null && wl.isHeld())
          wl.release();
      }
    }
    return null;
  }
  
  /**
   * Called from onStartCommand and again from onHandleIntent when the finished download sees the
   * flag. One cancel during a download therefore gives two CANCELLED broadcasts.
   */
  private void broadcastCancelled(String fromUri, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // A cancel request may come without any extras
    if (originalIntent != null && originalIntent.getExtras() != null)
      intent.putExtras(originalIntent.getExtras());
    intent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * ERROR_MESSAGE comes from the exception message or a string resource, together with the
   * request's extras.
   */
  private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null)
      intent.putExtras(originalIntent.getExtras());
    intent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev230101.app214421.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flagging the listener as well lets a download still running learn of the cancellation
    // through onProgress.
    cancelled = true;
    if (progressListener != null)
      progressListener.cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel request was handled in onStartCommand; its queued copy has nothing left to do.
    if ("com.mivorio.dev230101.app214421.FileDownloader.action.CANCEL".equals(intent.getAction()))
      return;
    // Stored in fields so that onStartCommand, on another thread, can match cancel requests to
    // this download.
    fromUri = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.mivorio.dev230101.app214421.extra.TIMESTAMP", 0);
    String toPath = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app214421.extra.UNACCEPTABLE_MIME_TYPES");
    // OVERWRITE defaults to true, so an existing file is replaced unless the request says
    // otherwise.
    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.OVERWRITE", true);
    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Cancellation wins even when a file came back. A null file without cancellation means an
    // ERROR broadcast was already sent.
    if (cancelled)
      broadcastCancelled(fromUri, intent);
    else if (file != null) {
      Intent i = new Intent();
      i.setAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.DOWNLOADED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null)
        i.putExtras(intent.getExtras());
      i.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", fromUri);
      i.putExtra("com.mivorio.dev230101.app214421.extra.TO_PATH", file.getAbsolutePath());
      broadcastManager.sendBroadcast(i);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals("com.mivorio.dev230101.app214421.FileDownloader.action.CANCEL")) {
        String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.mivorio.dev230101.app214421.extra.TIMESTAMP", 0);
        // A cancel request older than the running download is ignored
        boolean validTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
        // && binds tighter than ||, so a cancel without FROM_URI stops whatever is running
        // regardless of timestamp. Otherwise the URI must be non-empty, equal the current one and
        // pass the age check.
        if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp) {
          cancelled = true;
          if (progressListener != null)
            progressListener.cancelled = true;
          // Reports the running download's URI, since the request's URI may be null.
          broadcastCancelled(this.fromUri, intent);
          stopSelf();
        }
      }
    }
    // Cancel intents are passed on too, so they are queued for onHandleIntent, which skips them.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Callback for one download: DownloadManager supplies the total size and the progress, and
   * onProgress returns the cancel flag.
   */
  final class DownloadProgressListener implements DownloadManager.ProgressCallback {
    volatile boolean cancelled;
    private String fromUri;
    private Intent intent;
    private long totalBytes;

    DownloadProgressListener(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    @Override
    public final int getBufferSize() {
      // Uses 5% of the total, but at least 2 MiB. For 100 MiB, 0.05 × 104857600 = 5242880 bytes;
      // for 10 MiB, 524288 falls below the floor, so 2097152 is used, as it is before
      // setTotalBytes.
      return Math.max(2 * 1024 * 1024, (int)(0.05 * totalBytes));
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      if (!cancelled) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
          i.putExtras(intent.getExtras());
        i.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev230101.app214421.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("com.mivorio.dev230101.app214421.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(i);
      }
      // Returns true once cancelled, even though no PROGRESS broadcast is then sent.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }
  }
}
