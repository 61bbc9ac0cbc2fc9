/*
 * Robolectric tests for the shared app shell: the about screen opened from a menu, the settings
 * fragment opened and popped, and how AspectRatioImageView sizes a drawable under AT_MOST limits,
 * alone and against an ancestor looked up by id. Before each test, bindAudioService registers a
 * real AudioService binder with the shadow application, so screens that bind the service on start
 * get connected. The helpers read a TextView's text, make a drawable with a chosen intrinsic size,
 * and build an AT_MOST measure spec.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * The same application object that setup's shadowOf registers the binder on, so binding from
     * any screen built in these tests reaches it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private AudioService audioService;

    /** The screens bind AudioService in onStart; hand them a real service's binder. */
    @Before
    public void bindAudioService() {
        // Held here: the binder keeps only a weak reference to the service.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Maps AudioService's component name to this instance's binder, so a bindService call for
        // that component receives it instead of finding no service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    @Test
    public void aboutOpensFromMenuAndShowsItsLines() throws Exception {
        // setup runs the activity through create, start and resume, so its options menu exists
        // when clickMenuItem looks up the item.
        Audio296375 screen = Robolectric.buildActivity(Audio296375.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.about);
        // Clicking the menu item only records the start intent; the about screen is built
        // separately from that same intent, so it sees the extras and component that the menu
        // sent.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        // Read from the package manager so the expected text follows the manifest's versionName
        // rather than a fixed string.
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The title is the about_dialog_title format filled in with app_name, so both strings come
        // from resources.
        assertEquals(app.getString(R.string.about_dialog_title, app.getString(R.string.app_name)),
                about.getActionBar().getTitle().toString());
        assertEquals("Version " + versionName, text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.0.12/446", text(about, R.id.build_version));
        assertTrue(text(about, R.id.copyright).endsWith("2018"));
        // These visibility checks fix which optional parts this build's about layout shows: the
        // developer line and analytics notice are visible, while the logo, banner and custom text
        // are gone.
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.andromo_logo).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.andromo_banner).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.custom_text).getVisibility());

        // android.R.id.home is the action bar's up button; selecting it must finish the about
        // screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsOpensAnEmptyPreferenceScreenAndBackReturns() {
        Audio296377 screen = Robolectric.buildActivity(Audio296377.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.settings);
        // Idling the main looper lets the fragment transaction commit, so findFragmentById can see
        // the fragment.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = screen.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof AndromoPreferencesFragment);
        // A null preference screen means the fragment was shown without loading any preferences.
        assertNull(((AndromoPreferencesFragment) shown).getPreferenceScreen());

        // Back pops the fragment back stack first (Activity.onBackPressed; Robolectric's shadow of it
        // only finishes), so pop it as back does.
        assertTrue(screen.getFragmentManager().popBackStackImmediate());
        assertFalse(screen.isFinishing());
        // After the pop the content container holds no fragment and the activity is still running.
        assertNull(screen.getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void aspectRatioImageViewFitsImageInsideBothLimits() {
        // Both adjust flags let the view change its width and its height to keep the image's
        // ratio.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(image(200, 100));

        // Worked case: the drawable is 200x100, a 2:1 ratio; width may grow to 300, which gives a
        // height of 300 / 2 = 150, under the 300 height limit.
        view.measure(atMost(300), atMost(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsBoundedByItsReferenceAncestor() {
        // referenceView names the ancestor by id, and widthRatio takes that fraction of the
        // ancestor's width as a further bound.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(image(200, 100));

        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured in this test; its 200x400 size is set only through these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        ancestor.addView(view);

        // Half of the ancestor's fixed 200 px width bounds the image: 100x50.
        view.measure(atMost(300), atMost(300));
        // Trace: 0.5 × 200 = 100 for the width, then 100 / 2 = 50 for the height, both below the
        // 300 limits.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShapeDrawable image(int width, int height) {
        // Setting intrinsic sizes on a ShapeDrawable gives the view an image ratio without loading
        // a bitmap.
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    private static int atMost(int size) {
        // AT_MOST lets the view choose any size up to the given limit.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }
}
