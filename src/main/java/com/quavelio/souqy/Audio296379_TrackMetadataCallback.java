package com.quavelio.souqy;

 final class Audio296379_TrackMetadataCallback   implements TrackMetadataCallback
{
    Audio296379_TrackMetadataCallback(Audio296379 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }
    
    /**
     * Fills the track info from the loaded metadata and opens the track info dialog. Null
     * metadata blanks artist, album and year, but title and description still come from the item.
     */
    @Override
    public void onMetadataLoaded(TrackMetadata metadata)
    {
        outer.removeDialog(Audio296379.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        
        outer.trackInfoTitle = (this.item.title);
        if(metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(Audio296379.DIALOG_TRACK_INFO);
    }
    
    private AudioItem item;
    final Audio296379 outer;
}
