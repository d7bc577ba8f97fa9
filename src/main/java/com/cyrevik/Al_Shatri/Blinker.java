package com.cyrevik.Al_Shatri;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delayMillis on the main thread while running is set; the owner posts task
 * to start it and removes it to stop.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500;
    public boolean running;
    public final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
