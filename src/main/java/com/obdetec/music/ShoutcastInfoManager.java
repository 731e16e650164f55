package com.obdetec.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the statistics page of a SHOUTcast v1 stream. The call is blocking; callers run it on a
 * worker thread.
 */
public final class ShoutcastInfoManager
{
    // Failure codes passed to onError; the screen tests for the literal values.
    private static final int ERROR_NOT_STATS = -1;
    private static final int ERROR_IO = -2;
    private static final int ERROR_HTTP = -3;

    public interface ResultCallback
    {
        void onResult(ShoutcastInfo result);

        /**
         * errorCode -1: the answer was not a statistics line, result holds it. -3: the server
         * answered with an HTTP error, result holds its text (or null). -2: the request failed,
         * result holds the exception message.
         */
        void onError(String result, int errorCode);
    }

    private ShoutcastInfoManager()
    {
    }

    /** Fetches "streamUrl/7.html" and reports exactly once to callback. */
    public static void fetch(String streamUrl, ResultCallback callback)
    {
        String base = streamUrl.endsWith("/") ? streamUrl.substring(0, streamUrl.length() - 1) : streamUrl;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(base + "/7.html").openConnection();
            // A v1 server answers anything that does not look like a browser with the audio
            // stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Bounded so a silent server cannot keep the progress dialog up forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
            {
                InputStream error = connection.getErrorStream();
                callback.onError(error != null ? readText(error) : null, ERROR_HTTP);
                return;
            }

            String text = readText(connection.getInputStream());
            ShoutcastInfo info = ShoutcastInfo.parse(text);
            if (info != null)
                callback.onResult(info);
            else
                callback.onError(text, ERROR_NOT_STATS);
        }
        catch (IOException ex)
        {
            callback.onError(ex.getMessage(), ERROR_IO);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }
}
