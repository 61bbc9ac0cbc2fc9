/*
 * Runnable that shows the track info dialog using only the track's own title and description. It
 * first closes the progress dialog and clears the owner's task and pending item. Artist, album,
 * year and shoutcast text are blanked so values from an earlier track do not carry over, and the
 * scroll position returns to the top.
 */
package com.quavelio.souqy;

final class Audio296375_ShowBasicTrackInfo implements Runnable {
    final Audio296375 owner;
    final AudioItem track;

    Audio296375_ShowBasicTrackInfo(Audio296375 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio296375.DIALOG_TRACK_INFO_INDETERMINATE);
        this.owner.mTrackInfoTask = null;
        this.owner.mPendingTrackInfoItem = null;
        this.owner.mTrackInfoTitle = this.track.title;
        this.owner.mTrackInfoArtist = "";
        this.owner.mTrackInfoAlbum = "";
        this.owner.mTrackInfoYear = "";
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.track.description;
        this.owner.mTrackInfoScrollY = 0;
        this.owner.mShowingTrackInfo = true;
        this.owner.showDialog(Audio296375.DIALOG_TRACK_INFO);
    }
}
