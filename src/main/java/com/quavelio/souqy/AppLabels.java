package com.quavelio.souqy;

import android.content.Context;

/**
 * The app's label, as the manifest gives it.
 */
public class AppLabels {
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int resId) {
        return context.getString(resId);
    }
}
