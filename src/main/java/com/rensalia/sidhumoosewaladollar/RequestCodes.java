/*
 * Thread-safe counter that gives each caller a distinct PendingIntent request code, starting at 1.
 */
package com.rensalia.sidhumoosewaladollar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code on each call.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
        return last.incrementAndGet();
    }
}
