/*
 * Lists the LAN trunk table's columns in order, each with the header text the table uses to look
 * columns up, and builds a static reverse map from header text to constant.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum LanTrunkTableColumn implements Labeled {

	INTERFACE_NAME("Interface"), VLANS("VLAN(s)"), TRUST("Trust"), IN_BANDWIDTH("Input Bandwidth (Kbps)"), OUT_BANDWIDTH(
		"Output Bandwidth (Kbps)"), IN_DROPS("Input Drops (pps)"), OUT_DROPS("Output Drops (pps)"), 
	 CONNECTED_DEVICE("Connected Device"), CONNECTED_INTERFACE("Connected Interface");

	private final String displayName;

	private LanTrunkTableColumn(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Filled once in the static block, so getEnumFromDisplayName returns null for text that
	 * matches no header.
	 */
	private final static Map<String, LanTrunkTableColumn> displayNameToEnumMap = new HashMap<>();
	
	static {
		for(LanTrunkTableColumn endPointType : values()) {
			displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
		}
	}
	
	public static LanTrunkTableColumn getEnumFromDisplayName(String displayName) {
		return displayNameToEnumMap.get(displayName);
	}
}
