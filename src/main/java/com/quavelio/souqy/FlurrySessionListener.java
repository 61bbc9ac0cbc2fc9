package com.quavelio.souqy;

import android.util.Log;

/**
 * The listener the app hands to the analytics SDK; it only logs that a session started.
 */
class FlurrySessionListener implements com.flurry.android.a.Listener {
    @Override
    public void onSessionStarted() {
        Log.d("Flurry", "Analytics session started");
    }
}
