package com.obdetec.music;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound, in-process service to its client. The reference is weak so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
