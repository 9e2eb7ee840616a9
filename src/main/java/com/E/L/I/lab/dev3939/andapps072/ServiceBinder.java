package com.E.L.I.lab.dev3939.andapps072;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns, through which a bound caller reaches the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		// Held weakly, so get() returns null once the service is collected.
		serviceRef = new WeakReference<T>(service);
	}
}
