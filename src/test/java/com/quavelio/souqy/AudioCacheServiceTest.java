/*
 * Drives AudioCacheService through its intents against a loopback HttpServer on port 8765 that
 * serves a short audio body, an HTML page, a 404 and a slow body sent in 200 chunks. Most tests
 * call onStartCommand on the service, then runStartedServices takes each service intent the
 * service started from the application shadow, runs the matching worker's onHandleIntent on the
 * test thread, and idles the main looper so broadcasts are delivered. The cancel and delete tests
 * leave work off the test thread and poll with await instead. Assertions read the service's
 * status, path and cache flag and the newest broadcast of an action.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.quavelio.souqy.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

/** AudioCacheService by intent, with a local HTTP server; each started IntentService is run here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The host and port in these four URIs must match the address the server binds in setUp, and
     * each path must match one of its contexts.
     */
    private static final String TRACK = "http://localhost:8765/audio/track1.mp3";
    private static final String PAGE = "http://localhost:8765/audio/page.mp3";
    private static final String MISSING = "http://localhost:8765/audio/missing.mp3";
    private static final String SLOW = "http://localhost:8765/audio/slow.mp3";
    /**
     * Nineteen ASCII bytes; the first test compares the cached file's length with this count.
     */
    private static final byte[] BODY = "ID3 fake audio body".getBytes();

    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted; the first test expects the cached file under
        // getExternalCacheDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The port is fixed because the URIs name it, so tearDown must stop the server before the
        // next test binds again.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/audio/track1.mp3", ex -> reply(ex, 200, "audio/mpeg", BODY, 1, 0));
        server.createContext("/audio/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes(), 1, 0));
        server.createContext("/audio/missing.mp3", ex -> reply(ex, 404, "text/plain", "no".getBytes(), 1, 0));
        // Sends 200 chunks of 8192 bytes with a 50 ms pause after each, 1,638,400 bytes over about
        // 10 seconds, which gives the cancel test time to catch the download in DOWNLOADING.
        server.createContext("/audio/slow.mp3", ex -> reply(ex, 200, "audio/mpeg", new byte[8192], 200, 50));
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The controller is kept so tests can destroy this same service instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once and frees port 8765.
        server.stop(0);
    }

    /**
     * Writes a fixed-length response made of chunks copies of chunk, flushing and pausing after
     * each so the client receives data over time.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] chunk,
                              int chunks, long pauseMillis) throws java.io.IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // The long cast comes before the multiply so the declared length cannot overflow int; for
        // the slow track it is 8192 × 200 = 1,638,400.
        ex.sendResponseHeaders(code, (long) chunk.length * chunks);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(chunk);
                out.flush();
                // With a pause of 0 this adds no delay, so the short replies finish at once.
                Thread.sleep(pauseMillis);
            }
        } catch (Exception stoppedByClient) {
            // the downloader closed the connection (cancel)
        }
    }

    private static Intent intent(String action, String extraName, String extraValue) {
        Intent intent = new Intent(action);
        intent.putExtra(extraName, extraValue);
        return intent;
    }

    /** Plays the system's part: runs every started cache IntentService, then delivers broadcasts. */
    private void runStartedServices() {
        Intent next;
        // Loops until no started intent is left; work run here may start further services, and the
        // loop picks those up too.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Started intents are read by component class name, so only explicit intents for the
            // three workers are run; any other class is taken off the queue and skipped.
            String cls = next.getComponent().getClassName();
            if (cls.equals(FileDownloader.class.getName()))
                Robolectric.buildIntentService(FileDownloader.class, next).create().get().onHandleIntent(next);
            else if (cls.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            else if (cls.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            // Idling after each worker delivers its broadcasts and posted callbacks before the
            // next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so results posted
     * from worker threads arrive; the final assert fails the test on timeout.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent lastBroadcast(String action) {
        // Scans from the newest broadcast back, so a repeated action returns its latest intent, or
        // null if it was never sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    private void download(String uri) {
        // Sends ACTION_DOWNLOAD and runs all the resulting worker intents synchronously, so the
        // download has finished when this returns.
        service.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        runStartedServices();
    }

    @Test
    public void downloadPutsFileInCacheThenAnswersAlreadyInCache() throws Exception {
        download(TRACK);

        String path = service.getPath(TRACK);
        assertTrue(path.startsWith(app.getExternalCacheDir().getPath()));
        assertTrue(new File(path).exists());
        assertEquals(BODY.length, new File(path).length());
        assertTrue(service.getCacheItem(TRACK).downloaded);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(TRACK));
        assertEquals(TRACK, lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        download(TRACK);
        // A second request for a cached URI starts no worker; the service answers at once with
        // BROADCAST_ALREADY_IN_CACHE and its path, and the status becomes READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheState.READY, service.getStatus(TRACK));
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() {
        // The page answers 200 but with a text/html type; the test expects an error naming that
        // type, no cache entry and no file left.
        download(PAGE);
        assertEquals(CacheState.ERROR, service.getStatus(PAGE));
        assertFalse(service.isCached(PAGE));
        assertFalse(new File(service.getPath(PAGE)).exists());
        assertTrue(lastBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));

        download(MISSING);
        assertEquals(CacheState.ERROR, service.getStatus(MISSING));
        // For an HTTP error the message is expected to carry the status code.
        assertTrue(lastBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        service.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, SLOW), 0, 1);
        // The downloader intent is taken by hand because runStartedServices would run the
        // 10-second body on the test thread.
        Intent job = shadowOf(app).getNextStartedService();
        // The real IntentService worker thread runs the download, as the system would.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        // onStartCommand hands the job to the IntentService's own worker thread, so this returns
        // while the download runs.
        downloader.onStartCommand(job, 0, 1);
        await(() -> service.getStatus(SLOW) == CacheState.DOWNLOADING);

        service.cancelDownload(SLOW);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel intent goes to the same downloader instance that runs the job; reply's catch
        // absorbs the closed connection on the server side.
        downloader.onStartCommand(cancel, 0, 2);

        await(() -> service.getStatus(SLOW) == CacheState.CANCELLED);
        assertFalse(service.isCached(SLOW));
        assertFalse(new File(service.getPath(SLOW)).exists());
    }

    @Test
    public void deleteRemovesFileAndSetsReady() throws Exception {
        download(TRACK);
        String path = service.getPath(TRACK);

        // The delete is not followed by runStartedServices; the test waits for BROADCAST_DELETED,
        // so the delete finishes off the test thread.
        service.onStartCommand(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, TRACK), 0, 2);
        await(() -> lastBroadcast(AudioCacheService.BROADCAST_DELETED) != null);

        assertFalse(new File(path).exists());
        assertEquals(CacheState.READY, service.getStatus(TRACK));
        assertFalse(service.isCached(TRACK));

        // a delete still running when the service is destroyed ends without its cache
        download(TRACK);
        // Clears earlier broadcasts so the await below sees only this second delete's
        // BROADCAST_DELETED.
        shadowOf(app).clearBroadcastIntents();
        service.onStartCommand(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, TRACK), 0, 3);
        // Destroys the service right after the delete is requested; the delete is still expected
        // to broadcast and remove the file.
        controller.destroy();
        await(() -> lastBroadcast(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveThenLoadInNewServiceRestoresEntries() {
        download(TRACK);
        String path = service.getPath(TRACK);
        // Saving goes through a started worker, run by runStartedServices before BROADCAST_SAVED
        // is checked.
        service.onStartCommand(intent(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 2);
        runStartedServices();
        assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_SAVED));
        controller.destroy();

        // A new service knows no entries until the saved file is loaded; after loading it reports
        // the same path and DOWNLOADED.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.contains(TRACK));
        fresh.onStartCommand(intent(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 1);
        runStartedServices();

        assertEquals("test_cache.dat", lastBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(fresh.isCached(TRACK));
        assertEquals(path, fresh.getPath(TRACK));
        assertEquals(CacheState.DOWNLOADED, fresh.getStatus(TRACK));
    }
}
