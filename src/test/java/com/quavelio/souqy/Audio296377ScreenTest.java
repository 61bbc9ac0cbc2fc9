/*
 * Drives the Audio296377 screen against a real AudioService and a real
 * Audio296377_PlaylistManager, neither of which Robolectric runs on its own. setUp makes every
 * media source a 65 s track, clears the manager's static current playlist, and registers the
 * service binder. After that, pump alternates between idling the main looper and handing each
 * queued started-service intent to the matching object's onStartCommand or onHandleIntent, until
 * no intents remain. open builds the activity and pumps, so each test starts with the playlist
 * loaded and the first track playing. The tests then tap rows, press controls, toggle shuffle and
 * repeat, and recreate the screen, checking the service, the playlist, the views and the saved
 * modes.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavelio.souqy.AudioService.PlaybackState;
import com.quavelio.souqy.Playlist.PlaylistOrder;
import com.quavelio.souqy.Playlist.RepeatMode;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback, shuffle and repeat on the Audio296377 screen, bound to the real AudioService. Its
 * playlist is expandable, so it arrives through Audio296377_PlaylistManager; the started
 * services' intents are run here (the system's part).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio296377ScreenTest {
    private Application app;
    private AudioService service;
    private Audio296377_PlaylistManager manager;
    private ActivityController<Audio296377> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source (asset descriptor or URL) is a 65 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The current playlist is static, so it is cleared to keep a playlist left by an earlier
        // test from being reused.
        Audio296377_PlaylistManager.setCurrentPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        // Only created, never started by the system: pump calls its onHandleIntent directly, on
        // the test thread.
        manager = Robolectric.buildIntentService(Audio296377_PlaylistManager.class).create().get();
    }

    /** Runs the main looper and every intent the screen sent to its services, until quiet. */
    private void pump() {
        // The cap of 100 rounds stops intents that keep producing new intents; once the cap is
        // reached, pump returns silently with intents possibly still queued.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes one intent from the queue; an intent for any other component is
            // dropped without being handled.
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            } else if (target.equals(Audio296377_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            }
        }
    }

    private Audio296377 open() {
        controller = Robolectric.buildActivity(Audio296377.class).setup();
        pump();
        return controller.get();
    }

    private String text(Audio296377 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list's row for a position, bound as the list shows it. */
    private View row(Audio296377 activity, int position) {
        // The RecyclerView's first child is cast to the ListView that holds the rows.
        ListView rows = (ListView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        // getView with a null convertView binds a new row view from the adapter rather than
        // returning the one on screen, so whatever listeners the adapter sets while binding come
        // with it.
        return rows.getAdapter().getView(position, null, rows);
    }

    private void click(Audio296377 activity, int id) {
        activity.findViewById(id).performClick();
        // Controls send intents to the services, so every click has to be pumped before checking
        // state.
        pump();
    }

    @Test
    public void tapAndControlsDrivePlayback() {
        Audio296377 activity = open();
        Playlist list = service.getPlaylist();
        assertNotNull(list);
        assertSame(Audio296377_PlaylistManager.getCurrentPlaylist(), list);
        // More than three items means the playlist entry was expanded into its tracks.
        assertTrue(list.size() > 3); // the m3u entry was expanded
        // A fresh start plays the first track.
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(list.getItem(0).title, text(activity, R.id.track_title));

        // Tap the second row.
        row(activity, 1).performClick();
        pump();
        assertTrue(AudioItem.areEqual(list.getItem(1), service.getCurrentItem()));
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(list.getItem(1).title, text(activity, R.id.track_title));
        // 65000 ms is shown as 1:05.
        assertEquals("1:05", text(activity, R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());

        // Seek by dragging the bar.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser set to true stands in for a drag; 5000 ms then shows as 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        pump();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        click(activity, R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1, list.getCurrentIndex());

        click(activity, R.id.next);
        assertEquals(2, list.getCurrentIndex());
        assertEquals(list.getItem(2).title, text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals(1, list.getCurrentIndex());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertEquals(PlaybackState.Stopped, service.getState());
        // After stop, the bar returns to 0 and the current time to 0:00.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleRepeatAndThePlayingTrackOutliveAReopenedScreen() {
        Audio296377 activity = open();
        click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistOrder.SHUFFLE, service.getPlaylistOrder());

        // Each press moves repeat along OFF, ONE_TRACK, ALL_TRACKS, and the third press wraps back
        // to OFF further down.
        click(activity, R.id.indicator_repeat);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The mode is saved under REPEAT_MODE as the enum's name, in the preferences file named
        // here.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.quavelio.souqy.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        row(activity, 1).performClick(); // Morning Tune
        pump();

        // A new screen loads the saved playlist, applies the saved modes to it and takes over
        // the track that is playing.
        controller.pause().stop().destroy();
        // Pumping after destroy handles any intents the closing screen sent; clearing the static
        // playlist then makes the new screen load the saved one.
        pump();
        Audio296377_PlaylistManager.setCurrentPlaylist(null);
        Audio296377 again = open();
        Playlist reloaded = Audio296377_PlaylistManager.getCurrentPlaylist();
        assertNotNull(reloaded);
        assertEquals(PlaylistOrder.SHUFFLE, reloaded.order);
        assertEquals(RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals("Morning Tune", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.indicator).getVisibility());
        // next moves on from Morning Tune in the shuffled order, so previous comes back to it
        click(again, R.id.next);
        // Shuffle order decides which index comes next, so the test checks only that it moved and
        // that the service plays the same item.
        assertNotEquals(1, reloaded.getCurrentIndex());
        assertTrue(AudioItem.areEqual(reloaded.getCurrentItem(), service.getCurrentItem()));
        click(again, R.id.prev);
        assertEquals("Morning Tune", service.getCurrentItem().title);

        // Third press of repeat wraps to OFF; shuffle toggles back to sequential.
        click(again, R.id.indicator_repeat);
        assertEquals(RepeatMode.OFF, service.getRepeatMode());
        click(again, R.id.indicator_shuffle);
        assertEquals(PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFreshScreenLeavesTheServicePlayingALaterTrack() {
        Audio296377 activity = open();
        row(activity, 2).performClick();
        pump();
        controller.pause().stop().destroy();
        pump();

        // The playlist loads before the service reports in.
        ComponentName name = new ComponentName(app, AudioService.class);
        // Makes open leave the connection incomplete; the test then delivers the binder to the
        // most recently recorded connection itself, after the playlist has loaded.
        shadowOf(app).declareComponentUnbindable(name);
        open();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceConnected(name, service.onBind(new Intent()));
        pump();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Even with a late connection, the service ends up on the track chosen before the
        // recreate, not on the first one.
        assertTrue(AudioItem.areEqual(service.getPlaylist().getItem(2), service.getCurrentItem()));
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void trackInfoPendingAcrossARecreateIsFetchedBeforeThePlaylistLoads() {
        Audio296377 activity = open();
        // A no-op executor keeps every AsyncTask from running, so the fetch started for the dialog
        // stays pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the first fetch is still running
        // Set directly to item 0 of the loaded playlist, as if the user had asked for that track's
        // info.
        activity.trackInfoItem = Audio296377_PlaylistManager.getCurrentPlaylist().getItem(0);
        activity.showDialog(Audio296377.GET_TRACK_INFO_DIALOG_ID);

        // From here on, tasks run inline, so a fetch issued by the recreated screen finishes
        // during the looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle state = new Bundle();
        // saveInstanceState captures the pending track info request into the bundle before the
        // screen is destroyed.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio296377.class).setup(state); // its LOAD is not handled yet
        // the system shows the saved progress dialog again; Robolectric keeps no managed dialogs
        controller.get().showDialog(Audio296377.GET_TRACK_INFO_DIALOG_ID);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().showingTrackInfo);
        // The title is item 0's, fetched from the saved state while the new screen's playlist LOAD
        // is still unhandled.
        assertEquals("Evening Tune", controller.get().trackInfoTitle);
    }

    @Test
    public void nextWhileAnotherPlaylistPlaysOnlyMovesThisList() {
        Audio296377 activity = open();
        Playlist mine = Audio296377_PlaylistManager.getCurrentPlaylist();
        // A playlist with a different id, built from another screen's resource arrays, becomes the
        // service's playlist.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
        other.id = "another/screen";
        service.setPlaylist(other.fromResources(app, R.array.Audio296379_track_files,
                R.array.Audio296379_track_titles, R.array.Audio296379_track_descriptions,
                R.array.Audio296379_track_types).build());
        AudioItem playing = service.getCurrentItem();
        int before = mine.getCurrentIndex();

        click(activity, R.id.next);
        // next moves only this screen's own playlist; the service keeps exactly the same item
        // object.
        assertEquals(before + 1, mine.getCurrentIndex());
        assertSame(playing, service.getCurrentItem()); // no intent reached the service
    }

    @Test
    public void refreshExpandsAgainAndItsProgressEndsWithTheAnswer() {
        Audio296377 activity = open();
        Playlist before = Audio296377_PlaylistManager.getCurrentPlaylist();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        activity.onOptionsItemSelected(refresh);
        // The expanded action view marks the refresh as in progress, and it collapses once the
        // manager's answer is pumped.
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio296377_PlaylistManager.getStatus(activity));
        // After the refresh, the manager holds a new playlist object, and its status reads SAVED.
        assertNotSame(before, Audio296377_PlaylistManager.getCurrentPlaylist());
    }
}
