package com.quavelio.souqy;

/**
 * The app's core singleton, created on first use of {@link Holder#INSTANCE}.
 */
public class CoreManager {
    private CoreManager() {
    }

    public static class Holder {
        public static final CoreManager INSTANCE = new CoreManager();
    }
}
