/*
 * Default tracker callbacks that get a service from the context when one is added and unget it
 * when it is removed, turning an IllegalStateException from the context into a null result or a
 * no-op.
 */
package com.melritix.commons.service.registry.util;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.ServiceReference;

public class DefaultCustomizer implements ServiceTrackerCustomizer {
	protected final BundleContext context;

	public DefaultCustomizer(BundleContext context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");

		this.context = context;
	}

	@Override
	public Object addingService(ServiceReference reference) {
		try {
			// A null return here makes ServiceTracker skip the reference rather than track it.
			return context.getService(reference);
		} catch (IllegalStateException ise) {
			// Context has likely been invalidated; ignore
			return null;
		}
	}

	@Override
	public void removedService(ServiceReference reference, Object service) {
		try {
			context.ungetService(reference);
		} catch (IllegalStateException ignore) {
			// ignore freak error
		}
	}
}
