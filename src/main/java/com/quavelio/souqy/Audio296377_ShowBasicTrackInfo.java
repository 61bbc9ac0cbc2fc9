package com.quavelio.souqy;

 final class Audio296377_ShowBasicTrackInfo   implements Runnable
{
    Audio296377_ShowBasicTrackInfo(Audio296377 audio, AudioItem audioItem)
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
        outer.removeDialog(Audio296377.GET_TRACK_INFO_DIALOG_ID);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        
        outer.trackInfoTitle = (this.item.title);
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        
        outer.trackInfoScrollY = 0;
        
        outer.showingTrackInfo = true;
        outer.showDialog(Audio296377.TRACK_INFO_DIALOG_ID);
    }
    
    private AudioItem item;
    final Audio296377 outer;
}
