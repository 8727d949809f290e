package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder that hands a bound client its service, held weakly. */
public class CacheBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public CacheBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
