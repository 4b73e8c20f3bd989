package com.mivorio.dev230101.app214421;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, executed with the stream uri. The page is
 * scheme://host:port/7.html of the stream's server.
 */
class ShoutcastTask extends TrackInfoTask
{
    interface Callback
    {
        void onShoutcastDataReady(String url, TrackMetadata metadata);

        void onShoutcastDataReadFailed(String url, Exception e);
    }

    private static final int TIMEOUT = 8000; // ms

    private final Callback callback;

    ShoutcastTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackMetadata read(Object source) throws Exception
    {
        URL stream = new URL((String) source);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection) page.openConnection();

        try
        {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Shoutcast servers answer 7.html only to a browser; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " for " + page);
            }

            InputStream in = connection.getInputStream();

            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }

                return parse(out.toString("UTF-8"));
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The text inside the body tags (or the whole page without them) is "current listeners,
     * stream status, peak listeners, max listeners, unique listeners, bitrate, song title". The
     * title is the rest of the text, commas included. Fewer fields or a number that doesn't parse
     * throw IOException.
     */
    static TrackMetadata parse(String html) throws IOException
    {
        String body = html;
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");

        if (start != -1)
        {
            start = lower.indexOf('>', start) + 1;

            int end = lower.indexOf("</body", start);

            body = (start == 0) ? "" : html.substring(start, end != -1 ? end : html.length());
        }

        String[] fields = body.trim().split(",", 7);

        if (fields.length < 7)
        {
            throw new IOException("Bad Shoutcast status: " + body);
        }

        int[] numbers = new int[6];

        for (int i = 0; i < numbers.length; i++)
        {
            try
            {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            catch (NumberFormatException e)
            {
                throw new IOException("Bad Shoutcast status: " + body, e);
            }
        }

        return new TrackMetadata(fields[6].trim(), numbers[0], numbers[1], numbers[2], numbers[3],
                numbers[4], numbers[5]);
    }

    @Override
    void onReady(String path, TrackMetadata metadata)
    {
        callback.onShoutcastDataReady(path, metadata);
    }

    @Override
    void onFailed(String path, Exception e)
    {
        callback.onShoutcastDataReadFailed(path, e);
    }
}
