package com.quavelio.souqy;

/**
 * One entry of the audio cache: where the file of a uri is kept, whether it is downloaded and
 * what is happening to it.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded = false;
    public int priority = 0;

    /**
     * A new item with no path, state NONE and not downloaded; it belongs to no map.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
