package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.util.ValidationUtils;

/**
 * Encapsulates allowed performance types.
 */
public enum PerformanceType {
	/**
	 * The thresholds are 1, 30 and 150. The unit is appended by
	 * PerformanceColorMapping.getThreholdValueString, and PACKET_LOSS has none.
	 */
	PACKET_LOSS("Packet Loss", 1, ""), JITTER("Jitter Max", 30, "ms"), NETWORK_DELAY(
				"Network Delay Avg", 150, "ms");

	private final String displayName;
	private final int thesholdValue;
	private final String unit;
	
	/**
	 * Constructor.
	 * @param displayName
	 * @param value
	 * @param unit
	 */
	PerformanceType(String displayName, int value, String unit) {
		// These run during enum class initialization, so a failing check stops PerformanceType
		// from loading.
		ValidationUtils.checkNull(displayName);
		ValidationUtils.checkNull(unit);
		this.displayName = displayName;
		// PerformanceColorMapping.matches compares against the mapping's own value, not this one.
		this.thesholdValue = value;
		this.unit = unit;
	}
	
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return this.displayName;
	}
	
	/**
	 * @return the thesholdValue
	 */
	public int getThesholdValue() {
		return this.thesholdValue;
	}
	
	/**
	 * @return the unit
	 */
	public String getUnit() {
		return this.unit;
	}

}
