package com.quavelio.souqy;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio296375_TrackInfoUnavailable implements Runnable {
    final Audio296375 owner;

    Audio296375_TrackInfoUnavailable(Audio296375 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio296375.DIALOG_TRACK_INFO_INDETERMINATE);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
