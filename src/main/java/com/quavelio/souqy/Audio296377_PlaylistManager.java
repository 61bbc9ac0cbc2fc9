/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action string. Each step records its progress in a status value that
 * setStatus also writes to private shared preferences, so the static query methods can read it
 * from any context. Each outcome is reported by a broadcast carrying filename, status or playlist
 * id extras. Load and expand replace the static current playlist, which save writes out, and
 * expand can go on to save. A cancel intent is caught in onStartCommand on the main thread and
 * sets flags that the worker checks after each step.
 */
package com.quavelio.souqy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

 public class Audio296377_PlaylistManager   extends IntentService
{
    public Audio296377_PlaylistManager()
    {
        // The name given to the superclass becomes the name of its worker thread.
        super("Audio296377_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN. The stored preference keeps the last value an
        // earlier instance wrote until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Static, so it is shared with callers. It is replaced by a successful load or expand, or by
     * setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns the stored playlist only when the read was neither cancelled nor failed and its age
     * is within maxAgeMillis. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, also for a failed read that throws nothing. A cancelled read leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // The loader is kept in a field, not a local, so onStartCommand and onDestroy on the main
        // thread can mark it cancelled while read is running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) try
        {
            // now is taken before the read, so the time spent reading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if(!loader.isCancelled() && !loader.isStopping())
            {
                // For example, savedTimeMillis 1,000 and now 90,000,000 give an age of 89,999,000,
                // which is over the LOAD default of 86,400,000, so the result is STALE.
                long age = now - loader.savedTimeMillis;
                // A non-positive maximum age accepts a stored playlist of any age
                if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                {
                    // A timestamp later than now gives a negative age, which is treated as stale
                    // unless maxAgeMillis is non-positive.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            else if(loader.isStopping())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of it. In the other order the code would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Uses the same preference file and key as setStatus. This lets callers without the
        // service instance see the worker's progress.
        SharedPreferences prefs = context.getSharedPreferences("com.quavelio.souqy.Audio296377.PlaylistManager", MODE_PRIVATE);
        // valueOf needs the stored text to be a constant name, which holds for values written by
        // setStatus.
        if(prefs != null && prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the playlist that a later SAVE writes and that getCurrentPlaylist returns.
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, goes to the error path at the end, which
        // reports ERROR_SAVING with the filename as given.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // While the status is SAVING, onDestroy leaves this new loader alone, so the write is
            // not cancelled when the service stops.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.write(this, filename);
                // Success returns early, so the error status and broadcast at the end run only for
                // invalid input or a failed write.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                // An IOException from write falls through to ERROR_SAVING.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
        // The in-memory field is what broadcastError and onDestroy read.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.quavelio.souqy.Audio296377.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is in place before the
                // following broadcast goes out.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The broadcast carries the current status, so every caller sets the status just before
        // calling this.
        intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.STATUS", status.name());
        // These extras are added only when present. Expand errors pass no filename, and load and
        // save errors pass no id.
        if(filename != null)
            intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.quavelio.souqy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus current = getStatus(context);
        // True from the start of a LOAD or EXPAND request until its status changes, as read from
        // the stored value.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // Stop unfinished work, except a save that is in progress
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.quavelio.souqy.Audio296377.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is written before the filename check, so isLoadingOrExpanding turns true
                // at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms, one day. A caller can pass 0 or less to accept a
                // stored playlist of any age.
                long maxage = intent.getLongExtra("com.quavelio.souqy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Both returns the playlist and leaves the status that the not-loaded
                    // broadcast below reports.
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // After the read, the cancel flag or a cancelled loader or expander turns the
                    // result into CANCELLED_LOADING, even when a playlist was read. The expander
                    // may remain from an earlier EXPAND in the same instance.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is replaced only on success and before the
                                // broadcast, so receivers calling getCurrentPlaylist see the new
                                // one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if("com.quavelio.souqy.Audio296377.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist an earlier load, expand or
                // setCurrentPlaylist left. When there is none, the result is ERROR_EXPANDING with
                // no id.
                Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    // The id is taken from the input playlist, so error broadcasts can name it
                    // even when expansion produces nothing.
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.quavelio.souqy.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.quavelio.souqy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.quavelio.souqy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.quavelio.souqy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quavelio.souqy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if(cancelled)
                    {
                        expanded = null;
                    }
                    else if(playlist != null)
                    {
                        Resources resources = this.getResources();
                        if(resources != null)
                        {
                            // The expander is stored in the field so a cancel from onStartCommand
                            // or onDestroy can reach it during addTracks and build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Description, category, author and artwork come from the current
                                // playlist, so the expanded playlist keeps them. Only the tracks
                                // come from the four resource arrays.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artworkUrl = playlist.artworkUrl;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    else
                        expanded = null;
                    // Cancellation is checked after build, so a cancel during expansion discards
                    // the result and leaves the current playlist unchanged.
                    if(cancelled || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.quavelio.souqy.Audio296377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, as in the load path.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.quavelio.souqy.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an ERROR broadcast.
                        if(saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.quavelio.souqy.Audio296377.PlaylistManager.action.SAVE".equals(action))
            {
                // Set here too so that isSavingOrExpanding turns true at once. A null current
                // playlist makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.quavelio.souqy.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            // Cancelling is handled in onStartCommand
            else if("com.quavelio.souqy.Audio296377.PlaylistManager.action.CANCEL".equals(action));
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts while
        // an earlier intent is still being handled. The CANCEL intent is still passed to super and
        // later reaches onHandleIntent, where it matches no work.
        if(intent != null && "com.quavelio.souqy.Audio296377.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Nothing in this class resets the flag, so any later LOAD or EXPAND handled by this
            // instance ends as cancelled.
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Once the service is destroyed, onDestroy also cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Static, so it outlives each service instance and is shared with the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value that setStatus wrote to preferences.
     */
    private volatile PlaylistStatus status;
}
