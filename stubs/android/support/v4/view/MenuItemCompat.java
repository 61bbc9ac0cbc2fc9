package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat, whose members are called under their short
 * names: b(MenuItem) expands the item's action view (the refresh progress), a(MenuItem)
 * collapses it again.
 */
public class MenuItemCompat {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
