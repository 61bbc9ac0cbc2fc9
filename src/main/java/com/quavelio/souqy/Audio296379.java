/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, driving a bound AudioService and checking cached files through a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio296379_PlaylistManager through LOAD, EXPAND and
 * SAVE intents plus a static playlist hand-off, with results coming back as broadcasts to
 * PlaylistManagerReceiver. Shuffle and repeat modes live in shared preferences and override the
 * modes of any list that arrives. Playback changes arrive as AudioServiceReceiver broadcasts, and
 * binding and receivers are set up in onStart and torn down in onStop.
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
 * The activity is its own click listener for the transport buttons and its own selection and
 * context-menu listener for the rows; setupList passes this activity to the PlaylistAdapter for
 * all three roles.
 */
public class Audio296379 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    // Request codes for menu options and other actions that can be cancelled
    private static final int rcSetRingtone = 1;
    /**
     * Each request code is stored in pendingPermissionRequest, sent with the storage permission
     * request and matched again in onRequestPermissionsResult, so the three values must stay
     * distinct from each other and from rcCanWriteSettings.
     */
    private static final int rcSetNotificationSound = 2;
    private static final int rcSetAlarmSound = 3;
    /**
     * Used only as the startActivityForResult code for the system write-settings screen;
     * onActivityResult recognises the return by this value.
     */
    private static final int rcCanWriteSettings = 50;
    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the progress
     * dialog shows while a lookup runs and is replaced by the track info dialog when results
     * arrive.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Maximum age of a saved playlist before it is loaded again
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;
    @Override
    public String[] getParentClassNamesArray() {
        // The names come from a string array resource, so which screens count as parents is set in
        // resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296379_activity_title);
    }
    /**
     * Entry point for setting a track as a sound once write-settings access is known to be
     * granted. With storage permission already held it calls setItemAsSound at once; otherwise it
     * shows a rationale dialog or asks the system directly, and the work finishes later in
     * onRequestPermissionsResult using the pending fields stored here.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Both values are stored first because the permission callbacks run later and only receive
        // the request code; the track index has to be read back from pendingPosition.
        pendingPermissionRequest = requestCode;
        pendingPosition = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field rather than the method argument because this
                                    // listener runs after the method has returned; both hold the
                                    // same code at this point.
                                    ActivityCompat.requestPermissions(Audio296379.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Any answer other than the positive button abandons the
                                    // request; -1 is the nothing-pending marker that
                                    // onActivityResult checks before resuming.
                                    pendingPermissionRequest = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
        } else {
            // Permission is already granted, so set the sound now
            switch(requestCode) {
            // Maps each request code to its RingtoneManager type, for example
            // rcSetNotificationSound (2) becomes TYPE_NOTIFICATION; an unknown code sets nothing
            // but the pending state is still cleared below.
            case rcSetRingtone:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case rcSetNotificationSound:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case rcSetAlarmSound:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared here too, so a grant that needed no dialog does not leave a stale index for
            // a later onActivityResult to reuse.
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }
    /**
     * Used when the app cannot yet change system settings. A positive answer opens the system
     * write-settings screen; its result comes back to onActivityResult with rcCanWriteSettings,
     * which checks again and re-enters setSoundWithPermission with the pending code and index
     * stored here.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPosition = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry
                        // instead of the full list.
                        intent.setData(Uri.parse("package:com.quavelio.souqy"));
                        startActivityForResult(intent, rcCanWriteSettings);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                }
            });
    }
    /**
     * Callers supply one click listener that tells the buttons apart by the which value in its
     * switch, and a cancel listener so that dismissing the dialog clears the pending request just
     * as a negative answer does.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message)
                .a(listener)
                .b(listener)
                .setOnCancelListener(cancelListener)
                .b()
                .show();
    }
    private boolean canWriteSettings() {
        // Before API 23 there is no separate runtime grant for writing system settings, so the
        // check passes and only the storage permission is asked for.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }
    /**
     * isNewShoutcastUrl
     * Compare the specified address against the last one whose status page failed.
     * @param uri The address to check
     * @return true if it is not null and differs from the last failed address
     */
    private boolean isNewShoutcastUrl(String uri) {
        // Example: with lastFailedShoutcastUrl "x", the address "x" gives false and "y" gives
        // true; while the field is null any non-null address gives true, because equals(null) is
        // false.
        boolean newError = false;
        if(uri != null && !uri.equals(lastFailedShoutcastUrl))
            newError = true;
        return newError;
    }
    /**
     * describeTrack
     * Return a "listening to" string describing a track using the artist,
     *    album, and year metadata if any is available, followed by the
     *    track's address if it can be shared.
     * If the track has no title, the track's file name is used.
     * @param trackItem The AudioItem to retrieve information from
     * @return String
     */
    private String describeTrack(AudioItem trackItem) {
        // Example: title "Song", artist "A", no album, year "1999" becomes "Song (A, 1999)", then
        // " " plus the address is added for a remote item. With an empty title only the address is
        // used, with no metadata and no extra address. A null item gives an empty text inside the
        // listening_to format.
        String displayTitle = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                displayTitle = trackTitle;
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;
                boolean haveArtist = true;
                if (trackArtist == null || trackArtist.length() == 0)
                    haveArtist = false;
                boolean haveAlbum = true;
                if (trackAlbum == null || trackAlbum.length() == 0)
                    haveAlbum = false;
                boolean haveYear = true;
                if (trackYear == null || trackYear.length() == 0)
                    haveYear = false;
                // The parenthesis is added only when at least one of the three fields is present,
                // and commas appear only between fields that are present, so "(A)" or "(Album,
                // 1999)" are possible but never "(, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    displayTitle += " (";
                    if (haveArtist) {
                        displayTitle += trackArtist;
                        if (haveAlbum)
                            displayTitle += ", " + trackAlbum;
                        if (haveYear)
                            displayTitle += ", " + trackYear;
                    } else if (haveAlbum) {
                        displayTitle += trackAlbum;
                        if (haveYear)
                            displayTitle += ", " + trackYear;
                    } else if (haveYear)
                        displayTitle += trackYear;
                    displayTitle += ")";
                }
                // The address is appended only in the titled branch; in the untitled branch below
                // the address already stands as the whole text.
                if (trackItem.isRemote()) {
                    if (displayTitle.length() > 0)
                        displayTitle += " ";
                    displayTitle += trackItem.uri;
                }
            }
            else {
                // A track without a title falls back to its address; if that is empty too,
                // displayTitle stays the empty string.
                String trackFileName = trackItem.uri;
                if (trackFileName != null && trackFileName.length() > 0)
                    displayTitle = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, displayTitle);
    }
    private void setTrackTitle(String title) {
        // statusText is kept even when the view cannot be found yet; onSaveInstanceState stores it
        // and the receiver compares it with the no_track text to decide whether a stop should
        // clear the title.
        statusText = title;
        // The view may not exist yet, so look it up lazily
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    private void setCurrentTimeText(String s) {
        // The view may not exist yet, so look it up lazily
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }
    private void setTotalTimeText(String s) {
        // The view may not exist yet, so look it up lazily
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }
    /**
     * Gives the localized name used in error toasts. Only the three RingtoneManager types are
     * accepted; any other value throws IllegalArgumentException, so callers must pass one of those
     * constants.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAge_millisecs. The answer comes back as a PLAYLIST_LOADED broadcast, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist to rebuild from resources.
     */
    private void startPlaylistLoad(long maxAge_millisecs) {
        Intent playlistManagerIntent = new Intent(
                "com.quavelio.souqy.Audio296379.PlaylistManager.action.LOAD", null,
                this, Audio296379_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME",
                "Audio296379_playlist.json");
        playlistManagerIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge_millisecs);
        startService(playlistManagerIntent);
    }
    private void showRefreshAction() {
        // Before the options menu exists there is no item to change. The request is kept in
        // startProgressWhenReady, and onCreateOptionsMenu calls this again once the item is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }
    /**
     * startProgressWhenReady is always cleared, so a later onCreateOptionsMenu does not start the
     * spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        startProgressWhenReady = false;
    }
    private void updatePlayPauseVisibility(boolean visible) {
        // The pause button shows only when the caller says playback is on and the service is
        // playing this screen's playlist. Example: playing a different list gives show = false, so
        // play is visible and pause hidden; exactly one of the two buttons is visible whenever
        // both exist.
        final boolean show = (visible && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // The tint tells on from off and the drawable tells one track from all: OFF and any
            // unknown value use the plain icon with the accent color, ONE_TRACK uses the
            // repeat-one icon and ALL_TRACKS the plain icon, both with iconColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        // The mode is set on both the service and the local playlist because they can be separate
        // objects; onServiceConnected only makes them share one object when the lists match.
        if(audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if(playlist != null)
            playlist.repeatMode = newRepeatMode;
        updateRepeatIcon(newRepeatMode);
        // Saved under REPEAT_MODE in the "AudioActivity" preferences file, the same file and key
        // that getSavedRepeatMode reads, so the mode carries over to newly loaded playlists and
        // later starts.
        SharedPreferences prefs = getSharedPreferences(
                                    "com.quavelio.souqy.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                // commit writes synchronously, so a getSavedRepeatMode call made right after, for
                // example from onPrepareOptionsMenu, already sees the new value.
                prefsEditor.commit();
            }
        }
        // Menu items pass null, so only the toggle button on the controls shows a toast.
        if(message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * SHUFFLE only retints the current drawable with iconColor, while SEQUENTIAL and unknown
     * values reset the drawable and use the accent color, so the tint alone shows whether shuffle
     * is on.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder playlistOrder) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void setShuffleMode(Playlist.PlaylistOrder newShuffleMode, String message) {
        // The local list is reordered first so that the service copy can then be compared with it.
        Playlist localPlaylist, servicePlaylist = null;
        if(playlist != null) {
            localPlaylist = playlist;
            localPlaylist.order = newShuffleMode;
            // Switching to SEQUENTIAL only changes the order flag here; whatever Playlist does
            // with that flag is handled in Playlist itself.
            if(newShuffleMode == Playlist.PlaylistOrder.SHUFFLE)
                localPlaylist.shuffle();
        } else
            localPlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                servicePlaylist.order = newShuffleMode;
                // The service list is shuffled only if hasSameOrder reports a different order from
                // the freshly shuffled local list, or when there is no local list to compare with,
                // so one shared list is not shuffled twice.
                if(newShuffleMode == Playlist.PlaylistOrder.SHUFFLE &&
                    (localPlaylist != null ? !servicePlaylist.hasSameOrder(localPlaylist) : true))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.quavelio.souqy.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                prefsEditor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }
    private Playlist.PlaylistOrder getSavedShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.quavelio.souqy.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            String defValue = Playlist.PlaylistOrder.SEQUENTIAL.name();
            // The stored string must be the name of a PlaylistOrder constant, since valueOf throws
            // for any other text; setShuffleMode writes it with name(), so the round trip holds.
            mode = Playlist.PlaylistOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", defValue));
        }
        // Falls back to the local playlist, then to the service, then to SEQUENTIAL, in that
        // order.
        if(mode == null) {
            if(playlist != null)
                mode = playlist.order;
            else if(audioService != null)
                mode = audioService.getPlaylistOrder();
            else
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.quavelio.souqy.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            // Same contract as the shuffle mode: REPEAT_MODE must hold a RepeatMode constant name,
            // and a missing key reads as OFF.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", defValue));
        }
        if(mode == null) {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // One Toast is created on first use and reused, each call replacing its text, so quick
            // repeated messages such as shuffle or repeat toggles reuse one toast instead of
            // creating a new one per message.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * setItemAsSound
     * Sets the given playlist item as a ringtone, notification sound, or alarm
     * @param index Index of the item in the playlist
     * @param type The type of sound; one of:
     *      RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *      or RingtoneManager.TYPE_ALARM
     */
    private void setItemAsSound(int index, int type) {
        // Checks run in a fixed order: mounted external storage, a playlist, a valid index with an
        // item, not a live stream, and telephony for ringtones; the first check that fails picks
        // the toast shown. Only when all pass is SetRingtoneService started with the item, the
        // playlist's audio folder and the type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                // An index of -1, as after the pending state was cleared, fails this check, leaves
                // item null and leads to the could-not-get-item toast.
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if(item != null) {
                    if(item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        // Setting the sound happens in a separate service, so this returns at
                        // once; its broadcasts go to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavelio.souqy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quavelio.souqy.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.audioFolder);
                        intent.putExtra("com.quavelio.souqy.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
    private void saveListState() {
        if(layoutManager == null)
            return;
        // Records the first fully visible row so setupList can scroll back to it; when no row is
        // fully visible NO_POSITION is returned and 0 is stored instead.
        int indexToShow = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(indexToShow == RecyclerView.NO_POSITION)
            indexToShow = 0;
        // getPreferences is private to this activity class, unlike the shared "AudioActivity" file
        // that holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putInt("listIndex", indexToShow);
                if(playlist != null) {
                    // Player state and current track are written only when a playlist exists;
                    // listIndex is written either way.
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }
    /**
     * The common check that gates seeking, the pause button and the broadcast handling: true only
     * when the service is bound, a playlist is loaded and isSamePlaylist matches the two.
     */
    private boolean isPlayingPlaylist() {
        // If audioService is running and a playlist is loaded,
        // see if they match:
        return (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
        // false, which hides the ringtone menu entry and refuses ringtone requests.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * showTrackInfo
     * Show a dialog with information about the given track.
     * @param item track item to show info about
     * @param shoutcastInfo Shoutcast metadata; possibly null
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Marks the lookup as finished by clearing the task and pending item, then posts the
        // dialog work to the handler; the handler was created with the activity, so the dialog
        // code runs on the main thread whatever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog before showing the new one
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With live-stream data the title gains the current song after a blank line
                    // and a five-line block is built in the order status, listeners, peak, max,
                    // bitrate; otherwise only the item's title is shown.
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if(shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl +
                                    shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Status reads online for any nonzero status value and offline for 0.
                        String listenerCount = getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners),
                            peakCount = getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners),
                            maxCount = getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners),
                            bitrate = getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate),
                            status = shoutcastInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + nl + listenerCount + nl
                                + peakCount + nl + maxCount + nl + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections and only title, live-stream data and description can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; onSaveInstanceState updates this value only
                    // while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewShoutcastUrl(item.uri);
                }
            });
    }
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.quavelio.souqy.Audio296379.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296379_PlaylistManager.class);
        // The builder carries only identity and modes, not tracks; the manager service fills in
        // the tracks from the resource arrays named by the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio296379/playlist_778603_714223_296379";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        // The seeded playlist is set before startService so it is already in place when the
        // service handles the EXPAND intent.
        Audio296379_PlaylistManager.setPlaylist(builder.build());
        playlistManagerIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296379_track_files);
        playlistManagerIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296379_track_titles);
        playlistManagerIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296379_track_descriptions);
        playlistManagerIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296379_track_types);
        playlistManagerIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME",
                "Audio296379_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handling
        // does not call savePlaylist.
        playlistManagerIntent.putExtra(
                "com.quavelio.souqy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        showRefreshAction();
    }
    /**
     * savePlaylist
     * Start the saving of our playlist via the PlaylistManager service.
     */
    private void savePlaylist() {
        // Uses the same static hand-off as expandPlaylist: the current list is placed with the
        // manager and the SAVE intent only names the file.
        Intent playlistManagerIntent = new Intent(
                "com.quavelio.souqy.Audio296379.PlaylistManager.action.SAVE", null,
                this, Audio296379_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME",
                                "Audio296379_playlist.json");
        Audio296379_PlaylistManager.setPlaylist(playlist);
        startService(playlistManagerIntent);
    }
    /**
     * Hand the given playlist to the service, keeping the service's current
     * track selected when the service is playing the same list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            // With no list in the service, newPlaylist is handed over as it is, with no index or
            // state copied.
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.logState();
                // If the service list is sameAs the current local playlist the index search is
                // skipped; otherwise a service list for a different playlist ends the method,
                // leaving the service unchanged.
                if(!serviceList.sameAs(playlist)) {
                    if(!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // Can't trust the service list's index if it doesn't match the current item
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service index is used only if it points at the item the service is
                    // actually playing; otherwise the playing item is searched for in the new
                    // list, first as an item and then by address.
                    if(trackIndex == -1 ||
                        !AudioItem.areEqual(
                                serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if(trackItem != null) {
                            // First try the item itself, then its address
                            trackIndex = newPlaylist.indexOf(trackItem);
                            // Example: the service's index 3 holds X but it plays Y; Y is not
                            // found as an item, so its address is looked up and, if found at 5,
                            // the new list's current index becomes 5.
                            if(trackIndex == -1)
                                trackIndex =
                                    newPlaylist.indexOfUri(trackItem.uri);
                        } else
                            trackIndex = -1;
                    }
                    // Set the current track index only if it is valid
                    if(newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copying the player state keeps the new list's icons and buttons consistent with
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // errorCount is reset with each new list, as every other place that hands a list to
            // the service does.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
    private boolean isCachedFileAvailable(String uri) {
        // Needs a bound cache service and a non-empty address; the file checked is the path the
        // cache service assigns to that address.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }
    private void startBlinking() {
        if (blinkHelper != null)
            blinkHelper.start();
    }
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            // Forcing the view visible keeps a stop in the hidden half of a blink from leaving the
            // current time invisible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void resetSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    private void setupList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its three listeners and the
            // row layout; later calls only swap the playlist, keeping the adapter and its view
            // state.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio296379));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the row saved by saveListState, defaulting to the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // Handles autoplay when the service is already bound; otherwise the flag stays set and
            // onServiceConnected plays instead.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on a different list.
                // Example: paused on this same list does not play, but the flag is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }
    // Service variables
    private AudioService audioService;
    // Set when binding to the AudioService starts and cleared in onStop; prevents a second bind
    private boolean serviceBinding;
    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when binding completes. It takes the service instance from the binder, refreshes
        // the progress views, then reconciles playlists: the activity adopts the service's copy if
        // it is the same playlist, or hands its own list over if the service has none or an empty
        // one.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Update the progress views to match with the new audio service
            updateProgressUi();
            // A paused service is shown by the blinking current time, the same cue the Paused
            // broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null &&
                        serviceList.size() != 0) {
                    // Use the service's copy if it is the same playlist
                    if (playlist.isSamePlaylist(serviceList)) {
                        // After this both sides share one Playlist object, so index and order
                        // changes from either side are seen by the other.
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    // Reached when the service list is null or empty; a non-empty list for a
                    // different playlist is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                }
                // On a fresh start the first track plays once the service is connected, when it is
                // stopped, or paused on a different playlist.
                if (autoPlayPending) {
                    // Same autoplay rule as setupList, checked here because on a fresh start the
                    // playlist can exist before the service is bound.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Show the correct shuffle and repeat icons
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache is loaded from its data file as soon as the service is available;
            // isCachedFileAvailable and the context-menu download paths rely on this connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio296379_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only flags are reset; cacheService keeps its last value.
            pendingCacheSession = null;
        }
    };
    /**
     * playTrackAt
     * Start the service playing the track at a given index of the current playlist.
     * If the service is not bound, bind to it.
     * @param index 0-based index of track to play.
     */
    private void playTrackAt(int index) {
        // Make sure the playlist is using this index
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // Now get the same item
        AudioItem item = null;
        // The item comes from the adapter, not the playlist, and nothing is sent unless both an
        // item and a bound service exist. The service gets the current list first, then a play
        // intent with the index; the same intent binds the service if it is not bound yet,
        // otherwise the progress views are refreshed at once.
        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null) {
            // Sync the audioService's version of the playlist with our current list
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStartPaused(false);
            // The action comes from the service instance and the intent targets its concrete
            // class, so play requests go to whichever service class is bound.
            Intent intent = new Intent(audioService.getActionPlay(), null,
                    this, audioService.getClass());
            intent.putExtra("com.quavelio.souqy.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view may have been recreated, so look it up again later
            trackTitleView = null;
            // serviceBinding is set before binding so onStart does not bind a second time while
            // the connection is pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateProgressUi();
        }
    }
    private void updateProgressUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference and
        // the view may have been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The bar is enabled only for this screen's playlist; while the service plays another
            // list it stays disabled.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service is prepared there is no duration, so the bar just rests at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    // Update current time
                    int timeValue = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00; the same rule applies
                    // to the total time below.
                    if (timeValue != -1) {
                        seekBar.setProgress(timeValue);
                        setCurrentTimeText(TimeFormat.format(timeValue));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Update total time
                    timeValue = audioService.getDuration();
                    if (timeValue != -1)
                        setTotalTimeText(TimeFormat.format(timeValue));
                    else
                        setTotalTimeText("0:00");
                    // The periodic updater is started only while playing; progressUpdater
                    // reschedules itself from there.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each call; only user drags are handled,
                // so programmatic setProgress calls never seek.
                seekBar.setOnSeekBarChangeListener(
                                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // The seek is sent only for this screen's playlist, while the time
                                // text follows the drag in any case.
                                if(isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Toggle play/pause button visibility
                updatePlayPauseVisibility(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }
    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs every 1000 ms while the service plays and stops rescheduling once playback stops or
        // the seek bar reference is cleared, which onStop does.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    // Refresher for playlist status
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate and used without null checks by most list updates, so the layout must
     * contain the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A negative position such as NO_POSITION is ignored; any other row starts playing at once.
     */
    @Override
    public final void onTrackSelected(int position) {
        // We have a valid selection:
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Each entry's group id names the action and its item id carries the row position, which is
     * how onContextItemSelected decodes it. Example: long-pressing row 4 adds the ringtone entry
     * as group 1, id 4. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only when the row has an item; a missing item
                // gets the generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check setItemAsSound makes.
            if(showRingtoneItems && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(showNotificationItems)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if(showAlarmItems)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(showShareItem)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id is the row position set by onCreateTrackContextMenu; -1 is passed on to the
        // base class.
        if(id != -1) {
            // The group id selects the action; unknown groups fall to the default case and the
            // base class.
            int groupId = item.getGroupId();
            AudioItem trackItem = null;
            switch(groupId) {
            case 1:  // Set ringtone
                if(showRingtoneItems) {
                    // Write-settings access is checked first; without it the request goes through
                    // the settings screen and returns to setSoundWithPermission via
                    // onActivityResult.
                    if(canWriteSettings())
                        setSoundWithPermission(rcSetRingtone, id);
                    else
                        requestWriteSettings(rcSetRingtone, id);
                }
                break;
            case 2:  // Set notification sound
                if(showNotificationItems) {
                    if(canWriteSettings())
                        setSoundWithPermission(rcSetNotificationSound, id);
                    else
                        requestWriteSettings(rcSetNotificationSound, id);
                }
                break;
            case 3:  // Set alarm sound
                if(showAlarmItems) {
                    if(canWriteSettings())
                        setSoundWithPermission(rcSetAlarmSound, id);
                    else
                        requestWriteSettings(rcSetAlarmSound, id);
                }
                break;
            case 4:  // Share
                if(showShareItem) {
                    Intent intent = null;
                    if(playlist != null) {
                        trackItem = playlist.getItem(id);
                        if(trackItem != null) {
                            String shareText;
                            shareText = describeTrack(trackItem);
                            // Falls back to naming the app when the description comes out empty.
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                                AppLabels.getLabel(this, defaultLabelId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            case 6:  // Get track information
                if (playlist != null) {
                    trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Sets the pending item before showDialog because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:  // Play immediately and save in background
                if (playlist != null) {
                    trackItem = playlist.getItem(id);
                    // Downloads are offered only for downloadable items that are not live streams.
                    if (trackItem != null && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        // With a bound cache service the download is asked for directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent. The third argument
                        // here matches the AUTOPLAY extra of that intent: true for group 11, false
                        // for group 12.
                        if (cacheService != null)
                            cacheService.download(trackItem.uri,
                                    false, true);
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.quavelio.souqy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavelio.souqy.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.quavelio.souqy.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:  // Save in background
                if (playlist != null) {
                    trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(trackItem.uri,
                                    false, false);
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.quavelio.souqy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavelio.souqy.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.quavelio.souqy.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:  // Remove from cache
                // Cancelling needs the bound service; there is no intent fallback for this case.
                if (playlist != null && cacheService != null) {
                    trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:  // Play
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:  // Pause
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(
                            audioService.getActionPause(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:  // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(
                            audioService.getActionStop(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // Start over
                if(audioService != null && playlist != null) {
                    boolean didPlay;
                    // For the current track the service seeks to 0; for any other row only the
                    // cache priority is set, and only with a bound cache service. The list is
                    // redrawn only if one of those happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPriority(playlist.getUri(id), 0);
                        didPlay = true;
                    } else if(cacheService != null) {
                        cacheService.setPriority(playlist.getUri(id), 0);
                        didPlay = true;
                    } else
                        didPlay = false;
                    if(didPlay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
                break;
            case 19:  // Delete the saved file
                if(playlist != null) {
                    trackItem = playlist.getItem(id);
                    if(trackItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent to AudioCacheService when not bound.
                        if(cacheService != null)
                            cacheService.deleteCached(trackItem.uri);
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.quavelio.souqy.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quavelio.souqy.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        } else
            return super.onContextItemSelected(item);
    }
    // Saved instance state
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the options menu existed; onCreateOptionsMenu acts on it and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onCreate from the resource arrays; decides whether onRestart reloads and onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    // Saved or remote variables
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    /**
     * Title, album, artist, year, live-stream and description texts survive recreation through the
     * instance state, so a reopened dialog shows the same text without a new lookup.
     */
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved as a parcelable so a recreated screen can
     * start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved under the "LastBad7Html" key. isNewShoutcastUrl compares addresses
     * against it.
     */
    volatile String lastFailedShoutcastUrl;
    /**
     * True from showDialog until the dialog is dismissed; saved and restored, and it makes
     * onCreate pass a max age of 0 to startPlaylistLoad.
     */
    boolean showingTrackInfo;
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    // True until the list is first set up after a fresh start; used to start the first track
    private boolean autoPlayPending;
    private CacheServiceHandle pendingCacheSession;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    // Views
    private SeekBar seekBar;
    /**
     * Found lazily and cleared in onStop, so setters look them up again after recreation.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private CacheStatusTask cacheTask;
    private int toolbarColor;
    private int iconColor = 0xDFFFFFFF;
    private int accentIconColor = 0xDFFFFFFF;
    /**
     * -1 means not looked up yet; onCreate fills it once and sharing uses it as the app name
     * fallback.
     */
    int defaultLabelId = -1;
    /**
     * -1 in both fields means no sound request is waiting for a permission or settings answer.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // Which context menu items to show
    private boolean showRingtoneItems = true;
    private boolean showNotificationItems = true;
    private boolean showAlarmItems = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    private boolean serviceBound = false;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it can
     * touch views.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Each tick flips the current time between visible and invisible; stopBlinking forces it
     * visible afterwards.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Broadcasts are ignored unless this screen's playlist is the one the service plays, so
     * another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingPlaylist()) {
                if("com.quavelio.souqy.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                        intent.getStringExtra("com.quavelio.souqy.extra.STATE");
                    intent.getIntExtra("com.quavelio.souqy.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant. Preparing
                    // resets the time to 0:00 and shows the new title, Stopped resets the bar and
                    // clears the title, Playing restarts the progress updates, and Paused starts
                    // blinking.
                    switch(AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no_track
                            // text, so that message stays visible.
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateProgressUi();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Update the item's icon
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws all rows so the playing row's icon follows the
                    // state.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if("com.quavelio.souqy.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int audioPosition = intent.getIntExtra(
                                "com.quavelio.souqy.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(audioPosition);
                        setCurrentTimeText(TimeFormat.format(audioPosition));
                    }
                } else if("com.quavelio.souqy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.quavelio.souqy.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track message; while stopped, any new text is
                    // blanked unless no_track is already showing.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if(audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                } else if("com.quavelio.souqy.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.quavelio.souqy.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title; a missing message leaves the title
                    // unchanged.
                    String errorString =
                        intent.getStringExtra("com.quavelio.souqy.extra.ERROR_MESSAGE");
                    if(errorString != null)
                        setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces the current
     * one, a missing saved list triggers an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // syncWithService is decided before playlist is replaced because it compares the
            // service list with the old local list.
            if("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the playlist, keeping the saved repeat and shuffle modes:
                boolean syncWithService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes win over whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder playlistMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio296379_PlaylistManager.getPlaylist();
                // A null list from the manager leaves everything unchanged.
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncPlaylistWithService(playlist);
                    setupList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list is written back so the saved copy carries the modes and
                    // index just applied.
                    savePlaylist();
                    // If the service was playing this list, give it the new one
                    if(syncWithService) {
                        // Given again after syncPlaylistWithService when the service had no list
                        // or the old one, so it ends up holding the same object.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateProgressUi();
                    // After recreation a paused service shows the blinking time again.
                    if (audioService != null && isPlayingPlaylist() &&
                    	audioService.getState() == AudioService.PlaybackState.Paused) {
	                	startBlinking();
	                }
                }
            } else if("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncWithService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Replace the playlist, keeping the saved repeat and shuffle modes:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder playlistMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio296379_PlaylistManager.getPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncPlaylistWithService(playlist);
                    setupList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // If the service was playing this list, give it the new one
                    if(syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs even when the expanded list is null, so the spinner always stops on this
                // broadcast.
                hideRefreshAction();
            } else if("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.quavelio.souqy.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING gets handling here, and it stops the spinner.
                    switch(PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.quavelio.souqy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.quavelio.souqy.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Example: "Audio" lowercased gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles cache entries with the playlist off the main thread: clears downloaded flags
     * whose files are gone or when caching is off, starts queued downloads when auto-saving is on,
     * marks stale playing or streaming entries as stopped, and sets the current item's state from
     * the service. activity must be assigned before execute, since doInBackground uses it
     * directly.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio296379 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean cacheWasChanged;
            // Without a playlist or cache service it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled(),
                    autoSaveOffline = CachePrefs.isDownloadQueuedEnabled();
                if (activity.audioService != null) {
                    // Decides once, before the loop, whether the service plays this list; the loop
                    // then only compares items.
                    boolean playlistIsPlaying =
                        activity.playlist.isSamePlaylist(
                                activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // selected item.
                    AudioItem selectedItem = playlistIsPlaying ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    // The size is read once; the loop also stops early once the task is cancelled.
                    int count = activity.playlist.size();
                    cacheWasChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(selectedItem);
                            // If there is an entry in the cache, check it
                            if (activity.cacheService.contains(uri)) {
                                // Example: an entry marked downloaded while caching is disabled is
                                // unmarked even if its file exists, because the test needs both
                                // caching enabled and the file present.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Marked as downloaded but the file is not available
                                if (cacheItem.downloaded &&
                                        !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheWasChanged = true;
                                }
                                // A queued entry with auto-save on goes to the download branch and
                                // skips the stale-state check; any other entry shown as playing or
                                // streaming that is not the current item of this list is set to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoSaveOffline &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    // Only download items that can be cached and are not live streams
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                // An item shown as playing or streaming that isn't playing now is stopped
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !isPlaying)) {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    cacheWasChanged = true;
                                }
                            }
                            // Show the current status of the item being played
                            if (playlistIsPlaying &&
                                isPlaying) {
                                // A playing item becomes STREAMING or PLAYING, a paused one
                                // PAUSED; when the service is stopped the entry's state is left as
                                // it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        cacheWasChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        cacheWasChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    cacheWasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags can be checked.
                    int count = activity.playlist.size();
                    cacheWasChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Marked as downloaded but the file is not available
                            if (activity.cacheService.contains(uri) &&
                                    activity.cacheService.getCacheItem(uri).downloaded &&
                                    !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(
                                        uri, false);
                                cacheWasChanged = true;
                            }
                        }
                    }
                }
            } else
                cacheWasChanged = false;
            // Boxed because the task is a raw AsyncTask returning Object.
            return new Boolean(cacheWasChanged);
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheWasChanged = (Boolean) result;
            // A cancelled run or one with no changes leaves the list alone, which avoids needless
            // redraws.
            if (!isCancelled() && cacheWasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index (0 without a list).
     * Previous and next use service actions while this list plays, otherwise they move the local
     * current index and redraw. Shuffle toggles from the saved mode and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(
                            audioService.getActionPlay(), null,
                            this, audioService.getClass());
                    // The index comes from the local playlist, so play resumes at the row last
                    // chosen, even one chosen by previous or next while the service was idle.
                    intent.putExtra("com.quavelio.souqy.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quavelio.souqy.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null)
                    startService(new
                            Intent(audioService.getActionPause(), null,
                                this, audioService.getClass()));
            } else if(id == R.id.stop) {
                if(audioService != null)
                    startService(new
                            Intent(audioService.getActionStop(), null,
                                this, audioService.getClass()));
            } else if(id == R.id.prev) {
                // While another list or nothing plays, previous and next only move the highlighted
                // row, without starting playback.
                if(isPlayingPlaylist())
                    startService(new
                            Intent(audioService.getActionPrevious(), null,
                                this, audioService.getClass()));
                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.next) {
                if(isPlayingPlaylist())
                    startService(new
                            Intent(audioService.getActionNext(), null,
                                this, audioService.getClass()));
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the list, so it stays correct
                // before a playlist arrives.
                if(getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                switch(getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    /**
     * Builds the controls and list, restores saved state, then starts getting a playlist: through
     * the manager service when the list is expandable, or directly from resources otherwise. When
     * the manager is already busy it only restores flags and the spinner, waiting for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio296379_activity_title);
        // The controls come from a ViewStub; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady later
            // looks up.
            stub.setInflatedId(View.NO_ID);
            View myControls = stub.inflate();
            if(myControls == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);
        // No null check: the layout must contain the recycler view, which most list code uses
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once; the -1 marker avoids repeating the lookup.
        if(defaultLabelId == -1)
            defaultLabelId = AppLabels.getLabelResId(this);

        boolean hasSavedTrackInfo;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastFailedShoutcastUrl = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the dialog was showing, either of which makes the
            // load below use a max age of 0.
            hasSavedTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            hasSavedTrackInfo = false;
        // Autoplay is only considered on a fresh start, not after recreation.
        autoPlayPending = (savedInstanceState == null);
        // Skips a second load or expansion while the manager is already working on this playlist.
        if (!Audio296379_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio296379_track_types,
                    R.array.Audio296379_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: fresh start with no dialog passes 86400000; recreated with track info
                // showing passes 0.
                startPlaylistLoad(
                    !showingTrackInfo && !hasSavedTrackInfo ?
                    PLAYLIST_EXPIRATION_MILLISECS : 0L);
            } else {
                // Build the playlist from the resource arrays:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id ties the built list to the one the manager stores, so isSamePlaylist can
                // match them across paths.
                builder.id = "Audio296379/playlist_778603_714223_296379";
                builder = builder.fromResources(this,
                        R.array.Audio296379_track_files,
                        R.array.Audio296379_track_titles,
                        R.array.Audio296379_track_descriptions,
                        R.array.Audio296379_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        } else {
            // The playlist manager is already busy with this playlist
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio296379_track_types,
                    R.array.Audio296379_track_files);
            // Restores the refresh spinner for an expansion still running, for example after
            // rotation.
            if (Audio296379_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // The volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.setupAdLayout(this, contentAdLayout);

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            screenRotation = display.getRotation();
        // -1 picks colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Coming back to this screen reloads an expandable list: an EXPANDED status triggers a new
     * expansion, a SAVED status a load with the 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296379_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_EXPIRATION_MILLISECS);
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
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the same keys onCreate restores; the dialog scroll position is read live from its view
     * while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastFailedShoutcastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Update the scroll position in the view:
        if(showingTrackInfo && trackInfoView != null) {
            // The scroll position is saved only while the dialog shows and its view exists.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Creates the two managed dialogs: the track info dialog around an inflated view, and an
     * indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Closing by either path clears showingTrackInfo, so a recreated
                            // screen does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .b();
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Only a running lookup is cancelled; removeDialog discards the dialog so a
                    // later showDialog creates it again and onPrepareDialog runs afresh.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    /**
     * Fills or starts each dialog before showing. The info dialog shows each section's heading,
     * line and text only when that text is non-empty. The progress dialog starts the lookup that
     * fits the pending item: a live-stream query, asset metadata or remote metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                // Set the view's text
                TextView tv = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    if(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }
                // The same show or hide pattern repeats for artist, album, year, live-stream data
                // and description.
                View heading;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after layout, when the restored offset can
                        // take effect.
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.
                                        scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied to a local final variable for the callbacks; a null item leads to
            // the unavailable message instead.
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                // Live streams skip the lookup when their address equals the last failed one and
                // show an empty info dialog at once.
                if(item.type.isLiveStream()) {
                    // A live stream is queried only when its address differs from
                    // lastFailedShoutcastUrl. A null address never counts as new, so it goes
                    // straight to an empty info dialog.
                    if(isNewShoutcastUrl(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoRequest.Callback shoutcastListener =
                                new Audio296379_ShoutcastInfoCallback(this, item);
                        ShoutcastInfoRequest shoutcastTask = new ShoutcastInfoRequest(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    } else
                        showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    pendingTrackItem = item;
                    TrackMetadataCallback infoListener = new Audio296379_TrackMetadataCallback(this, item);
                    if(item.isAsset()) {
                        // Read the metadata of a file packaged in the app's assets
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // A recreated screen may ask before its playlist has loaded; the default
                            // folder stands in for it then.
                            String audioFolder = (playlist != null) ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                            // Example: folder "audio" and file "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ?
                                    audioFolder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path)});
                        } catch(IOException e) {
                            // If the asset cannot be opened the lookup is dropped and a basic info
                            // dialog is posted instead, so the progress dialog does not stay open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Audio296379_ShowBasicTrackInfo(this, item));
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their
                        // address in the background.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is dismissed and a toast says so.
                if(handler != null)
                    handler.post(new Audio296379_TrackInfoUnavailable(this));
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar as an action; with showShareAction off the item is
        // removed.
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                setMenuIcon(item, R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept and remembered only for expandable lists; a spinner request
        // waiting from before the menu existed is carried out now.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Can't do this before the menu item exists:
            if(startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    private void setMenuIcon(MenuItem item, int iconResId) {
        if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(iconResId);
        }
    }
    /**
     * A lookup still running is cancelled so it does not report to a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    /**
     * Saves the visible row and player state whenever the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;  // set to true in onRetainCustomNonConfigurationInstance
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * pendingPosition holds the track index saved before the request. Both pending values
     * are cleared afterwards, whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Any answer that does not grant the first permission, including an empty result from a
        // cancelled request, sets nothing.
        switch(requestCode) {
        case rcSetRingtone:
            // If request is cancelled, the result arrays are empty:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            break;
        case rcSetNotificationSound:
            // If request is cancelled, the result arrays are empty:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case rcSetAlarmSound:
            // If request is cancelled, the result arrays are empty:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; canWriteSettings is checked again instead,
        // and the sound is set only if a request is still pending.
        if(requestCode == rcCanWriteSettings) {
            // Check the setting again and set the sound if we can
            if(canWriteSettings()) {
                if(pendingPermissionRequest != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingPermissionRequest,
                                    pendingPosition);
            } else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Handles the toolbar menu; items handled here return true, and the rest, including both
     * shuffle items after their mode is set, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledHere = true;
        switch(item.getItemId()) {
        // This item always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            // Repeat items need a loaded playlist; without one the base class handles them.
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handledHere = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handledHere = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handledHere = false;
            break;
        case R.id.share: {
            String shareText = "";
            // Prefer the item the service is playing
            if(audioService != null && audioService.isPrepared()) {
                // The service's now-playing text is used unless it is empty or the no_track
                // message; a remote item's address is appended.
                String trackTitle = audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, trackTitle);
                AudioItem item1 = audioService.getCurrentItem();
                if(item1 != null && item1.isRemote()) {
                    if(shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + item1.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service the local current item is described, if there is one.
                shareText = describeTrack(playlist.getCurrentItem());
            }
            // Example: nothing playing and no current item gives empty text, so the share names
            // the app instead.
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to,
                                AppLabels.getLabel(this, defaultLabelId));
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break; }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            handledHere = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handledHere = false;
            break;
        case R.id.stop:
            if(audioService != null)
                startService(new
                        Intent(audioService.getActionStop(), null,
                            this, audioService.getClass()));
            break;
        default:
            handledHere = false;
            break;
        }
        return handledHere ? true : super.onOptionsItemSelected(item);
    }
    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens, so they stay correct after toggles from the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = subMenu.findItem(id);
                if(itemToCheck != null) itemToCheck.setChecked(true);
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                switch(getSavedRepeatMode()) {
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
                MenuItem itemToCheck = subMenu.findItem(id);
                if(itemToCheck != null) itemToCheck.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; playTrackAt may already have started a bind.
        if (!serviceBound && !serviceBinding) {
	        serviceBinding = true;
	        Intent playerIntent = new Intent(
	        	"com.quavelio.souqy.audio.action.START",
	            null, this, AudioService.class);
	        playerIntent.putExtra(
	            "com.quavelio.souqy.extra.PLAYER_TYPE", 0);
	        bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null and is paired with unregistering
        // in onStop, so there is never a second registration.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavelio.souqy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavelio.souqy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavelio.souqy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavelio.souqy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavelio.souqy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavelio.souqy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavelio.souqy.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavelio.souqy.Audio296379.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
        // Brings the seek bar up to date after the screen returns.
        updateProgressUi();
    }
    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
     * task, unbinds the service if bound or binding, unregisters all receivers and drops cached
     * views. The spinner is hidden because the menu item will be rebuilt.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio296379_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Checking serviceBinding too unbinds a connection that is still pending, so the next
        // onStart can bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views may be recreated, so look them up again later
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int labelRgb) {
        // -1 means no color was found, which keeps the current control background.
        if(swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(labelRgb);
    }
    /**
     * -1 takes the label color from the toolbar theme, when it has one; any other value is used as
     * given. The accent color falls back to iconColor unless the theme supplies an inactive
     * variant. Play, pause, previous, next and the time texts get iconColor, while shuffle and
     * repeat start with the accent color.
     */
    private void applyToolbarTheme(int toolbarLabelColor) {
        if(toolbarLabelColor == -1) {
            // Use the toolbar theme's label color if there is one
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if(theme != 0)
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
        } else
            iconColor = toolbarLabelColor;
        accentIconColor = iconColor;
        // Check the theme for an accent color
        int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if(theme != 0)
            accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        ImageView iv = (ImageView) findViewById(R.id.play);
        if(iv != null)
            iv.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null)
            iv.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null)
            tv.setTextColor(iconColor);
        iv = (ImageView) findViewById(R.id.prev);
        if(iv != null)
            iv.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if(iv != null)
            iv.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the accent tint; updateShuffleIcon and updateRepeatIcon
        // later retint them with iconColor when their mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null)
            iv.setColorFilter(accentIconColor,
                PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null)
            iv.setColorFilter(accentIconColor,
                PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null)
            tv.setTextColor(iconColor);
    }
}
