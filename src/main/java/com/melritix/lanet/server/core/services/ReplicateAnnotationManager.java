package com.melritix.lanet.server.core.services;

import com.melritix.lanet.commons.core.topology.AnnotationManager;

/**
 * An annotation manager that can also push its full state to listeners.
 */
public interface ReplicateAnnotationManager extends AnnotationManager {
	/**
	 * fire state to all listeners
	 */
	void fireState();
}
