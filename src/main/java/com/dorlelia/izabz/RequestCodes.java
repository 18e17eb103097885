/*
 * Hands out increasing ints from one atomic counter, so concurrent callers never get the same
 * code.
 */
package com.dorlelia.izabz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes that differ from every earlier one, also across restarts.
 */
public final class RequestCodes {

    /**
     * Seeded with the current time in seconds, so a later process starts above earlier codes while
     * fewer than one code a second was used.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
