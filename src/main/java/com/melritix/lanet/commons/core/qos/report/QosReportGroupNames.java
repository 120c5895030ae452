package com.melritix.lanet.commons.core.qos.report;

/**
 * @purpose This enum is responsible for classifying Report group names.
 */
public enum QosReportGroupNames {

	/**
	 * The display strings differ from the constant names; SITE_REPORTS shows as "Destination".
	 */
	INTERFACE_REPORTS("Interface"), TOP_N_REPORTS("Top Reports"), SITE_REPORTS("Destination"), COMPARISON_REPORTS("Comparison"), DEVICE_REPORTS("Device");

	private String groupName;

	QosReportGroupNames(String value) {
		this.groupName = value;
	}

	public String getGroupName() {
		return groupName;
	}

}
