package com.obdetec.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents for different tracks are never merged.
 */
final class RequestCodes
{
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return next.getAndIncrement();
    }
}
