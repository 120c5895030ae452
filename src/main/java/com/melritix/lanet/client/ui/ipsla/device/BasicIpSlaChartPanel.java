package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicChartDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;
import com.ve.kavachart.chart.Dataset;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for displaying the basic IP SLA charts, comprised of a single
 * Latency chart.
 */

public class BasicIpSlaChartPanel extends IpSlaChartPanel {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Single chart for IP SLA latency. */
	private IpslaLineChart latencyChart;

	/**
	 * The third superclass argument is always null for this panel; pollInterval and sampleCount
	 * are read back from the superclass when the chart is built.
	 */
	public BasicIpSlaChartPanel(DeviceSerial deviceSerial,
			String routerName, long pollInterval, int sampleCount,
			ClientServices clientServices) {
		super(deviceSerial, routerName, null, pollInterval, sampleCount,
				clientServices);
	}

	@Override
	protected JComponent createContentPanel() {
		// Create a split pane.
		JideSplitPane split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
		// The vertical split holds only the latency pane.
		split.addPane(createLatencyChartPane());
		return split;

	}

	// Creates a scrolling pane with a label.
	// This pane will be added to the split pane in the createContentPanel
	// call.
	private JComponent createLatencyChartPane() {
		// Create the latency chart.
		latencyChart = new IpslaLineChart(deviceSerial, IpslaStatistics.LATENCY,
				this.pollInterval, this.sampleCount, clientServices);
		// The Y axis is fixed at 0 to 200 ms with one-decimal labels, so latencies above 200 ms
		// fall outside the visible range.
		latencyChart.getChart().getYAxis().setTitleString("ms");
		latencyChart.getChart().getYAxis().setLabelPrecision(1);
		latencyChart.getChart().getYAxis().setAxisStart(0.0);
		latencyChart.getChart().getYAxis().setAxisEnd(200.0);
		latencyChart.getChart().getYAxis().setNumMajTicks(4);
		latencyChart.getChart().getYAxis().setNumLabels(4);
		latencyChart.getChart().getYAxis().setNumGrids(4);
		JPanel chartPanel = new JPanel();
		chartPanel.setLayout(new BorderLayout());
		chartPanel.add(latencyChart, BorderLayout.CENTER);
		// Create the chart label
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel label = new JLabel(
				"    " + IpslaStatistics.LATENCY.getDisplayName());
		// Preferred and minimum size are both 150x25, so the label keeps its size when the pane
		// shrinks.
		label.setPreferredSize(new Dimension(150, 25));
		label.setMinimumSize(new Dimension(150, 25));

		panel.add(label, BorderLayout.NORTH);
		panel.add(chartPanel, BorderLayout.CENTER);

		// add the scroll pane
		JScrollPane scroll = new JScrollPane(panel);
		// The empty border replaces the scroll pane's default border.
		scroll.setBorder(BorderFactory.createEmptyBorder());

		return scroll;
	}

	/**
	 * Update the latency charts with the Dto.
	 *
	 * @param chartDto {@link com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto}
	 * containing data to update the chart with.
	 */
	@Override
	public void updateCharts(IpslaChartsDto chartDto) {

		// Basic Dto from server API
		final IpslaBasicChartDto basicDto = chartDto.getBasicDto();
		// A null basic DTO leaves the chart and its current datasets untouched.
		if (basicDto != null) {
			// Old datasets are cleared first, so each update replaces the previous data instead of
			// adding to it.
			latencyChart.clearDataSets();
			// Get the list of attempts and their points.
			Collection<IpslaDatasetDto> attempts = basicDto.getAttempts();
			// The attempt points must be built before the datasets, because createDatasetsFromDto
			// takes them alongside the latency and error points.
			Map<String,List<Double>> attemptPointsMap = getAttemptPoints(attempts);

			// Convert the latency DTO instances to to lanet dataset objects
			// and update the chart.
			Collection<IpslaDatasetDto> latency = basicDto.getLatency();
			List<DataPointDto> errorDataPoints = basicDto.getError();
			List<Dataset> latencyDatasets = createDatasetsFromDto(attemptPointsMap,
					latency, errorDataPoints,"",latencyChart.getChart().getGlobals());
			latencyChart.updateDataSets(latencyDatasets);
		}
	}

	@Override
	public void notifyLegendSelectionListeners(Map<String, Boolean> selectionMap) {
		latencyChart.legendSelectionChanged(selectionMap);
	}

	@Override
	public void close() {

		// Closing only clears the chart data. The chart itself stays in place.
		latencyChart.clearDataSets();
	}

	@Override
    public void setXAxisRange(Date start, Date end) {
        latencyChart.setXAxisRange(start,end);
    }

	@Override
	public void setPollInterval(long pollInterval) {
		latencyChart.setPollInterval(pollInterval);
	}

	@Override
	public void setSampleCount(int sampleCount) {
		latencyChart.setSampleCount(sampleCount);
	}
}
