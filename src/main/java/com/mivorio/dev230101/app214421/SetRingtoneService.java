package com.mivorio.dev230101.app214421;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        String action = ERROR;

        try
        {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            if (item == null || item.uri == null || item.uri.length() == 0)
            {
                throw new IOException("No sound to set");
            }

            File file = copySound(item, folder, type);
            Uri soundUri = addToMediaStore(file, item, type);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            action = RINGTONE_SET;
        }
        catch (Exception e)
        {
            MivorioApp.handleAndLogErrorFromThread(e);
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the asset (folder + "/" + uri), else the downloaded file, else the remote file, into
     * the shared folder for the sound type, under the uri's last name.
     */
    private File copySound(AudioItem item, String folder, int type) throws IOException
    {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));

        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Cannot create " + directory);
        }

        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(directory, name != null && name.length() > 0 ? name : "sound");

        InputStream in;

        if (item.isAsset())
        {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;

            in = getAssets().open(path);
        }
        else
        {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

            if (cache != null && cache.isCached(item.uri))
            {
                in = new FileInputStream(cache.getPath(item.uri));
            }
            else
            {
                in = new URL(item.uri).openStream();
            }
        }

        try
        {
            OutputStream out = new FileOutputStream(file);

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
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        return file;
    }

    /**
     * Adds the file to the media store as the given kind of sound only. An older entry for the
     * same path is removed first, since the file was just replaced.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        Uri soundUri = getContentResolver().insert(contentUri, values);

        if (soundUri == null)
        {
            throw new IOException("Cannot add " + path + " to the media store");
        }

        return soundUri;
    }

    private static String directoryFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
