package com.quavelio.souqy;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Cache settings, read from the app's default shared preferences (both on unless set to false),
 * and whether external storage can hold the cache.
 */
public class CachePrefs
{
    static final String KEY_CACHE_ENABLED = "com.quavelio.souqy.pref.CACHE_ENABLED";
    static final String KEY_DOWNLOAD_QUEUED_ENABLED = "com.quavelio.souqy.pref.DOWNLOAD_QUEUED_ENABLED";

    private static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }

    public static boolean isCacheEnabled()
    {
        return prefs().getBoolean(KEY_CACHE_ENABLED, true);
    }

    /**
     * Whether entries left QUEUED start their download again.
     */
    public static boolean isDownloadQueuedEnabled()
    {
        return prefs().getBoolean(KEY_DOWNLOAD_QUEUED_ENABLED, true);
    }

    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
