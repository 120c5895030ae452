package com.melritix.lanet.commons.monitormodel;

import java.io.Serializable;
import java.util.Objects;

/**
 * Monitoring state for the route map applied to one interface. The name is null when the
 * interface has no route map applied.
 */
public class RouteMapMonitorModel implements Serializable {

	private final String name;

	public RouteMapMonitorModel(String name) {
		this.name = name;
	}

	private RouteMapMonitorModel(RouteMapMonitorModel routeMapMonitorModel) {
		if (routeMapMonitorModel == null) {
			throw new IllegalArgumentException("routeMapMonitorModel is null");
		}
		name = routeMapMonitorModel.name;
	}

	public RouteMapMonitorModel copy() {
		return new RouteMapMonitorModel(this);
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RouteMapMonitorModel)) return false;
		return Objects.equals(name, ((RouteMapMonitorModel)o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return "RouteMapMonitorModel{name='" + name + "'}";
	}
}
