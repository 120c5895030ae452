/*
 * Displays QoS traffic for one device interface as a stacked area-and-line chart over a sliding
 * time window, with tooltips, a right-click menu, a day grid and error markers. Callers push new
 * series through updateDatasets. That method normalises the array, then, in order, moves the time
 * window, rescales both axes, reports the Y maximum to registered listeners and shifts any active
 * zoom by the distance the window moved. startTime, endTime, max and lastEndTime are shared state
 * between these steps, the popup actions and the painting code. A historical chart keeps the time
 * range its caller set, autoscales Y, notifies no listeners and gets a reduced menu.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.charts.ChartZoomer;
import com.melritix.lanet.client.ui.charts.SDFChartUtility;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.qos.reporting.SetChartMaxYDialog;
import com.melritix.lanet.client.ui.util.SDFScreenCaptureUtil;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.TimeServiceUtil;
import com.ve.kavachart.beans.chart.ChartBean;
import com.ve.kavachart.chart.AreaLineChart;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.DataTransform;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.DateAxis;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.Gc;
import com.ve.kavachart.chart.Globals;
import com.ve.kavachart.chart.StackAxis;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosChart extends ChartBean {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000, which still fits in int arithmetic before widening to
	 * long.
	 */
	private static final long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	/**
	 * Blue with alpha 80 of 255, so the vertical day lines drawn in drawDateGrid stay translucent
	 * over the data.
	 */
	private static final Color DAY_GRID_COLOR = new Color(20, 50, 255, 80);

	private final ClientServices services;
	/**
	 * Maps data coordinates to pixel points for the overlays painted after the chart itself.
	 */
	private DataTransform dataTransform;
	/**
	 * May be null; the Reports action then fills it in and keeps it for later actions.
	 */
	private DeviceSerial deviceSerial;
	private String interfaceName;

	private QosChartType chartType;

	/**
	 * High-water mark of the Y values; updateYAxis and setChartMax only ever raise it, so a live
	 * chart's Y axis never shrinks.
	 */
	private double max = 0.0;

	private ChartZoomer zoomer;

	/**
	 * Window bounds in epoch milliseconds; customizeChart sets both, and the popup unboxes them.
	 */
	private Double startTime;
	private Double endTime;

	private JPopupMenu popup;

	/**
	 * Milliseconds, because it is subtracted from millisecond timestamps; the visible window spans
	 * pollInterval × sampleCount, e.g. 60,000 × 30 = 1,800,000 ms.
	 */
	private long pollInterval;

	/**
	 * Samples per window; also limits error markers to the last sampleCount points.
	 */
	private int sampleCount;

	private boolean showInterfaceBw = true;

	private NumberFormat nf;

	private List<ChartMaxListener> maxListeners;

	/**
	 * Selects the popup variant and Y autoscaling, and suppresses time-range updates and max
	 * notifications.
	 */
	private boolean historicalView = false;

	/**
	 * endTime as of the previous updateZoom, used to measure how far the window slid.
	 */
	private double lastEndTime;

	/**
	 * {startTime, endTime, yStart, yEnd} handed to the zoomer as its reset target.
	 */
	private double[] defaultState;

	/**
	 * Takes the poll interval from the "pollingInterval" general preference and uses 30 samples.
	 */
	public QosChart(final ClientServices services,
					final DeviceSerial deviceSerial,
					final String interfaceName,
					final QosChartType chartType) {
		this(services, deviceSerial, interfaceName, chartType,
			services.getClientPreferences()
				.getGeneralLongPreference("pollingInterval"),
			30);

	}

	public QosChart(final ClientServices services,
					final DeviceSerial deviceSerial,
					final String interfaceName,
					final QosChartType chartType,
					final long pollInterval) {
		this(services, deviceSerial, interfaceName, chartType, pollInterval,
			30);
	}

	public QosChart(final ClientServices services,
					final DeviceSerial deviceSerial,
					final String interfaceName,
					final QosChartType chartType,
					final long pollInterval,
					final int sampleCount) {
		this(services, deviceSerial, interfaceName, chartType, pollInterval, sampleCount,
			false);
	}

	/**
	 * customizeChart reads chartType, pollInterval, sampleCount and historicalView, so all fields
	 * must be assigned before it runs.
	 */
	public QosChart(final ClientServices services,
					final DeviceSerial deviceSerial,
					final String interfaceName,
					final QosChartType chartType,
					final long pollInterval,
					final int sampleCount,
					final boolean historical) {
		this.services = services;
		this.deviceSerial = deviceSerial;
		this.interfaceName = interfaceName;
		this.chartType = chartType;
		this.pollInterval = pollInterval;
		this.sampleCount = sampleCount;

		this.historicalView = historical;

		// This is a static field shared by every Chart, and the type loop below uses it as its
		// bound.
		Chart.MAX_DATASETS = SDFChartUtility.MAX_DATASET;
		chart = new AreaLineChart(chartType.getDisplayName());
		dataTransform = new DataTransform(chart);

		int index = 0;

		// the first two datasets are areas, the rest are lines
		((AreaLineChart) chart).setChartType(index++, 1);
		((AreaLineChart) chart).setChartType(index++, 1);
		// Every index from 2 up to MAX_DATASETS − 1 gets type 0.
		for (int i = index; i < Chart.MAX_DATASETS; i++) {
			((AreaLineChart) chart).setChartType(i, 0);
		}

		customizeChart();
		// set the zoomer only after we customize the chart
		zoomer = new ChartZoomer(this, chart, chart.getYAxis().getAutoScale());

		this.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				doTooltip(e.getPoint());
			}
		});

		// Both releasing and clicking the right button open the menu.
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent me) {
				if (SwingUtilities.isRightMouseButton(me)) {
					showContextMenu(me.getX(), me.getY());
				}
			}

			@Override
			public void mouseClicked(final MouseEvent me) {
				if (SwingUtilities.isRightMouseButton(me)) {
					showContextMenu(me.getX(), me.getY());
				}
			}
		});

		this.maxListeners = new ArrayList<ChartMaxListener>();
	}

	/**
	 * Builds the menu once and caches it, so values it captures, such as the flow-report time
	 * range, are those of the first right-click.
	 */
	private void showContextMenu(final int x, final int y) {
		if (this.popup == null) {
			createPopup(historicalView);
		}
		this.popup.show(this, x, y);
	}

	private void createPopup(final boolean historical) {
		if (historical) {
			createHistoricalPopup();
		} else {
			createPopup();
		}
	}

	/**
	 * Builds the live menu. The NBAR policy item is enabled only when the license allows QoS
	 * configuration and the device is not monitor-only; it is followed by flow report, Reports,
	 * Reset Zoom, Save Image and Help.
	 */
	private void createPopup() {
		this.popup = new JPopupMenu();
		final LicenseFeatures licenseFeatures =
			services.getClientLicensePropertiesService().getLicenseFeatures();
		boolean qosConfigEnabled = licenseFeatures.isQosConfigurationEnabled();
		boolean monitorOnly = services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial);
		final QosDataType dataType = chartType.getDataType();
		if (dataType == QosDataType.NBAR) {
			// the monitoring policy option is enabled only with a valid license
			final List<String> protocolNames = getProtocolNames();
			popup.add(createPolicyForNbarAction(protocolNames)).setEnabled(
				qosConfigEnabled && !monitorOnly);
		}
		QosReportUtils.addShowFlowsReportMenuItem(popup, services, deviceSerial, interfaceName,
			this.startTime.longValue(), this.endTime.longValue(),
			chartType.getDirection());

		JMenuItem reportMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
		reportMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Collects each device's name-and-address string so that, without a serial, the
				// device whose string sorts first can be chosen.
				final List<DeviceSerial> deviceSerials =
					services.getSdfConfigManager().getDeviceSerials();

				final TreeSet<String> sortedSerials = new TreeSet<>();
				final List<Pair<String, DeviceSerial>> dPairs = new ArrayList<>();
				for (DeviceSerial serial : deviceSerials) {
					DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(serial);
					sortedSerials.add(deviceInfo.getSystemNameAndAddress());
					dPairs.add(new MutablePair<String, DeviceSerial>(deviceInfo
						.getSystemNameAndAddress(),
						deviceInfo.getSerial()));
				}
				// For example, with "beta" and "alpha", the serial paired with "alpha" is picked.
				// If several devices share one string, the last match wins. The list's first entry
				// is a fallback when no pair matches.
				if ((deviceSerial == null) && !sortedSerials.isEmpty()) {
					for (Pair<String, DeviceSerial> pair : dPairs) {
						if (sortedSerials.first().equals(pair.getFirst())) {
							deviceSerial = pair.getSecond();
						}
					}
					if ((deviceSerial == null) && !deviceSerials.isEmpty()) {
						deviceSerial = deviceSerials.get(0);
					}
				}

				final QosReportParams qosReportParams = new QosReportParams(deviceSerial);
				final ComparisonReportParams comparisonParams =
					new ComparisonReportParams(deviceSerial);
				qosReportParams.setDeviceInterface(interfaceName);

				final String reportNameToSelect;
				// Maps the chart type to the report to preselect and its direction; any type not
				// listed gets no report name and INPUT.
				switch (chartType) {
					case IN_NBAR:
						reportNameToSelect = QosReportType.NBAR.getDisplayName();
						qosReportParams.setDirection(InterfaceDirection.INPUT);
						break;
					case OUT_NBAR:
						reportNameToSelect = QosReportType.NBAR.getDisplayName();
						qosReportParams.setDirection(InterfaceDirection.OUTPUT);
						break;
					case IN_PRE_POLICY:
					case IN_POST_POLICY:
						reportNameToSelect = QosReportType.CLASS.getDisplayName();
						qosReportParams.setDirection(InterfaceDirection.INPUT);
						break;
					case OUT_PRE_POLICY:
					case OUT_POST_POLICY:
						reportNameToSelect = QosReportType.CLASS.getDisplayName();
						qosReportParams.setDirection(InterfaceDirection.OUTPUT);
						break;
					case IN_DROP_POLICY:
						reportNameToSelect = QosReportType.CLASS_DROP.getDisplayName();
						qosReportParams.setDirection(InterfaceDirection.INPUT);
						break;
					case OUT_DROP_POLICY:
						reportNameToSelect = QosReportType.CLASS_DROP.getDisplayName();
						qosReportParams.setDirection(InterfaceDirection.OUTPUT);
						break;
					case IN_INTERFACE:
					case IN_INTERFACE_DROP:
						reportNameToSelect = QosReportType.INTERFACE.getDisplayName();
						qosReportParams.setDirection(InterfaceDirection.INPUT);
						break;
					case OUT_INTERFACE:
					case OUT_INTERFACE_DROP:
						reportNameToSelect = QosReportType.INTERFACE.getDisplayName();
						qosReportParams.setDirection(InterfaceDirection.OUTPUT);
						break;
					default:
						reportNameToSelect = null;
						qosReportParams.setDirection(InterfaceDirection.INPUT);
						break;
				}


				// The window bounds are truncated to whole milliseconds for the report dates.
				QosReportUtils.drillDownToReport(services, deviceSerial, new Date((long) startTime
					.doubleValue()), new Date((long) endTime.doubleValue()),
					qosReportParams, comparisonParams, reportNameToSelect);
			}
		});
		reportMenuItem.setEnabled(true);
		popup.add(reportMenuItem);
		if (this.zoomer != null) {
			popup.add(
				resetZoomAction());
		}
		popup.add(saveImageAction());
		popup.add(new AbstractAction("Help") {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				SdfHelpUtil.getInstance().showHelp("Interface_Panel");
			}
		});
	}

	/**
	 * Historical menu: only Reset Zoom, Set max Y value and Save Image, with no report
	 * drill-downs.
	 */
	protected void createHistoricalPopup() {
		this.popup = new JPopupMenu();
		if (this.zoomer != null) {
			popup.add(resetZoomAction());
		}

		popup.add(new AbstractAction("Set max Y value") {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				// The dialog starts from the current axis end and returns null on cancel, which
				// leaves the axis alone.
				Double yValue =
					SetChartMaxYDialog.showSetChartMaxYDialog(UiUtils.getParentWindow(QosChart.this),
						chart.getYAxis().getAxisEnd());
				if (yValue != null) {
					// Autoscale is turned off so the entered value holds; any later updateAxis,
					// including Reset Zoom's, turns it back on for historical charts.
					chart.getYAxis().setAutoScale(false);
					chart.getYAxis().setAxisEnd(yValue);
					repaint();
				}
			}
		});

		popup.add(saveImageAction());
	}

	/**
	 * Returns, for NBAR charts only, the names of datasets whose dataAllocation entry is 0,
	 * skipping null names and names starting with "rest_"; other chart types get null. The loop
	 * stops at the shorter of the two arrays.
	 */
	public List<String> getProtocolNames() {
		if (chartType.getDataType() == QosDataType.NBAR) {
			final AreaLineChart alc = (AreaLineChart) chart;
			final Dataset[] datasets = alc.getDatasets();
			final int[] allocation = alc.dataAllocation;
			final int size = Math.min(datasets.length, allocation.length);

			final List<String> protocolNames = new ArrayList<String>(size);
			for (int i = 0; i < size; i++) {
				final String name;
				if ((datasets[i] != null) && (allocation[i] == 0) &&
					((name = datasets[i]
						.getName()) != null) && !name.startsWith("rest_")) {
					protocolNames.add(name);
				}
			}
			return protocolNames;
		}
		return null;
	}

	/**
	 * The list is fixed when the action is built; a null list makes the action do nothing.
	 */
	private AbstractAction createPolicyForNbarAction(final List<String> protocolNames) {
		return new AbstractAction("Create monitoring policy for NBAR protocols") {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				if (protocolNames != null) {
					services.getClientActions()
						.handleCreateMonitoringPolicyForNbarProtocols(
							services.getClientActions().getMainFrame(), deviceSerial,
							interfaceName,
							chartType.getDirection(), protocolNames);
				}
			}
		};
	}

	private AbstractAction resetZoomAction() {
		return new AbstractAction("Reset Zoom") {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				LOGGER.info("resetting zoom here");
				// After resetting, updateAxis recomputes both axes from the current data and time
				// fields.
				zoomer.resetChart();
				updateAxis();
			}
		};
	}

	private AbstractAction saveImageAction() {
		return new AbstractAction("Save Image") {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				SDFScreenCaptureUtil.saveImage(QosChart.this);
			}
		};
	}

	/**
	 * Changing the interval immediately re-applies the window width to the axes.
	 */
	public void setPollInterval(final long pollInterval) {
		this.pollInterval = pollInterval;
		updateAxis();
	}

	/**
	 * Acts only when the flag changes. Interface and interface-drop charts keep dataset 0
	 * invisible whatever the caller asks, while the field still records the request for
	 * updateYAxis. Hiding uses fully transparent black, so the data stays in place.
	 */
	public void setShowInterfaceBw(boolean show) {
		if (this.showInterfaceBw != show) {
			this.showInterfaceBw = show;
			if ((chartType.getDataType() == QosDataType.INTERFACE) ||
				(chartType.getDataType() == QosDataType.INTERFACE_DROP)) {
				show = false;
			}
			final Dataset interBwDataset = chart.getDatasets()[0];
			if (interBwDataset != null) {
				Color color = show ? Color.black : new Color(0, 0, 0, 0);
				interBwDataset.getGc().setLineColor(color);
			}
			repaint();
		}
	}


	/**
	 * Uses Pps units for interface and interface-drop charts and Kbps otherwise. It builds a
	 * manually scaled date axis ending at the current time, and a Y axis fixed at 0..1 for live
	 * non-interface charts (widened later by updateYAxis) and autoscaled otherwise. The area and
	 * line sub-charts then share both axes.
	 */
	protected void customizeChart() {

		String unitString = Unit.Kbps.name();
		if ((chartType.getDataType() == QosDataType.INTERFACE) || (chartType
			.getDataType() == QosDataType.INTERFACE_DROP)) {
			unitString = Unit.Pps.name();
		}

		final Font smFont = (Font) services.getClientPreferences()
			.getGeneralPreference("chartFontSm");
		final Font lgFont = (Font) services.getClientPreferences()
			.getGeneralPreference("chartFontLg");
		final SimpleDateFormat dateFormat =
			(SimpleDateFormat) services.getClientPreferences()
				.getGeneralPreference("dateFormat");
		final Color gridColor =
			(Color) services.getClientPreferences()
				.getGeneralPreference("chartGridColor");

		chart.setUseDisplayList(true);

		// set up title position
		chart.getBackground().setTitleFont(lgFont);
		chart.getBackground().setTitleX(chart.getPlotarea().getLlX());
		chart.getBackground().setTitleY(chart.getPlotarea().getUrY());

		// set up subtitle position
		chart.getBackground().setSubTitleFont(smFont);
		chart.getBackground().setSubTitleX(0.5);
		chart.getBackground().setSubTitleY(chart.getPlotarea().getUrY());

		// set up plot area color
		chart.getPlotarea().getGc().setFillColor(chart.getBackground().getGc().getFillColor());

		final DateAxis dateAxis = new DateAxis();
		dateAxis.setSide(0);
		dateAxis.setBarScaling(false);

		// set the auto scale to false so we can have more control
		dateAxis.setAutoScale(false);

		dateAxis.setScalingType(1);
		dateAxis.setLabelFont(smFont);
		dateAxis.setLabelFormat(dateFormat);
		dateAxis.getGridGc().setLineColor(gridColor);
		dateAxis.setGridVis(true);
		chart.setXAxis(dateAxis);

		final long current = services.getTimeService().getCurrentTimeMillis();

		endTime = (double) current;
		// Example: at time T with a 60,000 ms interval and 30 samples, the window starts at T −
		// 1,800,000.
		startTime = (double) (current - (pollInterval * sampleCount));

		chart.getXAxis().setAxisStart(current - (pollInterval * sampleCount));
		chart.getXAxis().setAxisEnd(current);

		final StackAxis yAxis = new StackAxis();
		yAxis.setSide(3);
		yAxis.setTitleString(unitString);
		yAxis.setTitleRotated(true);
		yAxis.setLabelFont(smFont);
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(0);
		yAxis.setLabelFormat(nf);
		yAxis.getGridGc().setLineColor(gridColor);
		if (!historicalView && ((chartType.getDataType() != QosDataType.INTERFACE) && (this
			.chartType.getDataType() != QosDataType.INTERFACE_DROP))) {
			yAxis.setAutoScale(false);
			yAxis.setAxisStart(0.0);
			yAxis.setAxisEnd(1.0);
		} else {
			yAxis.setAutoScale(true);
		}
		yAxis.setGridVis(true);
		chart.setYAxis(yAxis);

		// config area
		((AreaLineChart) chart).getArea().setXAxis(chart.getXAxis());
		((AreaLineChart) chart).getArea().setYAxis(chart.getYAxis());
		((AreaLineChart) chart).getArea().setStackAreas(true);
		((AreaLineChart) chart).getArea().setDoClip(true);

		// config interface line
		((AreaLineChart) chart).getLine().setXAxis(chart.getXAxis());
		((AreaLineChart) chart).getLine().setYAxis(chart.getYAxis());
		((AreaLineChart) chart).getLine().setClip(true);

		// Baseline for the first updateZoom, so its offset is measured from the initial window
		// end.
		lastEndTime = chart.getXAxis().getAxisEnd();
	}

	public QosChartType getChartType() {
		return this.chartType;
	}

	public void addChartMaxListener(final ChartMaxListener listener) {
		this.maxListeners.add(listener);
	}

	public void removeChartMaxListener(final ChartMaxListener listener) {
		this.maxListeners.remove(listener);
	}

	public void removeAllChartMaxListener() {
		this.maxListeners.clear();
	}

	/**
	 * Overlays are drawn after super.paint so they sit on top. Any exception is swallowed, and
	 * with debug logging the datasets are dumped up to the first null one.
	 */
	@Override
	public void paint(final Graphics g) {
		try {
			super.paint(g);
			drawDateGrid(g);
			drawErrorMarkers(g);
		} catch (final Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(chartType.getDisplayName() + " " + e);
				int i = 0;
				for (final Dataset d : chart.getDatasets()) {
					if (d == null) {
						break;
					}
					LOGGER.debug(i + "   " + (d == null ? "null" : d.getName()));
					if (d != null) {
						for (int j = 0; j < d.getData().size(); j++) {
							final Datum datum = d.getDataElementAt(j);
							LOGGER.debug(
								(datum == null ? " null datum" : j + " - " + datum.getX() + ", " +
									datum.getY()));
						}
					}
					i++;
				}
				LOGGER.debug("");
			}
		}
	}

	/**
	 * Expects incomingData[0] to be non-null whenever it is replaced below, and incomingData[1] as
	 * well for interface charts. Steps run in order: axes before notification, so listeners see
	 * the new max; updateZoom after the axes, so it records the updated Y range.
	 */
	protected void updateDatasets(final Dataset[] incomingData) {
		if (((chartType.getDataType() == QosDataType.INTERFACE) || (chartType
			.getDataType() == QosDataType.INTERFACE_DROP)) ||
			(!showInterfaceBw)) {
			// A zero-valued copy keeps dataset 0's x values, which updateXAxis and
			// updateChartTimeRange read, while adding nothing to the stack or the scale.
			final Dataset interBwDataset = makeConstantDataSet(incomingData[0], 0.0);
			interBwDataset.getGc().setLineColor(new Color(0, 0, 0, 0));
			incomingData[0] = interBwDataset;
		}

		if ((chartType.getDataType() == QosDataType.INTERFACE) || (chartType
			.getDataType() == QosDataType.INTERFACE_DROP)) {
			// Interface charts also flatten index 1 the same way.
			final Dataset peakDataset = makeConstantDataSet(incomingData[1], 0.0);
			peakDataset.getGc().setLineColor(new Color(0, 0, 0, 0));
			incomingData[1] = peakDataset;
		}

		final Dataset[] myDatasets =
			chart.getDatasets();
		// no nulls in the array please!
		int numberOfSets = 0;
		// Counts only the leading non-null entries: [a, b, null, c] gives 2, and c is dropped.
		for (numberOfSets = 0; (numberOfSets < incomingData.length) &&
			(incomingData[numberOfSets] != null);
			 numberOfSets++) {
			;
		}

		// Clears stale slots left over from a previous, longer update.
		for (int i = numberOfSets; i < myDatasets.length; i++) {
			myDatasets[i] = null;
		}
		for (int i = 0; (i < numberOfSets) &&
			(i < Chart.MAX_DATASETS); i++) {
			myDatasets[i] = incomingData[i];
		}

		// A historical chart keeps the range its caller set with setTimeRange.
		if (!historicalView) {
			updateChartTimeRange();
		}
		updateAxis();
		notifyMaxListeners();

		updateZoom();

		// check the initial startup condition
		if (!zoomer.getIsZoomed()) {
			zoomer.resetChart();
		}
	}

	/**
	 * Copies the name and every x value, with y set to the constant and a null label; the Gc is
	 * not copied. For example, points (t1, 5) and (t2, 9) become (t1, 0) and (t2, 0).
	 */
	public Dataset makeConstantDataSet(final Dataset originalDataset, final double constant) {
		final Dataset dataset = new Dataset();
		dataset.setName(originalDataset.getName());
		for (int i = 0; i < originalDataset.getData().size(); i++) {
			final Datum datum = originalDataset.getDataElementAt(i);
			final Datum newDatum = new Datum(datum.getX(), constant, null);
			dataset.addDatum(newDatum);
		}
		return dataset;
	}

	private void updateAxis() {
		updateXAxis();
		updateYAxis();
	}

	public void setTimeRange(final double startTime, final double endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		updateTimeRange();
	}

	/**
	 * Leaves the axis untouched while either bound is null, but still repaints.
	 */
	private void updateTimeRange() {
		if ((startTime != null) && (endTime != null)) {
			chart.getXAxis().setAxisStart(startTime);
			chart.getXAxis().setAxisEnd(endTime);
		}
		repaint();
	}

	/**
	 * Sets the window from dataset 0's last x value; updateTimeRange then applies startTime and
	 * endTime whenever both are set, and those take precedence.
	 */
	private void updateXAxis() {
		Dataset d = chart.getDatasets()[0];
		if ((d != null) && (d.getXValues().length > 0)) {
			final Double last = d.getXValues()[d.getXValues().length - 1];
			chart.getXAxis().setAxisStart(last - (pollInterval * sampleCount));
			chart.getXAxis().setAxisEnd(last);
		}
		updateTimeRange();
	}

	private void updateYAxis() {
		// if it is the interface, set the auto scale back on
		if (historicalView || (chartType.getDataType() == QosDataType.INTERFACE ||
			chartType.getDataType() == QosDataType.INTERFACE_DROP)) {
			chart.getYAxis().setAutoScale(true);
			return;
		}

		if (showInterfaceBw) {
			final Dataset interBwDataset = chart.getDatasets()[0];
			if (interBwDataset != null) {
				// Bandwidth counts toward the scale only while it is shown.
				max = Math.max(max, interBwDataset.maxY());
			}
		}

		final Dataset peakDataset = chart.getDataset("Peak");
		if (peakDataset != null) {
			max = Math.max(max, peakDataset.maxY());
		}

		// Example: max 734.5 gives an axis end of 800.
		chart.getYAxis().setAxisStart(0.0);
		chart.getYAxis().setAxisEnd(getPrettyNumber(max));
	}

	/**
	 * Only ever raises the axis. A null newMax throws NullPointerException on unboxing, and an
	 * equal or smaller value changes nothing.
	 */
	public void setChartMax(final Double newMax) {
		if (newMax > max) {
			// go to default state. This will reset the current state too
			// and then zoom it to keep it zoomed
			zoomer.resetChart();
			max = newMax;
			chart.getYAxis().setAxisEnd(getPrettyNumber(max));
			zoomer.zoomChart();
		}
	}

	// Rounds the value up to a slightly larger number with a single
	// significant digit, never less than 1.
	private double getPrettyNumber(double d) {
		// Traces: 734.5 → 73.45 → 7.345 (digits = 2), plus 0.2 gives 7.545, ceil 8, times 100 =
		// 800. 9.9 → 10.1 → 11, and exactly 10 → 11, since only values above 10 are divided.
		// Anything below 1 gives 1.
		if (d < 1) {
			return 1;
		}

		int digits = 0;
		while (d > 10.0) {
			d /= 10.0;
			digits++;
		}

		d += .2;
		d = Math.ceil(d);

		// go back the way we came until we're back to the original magnitude
		for (int i = 0; i < digits; i++) {
			d *= 10;
		}
		return d;
	}

	private void notifyMaxListeners() {
		// Historical charts never report their max.
		if (!historicalView) {
			for (final ChartMaxListener listener : this.maxListeners) {
				listener.newChartMax(this.chartType, max);
			}
		}
	}

	@SuppressWarnings("unused")
	private void saveImage(final JFileChooser chooser, final BufferedImage bi) {
		final int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File file = chooser.getSelectedFile();
				final String ext =
					((GenericFileFilter) chooser.getFileFilter()).getExtension();

				String fileName = file.getAbsolutePath();
				if (!fileName.endsWith("." + ext)) {
					if (fileName.endsWith(".")) {
						file = new File(fileName + ext);
					} else {
						file = new File(fileName + "." + ext);
					}
				}

				if (file.exists()) {
					final int response =
						SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
					if (response == 1) {
						saveImage(chooser, bi);
					}

				}

				ImageIO.write(bi, ((GenericFileFilter) chooser.getFileFilter())
					.getExtension(), file);
			} catch (final IOException ioe) {
				JOptionPane
					.showMessageDialog(QosChart.this, "Error saving file!\n" + ioe.getMessage(),
						"Save Image",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Uses the last Datum in the hit list under the pointer to build "label: date value unit". The
	 * date pattern is fixed rather than taken from preferences. If nothing is hit, null clears the
	 * tooltip.
	 */
	protected void doTooltip(final Point p) {
		final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String toolTipText = null;
		final Vector list = new Vector();
		chart.getDisplayList().contains(p, list);
		for (int i = list.size(); i > 0; i--) {
			final Object object = list.elementAt(i - 1);
			if (object instanceof Datum) {
				final Datum datum = (Datum) object;
				final Double d = (Double) datum.getX();
				toolTipText =
					datum.getLabel() + ": " + df.format(new Date(d.longValue())) + " " +
						nf.format(datum.getY()) +
						chart.getYAxis().getTitleString();
				break;
			}
		}
		setToolTipText(toolTipText);
	}

	/**
	 * Draws a labelled vertical line at local midnights, starting the day after the window start
	 * and stepping every days / 10 + 1 days, so there are roughly ten lines at most. Lines falling
	 * outside the plot area horizontally are skipped.
	 */
	private void drawDateGrid(final Graphics g) {
		final int descent = g.getFontMetrics().getMaxDescent();
		final SimpleDateFormat df = new SimpleDateFormat("MM/dd");
		final Font smFont = (Font) services.getClientPreferences()
			.getGeneralPreference("chartFontSm");

		final long chartStart = Double.valueOf(chart.getXAxis().getAxisStart())
			.longValue();
		final long chartEnd = Double.valueOf(chart.getXAxis().getAxisEnd())
			.longValue();

		final Calendar calendar = TimeServiceUtil.getCalendar(new Date(
				chartStart + ONE_DAY_IN_MILLIS)
				.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, 00);
		calendar.set(Calendar.MINUTE, 00);
		calendar.set(Calendar.SECOND, 00);
		calendar.set(Calendar.MILLISECOND, 00);

		final long chartStartMidnight = calendar.getTimeInMillis();
		// Example: a 30-minute window ending 10 hours before that midnight gives −10 h / 1 day =
		// 0, then 1 after the increment, but the loop never runs because the midnight is past
		// chartEnd.
		long days = ((chartEnd - chartStartMidnight) / ONE_DAY_IN_MILLIS);
		days++;// adding 1 day to adjust the current start
		final Globals gl = chart.getGlobals();

		final int maxX = chart.getGlobals().getMaxX();
		final int maxY = chart.getGlobals().getMaxY();
		if (days > 0) {
			// Example: 25 days gives (25 / 10 + 1) = 3-day spacing.
			final long frequencyMillis = ((days / 10L) + 1) * ONE_DAY_IN_MILLIS;
			for (long time = chartStartMidnight; time < chartEnd; time += frequencyMillis) {
				final Datum zeroDatum = new Datum(time, 0.0, gl);
				final Point p = dataTransform.datumToPoint(zeroDatum);
				// The line spans the plot area's full height whatever the data, since only the x
				// position comes from the transform.
				p.y = (int) (maxY * chart.getPlotarea().getLlY());
				final Point p1 =
					new Point(p.x, (int) (maxY * chart.getPlotarea().getUrY()) + descent);
				if ((p.x < (int) (maxX * chart.getPlotarea().getLlX())) ||
					(p.x > (int) (maxX * chart.getPlotarea().getUrX()))) {
					continue;
				}
				g.setColor(DAY_GRID_COLOR);
				// draws the vertical line
				g.drawLine(p.x, p.y - 8, p1.x, p1.y - 2);
				g.setColor(chart.getXAxis().getLabelColor());
				g.setFont(smFont);
				chart.getXAxis().getGridGc().drawString(g,
					p1.x + 4, p1.y, df.format(time));
			}
		}
	}

	/**
	 * Marks only the last sampleCount points of the "Error" dataset that carry a non-empty label.
	 * Example: 10 points and 30 samples start at i = −20, so the 20 negative indices are skipped.
	 */
	protected void drawErrorMarkers(final Graphics g) {
		final Dataset dataset = ((AreaLineChart) chart).getDataset("Error");
		if (dataset != null) {
			for (int i = (dataset.getData().size() - sampleCount); i < dataset
				.getData().size(); i++) {
				Datum datum = null;
				if (i >= 0) {
					datum = dataset.getDataElementAt(i);
					if ((datum.getLabel() != null) &&
						!datum.getLabel().isEmpty()) {
						final Point p = dataTransform.datumToPoint(datum);
						p.y = (int) (chart.getHeight() * chart.getPlotarea().getLlY()) + 4;
						final Point p1 = new Point(p.x, 0);
						p1.y = (int) (chart.getHeight() * chart.getPlotarea().getUrY());
						final Point[] points = new Point[1];
						points[0] = p;
						drawMarker(datum, g, points, p1);
					}
				}
			}
		}
	}


	/**
	 * Restyles the datum's own Gc, so the red marker style and grey line stay on that datum after
	 * painting.
	 */
	private void drawMarker(final Datum datum, final Graphics g, final Point[] points,
							final Point p1) {
		final Gc errorDatumGc = datum.getGc();
		errorDatumGc.setMarkerStyle(3);
		errorDatumGc.setMarkerSize(11);
		errorDatumGc.setFillColor(Color.RED);
		errorDatumGc.drawPolymarker(g, points);
		errorDatumGc.setLineWidth(1);
		errorDatumGc.setLineColor(new Color(210, 210, 210));
		errorDatumGc.drawLine(g, points[0], p1);
	}

	// creates a new zoomer if one is not already created and sets new
	// startTime and endTime for autorefresh
	private void updateZoom() {
		if (zoomer == null) {
			zoomer = new ChartZoomer(this, chart,
				chart.getYAxis().getAutoScale());
		}

		// How far the live window moved since the last update; a zoomed view is slid by the same
		// amount. Example: endTime advances 60,000 ms, so the zoomed X bounds each shift +60,000
		// while Y is kept.
		final double offset = endTime - lastEndTime;

		defaultState = new double[]{startTime,
			endTime,
			chart.getYAxis().getAxisStart(),
			chart.getYAxis().getAxisEnd()};

		zoomer.setDefaultState(defaultState);

		// update the current state, just like users are swiping
		if (zoomer.getIsZoomed()) {
			chart.getXAxis().setAxisStart(zoomer.getCurrentZoomState()[0] +
				offset);
			chart.getXAxis().setAxisEnd(zoomer.getCurrentZoomState()[1] +
				offset);
			chart.getYAxis().setAxisStart(zoomer.getCurrentZoomState()[2]);
			chart.getYAxis().setAxisEnd(zoomer.getCurrentZoomState()[3]);
			zoomer.setCurrentZoomState(
				new double[]{chart.getXAxis().getAxisStart(),
					chart.getXAxis().getAxisEnd(),
					chart.getYAxis().getAxisStart(),
					chart.getYAxis().getAxisEnd()});
		}
		// Becomes the baseline for the next offset.
		lastEndTime = endTime;
	}

	/**
	 * Ends the window at the last x of the first non-null dataset and starts it
	 * getExpirationTime(pollInterval) minus one pollInterval earlier. With no dataset the window
	 * ends now but is stored without being applied, and empty x values leave the times unchanged.
	 */
	public void updateChartTimeRange() {
		int index = 0;
		Dataset dataset = chart.getDatasets()[index];
		// Stops at the last index, so if every slot is null, dataset stays null.
		for (; (dataset == null) &&
			(index < (chart.getDatasets().length - 1));
			 index++, dataset = chart.getDatasets()[index]) {
			;
		}

		if (dataset == null) {
			endTime = (double) services.getTimeService().getCurrentTimeMillis();
			startTime = endTime - (pollInterval * sampleCount);
		} else {
			final double[] xValues = dataset.getXValues();
			if (xValues.length > 0) {
				endTime = xValues[xValues.length - 1];
				startTime = endTime - NFUtils.getExpirationTime(pollInterval) + pollInterval;
				setTimeRange(startTime, endTime);
			}
		}
	}

	public void resetZoom() {
		this.zoomer.resetChart();
	}
}
