/*
 * Builds a FilterManager from the FileLocations service that FileLocationsActivator registers, and
 * publishes it under FILTER_MANAGER_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.FILTER_MANAGER_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.filter.FilterManager;
import com.melritix.lanet.commons.core.service.FileLocations;

public class FilterManagerActivator extends AutoBundleActivator {

	/**
	 * Set in doStart; stop does not touch it.
	 */
	private FilterManager filterManager;

	public FilterManagerActivator() {
		super(sids(FILE_LOCATIONS_SID), sids(FILTER_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		FileLocations fileLocations = get(FILE_LOCATIONS_SID);
		// The manager receives the whole FileLocations object rather than a single directory.
		filterManager = new FilterManager(fileLocations);
		register(filterManager, FILTER_MANAGER_SID);
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
	}

}
