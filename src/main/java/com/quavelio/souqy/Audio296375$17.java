package com.quavelio.souqy;

/**
 * On a metadata result, closes dialog 3, refills the owner's track info fields and shows dialog 2.
 */
final class Audio296375$17 implements TrackMetadataListener {
    final Audio296375 owner;
    final AudioItem track;

    Audio296375$17(Audio296375 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Audio296375.access$5100(this.owner);
        this.owner.trackInfoTitle = this.track.title;
        // A null result counts as no metadata. Artist, album and year become empty rather than
        // keeping the previous track's values.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        Audio296375.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        Audio296375.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
