/*
 * Reads an asset's title metadata and reports the outcome through a callback. read takes an
 * AssetFileDescriptor, points a MediaMetadataRetriever at its byte range and returns readTitle's
 * result, closing the descriptor on every path; onReady and onFailed forward results to the
 * callback.
 */
package com.mivorio.dev230101.app214421;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title, executed with the asset's AssetFileDescriptor, which it closes.
 */
class AssetTrackInfoTask extends TrackInfoTask
{
    private final Callback callback;

    AssetTrackInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackMetadata read(Object source) throws Exception
    {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;

        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try
            {
                // The offset and length limit reading to the asset's own slice of the file behind
                // the descriptor.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            catch (RuntimeException e)
            {
                // A failed setDataSource never reaches readTitle, so the retriever is released
                // here before rethrowing.
                retriever.release();
                throw e;
            }

            return readTitle(retriever);
        }
        finally
        {
            try
            {
                // Runs after readTitle returns or anything throws, so the descriptor is closed
                // either way.
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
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
