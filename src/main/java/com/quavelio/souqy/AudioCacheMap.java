/*
 * Keeps one CacheItem per uri string in a HashMap and implements CacheServiceHandle over it.
 * Writes go through entry, which adds an item on first use. Reads never add entries; for unknown
 * uris they answer with CacheItem.empty(), NONE, an empty path or false. Only status changes reach
 * the optional listener; path, priority and downloaded changes do not. The map moves to and from
 * files as a Parcel, so writeToParcel and CREATOR must keep the same field order, which
 * AudioCacheLoader and AudioCacheSaver rely on.
 */
package com.quavelio.souqy;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavelio.souqy.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: uri string -> CacheItem. Setters create the entry they name; every
 * status set is passed to the listener. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheServiceHandle, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the uri string exactly as given, so two spellings of one uri are separate entries.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not written by writeToParcel, so a map built by CREATOR starts with no listener.
     */
    private Listener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Returns the stored item, adding a new CacheItem first when the uri is absent, so setters can
     * be called in any order on a new uri.
     */
    private CacheItem entry(String uriString)
    {
        CacheItem item = items.get(uriString);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uriString, item);
        }
        return item;
    }

    private void notifyStatus(String uriString, CacheState status)
    {
        // With no listener set, status changes are still stored but not announced.
        if (listener != null)
            listener.onStatusChanged(uriString, status);
    }

    @Override
    public CacheItem getCacheItem(String uriString)
    {
        CacheItem item = items.get(uriString);
        // The map itself is not changed for an unknown uri.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The "audio" folder in the app's external cache directory.
     */
    @Override
    public String getCacheDirectory()
    {
        Context context = AndromoApplication.getAppContext();
        // getExternalCacheDir can return null when external storage is unavailable; File then
        // treats "audio" as a relative path. Nothing is created on disk here.
        return new File(context.getExternalCacheDir(), "audio").getPath();
    }

    @Override
    public void setPriority(String uriString, int priority)
    {
        entry(uriString).priority = priority;
    }

    @Override
    public void setStatusWithPriority(String uriString, int priority, CacheState status)
    {
        CacheItem item = entry(uriString);
        item.priority = priority;
        item.state = status;
        // The listener is called only after priority and state are both stored, so it sees the
        // complete entry.
        notifyStatus(uriString, status);
    }

    @Override
    public void setStatus(String uriString, CacheState status)
    {
        // Leaves the priority as it was.
        entry(uriString).state = status;
        notifyStatus(uriString, status);
    }

    @Override
    public void setPath(String uriString, String path)
    {
        entry(uriString).path = path;
    }

    @Override
    public void setDownloaded(String uriString, boolean isDownloaded)
    {
        entry(uriString).downloaded = isDownloaded;
    }

    @Override
    public boolean contains(String uriString)
    {
        // True once any setter has touched the uri, even if it was never downloaded.
        return items.containsKey(uriString);
    }

    @Override
    public boolean isCached(String uriString)
    {
        CacheItem item = items.get(uriString);
        // Only the downloaded flag counts; a state or path alone does not make a uri cached.
        return item != null && item.downloaded;
    }

    @Override
    public CacheState getStatus(String uriString)
    {
        CacheItem item = items.get(uriString);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public String getPath(String uriString)
    {
        CacheItem item = items.get(uriString);
        // An unknown uri gives an empty path rather than null.
        return item != null ? item.path : "";
    }

    /**
     * The cache file name of a uri: the uri's hash (so equal last segments of different uris do
     * not meet) and its last path segment with every character but letters, digits, '.', '-'
     * and '_' replaced by '_'.
     */
    @Override
    public String getFileName(String uriString)
    {
        String segment = Uri.parse(uriString).getLastPathSegment();
        if (segment == null)
            segment = "";
        return Integer.toHexString(uriString.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createPath(String uriString)
    {
        // Each uri maps to one fixed file under the cache directory; this only builds the path.
        return new File(getCacheDirectory(), getFileName(uriString)).getPath();
    }

    @Override
    public void setListener(Listener listener)
    {
        // Replaces any earlier listener; null stops notifications.
        this.listener = listener;
    }

    // Parcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The count comes first, then five fields per entry in a fixed order; CREATOR reads them
        // back in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            // The state is stored by its enum name, so renaming a CacheState constant stops
            // earlier files from loading.
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.priority);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                CacheItem item = new CacheItem();
                String uriString = in.readString();
                item.path = in.readString();
                // valueOf throws IllegalArgumentException for a name that is not in CacheState;
                // AudioCacheLoader reports that as ERROR.
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.priority = in.readInt();
                // Entries are put directly rather than through the setters, so no status
                // notification is sent while loading.
                map.items.put(uriString, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
