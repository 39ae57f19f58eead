package com.mivorio.tiyarty09.dev786971.app893457;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds the service weakly so a leaked binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
