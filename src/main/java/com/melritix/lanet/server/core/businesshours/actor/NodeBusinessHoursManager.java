package com.melritix.lanet.server.core.businesshours.actor;

import com.melritix.lanet.server.core.businesshours.BusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;

import java.util.Collection;

/**
 * Node's interface for Business Hours
 */
public interface NodeBusinessHoursManager extends BusinessHoursManager {
	
	/**
	 * Remove all resources and insert all resources in parameter given
	 * @param resources Resources to add
	 */
	void updateAllResource(final Collection<BusinessHoursResource> resources);
}
