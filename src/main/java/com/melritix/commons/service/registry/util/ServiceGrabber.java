package com.melritix.commons.service.registry.util;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.ServiceFilter;
import com.melritix.commons.service.registry.ServiceReference;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a simplified API for getting and ungetting services.
 */
public final class ServiceGrabber {
	private static final Logger LOGGER = LogManager.getLogger();

	private final BundleContext context;
	private final Object lock = new Object();
	/**
	 * Keyed by the combined class-and-filter AndFilter. Holds only grabs that produced a non-null
	 * service.
	 */
	@GuardedBy("lock")
	private final Map<ServiceFilter, GrabbedService<?>> grabbedServiceMap;
	@GuardedBy("lock")
	private boolean closed = false;

	public ServiceGrabber(BundleContext context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");

		grabbedServiceMap = new HashMap<ServiceFilter, GrabbedService<?>>();
		this.context = context;
	}

	/**
	 * @param clazz
	 * @return The service registered against the given class or null if it hasn't been registered.
	 * @throws IllegalStateException If the context has been invalidated.
	 */
	public <T>
	T getServiceOrNull(Class<T> clazz) throws IllegalStateException {
		if (clazz == null)
			throw new IllegalArgumentException("clazz is null");

		return getServiceOrNull(clazz, new ClassFilter(clazz));
	}

	/**
	 * @param clazz
	 * @param filter
	 * @return The service class matching the specified filter or null if there isn't one.
	 * @throws IllegalStateException If the context has been invalidated.
	 */
	public <T>
	T getServiceOrNull(Class<T> clazz, ServiceFilter filter) throws IllegalStateException {
		if (clazz == null)
			throw new IllegalArgumentException("clazz is null");
		if (filter == null)
			throw new IllegalArgumentException("filter is null");

		// Build a filter that requires a service class identical to the given one.
		// If using a more generic filter (e.g. containment), the clazz parameter will remain the
		// same in all
		// compositions for a given filter (i.e. T can only have one value for a given filter).
		filter = new AndFilter(new ClassFilter(clazz), filter);

		synchronized (lock) {
			if (closed)
				throw new IllegalStateException("service grabber is closed");

			GrabbedService<T> grabbedService = (GrabbedService<T>) grabbedServiceMap.get(filter);
			// Service has already been grabbed
			if (grabbedService != null)
				return grabbedService.getService();
		}

		// Built outside the lock because opening the tracker waits for its customizer callbacks to
		// run. The map is therefore checked again under the lock afterwards.
		GrabbedService<T> grabbedService = new GrabbedService<T>(context, clazz, filter);
		T service = grabbedService.getService();
		if (service != null) {
			synchronized (lock) {
				if (closed) {
					// Grabber was closed in the meantime; void the grab operation
					grabbedService.close();
					throw new IllegalStateException("service grabber is closed");
				}

				// Another thread may have grabbed the same key while this one was unlocked. The
				// first stored grab wins, so all callers see one instance.
				GrabbedService<T> oldGrabbedService = (GrabbedService<T>) grabbedServiceMap.get(filter);
				if (oldGrabbedService != null) {
					// Service has been grabbed at the same time as ours; close ours
					grabbedService.close();
					return oldGrabbedService.getService();
				}

				grabbedServiceMap.put(filter, grabbedService);
				return service;
			}
		}

		// No service matched, so the tracker is released and nothing is cached; the next call
		// looks again.
		grabbedService.close();

		return null;
	}

	/**
	 * @param clazz
	 * @return The service registered against the given class.
	 * @throws IllegalStateException If the context has been invalidated.
	 * @throws NoSuchObjectException If no matching service has been registered against the given class.
	 */
	public <T>
	T getService(Class<T> clazz) throws NoSuchObjectException, IllegalStateException {
		T service = getServiceOrNull(clazz);
		if (service == null)
			throw new NoSuchObjectException("no registered service for class: " + clazz);

		return service;
	}

