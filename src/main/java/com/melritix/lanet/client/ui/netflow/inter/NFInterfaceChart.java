/*
 * Binds one NetFlow interface and direction to an area chart and keeps the chart redrawn from the
 * controller's interface state. The constructors turn the direction into a flow filter, build the
 * chart, create a chart model and subscribe it to the controller, so controller events call back
 * into updateChart. updateChart looks up the selected top-N keys for this interface and direction
 * and hands the model's matching datasets to the chart. clearChart empties the chart and moves its
 * end time to now.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceParams;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.charts.SDFAreaChart2;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.ArrayList;

public class NFInterfaceChart {

	private final ClientServices services;

	private final NFInterfaceController controller;

	private final SDFAreaChart2 chart;
	private final NFInterfaceChartModel model;

	private final String interfaceName;

	private final NFFlowInterface filterDirection;

	/**
	 * This constructor builds the chart without the interface name or direction, and sets no
	 * drilldown type until the first update or clear.
	 */
	public NFInterfaceChart(final ClientServices services, final NFInterfaceController controller, final String interfaceName, final InterfaceDirection direction, final NetFlowChartType chartType) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(controller);
		ValidationUtils.checkNull(direction);
		ValidationUtils.checkNull(chartType);

		this.services = services;

		this.controller = controller;

		this.interfaceName = interfaceName;
		this.filterDirection = NFInterfacePanel.getFilterDirection(direction);

		this.chart = new SDFAreaChart2(this.services, this.controller.getDeviceSerial());
		// The model is created after the chart and subscribed last, because any event it receives
		// calls updateChart, which needs both chart and model assigned.
		this.model = new NFInterfaceChartModel(this, chartType);

		// Sub to events
		this.controller.addSubscriber(this.model);

		initAxes();
	}

	/**
	 * Runs the same checks as the other constructor, with chart type before direction. Here the
	 * chart also receives the interface name and direction and starts with its drilldown type set.
	 */
	public NFInterfaceChart(final ClientServices services, final NFInterfaceController controller, final String interfaceName, final NetFlowChartType chartType, final InterfaceDirection direction) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(controller);
		ValidationUtils.checkNull(direction);
		ValidationUtils.checkNull(chartType);

		this.services = services;

		this.controller = controller;

		this.interfaceName = interfaceName;
		this.filterDirection = NFInterfacePanel.getFilterDirection(direction);

		this.chart = new SDFAreaChart2(this.services, this.controller.getDeviceSerial(), this.interfaceName, direction);
		this.chart.setDrilldownChartType(chartType);

		this.model = new NFInterfaceChartModel(this, chartType);

		// Sub to events
		this.controller.addSubscriber(this.model);

		initAxes();
	}

	private void initAxes() {
		this.chart.setTitle(model.getChartType().toString());
		this.chart.getChart().getYAxis().setAutoScale(true);
		this.chart.getChart().getPlotarea().setUrX(0.82D);
		this.chart.getChart().getPlotarea().setLlY(0.18D);
		// The time axis ends five minutes (300,000 ms) before the time service's current time. The
		// y axis auto-scales and the plot area bounds are fixed.
		this.chart.getChart().getXAxis().setAxisEnd(this.services.getTimeService().getCurrentTimeMillis() - (5 * 60 * 1000));
	}

	public SDFAreaChart2 getChart() {
		return chart;
	}

	public NFFlowInterface getDirection() {
		return this.filterDirection;
	}

	/**
	 * The title and drilldown type are reset on every call because the model's chart type can
	 * change between calls.
	 */
	public void updateChart() {
		final NFInterfaceParams interfaceParams = new NFInterfaceParams(this.interfaceName, this.filterDirection);
		final NFInterfaceStateBean bean = this.controller.getInterfaceState(interfaceParams);
		this.chart.setTitle(this.model.getChartType().toString());
		this.chart.updateDataSets(this.model.getData(bean.getSelectedTopNKeys()));
		this.chart.setDrilldownChartType(this.model.getChartType());
	}

	/**
	 * An empty dataset list blanks the chart, and the end time moves to now rather than to five
	 * minutes earlier as in initAxes.
	 */
	public void clearChart() {
		this.chart.updateDataSets(new ArrayList<>());
		this.chart.updateChartEndTimeTo(this.services.getTimeService().getCurrentTimeMillis());
		this.chart.setDrilldownChartType(this.model.getChartType());

	}

	public String getInterfaceName() {
		return this.interfaceName;
	}

}
