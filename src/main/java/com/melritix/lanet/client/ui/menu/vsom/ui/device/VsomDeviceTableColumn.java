/*
 * Defines the table's columns, their header text and their order: column index c in the model is
 * values()[c], so the order of the constants is the column order. A static map built after the
 * constants gives a reverse lookup from display name to constant.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui.device;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum VsomDeviceTableColumn implements Labeled {
	DEVICE_IP("Device IP"),
	DEVICE_NAME("Device Name"),
	DEVICE_NODE_NAME("Node Name");

	private final String displayName;

	private static final Map<String, VsomDeviceTableColumn> displayNameToEnumMap;

	static {
		displayNameToEnumMap = new HashMap<String, VsomDeviceTableColumn>();
		for (VsomDeviceTableColumn endPointType : values()) {
			// If two constants shared a display name, the later one would replace the earlier in
			// the map.
			displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
		}
	}

	private VsomDeviceTableColumn(String displayName) {
		this.displayName = displayName;
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName() {
		return displayName;
	}

	public static VsomDeviceTableColumn getEnumFromDisplayName(String displayName) {
		// An unknown display name returns null.
		return displayNameToEnumMap.get(displayName);
	}

}
