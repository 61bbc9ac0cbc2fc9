/*
 * An IntentService that turns a saved file back into an AudioCacheMap. onHandleIntent calls read,
 * which loads the whole file into memory, unmarshalls it into a Parcel and rebuilds the map
 * through AudioCacheMap.CREATOR. This is the reverse of what AudioCacheSaver writes. Each request
 * ends in one broadcast that carries the file name, so a receiver can match replies to requests.
 */
package com.quavelio.souqy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from a file in the app's files directory (EXTRA_FILENAME) and
 * broadcasts LOADED with the map under EXTRA_AUDIO_CACHE, or ERROR. A file that does not exist yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.quavelio.souqy.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.quavelio.souqy.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE = "com.quavelio.souqy.extra.AUDIO_CACHE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
            AudioCacheMap map;
            try
            {
                map = read(filename);
            } catch (FileNotFoundException e)
            {
                // A missing file is not an error: an empty map goes out as LOADED.
                map = new AudioCacheMap();
            }
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.putExtra(EXTRA_AUDIO_CACHE, map);
        } catch (IOException | RuntimeException e)
        {
            // Any other read failure ends as ERROR with no map. This includes bytes that do not
            // follow the layout writeToParcel writes, for example an unknown state name that makes
            // valueOf throw.
            broadcast.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(broadcast);
    }

    private AudioCacheMap read(String filename) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = openFileInput(filename))
        {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, so looping while n > 0 stops there.
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        }
        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data; rewinding to 0 lets CREATOR
            // start from the entry count.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally
        {
            // Recycled whether parsing succeeded or threw.
            parcel.recycle();
        }
    }
}
