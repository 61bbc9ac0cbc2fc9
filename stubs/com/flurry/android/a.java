// Stand-in for the analytics SDK's entry class com.flurry.android.a, under the short names the app
// calls. Nothing is sent anywhere: the calls keep what they are handed.
package com.flurry.android;

import android.content.Context;

public class a {
    /** The listener type the app hands to the SDK. */
    public interface Listener {
        void onSessionStarted();
    }

    /** Settings handed to the SDK's init call; the app sets b and c, the others keep their defaults. */
    public static class a_2 {
        public static Listener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }

    static String version;
    static Listener listener;
    static Context context;
    static String apiKey;

    public static void a(String versionName) {
        version = versionName;
    }

    public static void a(Listener l, boolean b, int c, long d, boolean e, boolean f, boolean g, int h,
            Context ctx, String key) {
        listener = l;
        context = ctx;
        apiKey = key;
    }
}
