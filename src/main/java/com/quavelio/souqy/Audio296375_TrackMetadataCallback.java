/*
 * Turns a metadata result into track info dialog state on the owner. Title and description always
 * come from the track, while artist, album and year come from the metadata. Clearing the task and
 * the pending item means the owner no longer has a request in progress. The shoutcast text is
 * cleared and the scroll position returns to the top.
 */
package com.quavelio.souqy;

/**
 * On a metadata result, closes the progress dialog, refills the owner's track info fields and shows
 * the track info dialog.
 */
final class Audio296375_TrackMetadataCallback implements TrackMetadataCallback {
    final Audio296375 owner;
    final AudioItem track;

    Audio296375_TrackMetadataCallback(Audio296375 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.removeDialog(Audio296375.DIALOG_TRACK_INFO_INDETERMINATE);
        this.owner.mTrackInfoTask = null;
        this.owner.mTrackInfoTitle = this.track.title;
        if (metadata != null) {
            this.owner.mTrackInfoArtist = metadata.artist;
            this.owner.mTrackInfoAlbum = metadata.album;
            this.owner.mTrackInfoYear = metadata.year;
        } else {
            this.owner.mTrackInfoArtist = "";
            this.owner.mTrackInfoAlbum = "";
            this.owner.mTrackInfoYear = "";
        }
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.track.description;
        this.owner.mTrackInfoScrollY = 0;
        // The flag is set before showDialog is called.
        this.owner.mShowingTrackInfo = true;
        this.owner.mPendingTrackInfoItem = null;
        this.owner.showDialog(Audio296375.DIALOG_TRACK_INFO);
    }
}
