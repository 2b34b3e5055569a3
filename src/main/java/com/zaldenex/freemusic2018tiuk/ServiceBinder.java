package com.zaldenex.freemusic2018tiuk;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by the app's services. The service is held weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<>(service);
	}
}
