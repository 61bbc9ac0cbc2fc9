package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBar, whose members are called under their short names.
 * {@link #a(CharSequence)} sets the title of the platform action bar; the other calls are held as
 * they are given, since nothing here tells what each one switches.
 */
public class ActionBar {
    private final Activity activity;
    boolean flagA;
    boolean flagB;
    boolean flagC;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void a() {
    }

    public void b() {
    }

    public void a(boolean value) {
        flagA = value;
    }

    public void b(boolean value) {
        flagB = value;
    }

    public void c(boolean value) {
        flagC = value;
    }

    public void a(CharSequence title) {
        activity.getActionBar().setTitle(title);
    }
}
