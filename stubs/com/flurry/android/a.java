// Stand-in for the Flurry analytics SDK entry class com.flurry.android.a (names as the shrunk SDK
// has them). Nothing is sent anywhere: the calls keep what they are handed.
package com.flurry.android;

import android.content.Context;

public class a {
    /** A listener the SDK tells when a session starts. */
    public interface Listener {
        void onSessionStarted();
    }

    /** Settings handed to the SDK's init call. */
    public static class a_2 {
        /** The listener to register. */
        public static Listener a;
        /** Logging on. */
        public boolean b;
        /** Log level. */
        public int c = 5;
        /** Milliseconds a session continues in the background. */
        public long d = 10000;
        /** Report uncaught exceptions. */
        public boolean e = true;
        /** Pulse on. */
        public boolean f;
        /** Count background sessions. */
        public boolean g = true;
        /** Performance metrics flags. */
        public int h = 1;
    }

    static String version;
    static Listener listener;
    static String apiKey;
    static Context context;

    /** Sets the app version the SDK reports. */
    public static void a(String versionName) {
        version = versionName;
    }

    /** Initialises the SDK for the given API key. */
    public static void a(Listener l, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureExceptions, boolean pulseEnabled, boolean backgroundSessions,
            int performanceMetrics, Context ctx, String key) {
        listener = l;
        context = ctx;
        apiKey = key;
    }
}
