package com.obdetec.music;

/**
 * Fetches the statistics of a live stream for the track info dialog. Any failure reports
 * ShoutcastInfo.empty(), so the dialog still opens, filled from the item alone.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    public interface Listener
    {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uri)
    {
        // fetch reports synchronously on this thread, so a local holder is enough.
        final ShoutcastInfo[] result = new ShoutcastInfo[1];
        ShoutcastInfoManager.fetch(uri[0], new ShoutcastInfoManager.ResultCallback()
        {
            @Override
            public void onResult(ShoutcastInfo info)
            {
                result[0] = info;
            }

            @Override
            public void onError(String text, int errorCode)
            {
                // Left null: every kind of failure ends in the empty info.
            }
        });
        return result[0];
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        listener.onShoutcastInfo(info != null ? info : ShoutcastInfo.empty());
    }
}
