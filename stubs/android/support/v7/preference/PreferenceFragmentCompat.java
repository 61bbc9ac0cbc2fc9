// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat, over
// the platform preference fragment. a() is where subclasses add their preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** The platform fragment's view is see-through; it gets the theme's background. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TypedValue background = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        view.setBackgroundColor(background.data);
    }

    /** Called from onCreate to add the preferences. */
    public abstract void a();
}
