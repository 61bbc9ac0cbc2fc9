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

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of the Audio296375 playlist and controls their playback through {@link AudioService}.
 * Tracks can also be shared, downloaded, or set as ringtone, notification sound or alarm sound.
 */
public class Audio296375 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Name of the saved playlist file; the same name goes into every save, load and expand intent,
     * so all three act on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio296375_playlist.json";
    /**
     * Handed to AudioCacheService.loadCache as soon as the cache service connection is made.
     */
    private static final String CACHE_FILENAME = "Audio296375_cache.dat";

    // how old the saved playlist may get before it is reloaded
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Ids for the managed dialogs: DIALOG_TRACK_INFO shows the gathered fields, while
     * DIALOG_TRACK_INFO_INDETERMINATE is the spinner whose onPrepareDialog starts the fetch for
     * mPendingTrackInfoItem.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_INDETERMINATE = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues into the storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are used twice: as the requestPermissions request code and as the value kept in
     * mPendingRequestCode, so onRequestPermissionsResult and requestStoragePermission can map each
     * back to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Menu group ids pick the action in onContextItemSelected, while each menu item's id carries
     * the list position of the track it was opened on. onCreateTrackContextMenu adds the details,
     * ringtone, notification, alarm and share groups; onContextItemSelected also has branches for
     * the play, download, pause, stop, restart and delete groups.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Shared-preferences file that holds the shuffle and repeat modes; list position, player state
     * and current track go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.quavelio.souqy.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys written by savePlaylistPosition; setupList reads LIST_INDEX back to scroll the list.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the saved instance state bundle, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key under which mLastFailedShoutcastUrl is kept across recreation.
     */
    private static final String LAST_FAILED_SHOUTCAST_URL = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static boolean sInitialized = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app label resource has not been looked up yet; onCreate resolves it once and
     * the share paths use it as their fallback text.
     */
    private int mLabelResId = -1;
    private int mLastRotation = -1;
    /**
     * -1 means no ringtone request is in flight. Both are set together when a context-menu
     * ringtone action starts and are reset to -1 on cancel, on refusal, and once the request is
     * answered.
     */
    private int mPendingRequestCode = -1;
    private int mPendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which changes to one show in the other.
     */
    private Playlist mPlaylist;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Track info dialog state. Everything from here to mTrackInfoScrollY is saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt with the same
     * text after rotation.
     */
    boolean mShowingTrackInfo;
    /**
     * Declared volatile so a value written on one thread is seen on another; isNewShoutcastUrl
     * compares each live stream URL against it before starting a shoutcast request.
     */
    volatile String mLastFailedShoutcastUrl;
    String mTrackInfoTitle;
    String mTrackInfoArtist;
    String mTrackInfoAlbum;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; captured in onSaveInstanceState while the dialog
     * shows, reapplied in onPrepareDialog, and reset to 0 in showShoutcastInfo for a new track.
     */
    int mTrackInfoScrollY;

    private CacheServiceHandle mCacheListener;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio296375.CacheSyncTask mCacheSyncTask;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one showing instead
     * of waiting behind it.
     */
    private Toast mToast = null;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private SeekBar mSeekBar;
    private TextView mTitleView;
    private String mStatusText;
    /**
     * Gate the context-menu entries; onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean mShowRingtoneMenu = true;
    private boolean mShowNotificationMenu = true;
    private boolean mShowAlarmMenu = true;
    private boolean mPlaylistExpandable;
    private boolean mShowShareMenu = true;
    /**
     * True only for a fresh launch (no saved state). Whichever of setupList and onServiceConnected
     * first has both a playlist and a service clears it, so auto-play is tried at most once.
     */
    private boolean mAutoPlayPending;
    private boolean mRetainingInstance;

    /**
     * Whether the options menu keeps its refresh item; set when the playlist can be expanded and
     * saved across recreation.
     */
    private boolean mNeedRefreshAction;

    /**
     * Set when showRefreshAction is called before the options menu exists; onCreateOptionsMenu
     * sees it and calls showRefreshAction again once mRefreshMenuItem is known.
     */
    private boolean mStartProgressWhenReady;

    private boolean mShowShareAction = true;

    /**
     * Track whose info is being fetched; non-null values are saved in the bundle so a recreated
     * screen can start the fetch again from onPrepareDialog.
     */
    AudioItem mPendingTrackInfoItem;
    TrackInfoTask mTrackInfoTask;
    /**
     * Content view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu runs, and left null when the refresh item is removed.
     */
    private MenuItem mRefreshMenuItem;

    /**
     * Background colour of the music controls, taken from the toolbar swatch.
     */
    private int mToolbarColor;
    /**
     * Starting tints for the controls; applyThemeColors replaces both once the toolbar theme or
     * swatch colour is known.
     */
    private int mThemeColor = 0xDFFFFFFF;
    private int mInactiveColor = 0xDFFFFFFF;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioService mService;
    /**
     * mServiceStarting means bindService was called but onServiceConnected has not run yet.
     * onStart checks both flags so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean mServiceBound = false;
    private boolean mServiceStarting = false;
    /**
     * Toggled on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean mBlinkOn = false;
    private AudioCacheService mAudioCacheService;
    private boolean mCacheServiceBound;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showShoutcastInfo and the track-info error paths rely on this to touch dialogs.
     */
    private final Handler mHandler = new Handler();

    /**
     * Binding to AudioService. On connect it keeps the service, refreshes the seek bar, and
     * reconciles the activity's playlist with the service's one before possibly starting
     * auto-play.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            mService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            mServiceBound = true;

            // Runs before the playlists are reconciled, so the seek bar reflects whatever the
            // service holds right now; later broadcasts bring it up to date.
            updateSeekBar();

            // A paused service is shown by blinking the elapsed time.
            if (mService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // sync the activity's playlist with the one in the service
            //
            if ((mPlaylist != null) && (mService != null)) {
                Playlist servicePlaylist = mService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already plays this playlist, its instance wins so the
                    // current index and player state survive a screen rebuild. The error count is
                    // cleared and start-paused turned off before the adapter is pointed at the
                    // shared instance.
                    if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mService.errorCount = 0;
                        mService.setStartPaused(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // There is no service playlist, so hand ours over.
                    //
                    mService.setPlaylist(mPlaylist);
                    // Same reset as above, so the handed-over playlist starts with no carried-over
                    // errors and does not start paused.
                    mService.errorCount = 0;
                    mService.setStartPaused(false);
                }

                // Only a fresh launch starts track 0 automatically, by the same rule as setupList,
                // which clears the same flag: whichever of the two first has both a playlist and a
                // bound service does the start.
                if (mAutoPlayPending) {
                    // Stopped always starts track 0; paused starts it only when the paused
                    // playlist is a different one. A service that is playing, or paused on this
                    // playlist, is left alone.
                    if ((mService.isStopped()) || ((mService.isPaused()) && (!mPlaylist.isSamePlaylist(mService.getPlaylist())))) {
                        startPlaybackService(0);
                    }
                    mAutoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are read from preferences, so they are right even if no
            // playlist was synced.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            mServiceBound = false;
        }

    };

    /**
     * Binding to AudioCacheService; on connect it loads the cache file named by CACHE_FILENAME,
     * and on disconnect it clears the bound flag and the cache listener.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            mCacheServiceBound = true;

            mAudioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCacheServiceBound = false;
            mCacheListener = null;
        }

    };

    // Timer to blink the elapsed time text view
    //
    private BlinkHelper mBlinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so with mBlinkOn starting
            // false the first tick hides the time, the second shows it, and so on. stopBlinking
            // forces the view back to visible.
            if (mCurrentTimeView != null) {
                if (mBlinkOn) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }

                mBlinkOn = !mBlinkOn;
            }
        }
    });

    /**
     * Polls the service for its position. It reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop; updateSeekBar and the Playing
     * broadcast start it again.
     */
    private Runnable mProgressUpdater = new Runnable() {

        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int currentPosition = mService.getCurrentPosition();

                    // -1 means the service has no position. The -1 is still passed to setProgress,
                    // which ProgressBar clamps into its range, and the label is forced to "0:00".
                    if (currentPosition != -1) {
                        mSeekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        mSeekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds the audio service, and unregisters all three receivers. Broadcasts
     * sent while the screen is stopped are therefore missed, and onRestart reloads the playlist to
     * catch up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists come from the manager's file, so only they are written back.
        if ((mPlaylistExpandable) && (!Audio296375_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // A pending bind is released too. Both flags are reset so the next onStart binds again.
        if ((mServiceBound) || (mServiceStarting)) {
            unbindService(mConnection);
            mServiceBound = false;
            mServiceStarting = false;
        }

        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Dropping these makes the next lookup find fresh views. It also lets updateSeekBar
        // rewrite the title from the service, since it sets the title only while mTitleView is
        // null.
        mTitleView = null;
        mSeekBar = null;

        // Also clears the deferred-progress flag so onCreateOptionsMenu does not restart the
        // refresh progress later.
        hideRefreshAction();
    }

    /**
     * Ends the refresh progress shown during expansion and clears mStartProgressWhenReady so a
     * menu built later does not start it again.
     */
    private void hideRefreshAction() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.a(mRefreshMenuItem);
        }

        mStartProgressWhenReady = false;
    }

    /**
     * Starts the refresh progress on the menu item if the menu exists; otherwise it records the
     * wish in mStartProgressWhenReady, which onCreateOptionsMenu checks after it finds the refresh
     * item.
     */
    private void showRefreshAction() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.b(mRefreshMenuItem);
            mStartProgressWhenReady = false;
        } else {
            // the menu is not created yet, so do it once it is
            mStartProgressWhenReady = true;
        }

    }

    /**
     * Called when the service reports Paused, either on connect, after a playlist load, or from a
     * state broadcast.
     */
    private void startBlinking() {
        if (mBlinkHelper != null) {
            mBlinkHelper.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; once stopped, the view is left visible
     * whatever phase the blink was in.
     */
    private void stopBlinking() {
        if ((mBlinkHelper != null) && (mCurrentTimeView != null)) {
            mBlinkHelper.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and elapsed label back to zero; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(com.quavelio.souqy.R.id.seekbar);
        }

        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Both icons follow the stored preferences, not the playlist fields, so this is called after
     * any playlist swap.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Re-finds the seek bar every time because onStop nulls it. The bar is enabled only while the
     * service holds this playlist; when prepared, its maximum is the track duration and its
     * progress the current position, both in milliseconds. It starts the progress poller when
     * playing and installs a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        mSeekBar = (SeekBar) findViewById(com.quavelio.souqy.R.id.seekbar);

        if (mSeekBar != null) {
            if ((mService != null) && isPlayingThisPlaylist()) {
                mSeekBar.setEnabled(true);

                if (mService.isPrepared()) {
                    mSeekBar.setMax(mService.getDuration());

                    // The title is filled from the service only when mTitleView is null, which
                    // after onStop or startPlaybackService forces a refresh; otherwise broadcasts
                    // keep it current.
                    if (mTitleView == null) {
                        setTitleText(mService.getNowPlayingText());
                    }

                    int currentTimeMs = mService.getCurrentPosition();

                    if (currentTimeMs != -1) {
                        mSeekBar.setProgress(currentTimeMs);
                        setCurrentTimeText(TimeFormat.format(currentTimeMs));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // -1 means unknown duration; the total label then shows "0:00" even though
                    // setMax above already received the raw value.
                    int totalDuration = mService.getDuration();

                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser test keeps the poller's own setProgress calls from feeding
                        // back into seekTo.
                        if (fromUser) {
                            if (mService != null) {
                                // Seeks only when the service still holds this playlist, but the
                                // elapsed label follows the thumb either way.
                                if (isPlayingThisPlaylist()) {
                                    mService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Syncs play and pause buttons with the service once the bar is set up.
                updatePlayPauseButtons(mService.isPlaying());
            } else {
                // With no service or a different playlist, the bar is disabled so it cannot be
                // dragged.
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout lacks it; setCurrentTimeText below
     * follows the same pattern.
     */
    private void setTotalTimeText(String text) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(com.quavelio.souqy.R.id.time_total);
        }

        if (mTotalTimeView != null) {
            mTotalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(com.quavelio.souqy.R.id.time_current);
        }

        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    /**
     * Playing is ANDed with isPlayingThisPlaylist, so while the service plays some other playlist
     * this screen shows its play button. Exactly one of the two buttons is visible after each
     * call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = ((playing) && (isPlayingThisPlaylist()));

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.play);
        }

        if (mPlayButton != null) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.pause);
        }

        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its state; callers
     * check isPlaying separately when that matters.
     */
    private boolean isPlayingThisPlaylist() {
        return (mService != null) && (mPlaylist != null) && (mPlaylist.isSamePlaylist(mService.getPlaylist()));
    }

    /**
     * Keeps the text in mStatusText too, which is saved in the bundle and compared against the
     * no_track string when playback stops.
     */
    private void setTitleText(String text) {
        mStatusText = text;

        if (mTitleView == null) {
            mTitleView = (TextView) findViewById(com.quavelio.souqy.R.id.track_title);
        }

        if (mTitleView != null) {
            mTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index to trackIndex, then acts only if the adapter has an item
     * there and the service is known. It hands the playlist to the service with a cleared error
     * count, sends the play action carrying the index, and binds if not bound yet; when already
     * bound it refreshes the seek bar at once. mRecyclerView must be set, which onCreate does.
     */
    private void startPlaybackService(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (mService != null)) {
            mService.setPlaylist(mPlaylist);
            mService.errorCount = 0;
            mService.setStartPaused(false);

            Intent startPlaybackIntent = new Intent(mService.getActionPlay(), null, this, mService.getClass());
            startPlaybackIntent.putExtra("com.quavelio.souqy.extra.TRACK_INDEX", trackIndex);
            startService(startPlaybackIntent);
            // Forces updateSeekBar to reread the title for the new track.
            mTitleView = null;

            if (!mServiceBound) {
                mServiceStarting = true;
                bindService(startPlaybackIntent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True when the cache service is connected and the cached file for this path exists on disk;
     * null or empty paths are false.
     */
    private boolean isCachedFileAvailable(String path) {
        return (mAudioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(mAudioCacheService.getPath(path)).exists();
    }

    // true if this url has not already failed to deliver shoutcast info
    private boolean isNewShoutcastUrl(String url) {
        // A null URL counts as not new, so no shoutcast request is made for it.
        return (url != null) && (!url.equals(mLastFailedShoutcastUrl));
    }

    /**
     * Copies the item and optional shoutcast data into the mTrackInfo fields that onPrepareDialog
     * displays. With info, a song title is appended after a blank line, e.g. title "Radio" and
     * song "Tune" give "Radio", two line separators, then "Tune", and a five-line status block is
     * built. Artist, album and year are always cleared, so those sections are hidden for streams.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The second test compares by reference with whatever ShoutcastInfo.empty() returns.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                mTrackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                mTrackInfoTitle = item.title;
            }

            // status 0 shows the offline string, any other value the online string; the listener
            // counts and bitrate are formatted into their resource strings.
            mTrackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(com.quavelio.souqy.R.string.metadata_status_online)
                            : getString(com.quavelio.souqy.R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(com.quavelio.souqy.R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(com.quavelio.souqy.R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(com.quavelio.souqy.R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(com.quavelio.souqy.R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            mTrackInfoTitle = item.title;
            mTrackInfoShoutcast = "";
        }

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Completion path for a shoutcast request. The task fields are cleared at once; the dialog
     * work is posted to the handler, which runs it on the UI thread. The progress dialog is
     * removed before the info is filled, and the scroll offset reset so a new track opens at the
     * top.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        mTrackInfoTask = null;
        mPendingTrackInfoItem = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_INDETERMINATE);
                    fillTrackInfo(item, info);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewShoutcastUrl(item.uri);
                }
            });
        }
    }

    // Applies a loaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist playlist) {
        // With no service playlist the loaded one is handed over directly. Otherwise, when the
        // service holds some other playlist, this returns without touching the service. For this
        // playlist it keeps the playing track: if the service's index still points at its current
        // item that index is used, else the item is looked up in the loaded list by identity, then
        // by URI. E.g. service index -1, current item found at 4 in the loaded list, so index 4 is
        // set. PlaylistManagerReceiver calls this after assigning mPlaylist, so playlist and
        // mPlaylist are the same object there.
        if ((mService != null) && (playlist != null)) {
            Playlist servicePlaylist = mService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.logState();

                if (!servicePlaylist.sameAs(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.areEqual(servicePlaylist.getItem(index), mService.getCurrentItem()))) {
                        // find the old track by identity, then by path
                        //
                        AudioItem currentItem = mService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid for the loaded list, such as -1 when the track is gone,
                    // leaves the loaded list's own index in place.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so adapter rows show it.
                playlist.playerState = mService.getState();
            }

            mService.setPlaylist(playlist);
            mService.errorCount = 0;
        }
    }

    /**
     * -1 means derive the theme colour from the toolbar theme's primary colour; any other value is
     * used as given. The inactive colour is derived from that theme colour, and all controls are
     * tinted with SRC_IN so only their shapes take the colour. Shuffle and repeat start inactive;
     * the indicator updates later tint whichever mode is on.
     */
    private void applyThemeColors(int newThemeColor) {
        if (newThemeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, com.quavelio.souqy.R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                mThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            mThemeColor = newThemeColor;
        }

        mInactiveColor = mThemeColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, com.quavelio.souqy.R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), mThemeColor);
        }

        ImageView playImageView = (ImageView) findViewById(com.quavelio.souqy.R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(mThemeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(com.quavelio.souqy.R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(mThemeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(com.quavelio.souqy.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(mThemeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(com.quavelio.souqy.R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(mThemeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(com.quavelio.souqy.R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(com.quavelio.souqy.R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(mThemeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleImageView = (ImageView) findViewById(com.quavelio.souqy.R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatImageView = (ImageView) findViewById(com.quavelio.souqy.R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(com.quavelio.souqy.R.id.time_total);

        if (timeTotalView != null) {
            timeTotalView.setTextColor(mThemeColor);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.quavelio.souqy.R.string.Audio296375_activity_title);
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
     * Names of the activities that may act as this one's parent, from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.quavelio.souqy.R.array.activity_000_classes);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException. The ringtone callers here pass only the three types listed.
     */
    private String getTypeName(int type) {
        String result = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(com.quavelio.souqy.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(com.quavelio.souqy.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(com.quavelio.souqy.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * A null TelephonyManager counts as having telephony, so the ringtone entry still shows when
     * the service cannot be obtained.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // if there is no telephony device, then this is probably a Wifi-only tablet
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Write-settings access became a runtime grant at API 23; earlier versions report true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The same listener is attached to both buttons, so it must tell them apart by the action code
     * it receives; cancelling with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String dialogMessage,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this);

        dialogBuilder.b(dialogMessage)
                .a(buttonListener)
                .b(buttonListener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = dialogBuilder.b();

        alert.show();
    }

    /**
     * Step one of the ringtone flow on API 23 and up. The request and row are stored first; the
     * positive button opens the system write-settings screen for this package, whose return lands
     * in onActivityResult. Any other button or a cancel clears the pending pair so nothing resumes
     * later.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        mPendingRequestCode = requestCode;
        mPendingPosition = position;

        DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int action)
            {
                switch (action)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default:
                    {
                        mPendingRequestCode = -1;
                        mPendingPosition = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mPendingRequestCode = -1;
                mPendingPosition = -1;
            }
        };

        showPermissionDialog(getString(com.quavelio.souqy.R.string.write_settings_permission_request),
                 buttonClicked,
                 cancelListener);
    }

    /**
     * Step two: with storage permission already granted it sets the sound at once; otherwise it
     * asks, first explaining in a dialog when the system says a rationale should be shown. The
     * answer arrives in onRequestPermissionsResult, which reads mPendingPosition, so the pair
     * stays set until then.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        mPendingRequestCode = requestCode;
        mPendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int action)
                    {
                        switch (action)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored code because this runs later from the dialog,
                                // not from the calling frame.
                                ActivityCompat.requestPermissions(Audio296375.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        mPendingRequestCode);
                                break;
                            }

                            default:
                            {
                                mPendingRequestCode = -1;
                                mPendingPosition = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mPendingRequestCode = -1;
                        mPendingPosition = -1;
                    }
                };

                showPermissionDialog(
                        getString(com.quavelio.souqy.R.string.file_save_permission_request),
                         buttonClicked,
                         cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // we already have permission, so do it
            switch (requestCode)
            {
                // Maps the request code to a RingtoneManager type; codes outside the three do
                // nothing. The pending pair is then cleared since no callback will follow.
                case REQUEST_RINGTONE:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            mPendingRequestCode = -1;
            mPendingPosition = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist loaded, a valid row, not a live
     * stream, and for ringtones a device with telephony. Each failure shows a toast; if all pass,
     * SetRingtoneService is started with the item, the playlist's audio folder and the type, and
     * reports back by broadcast.
     */
    private void setRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (mPlaylist != null)
            {
                AudioItem item = null;

                if (mPlaylist.isValidIndex(position))
                {
                    item = mPlaylist.getItem(position);
                }

                if (item != null)
                {
                    // Android can't set live streams as ringtones
                    //
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(com.quavelio.souqy.R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                com.quavelio.souqy.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavelio.souqy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quavelio.souqy.SetRingtoneService.AUDIO_FOLDER", mPlaylist.audioFolder);
                        intent.putExtra("com.quavelio.souqy.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            com.quavelio.souqy.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        com.quavelio.souqy.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(com.quavelio.souqy.R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (mToast == null)
            {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null)
            {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * An unset preference means SEQUENTIAL. Playlist.PlaylistOrder.valueOf throws IllegalArgumentException
     * for a stored name that is not a constant. The playlist, service, then SEQUENTIAL fallback
     * applies only when no preferences object is returned.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        // Only the preferences path runs on a device where getSharedPreferences returns an object;
        // e.g. a stored "SHUFFLE" yields SHUFFLE and a missing key yields SEQUENTIAL.
        Playlist.PlaylistOrder result = null;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            String shuffleString = settings.getString(PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
            result = Playlist.PlaylistOrder.valueOf(shuffleString);
        }

        if (result == null)
        {
            if (mPlaylist != null)
            {
                result = mPlaylist.order;
            }
            else if (mService != null)
            {
                result = mService.getPlaylistOrder();
            }
            else
            {
                result = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Sets the order on the activity's playlist, shuffling it when turned on, then sets the
     * service's playlist order. The service copy is shuffled again only when its order differs
     * from the activity's, so when both fields point at one shared instance it is not shuffled
     * twice. The mode is stored with commit, which writes synchronously; menu callers pass a null
     * message so no toast appears.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode,
                                String message)
    {
        if (mPlaylist != null)
        {
            mPlaylist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE)
            {
                mPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (mService != null)
        {
            servicePlaylist = mService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE)
            {
                if ((mPlaylist == null) || (!servicePlaylist.hasSameOrder(mPlaylist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the theme tint; every other mode restores
     * the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.quavelio.souqy.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.quavelio.souqy.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Like getShuffleMode: an unset key reads as OFF, and valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            String repeatString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (result == null)
        {
            if (mPlaylist != null)
            {
                result = mPlaylist.repeatMode;
            }
            else if (mService != null)
            {
                result = mService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * The service is told first, then the activity's playlist; the icon is updated and the mode
     * stored in preferences, with a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message)
    {
        if (mService != null)
        {
            mService.setRepeatMode(mode);
        }

        if (mPlaylist != null)
        {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and ONE_TRACK take the theme tint,
     * OFF and anything else the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(com.quavelio.souqy.R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.quavelio.souqy.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.quavelio.souqy.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.quavelio.souqy.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, com.quavelio.souqy.R.attr.colorPrimary));
                    repeatButton.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.quavelio.souqy.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The playlist is passed through a static on Audio296375_PlaylistManager before the service
     * starts, so the manager has it when the SAVE intent arrives; the order of these two calls
     * matters.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.quavelio.souqy.Audio296375.PlaylistManager.action.SAVE", null,
                this, Audio296375_PlaylistManager.class);

        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio296375_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(intent);
    }

    /**
     * Asks the manager to read the saved file if it is no older than maxAgeMilliseconds. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.quavelio.souqy.Audio296375.PlaylistManager.action.LOAD", null,
                this, Audio296375_PlaylistManager.class);

        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager. An empty playlist
     * carrying the id, current shuffle and repeat modes and this class name is placed in the
     * manager's static slot first; the intent then supplies the four array ids and asks for a save
     * afterwards. The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.quavelio.souqy.Audio296375.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296375_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio296375/playlist_778603_714223_296375";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio296375_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILES_RES_ID",
                com.quavelio.souqy.R.array.Audio296375_track_files);
        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.TITLES_RES_ID",
                com.quavelio.souqy.R.array.Audio296375_track_titles);
        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.quavelio.souqy.R.array.Audio296375_track_descriptions);
        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.quavelio.souqy.R.array.Audio296375_track_types);
        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) plus the player state and current
     * index; setupList scrolls back to the stored row.
     */
    private void savePlaylistPosition()
    {
        if (mLayoutManager != null)
        {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);

                    if (mPlaylist != null)
                    {
                        editor.putString(PLAYER_STATE, mPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, so scroll state and views are
     * kept. It then scrolls to the saved row and, on a fresh launch with a playlist and a
     * connected service, starts track 0 by the same rule as onServiceConnected.
     */
    private void setupList()
    {
        if (mRecyclerView != null)
        {
            if (mRecyclerView.getAdapter() == null)
            {
                mRecyclerView.setAdapter(new PlaylistAdapter(this,
                        // click listener
                        this,
                        // context listener
                        this,
                        // playlist
                        mPlaylist,
                        // xml for list elements
                        com.quavelio.souqy.R.layout.audio_list_row_audio296375));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                int listPosition = preferences.getInt(LIST_INDEX, 0);

                if (mLayoutManager != null)
                {
                    mLayoutManager.scrollToPosition(listPosition);
                }
            }

            // If the service is not connected yet this is skipped and mAutoPlayPending stays true
            // for onServiceConnected.
            if ((mAutoPlayPending) && (mPlaylist != null) && (mService != null))
            {
                boolean serviceSupportsThisPlaylist = mPlaylist.isSamePlaylist(mService.getPlaylist());

                if ((mService.isStopped()) || ((mService.isPaused()) && (!serviceSupportsThisPlaylist)))
                {
                    startPlaybackService(0);
                }

                mAutoPlayPending = false;
            }
        }
    }

    /**
     * Each item's id is the row position, which onContextItemSelected reads back. An invalid
     * position adds nothing at all; a null item gets a generic header and no details entry, while
     * the other entries still appear. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((mPlaylist != null) && (mPlaylist.isValidIndex(position)))
        {
            AudioItem item = mPlaylist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_DETAILS, position, 0, com.quavelio.souqy.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.quavelio.souqy.R.string.audio_context_menu_title);
            }

            if ((mShowRingtoneMenu) && (hasTelephony()))
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, com.quavelio.souqy.R.string.audio_context_menu_ringtone);
            }

            if (mShowNotificationMenu)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, com.quavelio.souqy.R.string.audio_context_menu_notification_sound);
            }

            if (mShowAlarmMenu)
            {
                menu.add(MENU_GROUP_ALARM, position, 0, com.quavelio.souqy.R.string.audio_context_menu_alarm_sound);
            }

            if (mShowShareMenu)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, com.quavelio.souqy.R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info view is kept
     * in a field so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated here so the scroll position can be saved
                //
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog builder gives it its place.
                trackInfoView = inflater.inflate(com.quavelio.souqy.R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                builder.a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss and cancel clear the flag, so a recreated screen
                                // does not reopen a closed dialog.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        });

                dialog = builder.b();

                break;

            case DIALOG_TRACK_INFO_INDETERMINATE:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(com.quavelio.souqy.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and discards the dialog, so the result of a
                // cancelled task no longer has a pending item or task to report to.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_INDETERMINATE);
                        }
                    }

                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation. For the info
     * dialog it fills each section and hides those with empty text. For the progress dialog it
     * starts the fetch for mPendingTrackInfoItem, which is why a saved pending item resumes after
     * rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while the dialog is meant to be showing; otherwise the view keeps its
            // previous text.
            if ((mShowingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(com.quavelio.souqy.R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if ((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0)) {
                        textView.setText(mTrackInfoTitle);
                    } else {
                        textView.setText(getString(com.quavelio.souqy.R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(com.quavelio.souqy.R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(com.quavelio.souqy.R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(com.quavelio.souqy.R.id.artist_text);

                // Heading, divider line and text of a section are shown or hidden together, keyed
                // on whether the text is non-empty; album, year, shoutcast and description below
                // follow the same rule.
                if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(mTrackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(com.quavelio.souqy.R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(com.quavelio.souqy.R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(com.quavelio.souqy.R.id.album_text);

                if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(mTrackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(com.quavelio.souqy.R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(com.quavelio.souqy.R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(com.quavelio.souqy.R.id.year_text);

                if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(mTrackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(com.quavelio.souqy.R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(com.quavelio.souqy.R.id.shoutcast_line);

                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.quavelio.souqy.R.id.shoutcast_text);

                if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(mTrackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(com.quavelio.souqy.R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(com.quavelio.souqy.R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.quavelio.souqy.R.id.description_text);

                if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(mTrackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.quavelio.souqy.R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to its content, so scrolling before
                            // layout would land at the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_INDETERMINATE) {
            // A null item means nothing was requested, which posts the unavailable message below
            // instead of starting a task.
            final AudioItem item = mPendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // live streams get their info from the shoutcast server
                    //
                    if (isNewShoutcastUrl(item.uri)) {
                        // Live streams ask the shoutcast server; the callback receives this
                        // activity and the item so it can report back.
                        mPendingTrackInfoItem = item;
                        ShoutcastInfoRequest task = new ShoutcastInfoRequest(new Audio296375_ShoutcastInfoCallback(this, item));
                        mTrackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        // A URL that already failed is not asked again; the dialog opens at once
                        // with title and description only.
                        showShoutcastInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Files get their metadata from a task chosen by where they live: bundled
                    // assets or a remote URI.
                    mPendingTrackInfoItem = item;
                    TrackMetadataCallback listener = new Audio296375_TrackMetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        mTrackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            // A recreated screen may ask before its playlist has loaded; the default
                            // folder stands in for it then.
                            String folder = (mPlaylist != null) ? mPlaylist.audioFolder : Playlist.AUDIO_FOLDER;
                            // E.g. folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                            // empty folder opens "a.mp3" as is.
                            String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and a basic info
                            // dialog is posted in its place.
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mPendingTrackInfoItem = null;

                            if (mHandler != null) {
                                mHandler.post(new Audio296375_ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        mTrackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else if (mHandler != null) {
                // Posted so the message runs after this preparation finishes.
                mHandler.post(new Audio296375_TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Builds the controls from the stub and wires every button to onClick, sets up the list,
     * restores track-info and refresh state from the bundle, and then picks where the playlist
     * comes from. If the manager is already loading (for example after rotation) nothing new is
     * started and the result comes by broadcast. Otherwise an expandable playlist is loaded from
     * file and any other is built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.quavelio.souqy.R.string.Audio296375_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.quavelio.souqy.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.quavelio.souqy.R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            // A failed inflation hides the stub so no empty space is left.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.play);
        }

        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }


        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.pause);
        }

        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(com.quavelio.souqy.R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        mRecyclerView = (RecyclerView) findViewById(com.quavelio.souqy.R.id.recycler);
        // Row changes do not alter the list's own size, so layout can skip remeasuring it.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (mLabelResId == -1) {
            mLabelResId = AppLabels.getLabelResId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            mLastFailedShoutcastUrl = savedInstanceState.getString(LAST_FAILED_SHOUTCAST_URL);
            mPendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // True when a fetch was in progress or the dialog was showing, which later disables
            // the age limit on the playlist load.
            restoringTrackInfo = (mPendingTrackInfoItem != null) ? true : mShowingTrackInfo;
            mTrackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            mStatusText = savedInstanceState.getString(STATUS_TEXT);

            if (mStatusText != null) {
                setTitleText(mStatusText);
            }

            mStartProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            mPlaylistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh launch may auto-play; recreations keep whatever the service is doing.
        mAutoPlayPending = (savedInstanceState == null);

        if (!Audio296375_PlaylistManager.isLoading(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this,
                    com.quavelio.souqy.R.array.Audio296375_track_types, com.quavelio.souqy.R.array.Audio296375_track_files);

            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                // don't let a reload replace the playlist while track info is shown
                long maxAge = ((!mShowingTrackInfo) && (!restoringTrackInfo)) ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio296375/playlist_778603_714223_296375";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        com.quavelio.souqy.R.array.Audio296375_track_files,
                        com.quavelio.souqy.R.array.Audio296375_track_titles,
                        com.quavelio.souqy.R.array.Audio296375_track_descriptions,
                        com.quavelio.souqy.R.array.Audio296375_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.order = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = this.getClass().getName();
                // Built synchronously, so the list can be set up right away without waiting for a
                // broadcast.
                mPlaylist = tracksBuilder.build();

                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch while a load is already running, the flags are computed here
                // since the bundle has none.
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this,
                        com.quavelio.souqy.R.array.Audio296375_track_types, com.quavelio.souqy.R.array.Audio296375_track_files);
            }

            // Keeps the refresh progress going if an expansion is still running.
            if (Audio296375_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(com.quavelio.souqy.R.id.contentAdLayout);
        AdManager.setupAdLayout(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            mLastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves track-info state, the refresh flags and the status text. The scroll offset is captured
     * only while the dialog shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mPendingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, mPendingTrackInfoItem);
        }

        outState.putString(LAST_FAILED_SHOUTCAST_URL, mLastFailedShoutcastUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, mShowingTrackInfo);

        if ((mShowingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(com.quavelio.souqy.R.id.scrollview);

            if (scrollView != null)
            {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, mTrackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, mTrackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, mTrackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, mTrackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, mStartProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
        outState.putString(STATUS_TEXT, mStatusText);
    }

    /**
     * Keeps the share item always visible when sharing is on and removes it otherwise. The refresh
     * item is kept only when the playlist can be expanded; if showRefreshAction was called too
     * early, the progress is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.quavelio.souqy.R.menu.audio_list_options_menu, menu);
        if (mShowShareAction) {
            MenuItem shareMenuItem = menu.findItem(com.quavelio.souqy.R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.quavelio.souqy.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.quavelio.souqy.R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(com.quavelio.souqy.R.id.refresh);

            if (mStartProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(com.quavelio.souqy.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices return false so the superclass also handles them; repeat choices count as
     * handled only when a playlist is loaded. The current-track item only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case com.quavelio.souqy.R.id.goto_current_track:
                Toast.makeText(this, com.quavelio.souqy.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.quavelio.souqy.R.id.refresh:
            {
                // The scroll position is stored before the list is rebuilt by the expansion.
                savePlaylistPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case com.quavelio.souqy.R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case com.quavelio.souqy.R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case com.quavelio.souqy.R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case com.quavelio.souqy.R.id.share:
            {
                String shareText = "";

                // With a prepared service the text is the listening_to string around the
                // now-playing text, unless that equals no_track, and a remote track's URI is
                // appended after a space. Without one, the playlist's current track is described;
                // if all are empty, the app label is used.
                if ((mService != null) && (mService.isPrepared()))
                {
                    String trackText = mService.getNowPlayingText();

                    if ((trackText != null) && (trackText.length() > 0) &&
                        (!trackText.equals(getString(com.quavelio.souqy.R.string.no_track))))
                    {
                        shareText = getString(com.quavelio.souqy.R.string.listening_to, trackText);
                    }

                    AudioItem current = mService.getCurrentItem();

                    if ((current != null) && (current.isRemote()))
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += current.uri;
                    }
                }
                else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1))
                {
                    shareText = describeTrack(mPlaylist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(com.quavelio.souqy.R.string.listening_to,
                            AppLabels.getLabel(this, mLabelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
            }

            case com.quavelio.souqy.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case com.quavelio.souqy.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case com.quavelio.souqy.R.id.stop:
                // Sends the stop action only when the service is known; the item counts as handled
                // either way.
                if (mService != null)
                {
                    Intent intent = new Intent(mService.getActionStop(), null,
                            Audio296375.this, mService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so it reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(com.quavelio.souqy.R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                        ? com.quavelio.souqy.R.id.shuffle_mode_off
                        : com.quavelio.souqy.R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(com.quavelio.souqy.R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                int checkedId;

                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = com.quavelio.souqy.R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = com.quavelio.souqy.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = com.quavelio.souqy.R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = com.quavelio.souqy.R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu; -1 and unknown groups go to
     * the superclass. All handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (mShowRingtoneMenu) {
                    // The write-settings grant is needed first; only when it is held does the flow
                    // continue to the storage permission.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }

                break;

            case MENU_GROUP_NOTIFICATION:
                if (mShowNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }

                break;

            case MENU_GROUP_ALARM:
                if (mShowAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }

                break;

            case MENU_GROUP_SHARE:
                if (mShowShareMenu) {
                    Intent intent = null;
                    if (mPlaylist != null) {
                        AudioItem selectedItem = mPlaylist.getItem(position);

                        if (selectedItem != null) {
                            // describeTrack of the chosen row, falling back to the app label for
                            // empty text, is sent with ACTION_SEND as plain text.
                            String shareText = describeTrack(selectedItem);

                            if (shareText.length() == 0) {
                                shareText = getString(com.quavelio.souqy.R.string.listening_to, AppLabels.getLabel(this, mLabelResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, com.quavelio.souqy.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.quavelio.souqy.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case MENU_GROUP_DETAILS:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(position);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The fetch is not started here: showDialog calls onPrepareDialog, which
                        // starts it for this pending item.
                        mPendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_INDETERMINATE);
                    }
                }

                break;

            case MENU_GROUP_PLAY_AFTER_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(position);

                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                        // A connected cache service downloads directly; otherwise an intent starts
                        // it. The intent's AUTOPLAY extra is true, matching the true passed as the
                        // last download argument.
                        if (mAudioCacheService != null) {
                            mAudioCacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.quavelio.souqy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavelio.souqy.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.quavelio.souqy.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            case MENU_GROUP_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(position);

                    // Same as above but with AUTOPLAY false; downloads are skipped for live
                    // streams and tracks that are not downloadable.
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.quavelio.souqy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavelio.souqy.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.quavelio.souqy.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Needs a connected cache service, since no intent fallback is sent for
                // cancelling.
                if ((mPlaylist != null) && (mAudioCacheService != null)) {
                    AudioItem selectedItem = mPlaylist.getItem(position);
                    if (selectedItem != null) {
                        mAudioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;

            case MENU_GROUP_PLAY:
                // Plays the row; the play-now group below does the same.
                startPlaybackService(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY_NOW:
                startPlaybackService(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; other rows are ignored.
                if ((mService != null) && (mPlaylist != null)
                        && (mPlaylist.isSamePlaylist(mService.getPlaylist())) && (mPlaylist.isCurrentIndex(position))) {
                    mService.errorCount = 0;
                    mService.setStartPaused(false);

                    Intent intent = new Intent(mService.getActionPause(), null,
                            Audio296375.this, mService.getClass());
                    startService(intent);
                }

                break;

            case MENU_GROUP_STOP:
                if ((mService != null) && (mPlaylist != null)
                        && (mPlaylist.isSamePlaylist(mService.getPlaylist())) && (mPlaylist.isCurrentIndex(position))) {
                    mService.errorCount = 0;
                    mService.setStartPaused(false);

                    Intent intent = new Intent(mService.getActionStop(), null,
                            Audio296375.this, mService.getClass());
                    startService(intent);
                }

                break;

            case MENU_GROUP_RESTART:
                // For the playing row the service seeks to 0; in both branches the cache service,
                // when connected, gets priority 0 for the row's URI. The list is redrawn only when
                // something changed.
                if ((mService != null) && (mPlaylist != null)) {
                    boolean changed;

                    if ((mPlaylist.isSamePlaylist(mService.getPlaylist())) && (mPlaylist.isCurrentIndex(position))) {
                        mService.errorCount = 0;
                        mService.setStartPaused(false);
                        mService.seekTo(0);

                        if (mAudioCacheService != null) {
                            mAudioCacheService.setPriority(mPlaylist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setPriority(mPlaylist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case MENU_GROUP_DELETE:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(position);

                    if (selectedItem != null) {
                        if (mAudioCacheService != null) {
                            // Removes the cached file, directly or through a DELETE intent when
                            // the cache service is not connected.
                            mAudioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.quavelio.souqy.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavelio.souqy.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The write-settings screen returns no useful result code, so the grant is checked again; if
     * granted and a request is pending, the flow moves on to the storage permission, otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((mPendingRequestCode != -1) && (mPendingPosition != -1))
                {
                    requestStoragePermission(mPendingRequestCode, mPendingPosition);
                }
            }
            else
            {
                mPendingRequestCode = -1;
                mPendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses mPendingPosition because the permission callback carries only the request code. The
     * pending pair is cleared after every answer, granted or not, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(mPendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(mPendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(mPendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        mPendingRequestCode = -1;
        mPendingPosition = -1;
    }

    /**
     * Binds to AudioService with a START action unless a bind is already done or in progress,
     * registers the service, ringtone and playlist-manager receivers, and refreshes the seek bar.
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        if ((!mServiceBound) && (!mServiceStarting)) {
            mServiceStarting = true;
            Intent intent = new Intent("com.quavelio.souqy.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.quavelio.souqy.extra.PLAYER_TYPE", 0);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        if (mAudioServiceReceiver == null) {
            // Every action of AudioService that AudioServiceReceiver handles is listed here.
            IntentFilter filter = new IntentFilter("com.quavelio.souqy.broadcast.STATE_CHANGED");
            filter.addAction("com.quavelio.souqy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavelio.souqy.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavelio.souqy.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavelio.souqy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavelio.souqy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavelio.souqy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();

            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            // Every outcome of the playlist manager is listed, so PlaylistManagerReceiver sees
            // loads, failed loads, saves, expansions and errors.
            IntentFilter playlistManagerFilter = new IntentFilter("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();

            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs before the service connects too; it then disables the bar until onServiceConnected
        // updates it again.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so setupList can restore the row after a rotation or return.
        savePlaylistPosition();

        mRetainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * -1 means no swatch colour, which leaves the controls' background unchanged; the theme colour
     * is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            mToolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(com.quavelio.souqy.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(mToolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(com.quavelio.souqy.R.layout.audio_main);
    }

    /**
     * On return to a stopped screen an expandable playlist is refreshed from the manager: if it
     * was last expanded, it is expanded again; if it was last saved, it is reloaded from file
     * within the usual age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296375_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Handles the transport buttons and the two mode indicators. Prev and next go to the service
     * only while it holds this playlist; otherwise they move the local cursor and redraw the rows
     * so the highlighted track changes without playing anything.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == com.quavelio.souqy.R.id.play) {
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.errorCount = 0;

                    // Starts from the playlist's current index, or 0 with no playlist.
                    int index = ((mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0);
                    Intent intent = new Intent(mService.getActionPlay(), null,
                            this, mService.getClass());
                    intent.putExtra("com.quavelio.souqy.extra.TRACK_INDEX", index);
                    intent.putExtra("com.quavelio.souqy.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.quavelio.souqy.R.id.pause) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getActionPause(), null,
                            Audio296375.this, mService.getClass());
                    startService(intent);
                }
            } else if (id == com.quavelio.souqy.R.id.stop) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getActionStop(), null,
                            Audio296375.this, mService.getClass());
                    startService(intent);
                }
            } else if (id == com.quavelio.souqy.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(mService.getActionPrevious(), null,
                            Audio296375.this, mService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.quavelio.souqy.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == com.quavelio.souqy.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(mService.getActionNext(), null,
                            Audio296375.this, mService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.quavelio.souqy.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.quavelio.souqy.R.id.indicator_shuffle) {
                Playlist.PlaylistOrder shuffle = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (shuffle == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(com.quavelio.souqy.R.string.audio_shuffle_is_on));
                } else  {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(com.quavelio.souqy.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.quavelio.souqy.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                com.quavelio.souqy.R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                com.quavelio.souqy.R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                com.quavelio.souqy.R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels any metadata task so its callback cannot act after the screen is gone, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }

        mPendingTrackInfoItem = null;
        mService = null;
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            startPlaybackService(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds share text for one track, always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String result;

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                // e.g. "Title (Album, Artist, Year)"
                //
                String song = item.title;
                // E.g. title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)";
                // only an artist gives "Song (B)"; with none of the three, no parentheses are
                // added.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                String trackInfo = song;

                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    trackInfo += " (";

                    if (hasAlbum) {
                        trackInfo += album;

                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                // Remote tracks also carry their URI after a space so the link can be shared.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += item.uri;
                }

                result = trackInfo;
            } else {
                // no title, so fall back to the path
                //
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    // With no title the URI is used; with neither, the text inside listening_to is
                    // empty.
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }

        return getString(com.quavelio.souqy.R.string.listening_to, result);
    }

    /**
     * Reconciles the cache service's records with the files on disk and the service's playback
     * state, off the UI thread. The activity field must be set before execute since doInBackground
     * reads the playlist, cache service and audio service through it. It returns whether any
     * record changed, and onPostExecute then redraws the list unless the task was cancelled, as
     * onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio296375 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed;

            if ((activity.mPlaylist != null) && (activity.mAudioCacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isDownloadQueuedEnabled();

                if (activity.mService != null) {
                    boolean playlistIsPlaying = activity.mPlaylist.isSamePlaylist(activity.mService.getPlaylist());
                    // When this playlist is not playing, the current item comes from
                    // AudioItem.empty(), which the isSameAs test below compares each track
                    // against.
                    AudioItem currentItem = (playlistIsPlaying) ? activity.mService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.mPlaylist.size();
                    changed = false;

                    // The isCancelled check lets onStop end a long loop early.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem track = activity.mPlaylist.getItem(i);

                        if (track != null) {
                            String key = track.uri;
                            boolean currentTrack = track.isSameAs(currentItem);

                            // manage queued and playing items
                            //
                            if (activity.mAudioCacheService.contains(key)) {
                                // Clears the downloaded mark when caching is off or the file is
                                // missing, e.g. downloaded true with caching disabled becomes
                                // false and marks a change.
                                CacheItem cacheItem = activity.mAudioCacheService.getCacheItem(key);

                                // ensure there is a downloaded file present
                                //
                                if ((cacheItem.downloaded) && (!((cacheEnabled) && (activity.isCachedFileAvailable(key))))) {
                                    activity.mAudioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With queued downloads enabled, queued downloadable non-stream
                                // tracks start downloading; a queued track does not reach the
                                // stale-status check below.
                                if ((downloadQueued) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                                        activity.mAudioCacheService.download(track.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        ((!playlistIsPlaying) || (!currentTrack))) {
                                    // clear a stale playing status
                                    //
                                    activity.mAudioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING record for a track that is not the
                                    // service's current one is set back to STOPPED.
                                    changed = true;
                                }
                            }

                            // update the status of the current track
                            //
                            if ((playlistIsPlaying) && (currentTrack)) {
                                // The current track's record is rewritten on every run to
                                // STREAMING, PLAYING or PAUSED to match the service, and each
                                // rewrite counts as a change.
                                if (activity.mService.isPlaying()) {
                                    if (activity.mService.isStreaming()) {
                                        activity.mAudioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.mAudioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.mService.isPaused()) {
                                    activity.mAudioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs, since playback status
                    // cannot be known.
                    int trackCount = activity.mPlaylist.size();
                    changed = false;

                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem track = activity.mPlaylist.getItem(i);

                        if (track != null) {
                            String key = track.uri;

                            // ensure there is a downloaded file present
                            //
                            if ((activity.mAudioCacheService.contains(key))
                                    && (activity.mAudioCacheService.getCacheItem(key).downloaded)
                                    && (!((cacheEnabled) && (activity.isCachedFileAvailable(key))))) {
                                activity.mAudioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if ((!isCancelled()) && (changed) && (activity.mRecyclerView != null)) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * reads the action of each one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.quavelio.souqy.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.quavelio.souqy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace mPlaylist with
     * the current preference modes, are synced into the service and shown; a failed load falls
     * back to expansion; an ERROR with ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before mPlaylist is replaced, so it compares the service's playlist
                // with the old list. It is false when there is no service, and true when the
                // service has no playlist or already holds this playlist.
                boolean serviceSupportsThisPlaylist = !((mService == null) ||
                        ((mService.getPlaylist() != null) && (!mService.getPlaylist().isSamePlaylist(mPlaylist))));

                // Preferences override whatever modes were stored with the file, so the screen
                // keeps the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio296375_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = shuffleMode;

                    syncServicePlaylist(mPlaylist);
                    setupList();
                    updateIndicators();
                    // The loaded list is written back right away, so the file holds the modes just
                    // applied.
                    savePlaylist();

                    // E.g. no service playlist yet gives true and the loaded list is handed to the
                    // service here too; a service playing another playlist gives false and keeps
                    // it.
                    if (serviceSupportsThisPlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.errorCount = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist blinks the time, the same as on connect.
                    if ((mService != null) && (isPlayingThisPlaylist())
                            && (mService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same service test as the loaded case, also taken before mPlaylist changes.
                boolean serviceSupportsThisPlaylist = !((mService == null) ||
                        ((mService.getPlaylist() != null) && (!mService.getPlaylist().isSamePlaylist(mPlaylist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio296375_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = shuffleMode;

                    syncServicePlaylist(mPlaylist);
                    setupList();
                    updateIndicators();

                    if (serviceSupportsThisPlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.errorCount = 0;
                    }
                }

                // The progress ends even when the manager had no playlist to hand over.
                hideRefreshAction();
            }
            else if ((!"com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && ("com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                // The status names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING changes the
                // screen.
                String statusString = intent.getStringExtra("com.quavelio.souqy.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist; broadcasts about another playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.quavelio.souqy.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for any other string and NullPointerException for a missing one.
                    String state = intent.getStringExtra("com.quavelio.souqy.extra.STATE");
                    intent.getIntExtra("com.quavelio.souqy.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing already shows the pause button and a zero position, so the
                        // controls respond before the track is ready.
                        case Preparing:
                            if (mService != null) {
                                setTitleText(mService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // The title is blanked on stop unless it already reads no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if ((mStatusText != null) &&
                                    (!mStatusText.equals(getString(com.quavelio.souqy.R.string.no_track)))) {
                                setTitleText("");
                            }

                            break;

                        case Playing:
                            // updateSeekBar sets the duration and restarts the poller, which ended
                            // when playback last paused or stopped.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.quavelio.souqy.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (mSeekBar != null) {
                        // The position extra is in milliseconds, like the seek bar's range; a
                        // missing extra reads as 0.
                        int playPosition = intent.getIntExtra("com.quavelio.souqy.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(playPosition);
                        setCurrentTimeText(TimeFormat.format(playPosition));
                    }
                }
                else if ("com.quavelio.souqy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.quavelio.souqy.extra.NOW_PLAYING_TEXT");

                    // Null or empty text shows the no_track string.
                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(com.quavelio.souqy.R.string.no_track);
                    }
                    else
                    {
                        // keep the title blank while playback is stopped
                        //
                        if ((mService != null) && (mService.getState() == AudioService.PlaybackState.Stopped)
                                && (mStatusText != null)
                                && (!mStatusText.equals(getString(com.quavelio.souqy.R.string.no_track))))
                        {
                            // While stopped a new title is blanked, matching the Stopped case
                            // above, unless the title already reads no_track.
                            text = "";
                        }
                    }

                    setTitleText(text);
                }
                else if ((!"com.quavelio.souqy.broadcast.TRACK_CHANGED".equals(action))
                        && ("com.quavelio.souqy.broadcast.ERROR".equals(action)))
                {
                    // The service's error message replaces the title; a missing message leaves it
                    // unchanged.
                    String message = intent.getStringExtra("com.quavelio.souqy.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTitleText(message);
                    }
                }
            }
        }
    }
}
