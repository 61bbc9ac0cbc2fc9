/*
 * Tests the Audio296377 playlist manager's load, expand, save and cancel paths by calling
 * onHandleIntent on the test thread. Intents use the manager's action prefix and extras; results
 * are read from getStatus and from the broadcasts helper, which turns each sent broadcast into
 * "ACTION/STATUS" and clears the list so each check sees only the latest step. The current
 * playlist is static on the manager class, so setUp clears it, and expandIntent installs an empty
 * playlist with the screen's id before asking for expansion from resource arrays. Some tests
 * rewrite the saved file in private storage to age it, corrupt it or empty it.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Load / expand / save through Audio296377's manager (its arrays hold the expandable mix.m3u);
 * each intent the screen starts is run here with onHandleIntent (the system's part).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.quavelio.souqy.";
    private static final String ACTION = P + "Audio296377.PlaylistManager.action.";
    private static final String BROADCAST = P + "Audio296377.PlaylistManager.broadcast.";
    /**
     * Unlike the action and broadcast names, extra names carry no Audio296377 part.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio296377_playlist.json";

    private Application app;
    private Audio296377_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only built, not created, because these tests call onHandleIntent directly; the cancel
        // test builds its own created instance.
        manager = Robolectric.buildIntentService(Audio296377_PlaylistManager.class).get();
        // The current playlist is static, so a playlist left by an earlier test would otherwise
        // carry over.
        Audio296377_PlaylistManager.setCurrentPlaylist(null);
    }

    private void load() {
        Intent intent = new Intent(ACTION + "LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // A maximum age of 86,400,000 ms is 24 hours; the stale test backdates the file by twice
        // that.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        manager.onHandleIntent(intent);
    }

    /** What the screen does on PLAYLIST_NOT_LOADED. */
    private Intent expandIntent() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio296377/playlist";
        Audio296377_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(ACTION + "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio296377_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio296377_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio296377_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio296377_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts without a status extra print as null, for example PLAYLIST_LOADED/null.
            actions.add(i.getAction().replace(BROADCAST, "") + "/" + i.getStringExtra(EXTRA + "STATUS"));
        }
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    private void writeFile(String text) throws Exception {
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    @Test
    public void noFileThenExpandAndSaveThenLoadFresh() throws Exception {
        load();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio296377_PlaylistManager.getStatus(app));
        assertEquals("[PLAYLIST_NOT_LOADED/NOT_FOUND]", broadcasts().toString());

        manager.onHandleIntent(expandIntent());
        // With SAVE_AFTER_EXPANDING set, expansion sends PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, and the status ends SAVED.
        assertEquals("[PLAYLIST_EXPANDED/null, PLAYLIST_SAVED/null]", broadcasts().toString());
        assertEquals(PlaylistStatus.SAVED, Audio296377_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio296377_PlaylistManager.getCurrentPlaylist();
        // Evening Tune, the three tracks of mix.m3u, Live Radio
        assertEquals(5, expanded.size());
        assertEquals("Remote Track", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).isDownloadable());
        assertTrue(expanded.getItem(4).type.isLiveStream());

        // Clearing the static playlist makes the next load read the saved file.
        Audio296377_PlaylistManager.setCurrentPlaylist(null);
        load();
        assertEquals("[PLAYLIST_LOADED/null]", broadcasts().toString());
        assertEquals(PlaylistStatus.FRESH, Audio296377_PlaylistManager.getStatus(app));
        Playlist loaded = Audio296377_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must match the expanded one in identity, size and each item.
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(AudioItem.areEqual(expanded.getItem(i), loaded.getItem(i)));
        }
        assertEquals("audio", loaded.audioFolder);
    }

    @Test
    public void fileOlderThanADayIsStale() throws Exception {
        manager.onHandleIntent(expandIntent());
        JSONObject json = new JSONObject(new String(readAll(), StandardCharsets.UTF_8));
        // Sets the save time 172,800,000 ms back, past the 86,400,000 ms limit that load passes,
        // so the file counts as stale.
        json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
        writeFile(json.toString());
        // Discards the broadcasts from expanding so only the load's broadcast is checked.
        broadcasts();

        load();
        assertEquals("[PLAYLIST_NOT_LOADED/STALE]", broadcasts().toString());
    }

    @Test
    public void corruptOrEmptyFileIsErrorLoading() throws Exception {
        // Text that is not valid JSON makes load report ERROR_LOADING.
        writeFile("{ not a playlist");
        load();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio296377_PlaylistManager.getStatus(app));
        assertEquals("[PLAYLIST_NOT_LOADED/ERROR_LOADING]", broadcasts().toString());

        // a file with no tracks ends the read early, without an exception
        manager.onHandleIntent(expandIntent());
        JSONObject json = new JSONObject(new String(readAll(), StandardCharsets.UTF_8));
        // Keeps the rest of a valid saved file but replaces its track list with an empty array.
        json.put("items", new JSONArray());
        writeFile(json.toString());
        broadcasts();
        load();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio296377_PlaylistManager.getStatus(app));
        assertEquals("[PLAYLIST_NOT_LOADED/ERROR_LOADING]", broadcasts().toString());
        // After the failed load the manager no longer reports loading or expanding.
        assertFalse(Audio296377_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void cancelledExpandReportsOnce() {
        manager = Robolectric.buildIntentService(Audio296377_PlaylistManager.class).create().get();
        // The CANCEL intent goes through onStartCommand before the expansion, so the EXPAND that
        // follows reports CANCELLED_EXPANDING once, as a single ERROR broadcast.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio296377_PlaylistManager.getStatus(app));
        assertEquals("[ERROR/CANCELLED_EXPANDING]", broadcasts().toString());

        // Audio296375's manager, the same way
        Audio296375_PlaylistManager other = Robolectric.buildIntentService(Audio296375_PlaylistManager.class).create().get();
        Audio296375_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        other.onStartCommand(new Intent(P + "Audio296375.PlaylistManager.action.CANCEL"), 0, 1);
        // This EXPAND carries no resource extras, and one broadcast is still expected.
        other.onHandleIntent(new Intent(P + "Audio296375.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio296375_PlaylistManager.getStatus(app));
        assertEquals(1, broadcasts().size());
    }

    private byte[] readAll() throws Exception {
        FileInputStream in = app.openFileInput(FILE);
        // The buffer is sized to the file's length, and the loop repeats because one read may
        // return fewer bytes than asked.
        byte[] data = new byte[(int) app.getFileStreamPath(FILE).length()];
        int n = 0;
        while (n < data.length) {
            n += in.read(data, n, data.length - n);
        }
        in.close();
        return data;
    }
}
