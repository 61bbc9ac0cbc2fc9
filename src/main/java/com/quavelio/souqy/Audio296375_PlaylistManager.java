/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. The result is kept in the static currentPlaylist, which other classes reach through the
 * static getter and setter. Every step records progress through setStatus, which writes the status
 * to a volatile field and to SharedPreferences, so other components can poll it with the static
 * getStatus helpers. Outcomes go out as broadcasts: loaded, expanded, saved, not loaded, or an
 * error carrying the status. EXPAND works on whatever currentPlaylist holds when it runs, and
 * CANCEL is acted on by onStartCommand on the main thread.
 */
package com.quavelio.souqy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading, expanding and saving playlists.
 */
public class Audio296375_PlaylistManager extends IntentService {
  /**
   * It is static, so it outlives the service instance and keeps the last playlist between intents.
   */
  private static Playlist currentPlaylist;

  // The current status of the overall playlist pipeline. You can peek for this status at any time.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set this is never reset to false, so every later intent handled by the same instance also
   * reports cancellation.
   */
  private volatile boolean cancelled;

  public Audio296375_PlaylistManager() {
    super("Audio296375_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is writing (status SAVING) is left running; only a reading loader is marked
    // cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, so cancellation reaches a load or expand already
    // running on the worker. The call to super still queues this intent, and onHandleIntent then
    // ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is one day: 1000*60*60*24 = 86,400,000 ms.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

        // A null filename is passed on, so the error broadcast then carries no filename extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Any cancellation flag takes priority over a playlist that did load.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so a receiver calling
              // getCurrentPlaylist gets the new playlist. The status stays FRESH.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          } else {
            // Covers STALE, NOT_FOUND and ERROR_LOADING, the last also when the loader stopped early.
            // The status extra lets receivers tell these apart.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;

        if (playlist != null) {
          // The id is kept so that failure broadcasts can still name the playlist.
          final String originalPlaylistId = playlist.id;

          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a non-empty filename. A null filename passes this test,
          // and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          final Playlist expandedPlaylist;

          if (cancelled) {
            expandedPlaylist = null;
          } else if (playlist != null) {
            final Resources res = this.getResources();

            if (res == null) {
              expandedPlaylist = null;
            } else {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (expander == null) {
                expandedPlaylist = null;
              } else {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                // The playlist's artist, artwork, album and year are copied onto the expander
                // before the tracks from the four resource arrays are added.
                final Playlist.PlaylistExpander currentExpander = expander;
                currentExpander.artist = playlist.artist;
                currentExpander.artworkUrl = playlist.artworkUrl;
                currentExpander.album = playlist.album;
                currentExpander.year = playlist.year;
                expandedPlaylist = currentExpander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          } else {
            expandedPlaylist = null;
          }

          // As with loading, cancellation takes priority over a playlist that was produced.
          if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before the broadcast, which carries
              // only its id.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcast);
            }

            // The save runs after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // This saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand.
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    long time;
    Playlist loadedPlaylist = null;

    // Each load gets a new loader stored in the field, so cancellation reaches the one in use.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;

    try {
      time = System.currentTimeMillis();

      // A missing file throws FileNotFoundException and gives NOT_FOUND. It is caught before its
      // superclass IOException, which gives ERROR_LOADING.
      loader.read(this, filename);

      // A cancelled loader leaves the status at LOADING and returns null; a stopping one is a
      // load error.
      if (loader.isCancelled() || loader.isStopping()) {
        if (loader.isStopping())
          setStatus(PlaylistStatus.ERROR_LOADING);
      } else {
        // Is the playlist too old?
        long ageMillis = time - loader.savedTimeMillis;
        // A maxAgeMillis of 0 or less turns the check off. A saved time in the future gives a
        // negative age and counts as stale. Example: saved 2 hours ago with the default one day,
        // the age is 7,200,000 ms, which is below 86,400,000, so the playlist is fresh.
        if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          // Too old.
          setStatus(PlaylistStatus.STALE);
        } else {
          loadedPlaylist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return loadedPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // The writing loader replaces the field, and the SAVING status makes onDestroy leave it alone.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null)
      return;

    try {
      loader.write(this, filename);
      // SAVED is set only after write returns without throwing.
      setStatus(PlaylistStatus.SAVED);

      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(broadcast);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences sharedPrefs = this.getSharedPreferences("com.quavelio.souqy.Audio296375.PlaylistManager", MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the stored status is updated before the broadcast that
        // follows.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra holds the status at the time of the call, so callers set the status first.
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);

    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    sendBroadcast(broadcast);
  }

  private static final String ACTION_LOAD = "com.quavelio.souqy.Audio296375.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.quavelio.souqy.Audio296375.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.quavelio.souqy.Audio296375.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.quavelio.souqy.Audio296375.PlaylistManager.action.CANCEL";

  static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_ERROR_BROADCAST = "com.quavelio.souqy.Audio296375.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_PREFIX = "com.quavelio.souqy.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here, and isSaving below counts it as saving too.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences("com.quavelio.souqy.Audio296375.PlaylistManager", MODE_PRIVATE);
    // The result is UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException
    // if the stored name is not a constant of the enum.
    if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
      resultStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return resultStatus;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
