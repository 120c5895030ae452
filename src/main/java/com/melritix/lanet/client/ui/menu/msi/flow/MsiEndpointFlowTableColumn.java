/*
 * Defines the five flow table columns in display order, each with the header text used by the
 * model, the CSV export and the table's column lookups.
 */
package com.melritix.lanet.client.ui.menu.msi.flow;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum MsiEndpointFlowTableColumn implements Labeled {

	SOURCE_IP("Source IP"), SOURCE_PORT("Source Port"), DESTINATION_IP("Destination IP"), DESTINATION_PORT("Destination Port"), IP_PROTOCOL("IP Protocol");

	private final String displayName;

	MsiEndpointFlowTableColumn(final String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Built once when the enum loads; a display name that matches no constant gets null from
	 * getEnumFromDisplayName.
	 */
	private static final Map<String, MsiEndpointFlowTableColumn> displayNameToEnumMap;
	static {
		displayNameToEnumMap = new HashMap<>();
		for (MsiEndpointFlowTableColumn endPointType : values()) {
			displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
		}
	}

	public static MsiEndpointFlowTableColumn getEnumFromDisplayName(String displayName) {
		return displayNameToEnumMap.get(displayName);
	}
}
