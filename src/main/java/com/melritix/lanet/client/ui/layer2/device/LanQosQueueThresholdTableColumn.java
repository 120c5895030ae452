/*
 * Lists the table's columns in display order, each with the header text that serves as both the
 * JTable column identifier and the CSV header, plus a reverse lookup from header text to column.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum LanQosQueueThresholdTableColumn implements Labeled {

	INTERFACE_NAME("Interface Name"),
	PORT_TYPE("Port Type"),
	TRUST("Trust"),
	DIRECTION("Direction"),
	QUEUE("Queue"),
	THRESHOLD("Threshold"),
	TOTAL_DROPS("Total Dropped Packets"),
	DROP_RATE("Drop Rate (pps)"),
	COS_MAP("COS-Map"),
	DSCP_RANGE("DSCP Range");

	private final String displayName;
	
	/**
	 * Filled once from values() in the static block; display names must stay unique, or a later
	 * constant replaces an earlier one here.
	 */
	private static final Map<String, LanQosQueueThresholdTableColumn> displayNameToEnumMap = new HashMap<>();

	static {
		for (LanQosQueueThresholdTableColumn endPointType : LanQosQueueThresholdTableColumn.values()) {
			displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
		}
	}
	
	private LanQosQueueThresholdTableColumn(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Returns null for text that matches no display name.
	 */
	public static LanQosQueueThresholdTableColumn getEnumFromDisplayName(final String displayName) {
		return displayNameToEnumMap.get(displayName);
	}
}
