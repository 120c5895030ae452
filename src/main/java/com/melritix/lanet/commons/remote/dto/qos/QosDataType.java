/*
 * Lists the kinds of QoS data a report can show, each with a short display name and a longer
 * description. getEnumForDispalyName maps a display name back to its constant by scanning all
 * constants in declaration order.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import java.io.Serializable;

public enum QosDataType implements Serializable {
	NBAR("NBAR", "Before QoS - by Application (NBAR)"),
	PRE_POLICY("Pre-Policy", "Before QoS - by Class"),
	POST_POLICY("Post-Policy", "After QoS - by Class"),
	CLASS_DROP("Class Drops", "Drops - by Class"),
	INTERFACE("Interface", "Interface"),
	INTERFACE_ERROR("Interface Errors", "Interface errors"),
	INTERFACE_DROP("Interface Drops", "Interface drops"),
	INTERFACE_BANDWIDTH("Interface Bandwidth", "Interface Bandwidth"),
	INTERFACE_UTILIZATION("Interface Utilization", "Interface Utilization"),
	/**
	 * Shares its display name with INTERFACE_BANDWIDTH, so a lookup by display name always returns
	 * INTERFACE_BANDWIDTH instead.
	 */
	DEVICE_BW("Interface Bandwidth", "Device bandwidth by interface"),
	NBAR_COMPARISON("NBAR Comparison", "Before QoS - by Application (NBAR)"),
	CPU_MEMORY_USAGE("CPU and Memory Usage", "Usage Statistics"),
	PRE_POLICY_CLASS_COMPARISON("Pre-Policy Comparison", "Before QoS - by Class"),
	POST_POLICY_CLASS_COMPARISON("Post-Policy Comparison", "After QoS - by Class"),
	PRE_POLICY_MATCH("Pre-Policy Match", "Before QoS - by Match Statement");
	
	private final String displayName;
	private final String description;
	
	private QosDataType(String displayName, String description) {
		this.displayName = displayName;
		this.description = description;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the first constant whose display name matches exactly and case-sensitively. A null
	 * or unmatched name ends the loop without a match and throws IllegalArgumentException.
	 */
	public static QosDataType getEnumForDispalyName(String displayName) {
		for(QosDataType type : QosDataType.values()) {
			if (type.getDisplayName().equals(displayName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No QosDataType with name: " + displayName);
	}
}