	/**
	 * @param clazz
	 * @param filter
	 * @return The service class matching the specified filter.
	 * @throws IllegalStateException If the context has been invalidated.
	 * @throws NoSuchObjectException If there is no matching service.
	 */
	public <T>
	T getService(Class<T> clazz, ServiceFilter filter) throws NoSuchObjectException, IllegalStateException {
		T service = getServiceOrNull(clazz, filter);
		if (service == null)
			throw new NoSuchObjectException("no registered service for class: " + clazz + " (using filter: " + filter +
					")");

		return service;
	}

	/**
	 * @param clazz
	 */
	public <T>
	void ungetService(Class<T> clazz) {
		if (clazz == null)
			throw new IllegalArgumentException("clazz is null");

		// Same key as built by getServiceOrNull(Class)
		ServiceFilter filter = new AndFilter(new ClassFilter(clazz), new ClassFilter(clazz));

		synchronized (lock) {
			if (!closed) {
				GrabbedService<T> grabbedService = (GrabbedService<T>) grabbedServiceMap.remove(filter);
				// Service has been grabbed previously
				if (grabbedService != null)
					grabbedService.close();
			}
		}
	}

	/**
	 * After closing, get calls throw and ungetService does nothing. Closing twice is a no-op.
	 */
	public void close() {
		synchronized (lock) {
			if (!closed) {
				closed = true;

				for (GrabbedService<?> grabbedService : grabbedServiceMap.values()) {
					grabbedService.close();
				}
				grabbedServiceMap.clear();
			}
		}
	}

	/**
	 * One tracker per grab key. The service is captured once, when the tracker opens.
	 */
	private static class GrabbedService<T> {
		private final ServiceTracker tracker;
		private final GrabberCustomizer<T> customizer;
		private final T service;

		public GrabbedService(BundleContext context, Class<T> clazz, ServiceFilter filter) {
			if (context == null)
				throw new IllegalArgumentException("context is null");
			if (clazz == null)
				throw new IllegalArgumentException("clazz is null");

			customizer = new GrabberCustomizer<T>(context, clazz);
			tracker = new ServiceTracker(context, filter, customizer);

			// open() returns only after the initial addingService calls have run, so the
			// customizer already holds its pick.
			tracker.open();
			service = customizer.getService();
		}

		public T getService() {
			return service;
		}

		public void close() {
			// The customizer is marked closed first so the removals during tracker shutdown are
			// not logged as contract violations.
			customizer.close();
			tracker.close();
		}
	}

	/**
	 * Keeps the first non-null service the tracker adds. Later matches are still tracked but never
	 * returned.
	 */
	private static class GrabberCustomizer<T> extends DefaultCustomizer {
		private final Class<T> clazz;

		/**
		 * Only touched from addingService, which the tracker runs on its serializing executor.
		 */
		private boolean grabbed;
		private volatile ServiceReference reference;
		private volatile T service;
		private volatile boolean closed;

		public GrabberCustomizer(BundleContext context, Class<T> clazz) {
			super(context);

			if (clazz == null)
				throw new IllegalArgumentException("clazz is null");

			this.clazz = clazz;
		}

		@Override
		public Object addingService(ServiceReference reference) {
			T service = (T) super.addingService(reference);
			if ((service == null) || grabbed)
				return service;

			grabbed = true;
			this.service = service;
			this.reference = reference;

			return service;
		}

		@Override
		public void removedService(ServiceReference reference, Object service) {
			// Only removal of the grabbed reference while the grab is still open counts as a
			// violation.
			if (!closed && (this.reference == reference)) {
				LOGGER.error("violated ServiceGrabber contract; grabbed service was unregistered: " + service.getClass().getName());
				this.service = null;
				this.reference = null;
			}

			super.removedService(reference, service);
		}

		public void close() {
			closed = true;
		}

		public T getService() {
			return service;
		}
	}
}
