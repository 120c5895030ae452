/*
 * Extends RedirectCallback so that a failed remote call also tears down the client listener stream
 * opened for it; success goes through unchanged.
 */
package com.melritix.lanet.client.core.ipsla;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;

/**
 * Redirect callback that removes the given listener stream when the call fails.
 */
public class StreamRedirectCallback<T, V> extends RedirectCallback<T> {
	private final ClientStreamListenerList.ListenerStream<V> stream;

	public StreamRedirectCallback(AsyncCallback<T> callback, ClientStreamListenerList.ListenerStream<V> stream) {
		super(callback);
		this.stream = stream;
	}

	@Override
	public void onFailure(Throwable throwable) {
		// Removed before delegating, so the stream is gone even if the wrapped callback's
		// onFailure throws.
		stream.remove();
		super.onFailure(throwable);
	}
}
