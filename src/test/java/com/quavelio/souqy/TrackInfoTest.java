/*
 * Tests track-info lookups. ShoutcastInfoRequest reads a SHOUTcast status page from a loopback
 * server that answers only at /7.html on port 8765. RemoteInfoTask and AssetInfoTask read tags.
 * The Audio296375, Audio296377 and Audio296379 screens drive these lookups from their GETTING_INFO
 * dialog. setUp binds a real AudioService and makes async tasks run their background part inline.
 * Each test then starts a lookup, calls idle to deliver the results queued on the main looper, and
 * reads the fields that the callbacks or screens filled in. page and requests are shared with the
 * server thread.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info: SHOUTcast status of a live stream, tags of remote and asset tracks, and the screens' dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A bare base URL; both it and STREAM + "/" must reach the /7.html handler.
     */
    private static final String STREAM = "http://localhost:8765";
    /**
     * The body's fields in order are current listeners 3, status 1, peak 9, max 100, unique 2,
     * bitrate 128, then the song title. The title keeps its own comma, so only the first six
     * commas split fields.
     */
    private static final String STATUS = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>3,1,9,100,2,128,Band - Song, with comma</body></html>";
    /**
     * The dialog id passed to showDialog in every screen test.
     */
    private static final int GETTING_INFO = 3;

    private HttpServer server;
    private AudioService audioService;
    /**
     * volatile because the server thread reads it while tests replace it before their request.
     */
    private volatile String page = STATUS;
    /**
     * Counts hits on /7.html; the remembered-failure test expects it to stay at 1.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /** Records the callbacks of one request. */
    static class Recorder implements ShoutcastInfoRequest.Callback, TrackMetadataCallback {
        ShoutcastInfo info;
        String response;
        int code;
        /**
         * Starts non-null, so a null afterwards proves onMetadataLoaded was called with null.
         */
        TrackMetadata metadata = new TrackMetadata();

        @Override public void onInfoReceived(ShoutcastInfo info) { this.info = info; }
        /**
         * code stays 0 unless onError runs, which the unreachable-server test relies on.
         */
        @Override public void onError(String response, int code) { this.response = response; this.code = code; }
        @Override public void onMetadataLoaded(TrackMetadata metadata) { this.metadata = metadata; }
    }

    @Before
    public void setUp() throws Exception {
        // the screens bind AudioService when they start: hand them the real one (the host's part)
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                audioService.onBind(new Intent()));
        // background work runs at once on this thread; results wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binds the port STREAM points at; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // page is read on every request, so a test that changes it before its request gets the
            // new body. The body is UTF-8 bytes so the Content-Length matches.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // null when unreachableServerIsAnotherError has already stopped the server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Runs everything queued on the main looper, where the paused AsyncTask posts its results and
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Recorder request(String url) {
        // execute runs the background part at once on the overridden executor, and idle then
        // delivers the callback, so the Recorder is filled when it is returned.
        Recorder recorder = new Recorder();
        new ShoutcastInfoRequest(recorder).execute(url);
        idle();
        return recorder;
    }

    @Test
    public void liveStreamShowsServerStatusOnScreen() {
        // setup takes the screen through its start, which binds the AudioService handed over in
        // setUp.
        Audio296375 activity = Robolectric.buildActivity(Audio296375.class).setup().get();
        // The pending item is set before showDialog, which reads it to start the lookup.
        activity.mPendingTrackInfoItem = new AudioItem("Radio", "desc", STREAM, AudioItem.TrackType.STREAM);
        activity.showDialog(GETTING_INFO);
        idle();

        // After idle the task reference is cleared, and the title is the item's title followed by
        // the song from the status page.
        assertTrue(activity.mShowingTrackInfo);
        assertNull(activity.mTrackInfoTask);
        assertTrue(activity.mTrackInfoTitle.startsWith("Radio"));
        assertTrue(activity.mTrackInfoTitle.endsWith("Band - Song, with comma"));
        assertTrue(activity.mTrackInfoShoutcast.contains(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void otherPageShowsTitleOnlyAndIsRemembered() {
        // Not a status page: the screen shows only the item's title and empty SHOUTcast text, and
        // remembers the stream URL as failed.
        page = "<html><body>Not a status page</body></html>";
        Audio296377 activity = Robolectric.buildActivity(Audio296377.class).setup().get();
        AudioItem item = new AudioItem("Radio", "desc", STREAM, AudioItem.TrackType.STREAM);
        activity.trackInfoItem = item;
        activity.showDialog(GETTING_INFO);
        idle();

        assertEquals("Radio", activity.trackInfoTitle);
        assertEquals("", activity.trackInfoShoutcast);
        assertEquals(STREAM, activity.lastFailedShoutcastUrl);

        // the server is not asked again
        activity.trackInfoItem = item;
        // A request count of 1 shows that the second dialog does not refetch the remembered URL,
        // yet it still shows the title.
        activity.showDialog(GETTING_INFO);
        idle();
        assertEquals(1, requests.get());
        assertEquals("Radio", activity.trackInfoTitle);
    }

    @Test
    public void remoteTrackShowsItsTags() {
        String url = "http://localhost:8765/audio/song.mp3";
        // The shadow retriever serves these tags for this exact data-source string; the server has
        // no /audio path.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio296379 activity = Robolectric.buildActivity(Audio296379.class).setup().get();
        activity.pendingTrackItem = new AudioItem("Song", "desc", url, AudioItem.TrackType.AUDIO);
        activity.showDialog(GETTING_INFO);
        idle();

        assertTrue(activity.showingTrackInfo);
        assertEquals("Song", activity.trackInfoTitle);
        assertEquals("Artist", activity.trackInfoArtist);
        assertEquals("Album", activity.trackInfoAlbum);
        assertEquals("1999", activity.trackInfoYear);
        // The description comes from the AudioItem, not from the tags.
        assertEquals("desc", activity.trackInfoDescription);
    }

    @Test
    public void assetTrackShowsItsTitleAndDescription() {
        Audio296379 activity = Robolectric.buildActivity(Audio296379.class).setup().get();
        // No tags are registered for this asset, so only the item's own title and description are
        // expected.
        activity.pendingTrackItem = new AudioItem("Tune", "desc", "night_tune.wav", AudioItem.TrackType.AUDIO);
        activity.showDialog(GETTING_INFO);
        idle();

        assertTrue(activity.showingTrackInfo);
        assertEquals("Tune", activity.trackInfoTitle);
        assertEquals("desc", activity.trackInfoDescription);
    }

    @Test
    public void noPendingItemTellsTheUser() {
        Audio296375 activity = Robolectric.buildActivity(Audio296375.class).setup().get();
        activity.mPendingTrackInfoItem = null;
        activity.showDialog(GETTING_INFO);
        idle();

        // With no pending item, the screen shows a toast with unable_to_get_track_info.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPageIsParsedInItsOrder() {
        // A trailing slash must still be parsed. A null response means onError was never called.
        Recorder recorder = request(STREAM + "/");

        assertNull(recorder.response);
        ShoutcastInfo info = recorder.info;
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, with comma", info.getSongTitle());
    }

    @Test
    public void pageWithoutStatusIsAnErrorWithItsText() {
        page = "<html><body>Not a status page</body></html>";
        Recorder recorder = request(STREAM);

        assertEquals(ShoutcastInfoRequest.ERROR_NOT_STATUS_PAGE, recorder.code);
        assertEquals(page, recorder.response);
        // Checked by identity: on error, the callback gets the shared ShoutcastInfo.empty()
        // instance.
        assertSame(ShoutcastInfo.empty(), recorder.info);
    }

    @Test
    public void badNumbersAreAnError() {
        page = "<html><body>3,1,nine,100,2,128,Song</body></html>";

        // "nine" in the third field is not a number, which gives ERROR_BAD_NUMBERS rather than
        // ERROR_NOT_STATUS_PAGE.
        assertEquals(ShoutcastInfoRequest.ERROR_BAD_NUMBERS, request(STREAM).code);
    }

    @Test
    public void unreachableServerIsAnotherError() {
        // Setting server to null stops tearDown from stopping it twice. The failed connection must
        // give a third, nonzero code, and info is again the empty instance.
        server.stop(0);
        server = null;
        Recorder recorder = request(STREAM);

        assertTrue(recorder.code != ShoutcastInfoRequest.ERROR_NOT_STATUS_PAGE
                && recorder.code != ShoutcastInfoRequest.ERROR_BAD_NUMBERS && recorder.code != 0);
        assertSame(ShoutcastInfo.empty(), recorder.info);
    }

    @Test
    public void filesWithoutTagsHandNull() throws Exception {
        Recorder remote = new Recorder();
        // No tags are registered for this URL in the shadow retriever.
        new RemoteInfoTask(remote).execute("http://localhost:8765/audio/untagged.mp3");

        File file = File.createTempFile("untagged", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixteen zero bytes with no tags, wrapped below as an AssetFileDescriptor covering
            // the whole file.
            out.write(new byte[16]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        Recorder asset = new Recorder();
        new AssetInfoTask(asset).execute(afd);
        // One idle delivers the results of both tasks, and each Recorder's initially non-null
        // metadata must become null.
        idle();

        assertNull(remote.metadata);
        assertNull(asset.metadata);
    }
}
