package com.quavelio.souqy;

/**
 * A SHOUTcast server's status as its 7.html page reports it. empty() is the one shared
 * "no info" instance; callers compare it by reference.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 when the server has a source (online), 0 when not */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
