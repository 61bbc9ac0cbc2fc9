/*
 * Reads a remote file's tags off the main thread and hands them to the callback on the main
 * thread. The callback gets null when the URL can't be read or the file has none of the tags
 * TrackMetadata reads.
 */
package com.quavelio.souqy;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file: execute(String url).
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataCallback callback;

    public RemoteInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; the empty map sends the request with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // unreachable or not a media file
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
