/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle, repeat
 * and a seek bar, and drives a bound AudioService by sending it action intents. Loading, expanding
 * and saving the playlist are handed to Audio296377_PlaylistManager through intents, and its
 * answers come back as broadcasts to PlaylistManagerReceiver, which swaps in the new Playlist and
 * passes it to the service. Service state and position come back through AudioServiceReceiver
 * broadcasts and the self-reposting progressUpdater, which update the seek bar, time texts, title
 * and play/pause buttons. The fields playlist and audioService are shared by nearly every method,
 * and onStart binds the service and registers the receivers that onStop releases. A long-press
 * menu per track fetches track info into a dialog, sets a track as ringtone, notification or alarm
 * after permission checks, shares it, or acts on its cached copy.
 */
package com.quavelio.souqy;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavelio.souqy.AudioService.PlaybackState;
import com.quavelio.souqy.CacheItem.CacheState;
import com.quavelio.souqy.Playlist.PlaylistOrder;
import com.quavelio.souqy.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button and the adapter's track-select and
 * context-menu listener. Many view fields are found lazily on first use and cached, and onStop
 * drops some of them so they are found again afterwards.
 */
public class Audio296377 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Receives the audio service broadcasts registered in onStart. Every action is ignored unless
     * the service is playing this screen's playlist, so another screen's playback never changes
     * this screen's controls. TRACK_CHANGED is registered but matches no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // isPlayingThisPlaylist is false when the service is unbound, the playlist has not
            // loaded yet, or the service holds a different playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.quavelio.souqy.broadcast.STATE_CHANGED".equals(action)) {

                    String sStateName = intent.getStringExtra("com.quavelio.souqy.extra.STATE");
                    intent.getIntExtra("com.quavelio.souqy.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to be the exact name of a PlaybackState constant; a
                    // missing extra or an unknown name throws instead of falling through to the
                    // default case.
                    AudioService.PlaybackState state = PlaybackState.valueOf(sStateName);

                    switch (state) {
                        // Stopped resets the whole control strip: seek bar and current time to
                        // zero, play button shown, blinking stopped, and the title cleared unless
                        // it already shows the no-track text.
                        case Stopped:
                            // Reset the seek bar
                            if (seekBar == null) {
                                // seekBar is nulled in onStop, so it may have to be found again
                                // here before it can be reset.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Change the play/pause button
                            updatePlayPauseVisibility(false);

                            // Stopping the blink alone could leave the time text hidden at the
                            // point the blink reached, so it is forced visible afterwards.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // statusText holds the last title given to setTrackTitleText; the
                            // no-track message is kept, and any real title is blanked because
                            // nothing is playing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        // Preparing shows the title the service reports and the pause button
                        // straight away, and resets time and seek bar, since the new track has no
                        // position yet.
                        case Preparing:
                            // Update the track title
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBarState reads the duration and position again and starts
                        // progressUpdater while the service plays.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseVisibility(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the current time; any
                        // later state other than Paused stops the blink and makes the time visible
                        // again.
                        case Paused:
                            updatePlayPauseVisibility(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change rebinds all rows. recyclerView is set in onCreate and is
                    // not checked for null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.quavelio.souqy.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and the time text take the same position value, so both stay in
                    // step with the service's reported position.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.quavelio.souqy.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        String timeText = TimeFormat.format(pos);
                        setCurrentTimeText(timeText);
                    }
                } else if ("com.quavelio.souqy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.quavelio.souqy.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track message. While the service is
                    // stopped, a real title is blanked if the screen already shows a real title:
                    // with statusText "Song B" and text "Song A" the title becomes "", but with
                    // statusText null the condition fails and "Song A" is shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitleText(text);
                } else if ("com.quavelio.souqy.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the current title in place.
                    String errMsg = intent.getStringExtra("com.quavelio.souqy.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setTrackTitleText(errMsg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both actions are
     * received and produce no change on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.quavelio.souqy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.quavelio.souqy.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion from resources, SAVED is ignored, and ERROR
     * can stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because the comparison must
                // use the old list. It is true when the service exists and either holds no
                // playlist or holds the same playlist as this screen, and then the service is
                // handed the new list below.
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(
                        playlist)));
                // The saved preference modes override whatever repeat and order the loaded file
                // carried.
                RepeatMode repeatMode = getSavedRepeatMode();
                PlaylistOrder playOrder = getSavedShuffleMode();
                // The manager publishes its result through a static getter; null means there is
                // nothing to install and the broadcast is dropped.
                Playlist pl = Audio296377_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playOrder;
                    // Runs before the view refresh so the current track index is carried into the
                    // new list before rows bind to it.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the list back straight away so the file holds the saved repeat and
                    // order modes.
                    savePlaylistFile();
                    // syncPlaylistWithService can return before handing the list over; when the
                    // service had no list or held this one, it gets the new list here in any case,
                    // with its error count reset.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Runs after the hand-off so its isPlayingThisPlaylist check sees the new
                    // list.
                    updateSeekBarState();

                    // A service already paused on this list gets the same blinking time display
                    // the Paused broadcast would start.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylistFromResources();
            } else if ("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, but without an explicit save, because
                // expandPlaylistFromResources asked the manager to save after expanding, and
                // without a seek bar refresh.
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(
                        playlist)));
                RepeatMode repeatMode = getSavedRepeatMode();
                PlaylistOrder playOrder = getSavedShuffleMode();
                Playlist pl = Audio296377_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playOrder;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh progress is hidden after any expansion result, even when the manager
                // published no playlist.
                hideRefreshAction();
            } else if ("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // The status extra is the name of a PlaylistStatus; only ERROR_EXPANDING changes
                // anything, by stopping the refresh progress that expandPlaylistFromResources
                // started.
                String sStatus = intent
                        .getStringExtra("com.quavelio.souqy.PlaylistManager.extra.STATUS");

                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the disk and with the
     * service's playback, and returns whether any entry changed so onPostExecute can redraw. owner
     * must be assigned before execute, because every step reads through it; onStop cancels the
     * task.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, cache service and audio service the task reads from its
         * worker thread.
         */
        Audio296377 owner;

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            // Set by every write to the cache service below except download, and decides whether
            // the list is redrawn.
            boolean madeChanges = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean cacheTracks = CachePrefs.isDownloadQueuedEnabled();

                if (owner.audioService != null) {
                    // Worked out once before the loop; every current-track test below depends on
                    // it.
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // is never true for an item of this list.
                    AudioItem currentTrack = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop also checks isCancelled, so a cancel from onStop ends it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // A downloaded flag is cleared when caching is turned off or the
                                // cached file is gone from disk; a deleted file makes isCachedFile
                                // false, so setDownloaded(uri, false) runs and madeChanges becomes
                                // true.
                                if (cacheItem.downloaded) {
                                    if (!useCache || !owner.isCachedFile(uri)) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        madeChanges = true;
                                    }
                                }

                                CacheState state = cacheItem.state;

                                // Queued items are only downloaded when queued downloading is
                                // enabled and the item is downloadable and not a live stream;
                                // starting a download does not count as a change.
                                if (cacheTracks && state == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            // Trigger a download of the queued item
                                            owner.cacheService.download(item.uri,
                                                    false, false);
                                        }
                                    }
                                } else if ((state == CacheState.PLAYING)
                                        || (state == CacheState.STREAMING)) {
                                    // An item that is not the current track of this playlist
                                    // can't be playing or streaming, so mark it as stopped.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        madeChanges = true;
                                    }
                                }
                            }
                            // Runs for the current track even when the cache service has no entry
                            // for its uri. Streaming takes precedence over playing, and a stopped
                            // service leaves the status as it was. Each time this branch writes,
                            // madeChanges becomes true, so a playing or paused list is redrawn
                            // after every pass.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        madeChanges = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        madeChanges = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the downloaded flags are checked; no
                    // playback status is written.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!useCache || !owner.isCachedFile(uri)) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        madeChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(madeChanges);
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // Nothing is redrawn when the task was cancelled, when nothing changed, or when the
            // list view is gone.
            if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns "audio_event", built from the lower-cased "Audio" and a suffix.
     */
    private static final String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean shouldAutoPlay = true;

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate looks up the app label once; the share actions use it for their fallback
     * text.
     */
    int appNameResId = -1;

    /**
     * The pending request code, 1 ringtone, 2 notification or 3 alarm, and -1 for none. It lives
     * across the settings screen, the rationale dialog and the permission result, and each of
     * those paths resets it to -1 when done or refused.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The track position from the context menu; it is passed on as the trackIndex of
     * setSoundFromTrack. -1 means none.
     */
    private int pendingPosition = -1;

    // Services
    private AudioService audioService = null;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound = false;
    /**
     * Null while no cache service is connected; the context menu then falls back to starting the
     * cache service by intent.
     */
    private AudioCacheService cacheService;
    private CacheServiceHandle cacheClient;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which keeps both steps from running twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioServiceReceiver audioServiceReceiver;

    // Track info dialog
    private View trackInfoView;
    /**
     * The track info dialog's texts and scroll offset; onPrepareDialog reads them, showTrackInfo
     * fills them, and they are saved and restored so the dialog shows the same content after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only while a lookup is pending, and cleared
     * by showTrackInfo, a cancel, an unopenable asset, or onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the online request and opens the dialog with
     * empty Shoutcast info. volatile, so a write from another thread is seen by the UI thread. It
     * is saved under the "LastBad7Html" key.
     */
    volatile String lastFailedShoutcastUrl;

    // Playlist
    private Playlist playlist;

    /**
     * Set in onCreate from the layout; later methods call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads from file or builds the list directly, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * True only when onCreate ran without saved state. The first of refreshPlaylistView or
     * onServiceConnected that has both a playlist and a service consumes it, so autoplay happens
     * at most once per fresh start.
     */
    private boolean autoPlayPending;

    // Views
    private SeekBar seekBar;

    /**
     * updatePlayPauseVisibility keeps exactly one of these two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Found on first use by the set-text helpers and cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; showRefreshAction and
     * hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a progress request made before the menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu. Both are saved across
     * recreation.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296377_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens' class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code requestWriteSettingsPermission uses for the system settings screen.
     * If writing settings is now allowed and a request is pending, the flow continues to the
     * storage permission step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50: // Write settings request
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1)
                            && (pendingPosition != -1)) {
                        setSoundWithPermission(pendingPermissionRequest,
                                pendingPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Opaque-ish white: alpha 0xDF is 223 of 255, about 87 percent; applyToolbarColors overwrites
     * it.
     */
    private int themeColor = 0xDFFFFFFF; // Default to white

    /**
     * The dimmer tint used for shuffle and repeat when they are off.
     */
    private int iconTintColor = 0xDFFFFFFF;

    /**
     * Set only when onToolbarSwatchReady receives a real color.
     */
    private int toolbarColor;

    /**
     * Dispatches on the clicked view's id; clicks on a null view are ignored.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            // Play always hands this screen's playlist to the service first, so play targets this
            // list even if the service held another. The track index is the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this,
                            audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.quavelio.souqy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.quavelio.souqy.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionPrevious(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionNext(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist's order field, so it
                // still works before a playlist has loaded.
                if (getSavedShuffleMode() == PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then
                // back to OFF.
                RepeatMode rm = getSavedRepeatMode();
                switch (rm) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Wires the controls, restores saved state, then either builds the playlist directly or asks
     * the playlist manager for it; the service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296377_activity_title);

        // Get the controls view stub, if it exists

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control strip is optional in the layout; when its stub exists it is inflated from
        // music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the layout resource itself, and
            // onToolbarSwatchReady finds it by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            // Inflate; if no view was returned, hide the view stub
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the controls

        if (playButton == null) {
            // Each listener is attached only when the layout contains that button.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get the other controls

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this view; later calls on it do not check for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set whether or not all content in the view is the same size
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the app name resource ID
        if (appNameResId == -1) {
            // Looked up only while still -1, so it happens once per instance.
            appNameResId = AppLabels.getLabelResId(this);
        }

        // Set when a track info lookup was pending at save time; it makes the playlist load use a
        // max age of 0.
        boolean restoringTrackInfo = false;

        // The keys read here are the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" holds lastFailedShoutcastUrl.
            lastFailedShoutcastUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Update the title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, with no saved state, may start playback by itself.
        autoPlayPending = savedInstanceState == null;

        // Load or expand the playlist
        if (!Audio296377_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only while the manager is neither loading nor expanding. An expandable list is
            // loaded from "Audio296377_playlist.json" and gets the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296377_track_types,
                            R.array.Audio296377_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age is 86400000 ms, 24 hours, except while the track info dialog is
                // shown or being restored, when 0 is passed.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0
                        : 86400000L);
            } else {
                // A list that needs no expansion is built right away from the resource arrays,
                // with a fixed id and the saved modes, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                builder.id = "Audio296377/playlist_778603_714223_296377";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .fromResources(this, R.array.Audio296377_track_files,
                                R.array.Audio296377_track_titles,
                                R.array.Audio296377_track_descriptions,
                                R.array.Audio296377_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.order = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {

            // While the manager is busy, expandability is worked out again only on a fresh start;
            // a recreated screen keeps the saved value. The pending result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296377_track_types,
                                R.array.Audio296377_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress, or defers it until the menu exists.
            if (Audio296377_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update advertisements

        AdManager.setupAdLayout(this, (LinearLayout) this
                .findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the colors come from the toolbar theme rather than a given color.
        applyToolbarColors(-1);

    }

    /**
     * Builds the two managed dialogs. For the track info dialog, both the button handler and the
     * cancel handler clear showingTrackInfo, so a later save does not bring the dialog back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this).a().a(
                        trackInfoView);

                dialog = builder.a(new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                // Cancelling the progress dialog cancels the lookup, clears the pending item and
                // discards the dialog, so the next request builds a fresh one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Always true in this class, so the share item is always kept and shown as an action.
     */
    private boolean showShareAction = true;

    /**
     * Inflates the options menu, keeps the refresh item only for expandable lists, and starts the
     * refresh progress here if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Always show the share action
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before showRefreshAction, which only starts the progress
        // when the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The running lookup is cancelled and the service reference dropped; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Returns true for the items it consumes, otherwise the superclass's answer; the shuffle items
     * leave handled false, so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved first, so the scroll position survives the list being
            // rebuilt by the expansion.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // Share text is built from the service when a track is prepared: "listening to" plus
            // the now-playing text, followed by the uri for remote items. Without a prepared
            // track, the playlist's current item is described instead. If the now-playing text is
            // empty or is the no-track text and the item is remote, the text is just the uri.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.isPrepared()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Only remote items have their uri appended; local or asset uris are not
                    // shared.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }

                // describeItem always returns a non-empty listening_to string, so this fallback
                // only applies to the service branch, or when no branch set the text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass()));
                }

                handled = true;
                break;

            // Menu shuffle and repeat choices pass no toast text, so setShuffleMode and
            // setRepeatMode stay silent.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; without one the
            // superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and player state are saved on every pause, so they survive even if the
     * process is killed afterwards.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackPosition();

        // Paired with onRetainCustomNonConfigurationInstance, which sets it to true.
        retainingInstance = false;
    }

    /**
     * A single toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Created during construction on the main thread, so everything posted to it runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runs before each managed dialog is shown. For the info dialog it fills each section from the
     * trackInfo fields; for the progress dialog it starts the right lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {

            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the no-title text instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: heading, divider line and text are all
                // visible when the field is non-empty and all gone when it is null or empty. The
                // album, year, Shoutcast and description sections repeat it.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year of album release

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is restored only when a description exists, since only then
                        // can the content be tall enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new text is laid out; a scroll done
                            // before layout would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // trackInfoItem is set by the context menu's track info choice or restored in
            // onCreate; a null item posts the unavailable message instead.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use online metadata unless the uri matches lastFailedShoutcastUrl;
                // in that case the dialog opens at once with empty Shoutcast info.
                if (item.type.isLiveStream()) {
                    // A live stream gets an online Shoutcast request unless its uri is the
                    // recorded failed one; the callback receives the item so the result can be
                    // matched to it.
                    if (isNewShoutcastUrl(item.uri)) {
                        trackInfoItem = item;
                        // The task is stored before execute so the progress dialog's cancel can
                        // stop it.
                        ShoutcastInfoRequest onlineTask = new ShoutcastInfoRequest(new Audio296377_ShoutcastInfoCallback(this, item));
                        trackInfoTask = onlineTask;
                        onlineTask.execute(item.uri);

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items read their metadata either from an asset file descriptor or
                    // from the uri, and both report to the same callback.
                    trackInfoItem = item;
                    TrackMetadataCallback callback = new Audio296377_TrackMetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // A recreated screen may ask before its playlist has loaded; the default
                            // folder stands in for it then.
                            String audioFolder = (playlist != null) ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                            // Example: audioFolder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves "a.mp3" unchanged.
                            String pathname;
                            if ((audioFolder == null) || "".equals(audioFolder)) {
                                pathname = fileName;
                            } else {
                                String separator = "/";
                                pathname = audioFolder + separator
                                        + fileName;
                            }

                            // The descriptor is handed to the task open; it is not closed here.
                            @SuppressWarnings("resource")
                            AssetFileDescriptor afd = getAssets().openFd(
                                    pathname);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared so a
                            // later request starts fresh, and the item's own title and description
                            // are posted to the UI thread.
                            e.printStackTrace();

                            // Clearing both lets a later request start cleanly.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                // Show the item's own info on the UI thread
                                handler.post(new Audio296377_ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // Posted rather than run now, so the message is shown after the current dialog
                // preparation finishes.
                if (handler != null) {
                    // Show the message on the UI thread
                    handler.post(new Audio296377_TrackInfoUnavailable(this));
                }

            }
        }
    }

    /**
     * Puts the check mark on the submenu entries that match the saved shuffle and repeat modes
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the menu items of the current modes

        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                int id = 0;
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if (getSavedShuffleMode() == PlaylistOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                int id = 0;
                // Modes without an entry of their own fall back to checking the off entry.
                switch (getSavedRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission continues the pending request with the track position saved in
     * pendingPosition. A denied or empty result does nothing further, and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {

            // Codes 1 to 3 are the request codes passed to setSoundWithPermission.
            // pendingPosition carries the track position chosen in the context menu.
            case 1: // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending request is cleared for every code and result, so a denial does not leave a
        // stale position behind.
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable lists, a return to this screen refreshes ads and follows the manager's last
     * status: EXPANDED expands again, SAVED reloads the file with the 24-hour max age, and any
     * other status leaves things alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio296377_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so the title, track info dialog, refresh action and
     * expandability survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a lookup is pending; on restore its presence sets restoringTrackInfo
        // in onCreate.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Saved even when null, which restores as no recorded failure.
        savedInstanceState.putString("LastBad7Html", lastFailedShoutcastUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read and saved only while the dialog is showing; otherwise none is
        // saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three receivers each time the screen becomes
     * visible; onStop undoes both. bindingInProgress blocks a second bind while the first has not
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // A new bind happens only when neither a connection nor a pending bind exists.
        if (!serviceBound && !bindingInProgress) {

            bindingInProgress = true;

            Intent audioIntent = new Intent(
                    "com.quavelio.souqy.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.quavelio.souqy.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // A non-null receiver field means it is already registered, so it is not registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.quavelio.souqy.broadcast.STATE_CHANGED");
            audioFilter
                    .addAction("com.quavelio.souqy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter
                    .addAction("com.quavelio.souqy.broadcast.POSITION_CHANGED");
            // The filter lists TRACK_CHANGED, but AudioServiceReceiver has no branch for it.
            audioFilter.addAction("com.quavelio.souqy.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.quavelio.souqy.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Registration happens only while this screen is started, so results arriving while it is
        // stopped are not received.
        if (ringtoneReceiver == null) {
            IntentFilter soundFilter = new IntentFilter(
                    "com.quavelio.souqy.SetRingtoneService.RINGTONE_SET");
            soundFilter
                    .addAction("com.quavelio.souqy.SetRingtoneService.ERROR");
            soundFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, soundFilter);
            }
        }

        // The playlist manager's results are only received while the screen is started; onRestart
        // covers results that arrived in between for expandable lists.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter
                    .addAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Setup the seekbar
        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds the service, unregisters the
     * receivers, drops the cached title and seek bar views, and hides the refresh progress.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Save the playlist file unless the playlist manager is busy with it
        if (playlistExpandable && (!Audio296377_PlaylistManager.isSavingOrExpanding(this))) {
            // The save is skipped while the manager is itself saving or expanding.
            savePlaylistFile();
        }

        // Cancel cache status task
        if (cacheStatusTask != null) {
            // Cancelled so the background pass stops touching the cache service while the screen
            // is hidden.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Close the audio service connection
        if (serviceBound || bindingInProgress) {
            // Unbinds a connection that has reported in or is still pending; bindingInProgress is
            // reset as well so the next onStart binds again.
            unbindService(playerConnection);
            // Both flags are reset, so the next onStart binds again even if the pending bind never
            // connected.
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView also makes updateSeekBarState set the title again on its next
        // prepared update, since it only does so when the view is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The last text given to setTrackTitleText, kept even when the view is missing; it is saved in
     * the bundle and compared with the no-track text by the receivers.
     */
    private String statusText;

    /**
     * -1 means take the primary color of the toolbar theme; any other value is used as given. As
     * an int, -1 equals 0xFFFFFFFF, so opaque white cannot be passed as a literal color.
     * themeColor tints play, pause, previous, next and the texts, and iconTintColor tints the
     * shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {

        // If the theme attribute does not resolve, themeColor keeps its earlier value.
        if (color == -1) {

            int colorResID = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (colorResID != 0) {

                Context toolbarContext = ThemeUtils.getThemedContext(this, colorResID);
                this.themeColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            this.themeColor = color;
        }

        // Assume the icon tint color is the theme color
        iconTintColor = this.themeColor;

        // The inactive tint is derived from the new themeColor, so it must be worked out after
        // themeColor is set.
        int colorResID = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (colorResID != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, colorResID);
            iconTintColor = ThemeUtils.getInactiveColor(toolbarContext, this.themeColor);
        }

        ImageView imageView;

        // Every view is optional, since the control strip may not be in the layout.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch to themeColor when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * A color of -1 means no swatch color, and the strip keeps its background. The text color is
     * always passed on, so -1 there falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;

            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Recolours the controls in the swatch's text color.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing, but need override
    }

    /**
     * The visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick alternates the current time text between visible and invisible. Paused starts it;
     * the other states stop it and force the text visible.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Updates the seek bar and time once, then posts itself again one second later while the
     * service plays. The chain ends once the service stops playing, the seek bar field is null, or
     * the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position; the bar is given -1, which SeekBar limits to its
                    // minimum, and the time shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the "listening to" text for an item. Without a title the uri stands in, or "" when
     * there is no uri. With a title, the non-empty artist, album and year are added in brackets,
     * and a remote item's uri is appended after a space.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            // A null or empty title means the bracketed details and the remote uri are both
            // skipped, since the uri is already used as the title.
            if ((trackTitle == null) || (trackTitle.length() == 0)) {
                trackTitle = item.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }

                title = trackTitle;

            } else {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // album "B" alone gives "Song (B)"; with no details the title is left without
                // brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                title = trackTitle;

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }

        }

        // Even an empty title is wrapped in the listening_to string.
        return getString(R.string.listening_to, title);
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Replaced in onStart by the saved player type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The pending fields are set first because the rationale dialog and onRequestPermissionsResult
     * read them later. requestCode is 1 ringtone, 2 notification or 3 alarm; position is the
     * track position.
     */
    private void setSoundWithPermission(final int requestCode, final int position) {

        // Stored before any dialog or request, because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingPermissionRequest = requestCode;
        pendingPosition = position;

        // Without storage permission, either the rationale dialog or the system request follows;
        // the request code is the same 1, 2 or 3 so onRequestPermissionsResult can map it to a
        // sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The positive button requests the permission with pendingPermissionRequest as its
            // code; the negative button, any other button and a cancel all drop the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio296377.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                            }
                        });

            } else {

                // Request the permission. The result will be received in
                // onRequestPermissionsResult().
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {

            // With permission already held, the sound is set straight away, and codes other than
            // 1, 2 or 3 do nothing.
            switch (pendingPermissionRequest) {
                case 3: // Alarm sound
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                case 2: // Notification sound
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1: // Ringtone
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            // Cleared here because no permission result will arrive to clear it.
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Repeat and shuffle modes share the "com.quavelio.souqy.AudioActivity" preferences file, which
     * is separate from the activity preferences used for the list position.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;

        // Load the saved repeat mode
        SharedPreferences prefs = getSharedPreferences(
                "com.quavelio.souqy.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String savedRepeatMode = prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());
            // A missing key gives OFF. valueOf throws for a stored name that is not a RepeatMode
            // constant, so repeatMode is null after this block only when prefs is null.
            repeatMode = RepeatMode.valueOf(savedRepeatMode);
        }

        // The fallback order is the playlist's own mode, then the service's, then OFF.
        if (repeatMode == null) {
            // Fall back to the playlist, then the service, then off.

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistOrder getSavedShuffleMode() {
        PlaylistOrder playbackOrder = null;

        // Load the saved shuffle mode
        SharedPreferences prefs = getSharedPreferences(
                "com.quavelio.souqy.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String savedPlaybackOrder = prefs.getString(
                    "PLAYLIST_MODE",
                    PlaylistOrder.SEQUENTIAL.name());
            // A missing key gives SEQUENTIAL, and an unknown stored name throws. The fallback
            // below, playlist order then service order then SEQUENTIAL, runs only when prefs is
            // null.
            playbackOrder = PlaylistOrder.valueOf(savedPlaybackOrder);
        }

        if (playbackOrder == null) {
            // Fall back to the playlist, then the service, then sequential.

            if (playlist != null) {
                playbackOrder = playlist.order;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaylistOrder();
            } else {
                playbackOrder = PlaylistOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Asks the playlist manager to load the saved json file, treating it as too old past the given
     * age. The answer arrives at PlaylistManagerReceiver as LOADED, or as NOT_LOADED, which starts
     * an expansion from resources.
     */
    private void loadPlaylist(long expirationAgeInMS) {

        Intent serviceIntent = new Intent(
                "com.quavelio.souqy.Audio296377.PlaylistManager.action.LOAD",
                null, this, Audio296377_PlaylistManager.class);
        serviceIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME",
                "Audio296377_playlist.json");
        // Sent as a long, in milliseconds as the extra key states.
        serviceIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationAgeInMS);

        startService(serviceIntent);
    }

    /**
     * Updates the shuffle mode indicator.
     */
    private void updateShuffleIcon(PlaylistOrder mode) {
        // Shuffle on keeps the current drawable and tints it with themeColor. Shuffle off puts
        // back the plain shuffle drawable with the inactive tint.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            if (mode == PlaylistOrder.SHUFFLE) {
                shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the order on the local list and reshuffles it, then does the same for the service's
     * list, updates the indicator, saves the choice, and shows the toast text if any was given.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {

        if (playlist != null) {
            playlist.order = mode;
            if (mode == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {

            serviceList = audioService.getPlaylist();
        }

        // The service may hold a different list, or none, from this screen.
        if (serviceList != null) {
            serviceList.order = mode;
            if (mode == PlaylistOrder.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports that its order
                // differs from the freshly shuffled local list; without a local list it is always
                // reshuffled.
                boolean sameOrder = (playlist != null) ? serviceList
                        .hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save the shuffle state shared preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.quavelio.souqy.AudioActivity",
                MODE_PRIVATE);
        // commit writes synchronously, so getSavedShuffleMode reads the new value at once.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToastMessage(toastMessage);
        }

    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in
     * themeColor. OFF and any other value show the repeat drawable with the inactive tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    Drawable repeatIcon = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(repeatIcon);

                    // Tint it with the theme color
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(repeatIcon);
                    // The themeColor filter set on the next line replaces this one.
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(repeatIcon);
                    repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(repeatIcon);
                    repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so playback follows the new mode at once; then the local list, the
     * indicator and the saved preference follow.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the repeat state shared preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.quavelio.souqy.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToastMessage(toastMessage);
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog: the finished info dialog and the
     * progress dialog shown while info is fetched.
     */
    public static final int TRACK_INFO_DIALOG_ID = 2;

    public static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; saved so a
     * recreated screen reopens it.
     */
    boolean showingTrackInfo;

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id carries the track position, and onContextItemSelected reads both
     * back. An invalid position gets no entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the item exists; for a null item the header
                    // falls back to the generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is left out on devices that report no phone.
                if (showRingtoneOption && hasTelephony()) {
                    menu.add(1, // Group ID
                            position, // Item ID
                            0, // Order
                            R.string.audio_context_menu_ringtone);
                }

                if (showNotificationOption) {
                    menu.add(2, // Group ID
                            position, // Item ID
                            0, // Order
                            R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption) {
                    menu.add(3, // Group ID
                            position, // Item ID
                            0, // Order
                            R.string.audio_context_menu_alarm_sound);
                }

                if (showShareOption) {
                    menu.add(4, // Group ID
                            position, // Item ID
                            0, // Order
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * serviceBound becomes true when the connection reports in and false on disconnect or in
     * onStop; bindingInProgress is set when a bind starts and cleared only in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * All four are true here; they gate both building the context menu and handling its choices.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /**
     * When the service connects, the seek bar and blink are brought up to date, the service and
     * screen settle on one playlist instance, and a fresh start may begin playback at track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the running service, read once here into
            // audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Setup the seekbar
            updateSeekBarState();

            // Refresh the blink
            if (audioService.getState() == PlaybackState.Paused) {
                // Paused playback shows the blinking time display straight away, without waiting
                // for a broadcast.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // The service's non-empty list is adopted when it is the same playlist, so both share
            // one instance; a non-empty list of another playlist is left alone. A null or empty
            // service list is replaced by this screen's list.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service list counts as having no playlist.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's instance of the same playlist
                        playlist = serviceList;

                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);

                        // Refresh the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                }

                // A fresh start begins at track 0 once the service is known, and only once, when
                // the service is stopped, or paused on another playlist.
                if (autoPlayPending) {
                    // Example: the service is stopped, or paused on another screen's list, so
                    // track 0 of this list starts. A service already playing, or paused on this
                    // list, is left as it is. The flag is cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators reflect the saved modes whether or not a playlist exists yet.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and loads its cache file "Audio296377_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference
                    .get();

            cacheServiceBound = true;

            // Loaded on each connection.
            cacheService.loadCache(
                    "Audio296377_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Found on first use; the text is dropped if the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also read by the blink, which needs this view to have been found at least once.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this screen's list.
     * For example, a service playing another screen's list still shows play here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {

        // Passing true is not enough; the service must also hold this screen's list.
        final boolean playPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound, a playlist has loaded, and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the system setting write needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A null or empty uri, or no cache service, counts as not cached; otherwise the file at the
     * cache service's path for the uri must exist.
     */
    private boolean isCachedFile(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A null uri is never new. Any uri other than the recorded failed one is new, including every
     * uri while no failure is recorded.
     */
    private boolean isNewShoutcastUrl(String uri) {
        return (uri != null) && !uri.equals(lastFailedShoutcastUrl);
    }

    private void showToastMessage(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text, then only its text changes.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).b().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                // Only the three types are passed by callers in this class.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * Its result comes back to onActivityResult under code 50, which continues the request; a
     * refusal or cancel drops it.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position) {

        pendingPermissionRequest = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.quavelio.souqy");
                                intent.setData(uri);
                                // The answer arrives in onActivityResult, not here.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone for the ringtone type. Only then is SetRingtoneService started with the item, the
     * audio folder and the type; each failed check shows its own toast.
     */
    private void setSoundFromTrack(int trackIndex, int type) {

        // Make sure that the external storage exists
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // Any storage state other than "mounted" stops here, so the type name appears in the
            // message.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();

        } else if (playlist != null) {

            AudioItem item = null;

            // An invalid index leaves item null and leads to the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                // A live stream cannot become a ringtone, notification or alarm sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();

                } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                    // The ringtone type is only allowed when hasTelephony() returns true;
                    // notification and alarm sounds skip that check.
                    Intent serviceIntent = new Intent(this,
                            SetRingtoneService.class);

                    serviceIntent.putExtra(
                            "com.quavelio.souqy.SetRingtoneService.AUDIO_ITEM",
                            item);
                    serviceIntent.putExtra(
                            "com.quavelio.souqy.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    serviceIntent.putExtra(
                            "com.quavelio.souqy.SetRingtoneService.RINGTONE_TYPE", type);
                    // The result comes back as a broadcast to SetRingtoneReceiver.
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The item id is the track position and the group id picks the action. A -1 position and
     * unknown groups go to the superclass; every known group counts as handled, even when it did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        int position = menuItem.getItemId();
        // -1 marks entries that carry no track position.
        if (position != -1) {

            // Groups 11 to 19 act on the item's cached copy and on playback of the track at this
            // position.
            switch (menuItem.getGroupId()) {
                case 1: // Ringtone
                    if (showRingtoneOption) {
                        // Writing system settings is checked first; when it is not allowed, the
                        // settings screen is offered and the storage step follows after it.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);

                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);

                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);

                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    if (showShareOption) {
                        // sendIntent stays null when no item could be found, so no chooser opens.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareText = describeItem(item);
                                // describeItem never returns an empty string, so this fallback is
                                // not reached.
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppLabels.getLabel(this, appNameResId));
                                }

                                sendIntent = new Intent(
                                        Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Setting trackInfoItem before showDialog matters, because
                            // onPrepareDialog starts the lookup from it.
                            trackInfoItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case 11: // Cache, then play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // Group 11 downloads and then plays. A bound cache service is
                                // called directly; otherwise the cache service is started with a
                                // DOWNLOAD intent with AUTOPLAY true. Live streams and items that
                                // are not downloadable are skipped.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                } else {
                                    // The application context is used, so the started service does
                                    // not refer to this activity.
                                    Intent downloadIntent = new Intent(
                                            "com.quavelio.souqy.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra(
                                            "com.quavelio.souqy.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra(
                                            "com.quavelio.souqy.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12: // Cache only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.quavelio.souqy.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra(
                                            "com.quavelio.souqy.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra(
                                            "com.quavelio.souqy.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Free device space
                    // Freeing space happens only when the cache service is bound; there is no
                    // intent fallback here.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14: // Select track/play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Request play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Request pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause, like stop below, is sent only when the service holds this list
                        // and the position is its current track, so it cannot pause some other
                        // track.
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (isSame) {
                            audioService.errorCount = 0;
                            audioService.setStartPaused(false);

                            startService(new Intent(
                                    audioService.getActionPause(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // Request stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isSame) {
                            audioService.errorCount = 0;
                            audioService.setStartPaused(false);

                            startService(new Intent(audioService.getActionStop(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // Resets the position: the current track of this list is sought to 0, and its
                // cache priority is set to 0 when the cache service is bound. Any other track only
                // gets the priority reset, and only if the cache service is bound.
                case 18: { // Reset play position
                    boolean refresh = false;

                    if ((audioService != null) && (playlist != null)) {
                        boolean isSame = (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position));
                        if (isSame) {
                            audioService.errorCount = 0;
                            audioService.setStartPaused(false);
                            // Seeks the service directly rather than through an intent.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // The priority is looked up by the uri at this position in the
                                // local list.
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: // Delete the cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {

                            if (cacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent with the uri is sent.
                                cacheService.deleteCached(item.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.quavelio.souqy.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.quavelio.souqy.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Returns at once, so unknown groups skip handled = true.
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;

        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * A null telephony manager counts as having a phone. Only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, gives false, which hides the ringtone entry and refuses ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Takes a lookup's result and shows the info dialog. It may be called off the UI thread, so
     * the dialog work is posted to the handler; the pending task and item are cleared first, so a
     * new request can start.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        // handler is final and set at construction, so this branch always runs.
        if (handler != null) {

            final AudioItem item2 = item;
            final ShoutcastInfo shoutcastInfo2 = shoutcastInfo;

            // Show the dialog on the UI thread
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    // ShoutcastInfo.empty() is matched by identity and treated the same as null:
                    // title only, no Shoutcast section.
                    if ((shoutcastInfo2 != null) && (shoutcastInfo2 != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");

                        if (shoutcastInfo2.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Song X" give "Radio", a
                            // blank line, then "Song X". An empty song title leaves just "Radio".
                            trackInfoTitle = item2.title + newLine
                                    + newLine + shoutcastInfo2.getSongTitle();
                        } else {
                            trackInfoTitle = item2.title;
                        }

                        // Any non-zero status reads as online. The current and unique listeners,
                        // peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = (shoutcastInfo2.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo2.currentListeners, shoutcastInfo2.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo2.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo2.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo2.bitrate);
                    } else {
                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    }

                    // These lookups fill artist, album and year with "", so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewShoutcastUrl(item2.uri);
                }
            });
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes position the playlist's current track and asks the service to play it. The item comes
     * from the adapter, so an invalid position, no adapter or no service means no request is sent.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            // The current index is set even when no play request follows.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is cast to PlaylistAdapter, which refreshPlaylistView installs.
        AudioItem item = (adapter != null) ? adapter
                .getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStartPaused(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.quavelio.souqy.extra.TRACK_INDEX", position);
            startService(intent);

            // Reset the text view
            trackTitleView = null;

            // The play intent starts the service whether or not it is bound. An unbound screen
            // also binds with the same intent, so onServiceConnected updates the controls. A bound
            // one updates them now.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * statusText is stored first, so the text survives in saved state even when the view cannot be
     * found.
     */
    private void setTrackTitleText(String text) {

        // Save the text

        statusText = text;

        // Get the view if needed

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        // Now set the title

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes an empty list shell with the fixed id and saved modes as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save it to the json
     * file afterwards. The result arrives as EXPANDED or ERROR.
     */
    private void expandPlaylistFromResources() {

        Intent serviceIntent = new Intent(
                "com.quavelio.souqy.Audio296377.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296377_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                this);
        builder.id = "Audio296377/playlist_778603_714223_296377";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();

        // Set before startService so the manager finds the shell when it handles the intent.
        Audio296377_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296377_track_files);
        serviceIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296377_track_titles);
        serviceIntent.putExtra(
                "com.quavelio.souqy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296377_track_descriptions);
        serviceIntent.putExtra(
                "com.quavelio.souqy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296377_track_types);

        serviceIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME",
                "Audio296377_playlist.json");
        // Saving after expanding is why the EXPANDED branch does not call savePlaylistFile.
        serviceIntent
                .putExtra(
                        "com.quavelio.souqy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(serviceIntent);

        // The progress shows until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
        showRefreshAction();
    }

    /**
     * Installs or updates the adapter for the current playlist, scrolls to the saved list
     * position, and on a fresh start may begin playback at track 0.
     */
    private void refreshPlaylistView() {

        // Check that we're ready of course

        if (recyclerView != null) {

            // Create the adapter if needed

            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times, as context and as the select and
                // context-menu listeners.
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio296377));
            } else { // Just reload the data
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Position 0 is used when nothing was saved; savePlaybackPosition writes
                // "listIndex".
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // On a fresh start, begin playback at the first track when the
            // service is stopped, or paused on another playlist.

            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                // Same rule as in onServiceConnected: start track 0 when the service is stopped,
                // or paused on another list. Whichever of the two runs first with both a playlist
                // and a service clears autoPlayPending.
                boolean isThisPlaylist = playlist
                        .isSamePlaylist(audioService
                                .getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the scroll position in the activity's preferences, plus the playlist's player state
     * and current track when a playlist exists.
     */
    private void savePlaybackPosition() {

        if (layoutManager != null) {

            // Save the current track

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is saved instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Without a playlist only the scroll position is saved.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to "Audio296377_playlist.json".
     */
    private void savePlaylistFile() {

        Intent serviceIntent = new Intent(
                "com.quavelio.souqy.Audio296377.PlaylistManager.action.SAVE", null,
                this, Audio296377_PlaylistManager.class);
        serviceIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME",
                "Audio296377_playlist.json");

        // Published before startService so the manager saves this list and not an earlier one.
        Audio296377_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Hands newPlaylist to the service, keeping the service's current track when the lists match.
     * With no service list, the new list is handed over as it is.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                // If the service's list is neither the old screen list nor the same playlist as
                // newPlaylist, nothing is handed over, because the service is playing something
                // else.
                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the current track over to the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is kept only when it still points at the item being
                    // played. Otherwise the played item is looked up in the new list by equality,
                    // then by uri, and -1 when there is no item. Example: index 3 holds another
                    // item now and the played item sits at 5, so 5 is used.
                    if ((index == -1) || !AudioItem.areEqual(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the state saved by
                // savePlaybackPosition matches the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * With no menu yet, the request is recorded and onCreateOptionsMenu starts the progress when
     * the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        // Cleared even when there is no menu, so a later menu build does not start the progress.
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again and enables it only while the service holds this list. A prepared
     * track sets its duration, position and total time and starts progressUpdater if playing; the
     * bar's listener and the play/pause buttons are also set up.
     */
    private void updateSeekBarState() {

        // Always looked up again, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Another list's playback leaves the bar disabled.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the track is prepared, the duration is not read and the bar is held at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call that finds the service playing posts another progressUpdater run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Set the listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list's playback; the time text
                        // follows the drag in every case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the play/pause icon
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Disabled while the service is unbound or holds another list.
                seekBar.setEnabled(false);
            }
        }
    }
}
