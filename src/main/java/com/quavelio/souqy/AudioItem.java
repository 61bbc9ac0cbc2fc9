package com.quavelio.souqy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri that is not an http(s) URL names a bundled asset, found under the
 * playlist's audio folder.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as written in the *_track_types arrays ("audio", "stream", "playlist"). */
    public enum TrackType {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or missing type string counts as "audio". */
        public static TrackType fromString(String s) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(s == null ? null : s.trim())) {
                    return t;
                }
            }
            return AUDIO;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A fresh item that matches no real track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String u = uri.toLowerCase(java.util.Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return !isRemote();
    }

    /** Where an asset item lies in the app's assets: under folder, or at its uri when there is no folder. */
    public String getAssetPath(String folder) {
        return ((folder == null) || (folder.length() == 0)) ? uri : folder + "/" + uri;
    }

    /** A remote file that can be saved; live streams never end, so they are not. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Same track: same uri, title and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && eq(uri, other.uri) && eq(title, other.title) && type == other.type;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            AudioItem item = new AudioItem(title, description, uri, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
