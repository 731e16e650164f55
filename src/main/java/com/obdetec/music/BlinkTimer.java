package com.obdetec.music;

import android.os.Handler;

/**
 * Runs a tick again and again while running, to make the paused time blink. The screen posts the
 * first tick and clears running when it stops the timer.
 */
final class BlinkTimer
{
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable tick)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                tick.run();
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
