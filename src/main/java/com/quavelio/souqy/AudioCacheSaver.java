/*
 * The write half of AudioCacheLoader. It flattens the AudioCacheMap from the intent with
 * writeToParcel, marshalls the Parcel to bytes and only then opens the named file, so a failure
 * while flattening leaves the old file untouched. Each request ends in one broadcast.
 */
package com.quavelio.souqy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map (extra AUDIO_CACHE) to a file in the app's files directory
 * (EXTRA_FILENAME) and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED = "com.quavelio.souqy.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.quavelio.souqy.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try
        {
            // Read under the loader's extra key, so both services share one name for the map. A
            // missing extra leaves map null; the NullPointerException that follows ends the
            // request as ERROR.
            AudioCacheMap map = intent.getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
            Parcel parcel = Parcel.obtain();
            byte[] data;
            try
            {
                map.writeToParcel(parcel, 0);
                data = parcel.marshall();
            } finally
            {
                // Recycled before the file is opened; data holds the marshalled bytes by then.
                parcel.recycle();
            }
            // MODE_PRIVATE replaces the earlier contents, so the file holds only the latest map.
            try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
            {
                out.write(data);
            }
            broadcast.setAction(BROADCAST_SAVED);
        } catch (IOException | RuntimeException e)
        {
            broadcast.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(broadcast);
    }
}
