package com.quavelio.souqy;

/**
 * The app's service singleton, created on first use of {@link Holder#INSTANCE}.
 */
public class ServiceManager {
    private ServiceManager() {
    }

    public static class Holder {
        public static final ServiceManager INSTANCE = new ServiceManager();
    }
}
