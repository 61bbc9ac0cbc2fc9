package com.quavelio.souqy;

import android.widget.Toast;

 final class Audio296379_TrackInfoUnavailable   implements Runnable
{
    Audio296379_TrackInfoUnavailable(Audio296379 audio)
    {
        this.outer = audio;
    }
    
    /**
     * Closes dialog 3 and shows a long toast saying track info is unavailable.
     */
    @Override
    public void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio296379 outer;
}
