package com.quavelio.souqy;

 final class Audio296379$18   implements Runnable
{
    Audio296379$18(Audio296379 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }
    
    /**
     * Shows track info with only the item's title and description. Here prepareTrackInfo runs
     * right after the reset, before the fields are filled.
     */
    @Override
    public void run()
    {
        outer.removeDialog(3);
        Audio296379.resetTrackInfo(outer);
        Audio296379.prepareTrackInfo(outer);
        
        outer.trackInfoTitle = (this.item.title);
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        
        Audio296379.refreshTrackInfo(outer);
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    
    private AudioItem item;
    final Audio296379 outer;
}
