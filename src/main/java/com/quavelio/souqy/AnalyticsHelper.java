package com.quavelio.souqy;

/**
 * The app's analytics entry point, called once the analytics SDK is set up.
 */
public final class AnalyticsHelper {
    private AnalyticsHelper() {
    }

    /**
     * The SDK set up in AndromoApplication records sessions itself; nothing more to start here.
     */
    public static void start() {
    }
}
