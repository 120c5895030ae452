/*
 * Lists the two routing report kinds, each with a display name; the templater chooses row layout
 * and headers by these constants.
 */
package com.melritix.lanet.commons.core.routing.report;

public enum RoutingReportType {
	ADJACENCY_CHANGES("Routing Adjacency Events"),
	ADJACENCY_NEIGHBORS("Routing Neighbor History");

	private final String displayName;

	private RoutingReportType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
