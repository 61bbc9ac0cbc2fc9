package com.quavelio.souqy;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of the playlist it was handed with a MediaPlayer: an asset track from
 * the playlist's audio folder, or a remote track by its URL. Screens bind to it for its state and
 * drive it with the intents whose actions the getAction*() methods return; every change of state,
 * track, title or position is broadcast with CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    public static final String ACTION_START = "com.quavelio.souqy.audio.action.START";
    public static final String ACTION_PLAY = "com.quavelio.souqy.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.quavelio.souqy.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.quavelio.souqy.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.quavelio.souqy.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.quavelio.souqy.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.quavelio.souqy.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.quavelio.souqy.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.quavelio.souqy.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.quavelio.souqy.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.quavelio.souqy.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.quavelio.souqy.extra.TRACK_INDEX";
    public static final String EXTRA_STATE = "com.quavelio.souqy.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.quavelio.souqy.extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.quavelio.souqy.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.quavelio.souqy.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.quavelio.souqy.extra.ERROR_MESSAGE";

    /**
     * Tracks that failed in a row. Once it reaches the playlist's size every track has failed and
     * playback stops instead of moving on. The screens reset it before each request.
     */
    public int errorCount = 0;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared = false;
    private boolean startPaused = false;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0 && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrentItem();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only hands over the list; what is playing goes on until the next play request.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With true, a prepared track waits in Paused instead of starting.
     */
    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the player holds a remote track, which plays from its URL.
     */
    public boolean isStreaming() {
        return player != null && currentItem != null && currentItem.isRemote();
    }

    /**
     * The item last handed to the player, or null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, ms);
            send(broadcast);
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Resumes a paused track and leaves a playing one alone when index names the track already
     * in the player (or is -1); otherwise plays the track at index.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        boolean sameTrack = (player != null) && playlist.isCurrentIndex(index)
                && AudioItem.areEqual(currentItem, playlist.getItem(index));
        if (sameTrack && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack) {
            playlist.setCurrentIndex(index);
            playCurrentItem();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Loads the playlist's current item into a new player and prepares it; onPrepared starts it.
     */
    private void playCurrentItem() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textBroadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textBroadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(textBroadcast);
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isRemote()) {
                player.setDataSource(currentItem.uri);
            } else {
                AssetFileDescriptor fd = getAssets().openFd(currentItem.getAssetPath(playlist.audioFolder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        errorCount = 0;
        if (startPaused) {
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves on as the playlist's repeat mode says, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        return true;
    }

    /**
     * Reports the failed track and moves on like a completed one, until every track of the list
     * has failed in a row.
     */
    private void trackFailed() {
        releasePlayer();
        errorCount++;
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play,
                getNowPlayingText()));
        if (errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            send(broadcast);
            playCurrentItem();
        } else {
            // stopped first: the screens clear the title on Stopped, then show the error
            setState(PlaybackState.Stopped);
            send(broadcast);
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
