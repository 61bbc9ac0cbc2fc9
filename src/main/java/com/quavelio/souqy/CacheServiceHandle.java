package com.quavelio.souqy;

import com.quavelio.souqy.CacheItem.CacheState;

/**
 * Access to the audio cache map, keyed by uri string. Implemented by AudioCacheMap and by
 * AudioCacheService, which delegates to its map.
 */
public interface CacheServiceHandle
{
    /**
     * Told of every status set on an entry.
     */
    interface Listener
    {
        void onStatusChanged(String uriString, CacheState status);
    }

    CacheItem getCacheItem(String uriString);

    String getCacheDirectory();

    void setPriority(String uriString, int priority);

    void setStatusWithPriority(String uriString, int priority, CacheState status);

    void setStatus(String uriString, CacheState status);

    void setPath(String uriString, String path);

    void setDownloaded(String uriString, boolean isDownloaded);

    boolean contains(String uriString);

    /**
     * True when the entry exists and is marked downloaded.
     */
    boolean isCached(String uriString);

    CacheState getStatus(String uriString);

    String getPath(String uriString);

    String getFileName(String uriString);

    String createPath(String uriString);

    void setListener(Listener listener);
}
