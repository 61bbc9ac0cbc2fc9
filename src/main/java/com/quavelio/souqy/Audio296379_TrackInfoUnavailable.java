package com.quavelio.souqy;

import android.widget.Toast;

 final class Audio296379_TrackInfoUnavailable   implements Runnable
{
    Audio296379_TrackInfoUnavailable(Audio296379 audio)
    {
        this.outer = audio;
    }
    
    /**
     * Closes the progress dialog and shows a long toast saying track info is unavailable.
     */
    @Override
    public void run()
    {
        outer.removeDialog(Audio296379.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio296379 outer;
}
