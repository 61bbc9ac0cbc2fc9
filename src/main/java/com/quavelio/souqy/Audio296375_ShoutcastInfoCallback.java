package com.quavelio.souqy;

/**
 * Receives online metadata for one track and passes the result to the owner.
 */
final class Audio296375_ShoutcastInfoCallback implements ShoutcastInfoRequest.Callback {
    final Audio296375 owner;
    final AudioItem track;

    Audio296375_ShoutcastInfoCallback(Audio296375 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        this.owner.showShoutcastInfo(this.track, shoutcastInfo);
    }

    @Override
    public final void onError(String response, int code) {
        // Only a page that is no status page or has bad numbers keeps the stream's address on the
        // owner; every other error is dropped.
        switch (code) {
            case ShoutcastInfoRequest.ERROR_BAD_NUMBERS:
            case ShoutcastInfoRequest.ERROR_NOT_STATUS_PAGE:
                this.owner.mLastFailedShoutcastUrl = this.track.uri;
                return;
            default:
                return;
        }
    }
}
