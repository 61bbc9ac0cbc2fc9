package com.quavelio.souqy;

import android.widget.Toast;

 final class Audio296377_TrackInfoUnavailable   implements Runnable
{
    Audio296377_TrackInfoUnavailable(Audio296377 audio)
    {
        this.outer = audio;
    }
    
    /**
     * Closes the progress dialog and shows a long toast saying track info is unavailable.
     */
    @Override
    public void run()
    {
        outer.removeDialog(Audio296377.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio296377 outer;
}
