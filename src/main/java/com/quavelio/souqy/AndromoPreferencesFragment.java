/*
 * Preference fragment whose only override has an empty body, so it adds no preferences of its own.
 */
package com.quavelio.souqy;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Fragment for handling preferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  @Override
  public final void a() {
  }
}
