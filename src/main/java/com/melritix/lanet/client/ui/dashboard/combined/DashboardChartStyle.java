/*
 * The two layouts a dashboard chart can take: plain or stacked bars.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

public enum DashboardChartStyle {
	BAR, STACKED_BAR,
}
