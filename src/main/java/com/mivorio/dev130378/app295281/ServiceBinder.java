/*
 * Holding the service weakly lets it be collected while a client still keeps the binder, so
 * serviceRef.get() may return null.
 */
package com.mivorio.dev130378.app295281;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
