package com.quavelio.souqy;

 final class Audio296377_TrackMetadataCallback   implements TrackMetadataCallback
{
    Audio296377_TrackMetadataCallback(Audio296377 audio, AudioItem audioItem)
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
        outer.removeDialog(Audio296377.GET_TRACK_INFO_DIALOG_ID);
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
        outer.trackInfoDescription = this.item.description;
        
        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(Audio296377.TRACK_INFO_DIALOG_ID);
    }
    
    private AudioItem item;
    final Audio296377 outer;
}
