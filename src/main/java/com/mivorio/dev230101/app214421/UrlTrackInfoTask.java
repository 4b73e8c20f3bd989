package com.mivorio.dev230101.app214421;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title of a remote file, executed with its url.
 */
class UrlTrackInfoTask extends TrackInfoTask
{
    private final Callback callback;

    UrlTrackInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackMetadata read(Object source) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            retriever.setDataSource((String) source, new HashMap<String, String>());
        }
        catch (RuntimeException e)
        {
            retriever.release();
            throw e;
        }

        return readTitle(retriever);
    }

    @Override
    void onReady(String path, TrackMetadata metadata)
    {
        callback.onMetadataReady(metadata);
    }

    @Override
    void onFailed(String path, Exception e)
    {
        callback.onReadFailed(path, e);
    }
}
