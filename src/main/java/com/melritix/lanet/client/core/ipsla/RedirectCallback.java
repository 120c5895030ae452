package com.melritix.lanet.client.core.ipsla;

import com.melritix.commons.concurrent.AsyncCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Passes the outcome of a remote call on to the caller's callback. The caller may give no
 * callback; a failure is then only logged.
 */
public class RedirectCallback<T> implements AsyncCallback<T> {
	private static final Logger LOGGER = LogManager.getLogger();

	private final AsyncCallback<T> callback;

	public RedirectCallback(AsyncCallback<T> callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(T result) {
		if (callback != null) {
			callback.onSuccess(result);
		}
	}

	@Override
	public void onFailure(Throwable throwable) {
		if (callback != null) {
			callback.onFailure(throwable);
		} else {
			LOGGER.warn("remote call failed", throwable);
		}
	}
}
