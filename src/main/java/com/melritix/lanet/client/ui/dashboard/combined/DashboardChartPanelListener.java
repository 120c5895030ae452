/*
 * Callback for a dashboard chart's title click, carrying its configuration and time window.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

public interface DashboardChartPanelListener {

	void titleHeaderClicked(DashboardChartConfiguration chartConfig, String sectionTitle, long startTime, long endTime);

}
