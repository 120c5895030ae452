/*
 * Keeps a live set of services whose references pass a filter, taken from the references present
 * at open plus those its listener hears of afterwards. Every change to the tracked set is queued
 * as a task on serviceChangeProcessor, and the customizer decides which object is stored for each
 * reference. open and close queue a latch task behind their work and wait on it outside the lock,
 * so the set is settled when they return.
 */
package com.melritix.commons.service.registry.util;

import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.lang.reflect.RetargettableProxy;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.ServiceEvent;
import com.melritix.commons.service.registry.ServiceFilter;
import com.melritix.commons.service.registry.ServiceListener;
import com.melritix.commons.service.registry.ServiceReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ServiceTracker {
	// Basic configuration
	private final BundleContext context;
	private final ServiceFilter filter;
	/**
	 * Registered on open and removed on close; each event is checked against filter again before
	 * it queues work.
	 */
	private final ServiceListener serviceListener = new ServiceListenerImpl();
	// Service tracking facilities
	private final ConcurrentNavigableMap<ServiceReference, Object> serviceMap = new ConcurrentSkipListMap<ServiceReference, Object>();
	/**
	 * Read and written only inside tasks queued on serviceChangeProcessor, never by the public
	 * getters.
	 */
	private final Map<ServiceReference, RetargettableProxy> proxyMap = new HashMap<ServiceReference, RetargettableProxy>();
	private final Executor serviceChangeProcessor = new SerializingExecutor("ServiceTracker.ServiceChangeProcessor");
	// Customizers
	private final ServiceTrackerCustomizer customizer;
	// State
	@GuardedBy("stateChangeLock")
	private boolean opened = false;
	private final Object stateChangeLock = new Object();

	public ServiceTracker(BundleContext context, ServiceFilter filter) {
		this(context, filter, null);
	}

	public ServiceTracker(BundleContext context, ServiceFilter filter, ServiceTrackerCustomizer customizer) {
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (filter == null)
			throw new IllegalArgumentException("filter is null");

		// A null customizer is replaced with DefaultCustomizer, so the tasks can always call it
		// without a null check.
		if (customizer == null)
			customizer = new DefaultCustomizer(context);

		this.context = context;
		this.filter = filter;
		this.customizer = customizer;
	}

	public ServiceTracker(BundleContext context, Class<?> clazz) {
		this(context, new ClassFilter(clazz));
	}

	public ServiceTracker(BundleContext context, Class<?> clazz, ServiceTrackerCustomizer customizer) {
		this(context, new ClassFilter(clazz), customizer);
	}

	public ServiceTracker(BundleContext context, ServiceReference reference) {
		this(context, new ServiceReferenceFilter(reference));
	}

	public ServiceTracker(BundleContext context, ServiceReference reference, ServiceTrackerCustomizer customizer) {
		this(context, new ServiceReferenceFilter(reference), customizer);
	}

	public void open() {
		CountDownLatch latch = null;

		synchronized (stateChangeLock) {
			if (opened)
				return;

			List<ServiceReference> references;

			try {
				// The listener is added before the current references are fetched, so a service
				// registered between the two calls is still seen; if it is seen twice, the second
				// track task finds it already in serviceMap and returns.
				context.addServiceListener(serviceListener, filter);
				references = context.getServiceReferences(filter);
			} catch (IllegalStateException ise) {
				// Clean up
				try {
					// On failure the listener is removed again and opened stays false, so a later
					// open can try again.
					context.removeServiceListener(serviceListener);
				} catch (IllegalStateException ignore) {
				}

				throw ise;
			}
			opened = true;

			for (ServiceReference reference : references)
				trackService(reference);

			// Marker for confirming the completion of operations
			releaseLatch(latch = new CountDownLatch(1));
		}

		// Ensure operations have completed
		ThreadUtils.awaitUninterruptibly(latch);
	}

	public void close() {
		CountDownLatch latch;

		synchronized (stateChangeLock) {
			if (!opened)
				return;

			try {
				context.removeServiceListener(serviceListener);
			} catch (IllegalStateException ignore) {
			}
			untrackServices();

			// Marker for confirming the completion of operations
			releaseLatch(latch = new CountDownLatch(1));

			opened = false;
		}

		// Ensure operations have completed
		ThreadUtils.awaitUninterruptibly(latch);
	}

	public Object getService() {
		// Returns the value stored under the lowest reference in the map's natural key order, or
		// null when nothing is tracked.
		Map.Entry<ServiceReference, Object> entry = serviceMap.firstEntry();

		return (entry != null) ? entry.getValue() : null;
	}

	public List<Object> getServices() {
		return new ArrayList<Object>(serviceMap.values());
	}

	public ServiceReference getServiceReference() {
		Map.Entry<ServiceReference, Object> entry = serviceMap.firstEntry();

		return (entry != null) ? entry.getKey() : null;
	}

	public List<ServiceReference> getServiceReferences() {
		return new ArrayList<ServiceReference>(serviceMap.keySet());
	}

	/* Internal Facilities */

	private void trackService(final ServiceReference reference) {
		// Dispatch work to the event queue
		serviceChangeProcessor.execute(new Runnable() {
			@Override
			public void run() {
				// Make sure we haven't already added this service
				if (serviceMap.containsKey(reference))
					return;

				Object service = customizer.addingService(reference);
				// A null from the customizer leaves the reference untracked, so no removedService
				// call follows for it.
				if (service == null)
					return;

				// Set up dynamic proxy when possible
				RetargettableProxy proxy = makeRetargettableProxy(service, reference.getClasses());
				if (proxy != null)
					proxyMap.put(reference, proxy);

				serviceMap.put(reference, service);
			}
		});
	}

	private void untrackService(final ServiceReference reference) {
		if (reference == null)
			throw new IllegalArgumentException("reference is null");

		// Dispatch unregistration event in event queue
		serviceChangeProcessor.execute(new Runnable() {
			@Override
			public void run() {
				// Only references still in serviceMap reach removedService, so an unregistering
				// event for an untracked reference does nothing.
				Object service = serviceMap.remove(reference);
				if (service == null)
					return;

				customizer.removedService(reference, service);

				RetargettableProxy proxy = proxyMap.remove(reference);
				if (proxy != null)
					proxy.setDelegate(null);
			}
		});
	}

	private void untrackServices() {
		// Dispatch unregistration of all tracked services in event queue
		serviceChangeProcessor.execute(new Runnable() {
			@Override
			public void run() {
				// The map is copied and cleared first, so the getters stop returning these
				// services before the customizer releases them.
				Map<ServiceReference, Object> copy = new HashMap<ServiceReference, Object>(serviceMap);
				serviceMap.clear();

				for (Map.Entry<ServiceReference, Object> entry : copy.entrySet()) {
					customizer.removedService(entry.getKey(), entry.getValue());
				}
				for (RetargettableProxy proxy : proxyMap.values()) {
					proxy.setDelegate(null);
				}
				proxyMap.clear();
			}
		});
	}

	private void releaseLatch(CountDownLatch latch) {
		if (latch == null)
			throw new IllegalArgumentException("latch is null");

		// Release queued processors
		serviceChangeProcessor.execute(new Runnable() {
			@Override
			public void run() {
				// Queued behind all earlier tasks; open and close block until this has run.
				latch.countDown();
			}
		});
	}

	private static RetargettableProxy makeRetargettableProxy(Object serviceObject, List<Class<?>> classes) {
		// Can only support interfaces
		for (Class<?> clazz : classes) {
			// A proxy is built only when every advertised class is an interface; a single concrete
			// class yields null and no proxy entry.
			if (!clazz.isInterface())
				return null;
		}

		return new RetargettableProxy(classes, serviceObject, "service has been released from service tracker");
	}

	/* Internal classes */

	private class ServiceListenerImpl implements ServiceListener {
		@Override
		public void serviceChanged(ServiceEvent event) {
			ServiceReference reference = event.getServiceReference();

			// Events for references outside the filter are dropped; only REGISTERED and
			// UNREGISTERING queue work, and any other type is ignored.
			if (!filter.match(reference))
				return;

			switch (event.getType()) {
				case REGISTERED:
					trackService(reference);
					break;

				case UNREGISTERING:
					untrackService(reference);
					break;

				default:
					return;
			}
		}
	}
}
