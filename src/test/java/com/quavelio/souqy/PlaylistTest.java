/*
 * Checks Playlist under Robolectric: how next and previous move the index under each repeat mode,
 * that a shuffled order visits every track once starting from the current one, how M3U and PLS
 * text becomes AudioItems, and how a remote PLS entry is expanded through a loopback HTTP server.
 * Most tests build a fresh Playlist from the Audio296375 resource arrays through threeTracks, so
 * no playlist state carries from one test to the next.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules Playlist rests on: advancing by repeat mode and order, playlist files, isExpandable. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, used to read the R.array resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio296375's three tracks: asset, remote file, live stream. */
    private Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio296375_track_files, R.array.Audio296375_track_titles,
                R.array.Audio296375_track_descriptions, R.array.Audio296375_track_types);
        // The mode goes on the builder before build, and every test below relies on the built
        // Playlist following it.
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextFollowsRepeatModeWhenATrackEnds() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF at the last of three tracks, a completed track gives false and keeps index 2,
        // while a MANUAL next still wraps to 0.
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays the track: completing track 1 returns true but the index stays 1.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, one.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0 when a track completes, and previous from 0 wraps back to
        // 2.
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // order is set before shuffle() is called.
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(playlist.getCurrentIndex());
        // With OFF, next returns false at the end of the shuffled order, so the loop stops. Three
        // distinct indices prove the current track (1) was put first; had it sat second, only two
        // could be seen.
        while (playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        // The shuffled order starts with 1, so it cannot equal the unshuffled 0, 1, 2.
        assertFalse(playlist.hasSameOrder(threeTracks(Playlist.RepeatMode.OFF)));
    }

    @Test
    public void readsM3uAndPls() {
        // The #EXTINF title names the entry after it, and the blank line adds nothing. An entry
        // without a title takes its last path segment, so songs/b.mp3 becomes b.mp3. The http
        // entry counts as downloadable and the relative one as an asset.
        List<AudioItem> m3u = Playlist.parsePlaylist(
                "#EXTM3U\n#EXTINF:10,First Song\nhttp://host/a.mp3\n\nsongs/b.mp3\n", "desc");
        assertEquals(2, m3u.size());
        assertEquals("First Song", m3u.get(0).title);
        assertTrue(m3u.get(0).isDownloadable());
        assertEquals("b.mp3", m3u.get(1).title);
        assertTrue(m3u.get(1).isAsset());

        // Entries come back in FileN order, not line order: File1 is first although File2 is
        // written first. Title1 names only entry 1; entry 2 falls back to its file name and is
        // typed AUDIO. CRLF line ends and a null description are accepted.
        List<AudioItem> pls = Playlist.parsePlaylist("[playlist]\r\nFile2=http://host/two.mp3\r\n"
                + "File1=http://host/one.mp3\r\nTitle1=One\r\nNumberOfEntries=2\r\nVersion=2\r\n", null);
        assertEquals("One", pls.get(0).title);
        assertEquals("two.mp3", pls.get(1).title);
        assertEquals(AudioItem.TrackType.AUDIO, pls.get(1).type);
    }

    @Test
    public void isExpandableTakesTypesFirst() {
        // The types array comes before the files array here, whereas fromResources takes files
        // first.
        assertTrue(Playlist.isExpandable(context, R.array.Audio296377_track_types, R.array.Audio296377_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio296375_track_types, R.array.Audio296375_track_files));
    }

    @Test
    public void expandsARemotePlsAndFailsOnAMissingOne() throws Exception {
        // HttpServer contexts match by prefix, so every path under /radio.pls gets this body. Only
        // exactly /radio.pls gets 200; /radio.pls/missing gets 404.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/radio.pls", ex -> {
            byte[] body = "[playlist]\nFile1=http://localhost:8765/stream\nTitle1=Radio\nFile2=song.mp3\n".getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/radio.pls") ? 200 : 404, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(
                    new String[] {"morning_tune.wav", "http://localhost:8765/radio.pls"},
                    new String[] {"Morning", "Radio list"}, new String[] {"", ""},
                    new String[] {"audio", "playlist"}).build();
            assertEquals(3, playlist.size());
            assertEquals("Radio", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).isRemote());
            assertEquals("http://localhost:8765/song.mp3", playlist.getUri(2));

            // A playlist entry that answers 404 makes build return null.
            assertNull(new Playlist.PlaylistExpander("id", "title").addTracks(
                    new String[] {"http://localhost:8765/radio.pls/missing"}, new String[] {"x"},
                    new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            // Stopping in finally frees port 8765 even when an assertion fails; the other test
            // classes bind the same port.
            server.stop(0);
        }
    }
}
