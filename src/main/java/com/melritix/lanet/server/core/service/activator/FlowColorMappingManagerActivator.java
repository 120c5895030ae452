/*
 * Creates the flow colour mapping manager over an XML file in the application data directory,
 * registers it, and shuts it down on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.FLOW_COLOR_MAPPING_MANAGER_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.services.ReplicateFlowColorMappingManager;
import com.melritix.lanet.server.core.services.ReplicateFlowColorMappingManagerImpl;

import java.io.File;

public final class FlowColorMappingManagerActivator extends AutoBundleActivator {

	/**
	 * Non-null only between a completed start and stop.
	 */
	private ReplicateFlowColorMappingManager flowColorMappingManager;

	public FlowColorMappingManagerActivator() {
		super(sids(FILE_LOCATIONS_SID), sids(FLOW_COLOR_MAPPING_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		FileLocations fileLocations = get(FILE_LOCATIONS_SID);

		// The mapping file sits directly in the app data directory, not in a subfolder as the gno
		// image manager uses.
		File dataDir = fileLocations.getAppDataDir();
		// The file name is fixed, and this activator creates no directory for it.
		flowColorMappingManager = new ReplicateFlowColorMappingManagerImpl(new File(dataDir, "NetflowColorMapping.xml"));
		register(flowColorMappingManager, FLOW_COLOR_MAPPING_MANAGER_SID);
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
		// shutdown runs before the field is cleared, and stop relies on start having set the
		// field.
		flowColorMappingManager.shutdown();
		flowColorMappingManager = null;
	}

}
