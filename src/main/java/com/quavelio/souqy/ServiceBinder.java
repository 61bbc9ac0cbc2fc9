package com.quavelio.souqy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service; clients get the service itself through serviceReference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
