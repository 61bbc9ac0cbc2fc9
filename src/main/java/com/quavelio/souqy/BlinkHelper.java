package com.quavelio.souqy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a steady interval between start() and stop().
 */
public class BlinkHelper {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable target;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            target.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable target) {
        this.target = target;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
