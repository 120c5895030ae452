/*
 * Callback for reporting a new maximum value for a chart type.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.lanet.commons.remote.dto.qos.QosChartType;

public interface ChartMaxListener {
	public void newChartMax(QosChartType chartType, Double max);
}
