package com.mivorio.dev230101.app214421;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of one source (an AssetFileDescriptor or a uri String, the first execute
 * parameter) on a worker thread. The result or the failure is reported from onPostExecute, on the
 * main thread. A cancelled task reports nothing.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, TrackMetadata>
{
    interface Callback
    {
        void onMetadataReady(TrackMetadata metadata);

        void onReadFailed(String path, Exception e);
    }

    private String path;
    private Exception error;

    /**
     * Runs on the worker thread. Any exception is reported as the failure.
     */
    abstract TrackMetadata read(Object source) throws Exception;

    abstract void onReady(String path, TrackMetadata metadata);

    abstract void onFailed(String path, Exception e);

    @Override
    protected TrackMetadata doInBackground(Object... params)
    {
        Object source = (params != null && params.length > 0) ? params[0] : null;

        path = String.valueOf(source);

        try
        {
            return read(source);
        }
        catch (Exception e)
        {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        if (error != null)
        {
            onFailed(path, error);
        }
        else
        {
            onReady(path, metadata);
        }
    }

    /**
     * The retriever's title as the song title, or TrackMetadata.empty() when there is none. The
     * retriever is released.
     */
    static TrackMetadata readTitle(MediaMetadataRetriever retriever)
    {
        try
        {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

            if (title == null || title.trim().length() == 0)
            {
                return TrackMetadata.empty();
            }

            return new TrackMetadata(title.trim(), 0, 0, 0, 0, 0, 0);
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
