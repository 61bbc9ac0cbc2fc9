/*
 * Tests the Audio296375 screen as launched from its launcher intent: its title, one row for each
 * entry in its track title array, the playback controls, and the text shared for a track.
 * openFromLauncher binds a real AudioService, finds the launcher entry through the package
 * manager, builds the activity, runs the main looper, and then measures and lays out the list at
 * 480x1600 so that its rows exist as views. shareRow opens a row's context menu from its text
 * view, selects the entry in the share group, and reads the resulting ACTION_SEND text through
 * sentText. findText, which Audio296379ScreenTest also uses, searches a view tree depth first.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Audio296375 opens from its launcher entry and lists its tracks; sharing a track sends
 * "Listening to ..." text.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio296375ScreenTest {
    /**
     * Group id of the Share entry in a row's context menu; shareRow matches on this id rather than
     * on the entry's title.
     */
    private static final int MENU_GROUP_SHARE = 4;

    private Application app;
    private AudioService service;
    private Audio296375 activity;
    private ViewGroup list;

    @Before
    public void openFromLauncher() {
        app = RuntimeEnvironment.getApplication();
        // the host binds the real AudioService
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));

        Intent launcher = null;
        // Restricting the query to this package keeps launcher activities from other apps out of
        // the search.
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If several entries match, the last one wins; if none match, launcher stays null and the
        // assertion below fails with a message.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(query, 0)) {
            if (Audio296375.class.getName().equals(info.activityInfo.name)) {
                // new Intent(query) keeps the MAIN action and LAUNCHER category, so the screen is
                // built with the same intent a launcher would send.
                launcher = new Intent(query).setClassName(app, info.activityInfo.name);
            }
        }
        assertNotNull("no launcher entry for Audio296375", launcher);

        activity = Robolectric.buildActivity(Audio296375.class, launcher).setup().get();
        // Runs posted work, such as the service connection and the list fill, before any view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView creates no row views, and findText
        // would find no titles.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    @Test
    public void opensAndListsItsTracksWithControls() {
        assertEquals(app.getString(R.string.Audio296375_activity_title), activity.getTitle().toString());
        String[] titles = app.getResources().getStringArray(R.array.Audio296375_track_titles);
        assertEquals(titles.length, activity.mRecyclerView.getAdapter().getItemCount());
        for (String title : titles) {
            assertNotNull("no row shows " + title, findText(list, title));
        }
        assertNotNull(activity.findViewById(R.id.play));
        assertNotNull(activity.findViewById(R.id.seekbar));
    }

    @Test
    public void aFreshLaunchLeavesTheServicePlayingThisPlaylist() {
        // Each data source is reported as a 65 s track with no preparation delay, so play starts
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The service is already playing track index 2 before any new screen is built.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());

        // A second screen that binds afterwards must not restart the service, so index 2 stays
        // current and playback goes on.
        Robolectric.buildActivity(Audio296375.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareFromRowContextMenuSendsListeningToText() {
        assertEquals("Listening to Morning Tune", shareRow("Morning Tune"));
    }

    @Test
    public void sharedRemoteTrackCarriesItsUrl() {
        // For a remote track, the shared text has the track's URL after its title.
        assertEquals("Listening to Remote Track http://localhost:8765/files/remote_track.mp3", shareRow("Remote Track"));
    }

    @Test
    public void sharedTrackLeavesOutMissingParts() {
        // Item 0 is the Morning Tune row; it is changed in place, and shareRow reads it when the
        // share is built.
        AudioItem item = ((PlaylistAdapter) activity.mRecyclerView.getAdapter()).getItem(0);
        item.album = null;
        item.artist = "Ann";
        item.year = "1999";
        // Trace: album null, artist "Ann", year "1999" gives "(Ann, 1999)"; next, album "Dawn"
        // with an empty artist gives "(Dawn, 1999)", so an empty string is left out just like
        // null.
        assertEquals("Listening to Morning Tune (Ann, 1999)", shareRow("Morning Tune"));
        item.album = "Dawn";
        item.artist = "";
        assertEquals("Listening to Morning Tune (Dawn, 1999)", shareRow("Morning Tune"));
    }

    @Test
    public void actionBarShareSendsTheCurrentTrack() {
        // the service has the playlist but nothing prepared: the playlist's current track is told
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        assertEquals("Listening to Morning Tune", sentText());
    }

    /** Long-press menu of a row, then its Share entry; returns the shared text. */
    private String shareRow(String rowTitle) {
        // The menu is filled as a long press would fill it, through createContextMenu on the row's
        // text view.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // a row's text view passes the request up to its row, as a long press does
        findText(list, rowTitle).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several items share the group, the last one is picked.
            if (menu.getItem(i).getGroupId() == MENU_GROUP_SHARE) {
                share = menu.getItem(i);
            }
        }
        assertNotNull("no Share entry", share);
        activity.onContextItemSelected(share);
        return sentText();
    }

    private String sentText() {
        // getNextStartedActivity removes the intent it returns, so each share reads its own intent
        // and not an earlier one.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The text view showing exactly this text, in a view tree (the row of a track, say). */
    static View findText(View view, String text) {
        // contentEquals compares the whole CharSequence, so styled text also matches, while a
        // partial match does not.
        if ((view instanceof TextView) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are searched in order, depth first; the first match is returned, and null comes
        // back when no view in the subtree matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
