/*
 * Wraps the service in a WeakReference so the binder does not keep it alive.
 * serviceReference.get() returns null once the service has been collected.
 */
package com.rensalia.sidhumoosewaladollar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds its service through a reference that
 * can be empty, so a caller's service field may still be null.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
