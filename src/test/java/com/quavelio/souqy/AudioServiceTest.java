/*
 * Tests AudioService playback on Robolectric's ShadowMediaPlayer, which setUp tells to report
 * every data source as 3000 ms long. setUp binds with the START action and takes the service from
 * the returned ServiceBinder's reference. play copies a tap on a track: set the playlist, reset
 * errorCount, clear start-paused, send the play intent with a track index, then idle the main
 * looper so preparation and start run. Player time passes only when idle advances the looper
 * clock, so idling DURATION + 100 ms completes a track and the service moves on as the playlist's
 * repeat mode says.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService as the screens drive it: bound with the START intent, handed a playlist, then
 * sent play / pause intents. The media player shadow gets each data source's media info.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * An http URI, so playing it counts as streaming; the shadow gives it the same media info as
     * any other source, so no server is needed.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote_track.mp3";
    private static final int DURATION = 3000;

    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The provider ignores the source, so assets and URLs alike last DURATION ms and prepare
        // with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The binder holds a reference to the service, which the tests use directly.
        ServiceBinder binder = (ServiceBinder) created.onBind(
                new Intent("com.quavelio.souqy.audio.action.START"));
        service = (AudioService) binder.serviceReference.get();
    }

    private Playlist playlist(Playlist.RepeatMode repeatMode, String... files) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String file : files) {
            items.add(new AudioItem("Title of " + file, "", file, AudioItem.TrackType.AUDIO));
        }
        Playlist playlist = new Playlist("test/playlist", items);
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /** What a tap on a track does: playlist first, then the play intent with its index. */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Each play starts its count of failures at zero; the failure test expects exactly 2 after
        // a single play.
        service.errorCount = 0;
        service.setStartPaused(false);
        Intent intent = new Intent(service.getActionPlay(), null, app, service.getClass());
        intent.putExtra("com.quavelio.souqy.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs all work already due without moving the clock, so preparation and start
        // finish before any assertion.
        idle(0);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Every broadcast collected here must carry CATEGORY_DEFAULT, so the helper checks
                // it on each match.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void playsAssetThenRemoteTrackAndStopsAfterTheLastWhenRepeatIsOff() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, "morning_tune.wav", REMOTE);
        play(playlist, 0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Title of morning_tune.wav", service.getNowPlayingText());
        List<Intent> states = broadcasts("com.quavelio.souqy.broadcast.STATE_CHANGED");
        assertEquals("Playing", states.get(states.size() - 1).getStringExtra("com.quavelio.souqy.extra.STATE"));

        // After 3100 ms the first track has completed and the service has moved to index 1, the
        // remote track, which is streaming.
        idle(DURATION + 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        // With repeat OFF, completing the last track stops playback, and a stopped service reports
        // -1 for position and duration.
        idle(DURATION + 100);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void completionFollowsRepeatOneAndRepeatAll() {
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, "morning_tune.wav", "evening_tune.wav");
        play(one, 0);
        // ONE_TRACK replays index 0 on completion; below, ALL_TRACKS wraps from the last index, 1,
        // back to 0.
        idle(DURATION + 100);
        assertEquals(0, one.getCurrentIndex());
        assertTrue(service.isPlaying());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, "morning_tune.wav", "evening_tune.wav");
        play(all, 1);
        idle(DURATION + 100);
        assertEquals(0, all.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseResumeAndSeekBroadcastPosition() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, "morning_tune.wav");
        play(playlist, 0);
        service.onStartCommand(new Intent(service.getActionPause()), 0, 2);
        assertTrue(service.isPaused());
        // Pausing also records the state on the playlist itself.
        assertSame(AudioService.PlaybackState.Paused, playlist.playerState);

        // Playing the same track again resumes it.
        play(playlist, 0);
        assertTrue(service.isPlaying());

        service.seekTo(1500);
        List<Intent> seeks = broadcasts("com.quavelio.souqy.broadcast.POSITION_CHANGED");
        // One seek sends exactly one POSITION_CHANGED carrying the target; idling afterwards lets
        // the shadow player apply the seek before the position is read.
        assertEquals(1, seeks.size());
        assertEquals(1500, seeks.get(0).getIntExtra("com.quavelio.souqy.extra.SEEK_POSITION", -1));
        idle(0);
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void startPausedPreparesWithoutStarting() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, "morning_tune.wav"));
        service.setStartPaused(true);
        Intent intent = new Intent(service.getActionPlay());
        intent.putExtra("com.quavelio.souqy.extra.TRACK_INDEX", 0);
        service.onStartCommand(intent, 0, 1);
        idle(0);

        // In start-paused mode the track is prepared but not started, so it sits paused at
        // position 0.
        assertTrue(service.isPaused());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void stopsOnceEveryTrackFailedInARow() {
        // Neither file exists; the service counts one error per track, two in all, and stops
        // rather than wrapping around under ALL_TRACKS.
        play(playlist(Playlist.RepeatMode.ALL_TRACKS, "missing_one.wav", "missing_two.wav"), 0);

        assertTrue(service.isStopped());
        assertEquals(2, service.errorCount);
        assertEquals(2, broadcasts("com.quavelio.souqy.broadcast.ERROR").size());
        // the last error comes after Stopped, which clears the screens' title, so it stays shown
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        assertEquals("com.quavelio.souqy.broadcast.ERROR", all.get(all.size() - 1).getAction());
    }

    @Test
    public void timeFormatAddsHoursOnlyWhenNeeded() {
        // Seconds are always two digits and hours appear only from an hour up: 3,599,999 ms
        // truncates to 59:59, and 3,723,000 ms is 1 h 2 min 3 s, so 1:02:03.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
