/*
 * Lists the choices for the time span of flow bins, each with a label for display.
 */
package com.melritix.lanet.remote.netflow.request.report;

public enum FlowBinDuration {
	AUTO("Auto"),
	ONE_MINUTE("1 Minute"),
	FIVE_MINUTES("5 Minutes");

	private final String displayName;

	private FlowBinDuration(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
