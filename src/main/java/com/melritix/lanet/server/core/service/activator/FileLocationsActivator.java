/*
 * Registers a FileLocations service built from the application data, shared data and resource
 * directories that FileManagement reports. It needs no other service, and the filter, flow colour
 * mapping and image activators in this package read it.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FILE_LOCATIONS_SID;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;

public final class FileLocationsActivator extends AutoBundleActivator {

	public FileLocationsActivator() {
		// The empty first list means this activator depends on no other service.
		super(sids(), sids(FILE_LOCATIONS_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		FileLocations fileLocations = new FileLocationsImpl(FileManagement.getAppDataDir(), FileManagement.getSharedAppDataDir(), FileManagement.getAppResourceDir());
		register(fileLocations, FILE_LOCATIONS_SID);
	}

	/**
	 * Start keeps no reference to the FileLocations instance, so stop has nothing of its own to
	 * release.
	 */
	@Override
	public void doStop(BundleContext context) throws Exception {
	}

}
