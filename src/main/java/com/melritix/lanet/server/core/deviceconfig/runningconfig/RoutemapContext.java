/*
 * Holds the RouteMapEntry being parsed while the ROUTE_MAP_ENTRY state is active. The entry can be
 * swapped through setRouteMapEntry, and finishing the state submits no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class RoutemapContext implements IRunningConfigContext {
	private RouteMapEntry entry;

	public RoutemapContext(RouteMapEntry entry) {
		this.entry = entry;
	}

	@Override
	public ConfigState getConfigState() {
		return ConfigState.ROUTE_MAP_ENTRY;
	}

	public RouteMapEntry getRouteMapEntry() {
		return entry;
	}

	public void setRouteMapEntry(RouteMapEntry entry) {
		this.entry = entry;
	}

	/**
	 * Ignores the changer, so the entry is not submitted when this state ends.
	 */
	@Override
	public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
	}
	
	
}
