package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An abstraction of the {@link AlertSource} interface.  Implements {@link AlertSourceListener} registration,
 * as well as managing registered listeners (when {@link AlertSource#shutdown()} is called,
 * listeners may be severed from the given dependency, this is implementation-specific)
 *
 * Exposes a constructor that a {@link AlertSourceType} must be passed to, and a {@link #notifyListeners} method for
 * semi-volatile notification of underlying listeners
 *
 * @param <T> The backing type for the data {@link AlertSource}
 */
public abstract class BasicAbstractAlertSource<T> implements AlertSource<T> {
	private static final Logger LOGGER = LogManager.getLogger();

	private final AlertSourceType type;
	private final Set<AlertSourceListener<T>> listeners;

	public BasicAbstractAlertSource(AlertSourceType type) {
		ValidationUtils.checkNull(type);
		// A copy-on-write set lets listeners register or deregister while notifyListeners is
		// iterating, with no ConcurrentModificationException. Registering the same listener twice
		// keeps one entry.
		this.listeners = new CopyOnWriteArraySet<>();
		this.type = type;
	}

	@Override
	public AlertSourceType getSourceType() {
		return type;
	}

	@Override
	public void register(AlertSourceListener<T> listener) {
		listeners.add(listener);
	}

	@Override
	public void deregister(AlertSourceListener<T> listener) {
		listeners.remove(listener);
	}

	/**
	 * This does nothing by default. Subclasses that attach to an upstream producer detach from it
	 * here.
	 */
	@Override
	public void shutdown() {
	}

	/**
	 * Notify the registered listeners of the given data.  In usage, one must expose this method (and
	 * not interact with the underlying listeners directly)
	 *
	 * @param data The data
	 */
	protected void notifyListeners(T data) {
		// Each pass walks a snapshot of the set. A listener that throws is logged, and the
		// remaining listeners still receive the data.
		for (AlertSourceListener<T> listener : listeners) {
			try {
				listener.processData(data);
			}
			catch (Exception e) {
				LOGGER.warn("Uncaught exception notifying listener. Continuing notifying next listener.", e);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BasicAbstractAlertSource<?> that = (BasicAbstractAlertSource<?>)o;

		// Equality uses only class and source type, so two instances of one class compare equal
		// whatever upstream they wrap.
		return getSourceType() != null ? getSourceType().equals(that.getSourceType()) : that.getSourceType() == null;
	}

	@Override
	public int hashCode() {
		return (getSourceType() != null ? getSourceType().hashCode() : 0);
	}
}
