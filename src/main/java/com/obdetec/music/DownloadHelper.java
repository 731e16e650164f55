package com.obdetec.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file on the calling (worker) thread.
 */
public final class DownloadHelper {
    /**
     * FileDownloader's listener: it picks the reporting interval once the size is known, and its
     * onProgress returns true when the download should stop.
     */
    public interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private DownloadHelper() {
    }

    /**
     * The body goes to a ".part" file next to the target and is renamed only when complete, so a
     * file at the target path is always whole. The caller relies on that: it asks for no
     * overwrite, and an existing file then counts as downloaded. A stop requested through
     * onProgress deletes the partial file and returns normally; the caller knows it cancelled.
     */
    public static void downloadToFile(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(uri, acceptHeader);
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            String type = connection.getContentType();
            if(type != null && unacceptableMimeTypes != null) {
                int semicolon = type.indexOf(';');
                String mimeType = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
                for(String bad : unacceptableMimeTypes) {
                    if(bad != null && bad.trim().equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable content type: " + mimeType);
                }
            }

            // An unknown length (-1) is passed on as 0, which FileDownloader's notification shows
            // without a bar and its chunk size treats as small.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            listener.setTotalBytes(totalBytes);

            long progressBytes = 0;
            long nextReport = listener.getChunkSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if(progressBytes >= nextReport) {
                        if(listener.onProgress(progressBytes)) return;
                        nextReport = progressBytes + listener.getChunkSize();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if(totalBytes > 0 && progressBytes < totalBytes)
                throw new IOException("Download incomplete: " + progressBytes + " of " + totalBytes + " bytes");
            if(listener.onProgress(progressBytes)) return;

            if(!part.renameTo(file))
                throw new IOException("Unable to write " + file.getAbsolutePath());
            complete = true;
        } finally {
            connection.disconnect();
            if(!complete)
                part.delete();
        }
    }

    /**
     * HttpURLConnection follows redirects only within one protocol, and many audio hosts redirect
     * from http to https, so redirects are followed here. Timeouts keep a stalled server from
     * blocking the downloader's queue, since a cancel is only noticed between chunks.
     */
    private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for(int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if(acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            if(status >= 200 && status < 300)
                return connection;

            String location = connection.getHeaderField("Location");
            String message = connection.getResponseMessage();
            connection.disconnect();
            boolean redirect = status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
            if(redirect && location != null && redirects < MAX_REDIRECTS) {
                url = new URL(url, location);
                continue;
            }
            throw new IOException("HTTP " + status + (message != null ? " " + message : "") + ": " + url);
        }
    }
}
