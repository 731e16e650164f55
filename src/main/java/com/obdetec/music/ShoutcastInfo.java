package com.obdetec.music;

import java.util.Locale;

/**
 * The statistics a SHOUTcast v1 server publishes at /7.html. Its body is one line:
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle", for
 * example "3,1,7,32,5,128,Artist - Song, Live". A nonzero status means the source is online.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    public String songTitle;

    /** The one shared "no information" value; the screen tests for it by identity. */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getCurrentSong()
    {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Parses a 7.html response. The text between <body> and </body> is used when present, the
     * whole text otherwise. Returns null when it is not a statistics line, for example when the
     * server answered with an ordinary HTML page.
     */
    public static ShoutcastInfo parse(String html)
    {
        if (html == null)
            return null;
        String text = html;
        String lower = html.toLowerCase(Locale.ROOT);
        int bodyStart = lower.indexOf("<body>");
        if (bodyStart >= 0)
        {
            int bodyEnd = lower.indexOf("</body>", bodyStart);
            text = bodyEnd >= 0 ? html.substring(bodyStart + 6, bodyEnd) : html.substring(bodyStart + 6);
        }

        // The song title may itself contain commas, so only the first six commas separate fields.
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }
}
