/*
 * Sets up process-wide state at application start. MultiDex is installed before onCreate, and
 * onCreate then caches the resources and application context in statics for global access. It also
 * takes the event bus instance, forces creation of the CoreManager and ServiceManager singletons,
 * and starts analytics.
 */
package com.quavelio.souqy;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        // This is null until onCreate has run.
        return appContext;
    }

    private a eventBus;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This must happen in attachBaseContext so that classes in secondary dex files can be
        // loaded by the time onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus = a.a;
        resources = this.getResources();
        appContext = getApplicationContext();

        // Reading Holder.INSTANCE initializes the holder class, which creates the singleton here
        // at startup.
        CoreManager coreManager = CoreManager.Holder.INSTANCE;

        // Initialize Flurry.
        com.flurry.android.a.a("5.0.12");
        com.flurry.android.a.a_2 config = new com.flurry.android.a.a_2();
        config.b = false;
        config.c = 2;
        com.flurry.android.a.a_2.a = new FlurrySessionListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, config.b, config.c, config.d, config.e, config.f, config.g,
                config.h, this, "YOUR_FLURRY_API_KEY");
        AnalyticsHelper.start();

        ServiceManager serviceManager = ServiceManager.Holder.INSTANCE;
    }
}
