/*
 * Maps the three EtherChannel operation modes to their MIB integer codes and display names, with
 * reverse lookups from either, built once when the class loads.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Port Aggregation Protocol EthChannel operation mode defined by CISCO-PAGP-MIB.
 */
public enum PagpEthcOperationMode implements Labeled, Serializable {

	OFF(1, "off"),
	MANUAL(2, "manual"),
	PAGP_ON(3, "pagpOn");

	private static final Map<Integer, PagpEthcOperationMode> INT_TO_ENUM_MAP;
	private static final Map<String, PagpEthcOperationMode> DISPLAY_NAME_TO_ENUM_MAP;

	static {
		// This runs after the three constants are created, since they come first in the class, so
		// values() is complete here. Every code and name is distinct, so no put overwrites
		// another.
		final Map<Integer, PagpEthcOperationMode> intToEnumMap = new HashMap<>();
		final Map<String, PagpEthcOperationMode> displayNameToEnumMap = new HashMap<>();
		for (PagpEthcOperationMode pagpEthcOperationMode : PagpEthcOperationMode.values()) {
			final int pagpEthcOperationModeInt = pagpEthcOperationMode.getIntValue();
			intToEnumMap.put(pagpEthcOperationModeInt, pagpEthcOperationMode);

			final String displayName = pagpEthcOperationMode.getDisplayName();
			displayNameToEnumMap.put(displayName, pagpEthcOperationMode);
		}

		INT_TO_ENUM_MAP = Collections.unmodifiableMap(intToEnumMap);
		DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
	}

	private final int intValue;
	private final String displayName;

	PagpEthcOperationMode(final int intValue, final String displayName) {
		this.intValue = intValue;
		this.displayName = displayName;
	}

	public int getIntValue() {
		return intValue;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public static PagpEthcOperationMode getEnumFromInt(final int intValue) {
		// Returns null for a code with no constant, such as 0 or 4, so callers must check before
		// use.
		return INT_TO_ENUM_MAP.get(intValue);
	}

	public static PagpEthcOperationMode getEnumFromDisplayName(final String displayName) {
		// The match is exact and case-sensitive: "pagpOn" finds PAGP_ON, while "PAGPON" or null
		// returns null.
		return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
	}
}
