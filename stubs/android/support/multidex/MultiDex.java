// Stand-in for android.support.multidex.MultiDex (support library). The app runs from one class
// path on this host, so there is no secondary dex to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
