/*
 * Reads a bundled asset's tags with a MediaMetadataRetriever in doInBackground, then hands the
 * TrackMetadata, or null when the asset cannot be read, to the callback in onPostExecute.
 */
package com.quavelio.souqy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset: execute(AssetFileDescriptor). The descriptor is closed
 * afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataCallback callback;

    public AssetInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is used.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select this asset's bytes inside the descriptor's file, which
            // can hold more than this one asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read
            return null;
        } finally {
            // Runs after success and after failure alike, so the retriever and descriptor are
            // released even when null is returned.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null metadata here means the retriever could not read the asset; the callback decides
        // how to show that.
        callback.onMetadataLoaded(metadata);
    }
}
