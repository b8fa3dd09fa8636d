package com.weldero.ynwmelly;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a local service returns from onBind. It keeps the service weakly, so a bound client
 * gets the service itself through serviceRef without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
