package com.quavelio.souqy;

 /**
  * Handles the Shoutcast info lookup for one item. Success shows the info. An error with code -3
  * or -1 keeps the stream's address in lastBadHtml.
  */
 final class Audio296377_ShoutcastInfoCallback   implements ShoutcastInfoRequest.Callback
{
    Audio296377_ShoutcastInfoCallback(Audio296377 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }
    
    @Override
    public void onError(String response, int code)
    {
        // Only these error codes remember the stream's address
        switch(code)
        {
            case -3:
            case -1:
                outer.lastBadHtml = item.uri;
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onInfoReceived(ShoutcastInfo shoutcastInfo)
    {
        outer.showTrackInfo(item, shoutcastInfo);
    }
    
    private final AudioItem item;
    final Audio296377 outer;
}
