package com.mivorio.dev230101.app214421;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself; the weak reference lets the service be
 * released while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
