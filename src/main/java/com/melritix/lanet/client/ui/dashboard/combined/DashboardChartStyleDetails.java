/*
 * Defines how a dashboard chart style works: it holds a title, a style and display-name overrides,
 * and keeps raw entries per info element through setData and getRawData. It turns that raw data
 * into a JFreeChart dataset of type T, which createChart then draws.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;

import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;

public interface DashboardChartStyleDetails<T extends Dataset> {

    String getTitle();

    void setDisplayNames(Map<InfoElementId, String> map);

    Map<InfoElementId, String> getDisplayNames();

    DashboardChartStyle getStyle();

    Map<InfoElementId, List<SystemFlexEntry>> getRawData();

    void setData(Map<InfoElementId, List<SystemFlexEntry>> data);

    T createDataset(FlexFlowOptionsManager flexFlowOptionsManager);

    JFreeChart createChart(T dataset);
}
