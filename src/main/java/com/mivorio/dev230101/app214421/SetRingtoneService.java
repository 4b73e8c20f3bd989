/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the extras,
 * addSound picks the folder with directoryFor, opens the source with openSound and writes it with
 * copy, and the resulting media store uri becomes the default. Each handled intent ends in one
 * local broadcast, and a failure at any step is only logged.
 */
package com.mivorio.dev230101.app214421;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the system's ringtone, notification sound or alarm sound. The sound is copied to
 * the shared folder for that kind of sound, added to the media store as that kind, and made the
 * default. The result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    public static final String AUDIO_ITEM = "com.mivorio.dev230101.app214421.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev230101.app214421.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev230101.app214421.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.mivorio.dev230101.app214421.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev230101.app214421.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only a run that reaches the end of the try replaces this, so any exception leaves the
        // broadcast as ERROR.
        String action = ERROR;

        try
        {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // The one int chooses the folder, the media store flag and the default slot that is
            // replaced; without the extra the ringtone is set.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // Checked before anything is opened or inserted, so a bad request leaves no file or
            // media store entry behind.
            if (item == null || item.uri == null || item.uri.length() == 0)
            {
                throw new IOException("No sound to set");
            }

            Uri soundUri = addSound(item, folder, type);

            // If this throws, the sound already copied and added stays in the media store while
            // ERROR is broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            action = RINGTONE_SET;
        }
        catch (Exception e)
        {
            // The user is not told here; whoever receives the ERROR broadcast has to react.
            MivorioApp.handleAndLogErrorFromThread(e);
        }

        Intent result = new Intent(action);
        // Every category on the intent must appear in a receiver's filter, so receivers must
        // register with CATEGORY_DEFAULT to hear either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the sound into the shared folder for its type, under the uri's last name, and adds
     * it to the media store as that kind of sound only. From Android 10 the media store creates the
     * file in that folder and the sound is written through it; before, the file is written
     * directly and its path is added.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory = directoryFor(type);
        // For example a uri ending in "bells/chime.mp3" gives "chime.mp3"; a null or empty segment
        // gives "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        name = name != null && name.length() > 0 ? name : "sound";

        // Encoding first keeps characters such as spaces from stopping the extension lookup: "my
        // chime.mp3" still yields "mp3" and so "audio/mpeg".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of the three flags is true; a type other than the three known ones sets
        // none, while directoryFor still files it under ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Opened before either branch so the finally below closes it on every path; if opening
        // fails nothing is inserted.
        InputStream in = openSound(item, folder);
        Uri soundUri;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The entry is hidden while pending and only cleared once the copy has finished.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                soundUri = getContentResolver().insert(contentUri, values);

                if (soundUri == null)
                {
                    throw new IOException("Cannot add " + name + " to the media store");
                }

                // openOutputStream may return null; copy turns that into an IOException.
                copy(in, getContentResolver().openOutputStream(soundUri));

                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(soundUri, done, null, null);
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);

                if (!dir.isDirectory() && !dir.mkdirs())
                {
                    throw new IOException("Cannot create " + dir);
                }

                // A sound with the same name overwrites the earlier copy in that folder.
                File file = new File(dir, name);
                String path = file.getAbsolutePath();

                copy(in, new FileOutputStream(file));

                values.put(MediaStore.MediaColumns.DATA, path);
                // Read after the copy, so the size is that of the bytes just written.
                values.put(MediaStore.MediaColumns.SIZE, file.length());

                // the file was just replaced, so an older entry for it goes
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

                soundUri = getContentResolver().insert(contentUri, values);

                if (soundUri == null)
                {
                    throw new IOException("Cannot add " + path + " to the media store");
                }
            }
        }
        finally
        {
            // Only the input is closed here; copy closes the output itself.
            in.close();
        }

        return soundUri;
    }

    /**
     * The asset (folder + "/" + uri), else the downloaded file, else the remote file.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // For example folder "birds" and uri "robin.mp3" open the asset "birds/robin.mp3";
            // without a folder the uri is the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }

        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

        if (cache != null && cache.isCached(item.uri))
        {
            return new FileInputStream(cache.getPath(item.uri));
        }

        // A remote sound is read straight from the network and is not added to the cache.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        if (out == null)
        {
            throw new IOException("Cannot write the sound");
        }

        try
        {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // Closed even when a read or write fails; the input stays the caller's to close.
            out.close();
        }
    }

    private static String directoryFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            // Any type other than notification or alarm lands in the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
