/*
 * Defines the endpoint table's columns and their header texts, and a reverse lookup from header
 * text to constant through a map filled once in a static block. Declaration order fixes each
 * column's index in the model: 0 Alias, 1 IP, 2 Node, 3 PerfMon.
 */
package com.melritix.lanet.client.ui.menu.msi;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum MsiEndpointTableColumn implements Labeled {

	ALIAS("Alias"),
	IP("IP"),
	NODE("Node"),
	PERFORMANCE_MONITORING("PerfMon");

	private final String displayName;
	private static final Map<String, MsiEndpointTableColumn> displayNameToEnumMap = new HashMap<String, MsiEndpointTableColumn>();

	private MsiEndpointTableColumn(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns null for a header text that matches no constant.
	 */
	public static MsiEndpointTableColumn getEnumFromDisplayName(String displayName) {
		return displayNameToEnumMap.get(displayName);
	}

	// Statically load the map lookup, to go from display name to
	// enumeration.
	static {
		// Static blocks run after the constants are created, so values() is complete here.
		for (MsiEndpointTableColumn endPointType : values()) {
			displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
		}
	}
}
