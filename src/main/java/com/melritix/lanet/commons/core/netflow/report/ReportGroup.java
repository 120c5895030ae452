package com.melritix.lanet.commons.core.netflow.report;

import java.io.Serializable;

/**
 * Categories of reports groups that are available.
 *
 */
public enum ReportGroup implements Serializable {

	/** Address Group Name */
	ADDRESS ("Address"),

	/**Application Reports**/
	APPLICATIONS("Applications"),

	/** QoS Group Name */
	QOS ("QoS"),

	/** Network Group Name */
	NETWORK ("Network"),

	/** Medianet Group Name */
	MEDIANET ("Voice/Video Performance (Medianet)"),

	/** Application Performance (AVC)  Group Name */
	AVC ("Application Performance (AVC)"),

	/** NSEL */
	NSEL ("Firewall"),

    /** WAN */
    WAN ("WAN"),

	/** PFR (Performance Routing) Group Name */
	PFR ("PfR"),

	/** Wireless Group Name */
	WIRELESS("Wireless"),

	/** AnyConnect Group Name */
	ANYCONNECT("AnyConnect"),

	/** LiveAgent Group Name */
	LIVEAGENT("LiveAgent"),

	/** Misc. Group Name */
	MISC ("Miscellaneous"),

    /** Developer Only Group Name */
    DEV ("Developer Only"),

	/** Network Users Group Name */
	NETWORK_USERS ("Network Users"),

	/** Analysis Group Name */
	ANALYSIS ("Analysis"),

	/** Analytics Group Name */
	ANALYTICS ("Analytics");



	private String displayName;

	/**
	 * These display names are separate from NetFlowReportGroupNames and do not line up one-to-one
	 * with them. For example, NSEL here is "Firewall".
	 */
	private ReportGroup (String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

}
