package com.quavelio.souqy;

 /**
  * Handles the Shoutcast info lookup for one item. Success shows the info. A page that is no status
  * page or has bad numbers keeps the stream's address in lastFailedShoutcastUrl.
  */
 final class Audio296379_ShoutcastInfoCallback   implements ShoutcastInfoRequest.Callback
{
    Audio296379_ShoutcastInfoCallback(Audio296379 audio, AudioItem audioItem)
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
            case ShoutcastInfoRequest.ERROR_BAD_NUMBERS:
            case ShoutcastInfoRequest.ERROR_NOT_STATUS_PAGE:
                outer.lastFailedShoutcastUrl = item.uri;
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
    final Audio296379 outer;
}
