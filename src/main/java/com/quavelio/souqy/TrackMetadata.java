package com.quavelio.souqy;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever that has its data source set; null when it has none of them.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if ((metadata.artist == null) && (metadata.album == null) && (metadata.year == null)) {
            return null;
        }
        return metadata;
    }
}
