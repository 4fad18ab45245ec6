package com.mivorio.dev540217.app647124;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the components that bind to a local service; it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<T>(service);
	}
}
