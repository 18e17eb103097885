/*
 * Repeats a task on the main looper: callers set running and post runnable, and the wrapper
 * re-posts itself after each run until stop.
 */
package com.dorlelia.izabz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every {@link #interval} ms while {@link #running}, starting once
 * {@link #runnable} is posted to {@link #handler}.
 */
public class Blinker {

    public boolean running;
    public long interval = 500L;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked before every run, so clearing running alone also ends the cycle at the
                // next tick.
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
