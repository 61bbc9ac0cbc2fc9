package com.quavelio.souqy;

/**
 * Receives the tags an AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
public interface TrackMetadataCallback {
    /**
     * @param metadata the tags; null when the file has none or cannot be read
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
