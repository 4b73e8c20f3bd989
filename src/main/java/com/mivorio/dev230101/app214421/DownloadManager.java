package com.mivorio.dev230101.app214421;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP, reporting progress as it goes. This is the app's own
 * downloader, not android.app.DownloadManager.
 */
final class DownloadManager {

    interface ProgressCallback {
        /**
         * @return Size of the read buffer; asked after setTotalBytes
         */
        int getBufferSize();

        /**
         * Called after each buffer has been written.
         *
         * @param bytes Bytes written so far
         * @return True if the download has been cancelled
         */
        boolean onProgress(long bytes);

        /**
         * @param totalBytes Length the server announced, or -1 if it is unknown
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadManager() {
    }

    /**
     * Downloads uri into file. A failed or cancelled download leaves no file behind.
     *
     * @param uri URL to download
     * @param file File to write
     * @param acceptHeader Value of the Accept header, or null to send none
     * @param unacceptableMimeTypes Content types that are refused, or null
     * @param callback Progress callback, or null
     * @throws IOException if the server answers with an error status or a refused content type, or the transfer fails
     */
    static void download(String uri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if ((null != acceptHeader) && (acceptHeader.length() > 0)) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int status = connection.getResponseCode();
            if ((status < 200) || (status >= 300)) {
                throw new IOException("HTTP " + status
                        + ((null != connection.getResponseMessage()) ? " " + connection.getResponseMessage() : "")
                        + " for " + uri);
            }

            // The type is compared without its parameters, e.g. "text/html; charset=utf-8"
            String contentType = connection.getContentType();
            if ((null != contentType) && (null != unacceptableMimeTypes)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }

            long total = connection.getContentLength();
            int bufferSize = 64 * 1024;
            if (null != callback) {
                callback.setTotalBytes(total);
                bufferSize = callback.getBufferSize();
            }

            boolean cancelled = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[bufferSize];
                    long bytes = 0;
                    int count;
                    while (!cancelled && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        cancelled = (null != callback) && callback.onProgress(bytes);
                    }
                } finally {
                    out.close();
                }
                complete = !cancelled;
            } finally {
                // A cancelled or failed download leaves no partial file that could later pass for
                // a downloaded one.
                if (!complete) {
                    file.delete();
                }
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
