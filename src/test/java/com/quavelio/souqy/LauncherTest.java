/*
 * Launches each launcher activity of the app and prints its title, playlist rows and player
 * controls. It gives every track a 60-second length, creates one real AudioService and registers
 * its binder so the screens' bindService calls reach that instance, then resolves the package's
 * MAIN/LAUNCHER activities, expecting three. After each activity is built with setup,
 * runStartedServices delivers the intents the screen started: AudioService intents go to the
 * shared instance, and IntentService subclasses get onHandleIntent through reflection.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as a launcher does and prints what each screen shows (the README's start
 * command). The test plays the host's part: it hands the screens a real AudioService, gives the
 * media player stand-in a length for each track, and runs the intents the screens start.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;

    @Test
    public void launcherStartsEachAudioScreen() throws Exception {
        assertTrue(app instanceof AndromoApplication);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService's component gets this binder, so every screen talks to
        // the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The test expects exactly three launcher entries in this package.
        assertEquals(3, entries.size());

        for (ResolveInfo entry : entries) {
            // Copies the launcher action and category but names the entry's class, so each screen
            // starts as a launcher would start it.
            Intent start = new Intent(launcher).setClassName(app, entry.activityInfo.name);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), start).setup().get();
            runStartedServices();

            // Each screen's title must equal the label its launcher entry shows.
            assertEquals(entry.loadLabel(app.getPackageManager()).toString(), screen.getTitle().toString());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
            assertTrue(rows.getItemCount() >= 2);

            System.out.println("== " + screen.getTitle());
            for (int i = 0; i < rows.getItemCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title + " - " + rows.getItem(i).description);
            }
            System.out.println("  now playing: " + text(screen, R.id.track_title) + "  "
                    + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                    + "  state: " + audioService.getState());
            System.out.println("  play " + shown(screen, R.id.play) + ", pause " + shown(screen, R.id.pause)
                    + ", seek bar " + (((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));
        }
    }

    /** The system's part: runs each service intent the screens started. */
    private void runStartedServices() throws Exception {
        // Capped at 50 rounds so a screen that keeps starting services cannot loop forever; idling
        // first runs posted work that may start more services.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (target == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(target)) {
                // The service is built without the started intent and only created; the intent is
                // passed straight to onHandleIntent below.
                IntentService service = Robolectric.buildIntentService(target.asSubclass(IntentService.class)).create().get();
                // onHandleIntent is protected in IntentService, so reflection with setAccessible
                // lets the loop call it on any subclass.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String shown(Activity screen, int id) {
        // Both INVISIBLE and GONE print as hidden.
        return (screen.findViewById(id).getVisibility() == View.VISIBLE) ? "shown" : "hidden";
    }
}
