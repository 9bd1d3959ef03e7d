/*
 * Repeats a task on the main looper every 500 ms. start() queues the first run one period later,
 * each run then queues the next, and stop() removes the pending run.
 */
package com.rensalia.sidhumoosewaladollar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started.
 */
public class Blinker {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing any pending run first keeps a second start() from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
