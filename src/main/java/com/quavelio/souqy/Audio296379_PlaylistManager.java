/*
 * An IntentService that loads a playlist from a file, expands it with tracks from string-array
 * resources, saves it, and cancels whichever of these is running. It keeps the result in one
 * static field that other code reads through getPlaylist and setPlaylist. LOAD, EXPAND and SAVE
 * requests run one at a time on the service's worker thread in onHandleIntent and report back
 * through broadcasts that carry a filename, playlist id or status. Each step writes its status
 * both to a volatile field and to a private SharedPreferences key "STATUS", so the static helpers
 * can read progress from any ContextWrapper. CANCEL is caught in onStartCommand on the main
 * thread, where it sets a flag and cancels the current loader or expander while queued work is
 * still running.
 */
package com.quavelio.souqy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296379_PlaylistManager extends IntentService {
    static final String PKG_NAME = "com.quavelio.souqy";
    /**
     * Action and broadcast names are prefixed with APP_ID, but the EXTRA_ names below use only
     * PKG_NAME, so the two kinds of string have different prefixes.
     */
    static final String APP_ID = PKG_NAME + ".Audio296379";

    static final String ACTION_CANCEL = APP_ID + ".PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = APP_ID + ".PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = APP_ID + ".PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = APP_ID + ".PlaylistManager.action.SAVE";

    static final String BROADCAST_ERROR = APP_ID + ".PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = APP_ID + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = APP_ID + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = APP_ID + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = APP_ID + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String EXTRA_DESCRIPTIONS_RES_ID = PKG_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = PKG_NAME + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = PKG_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist, so any saved file is
     * accepted.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = PKG_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = PKG_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = PKG_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = PKG_NAME + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = PKG_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PKG_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives any one service instance. A successful LOAD or EXPAND replaces it,
     * EXPAND and SAVE read it, and setPlaylist can also replace it from outside the worker thread.
     */
    private static Playlist sharedPlaylist;
    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears the flag after a CANCEL sets it, so any later LOAD or EXPAND
     * handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio296379_PlaylistManager() { super("Audio296379_PlaylistManager"); }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled or too old; the status says
     * which, ERROR_LOADING also for a load error without an exception. On cancel the status is left
     * as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist plst = null;

        // The loader goes into the field before read() starts, so a CANCEL arriving during a slow
        // read can mark this exact loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when this request started, not from when the read finished.
                long curTime = System.currentTimeMillis();

                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.isStopping()) {
                    long age =  curTime - loader.savedTimeMillis;

                    // With the one-day default of 86400000, a file saved 3600000 ms ago gives age
                    // 3600000 and is used as FRESH, while one saved 90000000 ms ago is STALE. A
                    // negative age, meaning a saved time later than now, is also STALE unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        plst = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Too old to use the saved version
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isStopping()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come first or a
                // missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return plst;
    }

    /**
     * Reads the value most recently persisted by setStatus from any instance, or UNKNOWN if none
     * was stored. valueOf throws IllegalArgumentException if the stored string is not an enum
     * constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(APP_ID + ".PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise SAVING is set before writing so that onDestroy leaves the write alone
     * and isSavingOrExpanding reports it.
     */
    private void savePlaylist(final Playlist plst, final String filename) {
        if (plst != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with a writer for the playlist, so a CANCEL during
            // the write targets this object rather than an earlier reader.
            loader = new Playlist.PlaylistLoader(plst);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // broadcastError copies the current status field into its intent, so setStatus
                    // must run before it.
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so a static status query made right
     * after this call already sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(APP_ID + ".PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are optional. The two callers that pass null for both still send
     * EXTRA_STATUS, so receivers should check which extras are present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(errorIntent);
    }

    /**
     * Like the two helpers below, this checks only the persisted status and not whether a service
     * instance is actually running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean isExpanding = false;

        final PlaylistStatus status = getStatus(contextWrapper);
        isExpanding = status == PlaylistStatus.EXPANDING;

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean isBusy = false;

        final PlaylistStatus status = getStatus(contextWrapper);
        isBusy = status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;

        return isBusy;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean isBusy = false;

        final PlaylistStatus status = getStatus(contextWrapper);
        isBusy = status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;

        return isBusy;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-flight read is cancelled by setting the loader's state directly, but not while the
        // status is SAVING, so a write that is underway is not cut short by destruction.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAge);

                    // The expander field can still hold an object from an earlier EXPAND in this
                    // instance, so if that expander was cancelled, this load is also treated as
                    // cancelled.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if (pl != null) {
                            if (pl != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast, so receivers
                                // that call getPlaylist get the newly loaded one.
                                sharedPlaylist = pl;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, tells receivers why nothing was loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist that an earlier LOAD or setPlaylist put into the
                // shared field. If there is none, it ends in ERROR_EXPANDING with no id.
                Playlist plst = sharedPlaylist;
                boolean saveAfterExpanding = false;

                if (plst != null) {
                    final String playlistId = plst.id;
                    // A missing resource-id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException because 0 is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so saving can still be requested.
                    // savePlaylist then rejects the null name with ERROR_SAVING after the EXPANDED
                    // broadcast.
                    if (!"".equals(filename))
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        plst = null;
                    } else if (plst != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before the arrays are read and
                            // tracks are added, so CANCEL can reach it while the build runs.
                            expander = new Playlist.PlaylistExpander(plst.id, plst.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander exp = expander;
                                // Title, description, author and artwork carry over from the
                                // current playlist. The tracks come from the four parallel arrays,
                                // matched by index.
                                exp.title = plst.title;
                                exp.description = plst.description;
                                exp.author = plst.author;
                                exp.artworkUrl = plst.artworkUrl;
                                plst = exp.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                                plst = null;
                        } else
                            plst = null;
                    }

                    // Cancellation takes priority: even if the build finished and produced a
                    // playlist, a cancel flag set by then discards it and the shared playlist is
                    // not replaced.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (plst != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (plst != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, for the same
                            // reason as in LOAD.
                            sharedPlaylist = plst;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, plst.id);
                            sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(plst, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This status is written before savePlaylist runs its own checks, so a rejected
                // save still briefly shows SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, because cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent reaches the worker
                // queue, so this flag is raised while an earlier request is still being handled.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf() with no start id stops the service regardless of other pending
                // starts, and onDestroy then cancels any loader or expander that is still active.
                this.stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, so every action, CANCEL included,
        // still reaches the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
