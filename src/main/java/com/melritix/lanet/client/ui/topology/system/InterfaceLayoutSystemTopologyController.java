/*
 * System topology controller over a given topology that does nothing on init or on technology
 * selection and returns null from each of its four listener getters.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceLayoutSystemTopologyController extends TechnologySystemTopologyController<NetworkTopology> {
	private static final Logger LOGGER = LogManager.getLogger();

	public InterfaceLayoutSystemTopologyController(NetworkTopology systemTopology) {
		// Only the topology is supplied; both other constructor arguments are null.
		super(systemTopology, null, null);
	}

	@Override
	protected void technologySelected() {
		// Intentionally empty
	}

	@Override
	public void init() {
		// Intentionally empty
	}

	@Override
	DeferredInitializedEnhancedMonitorModelListener getMonitorModelListener() {
		return null;
	}

	@Override
	ConfigModelCacheListener getConfigModelCacheListener() {
		return null;
	}

	@Override
	ModelSubscriber getModelSubscriber() {
		return null;
	}

	@Override
	GroupServiceChangeListener getGroupServiceChangeListener() {
		return null;
	}

}
