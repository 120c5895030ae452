/*
 * Callbacks run by ServiceTracker's queued tasks: a null from addingService leaves the reference
 * untracked, and removedService releases a tracked one.
 */
package com.melritix.commons.service.registry.util;

import com.melritix.commons.service.registry.ServiceReference;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface ServiceTrackerCustomizer {
	Object addingService(ServiceReference reference);

	void removedService(ServiceReference reference, Object service);
}
