package com.quavelio.souqy;

/**
 * Shows the track info dialog with only the track's own title and description. Artist, album, year
 * and Shoutcast are blanked so values from an earlier track do not linger.
 */
final class Audio296375$18 implements Runnable {
    final Audio296375 owner;
    final AudioItem track;

    Audio296375$18(Audio296375 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio296375.access$5100(this.owner);
        Audio296375.access$5300(this.owner);
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        Audio296375.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
