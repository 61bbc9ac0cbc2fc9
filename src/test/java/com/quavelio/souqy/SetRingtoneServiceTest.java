/*
 * Calls SetRingtoneService's onHandleIntent directly and checks two things: the last broadcast it
 * sends, and the default sound RingtoneManager reports afterwards. run builds the intent with the
 * track, folder and type extras. size and path read the resulting content Uri back through the
 * content resolver to confirm the copied bytes and where they were stored.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * SetRingtoneService with the extras the screens send (track, the playlist's audio folder, the
 * RingtoneManager type), run with onHandleIntent (the system's part).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extra names and by the broadcast actions the tests expect.
     */
    private static final String P = "com.quavelio.souqy.SetRingtoneService.";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage reports mounted in every test, so the error test differs from the others only in
        // its track name.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String run(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("Tune", "", uri, AudioItem.TrackType.AUDIO));
        intent.putExtra(P + "AUDIO_FOLDER", "audio");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // The call runs on this thread, so the service's work and broadcasts are done by the time
        // it returns.
        Robolectric.buildIntentService(SetRingtoneService.class).get().onHandleIntent(intent);
        // Only the most recent broadcast is checked. It must carry CATEGORY_DEFAULT, and its
        // action tells success from failure.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    /**
     * Counts bytes one read at a time until -1, for example 1234 for the remote test's 1234 zero
     * bytes.
     */
    private long size(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            long n = 0;
            while (in.read() != -1) {
                n++;
            }
            return n;
        }
    }

    /**
     * Reads the DATA column of the first row, which is the file path MediaStore records for the
     * Uri; it assumes the query finds a row.
     */
    private String path(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultNotificationSound() throws Exception {
        assertEquals(P + "RINGTONE_SET", run("morning_tune.wav", RingtoneManager.TYPE_NOTIFICATION));

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The copy must hold 16044 bytes and lie under the notifications directory, named after
        // the asset.
        assertEquals(16044, size(sound));
        assertTrue(path(sound).contains("/" + Environment.DIRECTORY_NOTIFICATIONS + "/morning_tune"));
    }

    @Test
    public void remoteTrackIsFetchedForTheAlarm() throws Exception {
        // The server is stopped before the size check below, so the alarm sound must already be a
        // local copy.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/files/remote_track.mp3", exchange -> {
            byte[] body = new byte[1234];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            assertEquals(P + "RINGTONE_SET", run("http://localhost:8765/files/remote_track.mp3",
                    RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
        assertEquals(1234, size(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void failedCopySendsErrorAndSetsNothing() {
        // A track that does not exist must send ERROR and leave the ringtone default unset, so
        // RingtoneManager gives null.
        assertEquals(P + "ERROR", run("no_such_track.wav", RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
