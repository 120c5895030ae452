package com.melritix.lanet.commons.core.netflow.report;

/**
 * List of group names that certain NFS reports are contained in.
 *
 */
public enum NetFlowReportGroupNames {

	/** Top Analysis Group Name */
	TOP_ANALYSIS ("Top Analysis"),

	/** Address Group Name */
	ADDRESS ("Address"),

	/** Applications Group Name */
	APPLICATION ("Applications"),

	/** QoS Group Name */
	QOS ("QoS"),

	/** Network Group Name */
	NETWORK ("Network"),

	/** Medianet Group Name */
	MEDIANET ("Medianet"),

	/** Misc. Group Name */
	MISCELLANEOUS ("Miscellaneous"),

	/** AVC (Application Visibility and Control) Group Name **/
	AVC ("Application (AVC)"),

	/** NSEL (NetFlow Secure Event Logging) Group Name */
	NSEL ("NSEL"),

	/** PFR (Performance Routing) Group Name */
	PFR ("PFR");



	private String groupName;

	/**
	 * This text differs from ReportGroup's wording, for example "PFR" here versus "PfR" there, so
	 * the two enums cannot be matched by text.
	 */
	private NetFlowReportGroupNames (String value) {
		this.groupName = value;
	}

	public String getGroupName() {
		return this.groupName;
	}
}
