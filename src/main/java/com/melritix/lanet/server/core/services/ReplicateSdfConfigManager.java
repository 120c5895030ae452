package com.melritix.lanet.server.core.services;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

/**
 * extends the sdf config manager interface to add additional methods for
 * replicate classes
 */
public interface ReplicateSdfConfigManager extends SdfConfigManager {

	/**
	 * fire full state to all listeners
	 */
	void fireState();
}
