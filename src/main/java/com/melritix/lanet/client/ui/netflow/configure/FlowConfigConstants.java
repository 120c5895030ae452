/*
 * Shared display values for flow configuration views: a missing-data placeholder, the
 * staged-changes tooltip, tooltip prefixes for two levels, and two mutable flags.
 */
package com.melritix.lanet.client.ui.netflow.configure;

public class FlowConfigConstants {
	public static final String NODATA_PLACEHOLDER = "-";
	public static final String TOOLTIP_STAGED = "Staged changes";
	public static final String TOOLTIP_LEVEL1_PREFIX = "- ";
	public static final String TOOLTIP_LEVEL2_PREFIX = "--- ";

	// tooltips
	public static boolean TOOLTIP_INCLUDE_IF_NAMES = true;
	public static boolean SHOW_INTERFACE_IP_ADDR = true;
}
