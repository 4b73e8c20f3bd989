package com.mivorio.dev230101.app214421;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, different on each call so no pending intent replaces
 * another.
 */
final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return lastCode.incrementAndGet();
    }
}
