package com.quavelio.souqy;

 final class Audio296379_ShowBasicTrackInfo   implements Runnable
{
    Audio296379_ShowBasicTrackInfo(Audio296379 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }
    
    /**
     * Shows track info with only the item's title and description. Here the pending item is
     * cleared right after the task, before the fields are filled.
     */
    @Override
    public void run()
    {
        outer.removeDialog(Audio296379.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        
        outer.trackInfoTitle = (this.item.title);
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        
        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;
        outer.showDialog(Audio296379.DIALOG_TRACK_INFO);
    }
    
    private AudioItem item;
    final Audio296379 outer;
}
