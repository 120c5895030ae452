/*
 * Shows a LAN bandwidth or drops report for one device or for a whole system as a stacked area
 * chart over a legends table, with an optional dashed total line. The report header publishes
 * results through this panel's publisher. update(ModelEvent) turns each LAN event into row beans,
 * sorts them, flags the first ten as top N, installs a fresh table model and its renderers,
 * assigns colors, and then rebuilds the chart through createPanels. Editing the table, such as
 * ticking a checkbox, reruns createPanels through TableModelListenerImpl. A ViewEvent clears the
 * content until the next result arrives. The fields rows, topNDatas, totalDto, dataset,
 * selectedDirection and colorsMap hold the last result, and the chart, the renderers and the
 * listeners all read it from there.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.netflow.renderer.NumberCellRenderer;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.client.ui.reporting.EmptyPanel;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.lan.DeviceLanDto;
import com.melritix.lanet.commons.core.lan.ILanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportDatum;
import com.melritix.lanet.commons.core.lan.LanReportDto;
import com.melritix.lanet.commons.core.lan.LanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportGroupNames;
import com.melritix.lanet.commons.core.lan.LanReportRowBean;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.lan.SystemLanReportEvent;
import com.melritix.lanet.commons.core.lan.reporting.BaseLanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportParams;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.charts.JFreeChartUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;
import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * The panel is its own subscriber, so report results come back into update(ModelEvent) and view
 * resets come into update(ViewEvent). Every chart rebuild works from the fields set by the last
 * successful LAN event.
 */
@SuppressWarnings("serial")
public class LanReportPanel extends JPanel implements ReportPanel<LanReport>, ModelSubscriber, ViewSubscriber {

	/**
	 * The only logging is in the system branch of update, when an interface index cannot be
	 * parsed.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices services;
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	/**
	 * Owns the parameter controls, the time-range label and the device combo. It is built with
	 * this panel's publisher, so its results reach update(ModelEvent).
	 */
	private final LanReportHeader reportHeader;
	/**
	 * Declared as CustomReport, but the constructor rejects anything that is not a LanReport, so
	 * every later cast to LanReport succeeds.
	 */
	private final CustomReport report;
	/**
	 * This panel subscribes in the constructor and unsubscribes in close.
	 */
	private final BasicPublisher publisher = new BasicPublisher();
	/**
	 * Only one of the two models is installed in legendsTable at a time, whichever fits the last
	 * event type.
	 */
	private LanReportDeviceTableModel deviceTableModel;
	private LanReportSystemTableModel systemTableModel;
	/**
	 * Holds either chartsPanel and legendsPanel, or emptyPanel in their place when there is
	 * nothing to show.
	 */
	private final JPanel innerPanel = new JPanel(new MigLayout("", "[grow,fill][grow,fill]", "[grow,fill]"));
	private final JPanel chartsPanel;
	/**
	 * Replaced on every chart rebuild. It stays null until the first chart has been built, which
	 * is why removePanels checks it.
	 */
	private JPanel chartPanel;
	private final JPanel legendsPanel;
	private final JTable legendsTable;
	private final CustomScrollPane legendsScrollPane;

	/**
	 * Formats bandwidth values for the range axis ticks and the tooltips.
	 */
	private final DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1, 1000);
	private final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter(true, "%.0f", "#,###");

	/**
	 * Keys are interface names for device reports, or "device - interface" for system reports.
	 * Because it is a TreeMap, createChart walks the keys in sorted order.
	 */
	private final Map<String, Color> colorsMap = new TreeMap<>();

	/**
	 * Toggles the dashed total line. Its listener rebuilds the chart from the current fields, so
	 * it always reflects the latest result.
	 */
	private final JCheckBox showTotalCheck = new JCheckBox();

	// remember direction
	private String selectedDirection;
	/**
	 * Per-interface series of the selected direction, taken from the last event.
	 */
	private ImmutableList<LanReportDto> topNDatas;
	/**
	 * Device reports take this from the event. System reports replace it with the sum that
	 * interpolateTotalDataPoints computes.
	 */
	private LanReportDto totalDto;
	/**
	 * Null for device reports, which makes createChart build the dataset itself. For system
	 * reports it is built ahead of time from interpolated series.
	 */
	private TimeTableXYDataset dataset;
	/**
	 * One bean per interface. After any table edit, TableModelListenerImpl replaces this list with
	 * the model's own rows.
	 */
	private List<LanReportRowBean> rows = new ArrayList<>();
	/**
	 * Stored for every ILanReportEvent, including events that carry an exception.
	 */
	private ILanReportEvent<?> event;
	private EmptyPanel emptyPanel;
	/**
	 * Kept so the next update can detach the previous adapter before adding a new one. Removing
	 * null on the first run does nothing.
	 */
	private MouseInputAdapter popupAdapter;
	private final JLabel numDatasets;
	/**
	 * Written by setParent and read by updateReportAdvisoryFrame; volatile makes a write on one
	 * thread visible to the other.
	 */
	private volatile Window parent;

	/**
	 * Builds the fixed layout: a header row that does not grow above a content row that does. The
	 * content row starts with an empty chart area and an empty legends table. For a report that is
	 * not canned, the header controls are also filled from the report's saved params.
	 */
	public LanReportPanel(ClientServices services, CustomReport report) {
		checkNull(services);
		checkNull(report);
		this.services = services;
		this.numDatasets = new JLabel();

		// Checked before the field is assigned, so every LanReport cast in this class holds.
		if (report instanceof LanReport == false) {
			throw new IllegalArgumentException("Expected a LAN report.");
		}
		this.report = report;
		historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
		setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
		setBackground(Color.WHITE);
		// From here on, any event sent through publisher reaches this panel's update methods.
		publisher.addSubscriber(this);
		reportHeader = new LanReportHeader(services, publisher, report, this);
		BaseLanReportParams reportParams = ((LanReport) report).getReportParams();
		reportHeader.buildHeader((ReportParams) reportParams);
		// Canned reports keep the header exactly as buildHeader left it. Other reports go through
		// setReportParams, which uses defaults when the params are null.
		if (report.isCannedReport() == false) {
			setReportParams(reportParams);
		}
		add(reportHeader.getHeader(), "flowx,wrap");
		// set inner panel's parameters
		innerPanel.setBackground(Color.WHITE);
		add(innerPanel, "cell 0 1, growy");
		// set chart panel's parameters
		chartsPanel = new JPanel(new MigLayout("", "[grow,fill]", "[grow, fill][]"));
		chartsPanel.setBackground(Color.WHITE);
		// getTotalText throws for any report type other than BANDWIDTH or DROPS, so construction
		// fails for those types.
		showTotalCheck.setText("Show Total " + getTotalText(((LanReport) this.report).getReportType()));
		showTotalCheck.setBackground(Color.WHITE);
		// The checkbox sits in row 1; each rebuilt chart goes into row 0 above it.
		chartsPanel.add(showTotalCheck, "cell 0 1, grow");
		// set selected while total bandwidth series is displayed
		showTotalCheck.setSelected(true);
		// hide till there is a data set to flip
		showTotalCheck.setVisible(false);
		// set legends panel's parameters
		legendsPanel = new JPanel(new MigLayout("", "[grow,fill]", "[][grow, fill]"));
		legendsPanel.setBackground(Color.WHITE);
		// set legend's table scroll pane
		legendsScrollPane = new CustomScrollPane();
		legendsScrollPane.setBorder(BorderFactory.createEmptyBorder());
		legendsScrollPane.getViewport().setBackground(Color.WHITE);
		// initialize table
		legendsTable = new JTable();
		legendsTable.setShowHorizontalLines(false);
		legendsTable.setShowVerticalLines(false);
		legendsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// add table to panel
		legendsScrollPane.setViewportView(legendsTable);
		// Table in row 1 and dataset count label in row 0. update removes and re-adds the scroll
		// pane between reports.
		legendsPanel.add(legendsScrollPane, "cell 0 1, grow");
		legendsPanel.add(numDatasets, "cell 0 0, grow");
		// hide till there is a data set to flip
		numDatasets.setVisible(false);
		// add panels to main panel
		innerPanel.add(chartsPanel, "span, grow");
		innerPanel.add(legendsPanel, "span, grow");
	}

	public ClientServices getClientServices() {
		return services;
	}

	@Override
	public void setReport(LanReport report) {
		throw new UnsupportedOperationException("This method is not implemented.");
	}

	/**
	 * The constructor has already checked the type, so this cast succeeds.
	 */
	@Override
	public LanReport getReport() {
		return (LanReport) report;
	}

	@Override
	public void setParent(Window parent) {
		this.parent = parent;
	}

	/**
	 * Forwards only when the window is a ReportingFrame; otherwise the advisories are dropped. The
	 * instanceof test is also false for null.
	 */
	protected void updateReportAdvisoryFrame(List<ReportAdvisory> reportAdvisories) {
		if (parent != null && parent instanceof ReportingFrame) {
			((ReportingFrame) parent).updateReportAdvisoryFrame(reportAdvisories);
		}
	}

	/**
	 * Stops listening for events and detaches the header. The chart and table stay as they were.
	 */
	@Override
	public void close() {
		reportHeader.close();
		publisher.removeSubscriber(this);
	}

	@Override
	public List<NFReportDataRow> getData() {
		throw new UnsupportedOperationException("This method is not implemented.");
	}

	@Override
	public JFreeChart getDataChart() {
		return null;
	}

	@Override
	public ReportPrintBean getPrintReport() {
		return null;
	}

	/**
	 * The null checks matter because emptyPanel and chartPanel stay null until they are first
	 * built. The legends scroll pane is not removed here; callers that need it gone remove it
	 * themselves.
	 */
	private void removePanels() {
		if (emptyPanel != null) {
			innerPanel.remove(emptyPanel);
		}
		if (chartPanel != null) {
			chartsPanel.remove(chartPanel);
		}
		if (chartsPanel != null) {
			innerPanel.remove(chartsPanel);
		}
		if (legendsPanel != null) {
			innerPanel.remove(legendsPanel);
		}
	}

	/**
	 * Clears all content whatever the event holds. It hides the total checkbox and the count label
	 * and blanks the time label, leaving innerPanel empty until the next model event.
	 */
	@Override
	public void update(ViewEvent event) {
		legendsPanel.remove(legendsScrollPane);
		removePanels();
		// hide till there is a data set to flip
		showTotalCheck.setVisible(false);
		// reset label
		reportHeader.getCustomTimeLabel().setText("");
		numDatasets.setVisible(false);
		invalidate();
		validate();
	}

	/**
	 * A new empty panel is created each time, so it shows the start and end dates of the current
	 * request.
	 */
	private void addEmptyPanel(DeviceSerial serial, Date start, Date end) {
		// remove if empty scroll pane contain table data
		legendsPanel.remove(legendsScrollPane);
		// Clears the chart content first, so the empty panel never sits beside a chart. Every
		// caller in this class passes a null serial.
		removePanels();
		// The panel is rebuilt each time, so the dates it shows are those of the failed or empty
		// request.
		emptyPanel = new EmptyPanel(services, null, serial, start, end, new Dimension(100, 100));
		innerPanel.add(emptyPanel, "span, grow");

		reportHeader.setCustomTimeLabel();
		invalidate();
		validate();
	}

	/**
	 * Linear search by interface index; the first match wins. It returns 0 when the index is
	 * absent, so an interface with no total reads as zero rather than failing.
	 */
	private static float getValue(String ifIndex, List<DeviceLanDto> dtos) {
		for (DeviceLanDto dto : dtos) {
			if (dto.getInterfaceIndex().equals(ifIndex)) {
				return dto.getValue();
			}
		}
		return 0.0f;
	}

	/**
	 * Dispatches on event type. The event is stored before its exception is checked. Events that
	 * are neither LAN type only cause the relayout at the end.
	 */
	@Override
	public void update(ModelEvent event) {
		if (event instanceof ILanReportEvent) {
			this.event = (ILanReportEvent<?>) event;
		}
		if (event instanceof LanReportEvent) {
			LanReportEvent lanReportEvent = (LanReportEvent) event;
			// A failed request shows the empty panel and returns before rows is reset, so the
			// previous rows and table model are left in place.
			if (lanReportEvent.getException() != null) {
				addEmptyPanel(null, lanReportEvent.getStartDate(), lanReportEvent.getEndDate());
				return;
			}
			rows = new ArrayList<LanReportRowBean>();
			// One row per interface index the event reports. Averages and totals are looked up by
			// index, and a missing value becomes 0.
			for (String ifIndex : lanReportEvent.getInterfaceIndices()) {
				String ifName = lanReportEvent.getInterfaceName(lanReportEvent.getDeviceSerial(), ifIndex);
				float averageIn = getValue(ifIndex, lanReportEvent.getAveragesIn());
				float averageOut = getValue(ifIndex, lanReportEvent.getAveragesOut());
				float totalIn = getValue(ifIndex, lanReportEvent.getTotalsIn());
				float totalOut = getValue(ifIndex, lanReportEvent.getTotalsOut());
				// Every row gets the same device name, because it comes from the event's single
				// serial.
				String deviceName = LanUtils.getDeviceName(historicalDeviceInfoService, lanReportEvent.getDeviceSerial());
				// In this branch a non-numeric index is not caught and propagates out of update.
				int index = Integer.parseInt(ifIndex);
				rows.add(new LanReportRowBean(getReport().getReportType(), ((LanReportEvent) event).getDirection(), deviceName, ifName, index, averageIn, averageOut, totalIn, totalOut));
			}
			// An event that lists no interfaces is treated like a failure: the empty panel is
			// shown.
			if (rows.isEmpty()) {
				addEmptyPanel(null, lanReportEvent.getStartDate(), lanReportEvent.getEndDate());
				return;
			}
			selectedDirection = lanReportEvent.getDirection();
			// Any direction other than "Inbound" picks the outbound data here. sortRows, just
			// below, rejects anything but "Inbound" or "Outbound".
			topNDatas = selectedDirection.equals("Inbound") ? lanReportEvent.getTopNInDatas() : lanReportEvent.getTopNOutDatas();
			totalDto = lanReportEvent.getTotal();
			// Rows follow LanReportRowBean's natural order, and the first ten after sorting are
			// flagged top N. With 14 rows, rows 0 to 9 are flagged and 10 to 13 are not. The flag
			// controls the checkbox renderer and the dataset filter.
			sortRows(rows, selectedDirection, getReport().getReportType());
			for (int i = 0; i < 10 && i < rows.size(); i++) {
				rows.get(i).setIsTopN(true);
			}
			// A new model for each event. Its listener rebuilds the chart whenever the model
			// changes.
			deviceTableModel = new LanReportDeviceTableModel(((LanReport) report).getReportType(), rows);
			deviceTableModel.addTableModelListener(new TableModelListenerImpl());
			// add model to table
			legendsTable.setModel(deviceTableModel);
			// apply sorter
			legendsTable.setRowSorter(new TableRowSorter<>(deviceTableModel));
			// set border
			legendsScrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			// Renderers are set after setModel because, with JTable's default settings, installing
			// a model recreates the column model and discards earlier renderers. Column 0 is the
			// narrow checkbox column.
			legendsTable.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxRenderer());
			legendsTable.getColumnModel().getColumn(0).setMaxWidth(20);

			// A right click on the table or on the empty area of its scroll pane opens the CSV
			// export menu.
			MouseInputAdapter adapter = new MouseInputAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
						if (SwingUtilities.isRightMouseButton(e)) {
							displayPopupMenu(e.getComponent(), e.getX(), e.getY());
						}
				}
			};

			// The old adapter is detached first so listeners do not pile up across reports.
			legendsTable.removeMouseListener(popupAdapter);
			legendsScrollPane.removeMouseListener(popupAdapter);
			popupAdapter = adapter;
			legendsTable.addMouseListener(adapter);
			legendsScrollPane.addMouseListener(adapter);

			// In the device model, columns 2 and 3 hold the numeric values.
			legendsTable.getColumnModel().getColumn(1).setCellRenderer(new InterfaceCellRenderer());
			NumberCellRenderer cellRenderer = new NumberCellRenderer();
			legendsTable.getColumnModel().getColumn(2).setCellRenderer(cellRenderer);
			legendsTable.getColumnModel().getColumn(3).setCellRenderer(cellRenderer);
			// Colors must be assigned before createPanels, because both createChart and the
			// interface renderer read colorsMap.
			populateColorsMap(rows);
			// Clearing the dataset makes createChart build a fresh one from topNDatas and the
			// current rows.
			dataset = null;
			createPanels();
			reportHeader.setCustomTimeLabel(((LanReportEvent) event).getStartDate().getTime(), ((LanReportEvent) event).getEndDate().getTime());
			// add a scroll pane to hold the legends table
			legendsPanel.add(legendsScrollPane, "cell 0 1, grow");
			numDatasets.setText("Number of datasets: " + rows.size());
			numDatasets.setVisible(true);
		} else if (event instanceof SystemLanReportEvent) {
			SystemLanReportEvent systemLanReportEvent = (SystemLanReportEvent) event;
			if (systemLanReportEvent.getException() != null) {
				addEmptyPanel(null, systemLanReportEvent.getStartDate(), systemLanReportEvent.getEndDate());
				return;
			}
			rows = new ArrayList<LanReportRowBean>();
			ImmutableList<DeviceLanDto> averages = null;
			// The direction picks which averages list drives the rows. Any direction other than
			// these two throws out of update.
			if (systemLanReportEvent.getDirection().equals("Inbound")) {
				averages = systemLanReportEvent.getAveragesIn();
			} else if (systemLanReportEvent.getDirection().equals("Outbound")) {
				averages = systemLanReportEvent.getAveragesOut();
			} else {
				String msg = "Invalid direction: " + systemLanReportEvent.getDirection();
				throw new IllegalArgumentException(msg);
			}
			// One row per DTO in the selected direction's averages. The other three values are
			// found by matching interface info, taking the first match, or 0 when there is none.
			// These nested scans grow with the square of the interface count.
			for (DeviceLanDto dto : averages) {
				float averageIn = 0.0f;
				for (DeviceLanDto dtoIn : systemLanReportEvent.getAveragesIn()) {
					if (dtoIn.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
						averageIn = dtoIn.getValue();
						break;
					}
				}
				float averageOut = 0.0f;
				for (DeviceLanDto dtoOut : systemLanReportEvent.getAveragesOut()) {
					if (dtoOut.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
						averageOut = dtoOut.getValue();
						break;
					}
				}
				float totalIn = 0.0f;
				for (DeviceLanDto dtoIn : systemLanReportEvent.getTotalsIn()) {
					if (dtoIn.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
						totalIn = dtoIn.getValue();
						break;
					}
				}
				float totalOut = 0.0f;
				for (DeviceLanDto dtoOut : systemLanReportEvent.getTotalsOut()) {
					if (dtoOut.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
						totalOut = dtoOut.getValue();
						break;
					}
				}
				String deviceName = LanUtils.getDeviceName(historicalDeviceInfoService, dto.getDeviceSerial());

				// An index that cannot be parsed is logged and its row skipped, so rows can end up
				// shorter than the averages list.
				int index;
				try {
					index = Integer.parseInt(dto.getInterfaceIndex());
				} catch (NumberFormatException nfe) {
					LOGGER.error("Unable to parse interface index: " + dto.getInterfaceIndex());
					continue;
				}
				// An interface with an empty name shows its index instead.
				String ifName = dto.getInterfaceName();
				if (ifName.isEmpty()) {
					ifName = dto.getInterfaceIndex();
				}
				rows.add(new LanReportRowBean(getReport().getReportType(),((SystemLanReportEvent) event).getDirection(), deviceName, ifName, index, averageIn, averageOut, totalIn, totalOut));
			}

			if (rows.isEmpty()) {
				addEmptyPanel(null, systemLanReportEvent.getStartDate(), systemLanReportEvent.getEndDate());
				return;
			}

			// Set before the dataset and total are built, because interpolateTotalDataPoints reads
			// this field.
			selectedDirection = systemLanReportEvent.getDirection();
			topNDatas = selectedDirection.equals("Inbound") ? systemLanReportEvent.getTopNInDatas() : systemLanReportEvent.getTopNOutDatas();
			sortRows(rows, selectedDirection, getReport().getReportType());

			for (int i = 0; i < 10 && i < rows.size(); i++) {
				rows.get(i).setIsTopN(true);
			}

			// A new system model for each event, with the same rebuild-on-change listener as the
			// device branch.
			systemTableModel = new LanReportSystemTableModel(((LanReport) report).getReportType(), rows);
			systemTableModel.addTableModelListener(new TableModelListenerImpl());

			legendsTable.setModel(systemTableModel);
			legendsTable.setRowSorter(new TableRowSorter<>(systemTableModel));

			legendsScrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));

			legendsTable.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxRenderer());
			legendsTable.getColumnModel().getColumn(0).setMaxWidth(20);
			legendsTable.getColumnModel().getColumn(1).setCellRenderer(new InterfaceCellRenderer());

			NumberCellRenderer cellRenderer = new NumberCellRenderer();

			// In the system model, columns 3 and 4 hold the numeric values.
			legendsTable.getColumnModel().getColumn(3).setCellRenderer(cellRenderer);
			legendsTable.getColumnModel().getColumn(4).setCellRenderer(cellRenderer);

			// In this branch the new adapter is attached to the table only.
			legendsTable.removeMouseListener(popupAdapter);
			legendsScrollPane.removeMouseListener(popupAdapter);
			popupAdapter = new MouseInputAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e)) {
						displayPopupMenu(e.getComponent(), e.getX(), e.getY());
					}
				}
			};
			legendsTable.addMouseListener(popupAdapter);

			populateColorsMap(rows);
			// The dataset is built from interpolated series so that all stacked series share time
			// points. The total is then recomputed from those same interpolated series instead of
			// being taken from the event.
			dataset = createSystemLanDataset(topNDatas, selectedDirection);
			interpolateTotalDataPoints(topNDatas);
			createPanels();
			reportHeader.setCustomTimeLabel(systemLanReportEvent.getStartDate().getTime(), systemLanReportEvent.getEndDate().getTime());
			legendsPanel.add(legendsScrollPane, "cell 0 1, grow");
			numDatasets.setText("Number of datasets: " + rows.size());
			numDatasets.setVisible(true);
		}
		// Relayout runs for every model event, including events this panel does not handle.
		invalidate();
		validate();
	}

	/**
	 * Builds a new one-item menu on each right click, at the click position on the clicked
	 * component.
	 */
	private void displayPopupMenu(Component source, int x, int y) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem exportItem = new JMenuItem("Export to CSV");
		exportItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The frame is looked up at click time from this panel's ancestors. It is null
				// when the panel is not inside a LanReportingFrame, and is passed on as is.
				LanReportingFrame frame = (LanReportingFrame) SwingUtilities.getAncestorOfClass(LanReportingFrame.class, LanReportPanel.this);
				LanReportingUtils.displayExportToCsvDialogBox(services.getClientPreferences(), historicalDeviceInfoService, frame);
			}
		});
		popup.add(exportItem);
		popup.show(source, x, y);
	}

	public ILanReportEvent<?> getEvent() {
		return event;
	}

	/**
	 * Rebuilds the chart from the shared fields and puts the chart and legends panels back in
	 * innerPanel. Callers must set topNDatas, totalDto, selectedDirection and dataset before
	 * calling.
	 */
	private void createPanels() {
		removePanels();
		chartPanel = createChart(topNDatas, totalDto, selectedDirection, dataset);
		chartsPanel.add(chartPanel, "cell 0 0, grow");

		innerPanel.add(chartsPanel, "span, grow");
		innerPanel.add(legendsPanel, "span, grow");

		// The listener is added only on the first call, so repeated rebuilds do not stack
		// listeners on the checkbox.
		if (showTotalCheck.getActionListeners().length == 0) {
			showTotalCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					chartsPanel.remove(chartPanel);
					chartPanel = createChart(topNDatas, totalDto, selectedDirection, dataset);
					chartsPanel.add(chartPanel, "cell 0 0, grow");
					chartsPanel.invalidate();
					chartsPanel.validate();
				}
			});
		}
		// show
		showTotalCheck.setVisible(true);
	}

	/**
	 * Interpolates every top-N series onto common time points and sums the values at each point
	 * into a new total. For example, series A with 5 and 7 at t1 and t2 and series B with 3 and 1
	 * at those times give a total of 8 at t1 and 8 at t2. The TreeMap keeps the totals in
	 * ascending time order.
	 */
	private void interpolateTotalDataPoints(ImmutableList<LanReportDto> dtos) {
		List<List<DataPointDto<Number, Number>>> interpolatedTotals = interpolateData(dtos, selectedDirection);
		Map<Number, List<Number>> totalsMap = new TreeMap<Number, List<Number>>();
		for (List<DataPointDto<Number, Number>> list : interpolatedTotals) {
			for (DataPointDto<Number, Number> point : list) {
				// The first series seen at a given time creates the list for that time.
				if (totalsMap.get(point.getX()) == null) {
					totalsMap.put(point.getX(), new ArrayList<Number>());
				}
				totalsMap.get(point.getX()).add(point.getY());
			}
		}

		List<LanReportDatum> totals = new ArrayList<>();
		for (Map.Entry<Number, List<Number>> entry : totalsMap.entrySet()) {
			// The values are summed as floats.
			float sum = 0.0f;
			for (Number value : entry.getValue()) {
				sum += value.floatValue();
			}
			totals.add(new LanReportDatum(entry.getKey().longValue(), sum, false));
		}
		// need to create a fresh, new LanReportDto here
		if (selectedDirection.equals("Inbound")) {
			// Only the selected direction's side is filled; the other side gets an empty list.
			totalDto = new LanReportDto(totals, new ArrayList<LanReportDatum>());
		} else if (selectedDirection.equals("Outbound")) {
			totalDto = new LanReportDto(new ArrayList<LanReportDatum>(), totals);
		} else {
			throw new IllegalArgumentException("Invalid direction: " + selectedDirection);
		}
	}

	/**
	 * Adds one list per DTO, each point carrying the series identifier as its label.
	 */
	private void addToDataPointsList(List<List<DataPointDto<Number, Number>>> data, List<LanReportDatum> datas, String identifier) {
		List<DataPointDto<Number, Number>> list = new ArrayList<DataPointDto<Number, Number>>();
		for (LanReportDatum datum : datas) {
			list.add(new DataPointDto(datum.getDate(), datum.getValue(), identifier));
		}
		data.add(list);
	}

	/**
	 * Returns one list per DTO, in input order, after running all lists through
	 * Interpolator.addMissingDataPoints and then interpolating each list against all of them. Only
	 * "Inbound" or "Outbound" is accepted.
	 */
	private List<List<DataPointDto<Number, Number>>> interpolateData(List<LanReportDto> dtos, String direction) {
		checkNull(dtos);
		checkEmptyString(direction);
		List<List<DataPointDto<Number, Number>>> data = new ArrayList<List<DataPointDto<Number, Number>>>();
		for (LanReportDto dto : dtos) {
			String label = LanUtils.createIdentifier(historicalDeviceInfoService, dto);

			if (direction.equals("Inbound")) {
				addToDataPointsList(data, dto.getDataIn(), label);
			} else if (direction.equals("Outbound")) {
				addToDataPointsList(data, dto.getDataOut(), label);
			} else {
				throw new IllegalArgumentException("Invalid direction: " + direction);
			}
		}
		Interpolator.addMissingDataPoints(data);
		List<List<DataPointDto<Number, Number>>> interpolatedData = new ArrayList<List<DataPointDto<Number, Number>>>();
		for (List<DataPointDto<Number, Number>> list : data) {
			interpolatedData.add(Interpolator.interpolate(list, data));
			// Every returned point is given its source list's label, or "" when the source list is
			// empty. Later code matches series to rows by this label.
			for (DataPointDto<Number, Number> dto : interpolatedData.get(interpolatedData.size() - 1)) {
				dto.setLabel(list.isEmpty() ? "" : list.get(0).getLabel());
			}
		}
		return interpolatedData;
	}

	/**
	 * Series whose list is empty are skipped, and series whose matching row is unchecked are left
	 * out. A series with no matching row is shown. Unlike createDataset, this does not look at the
	 * top-N flag.
	 */
	private TimeTableXYDataset createSystemLanDataset(List<LanReportDto> topNDatas, String direction) {
		checkNull(topNDatas);
		checkEmptyString(direction);
		List<List<DataPointDto<Number, Number>>> interpolatedData = interpolateData(topNDatas, direction);

		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
		for (List<DataPointDto<Number, Number>> list : interpolatedData) {
			if (list.isEmpty()) {
				continue;
			}
			boolean isDisplayed = true;
			for (LanReportRowBean bean : rows) {
				if (bean.getIdentifier().equals(list.get(0).getLabel())) {
					isDisplayed = bean.isDisplayed();
					break;
				}
			}

			if (isDisplayed) {
				// The label becomes both the series key and its description, and the description
				// becomes the key in the returned dataset. createChart matches that key against
				// colorsMap.
				TimeSeries timeSeries = new TimeSeries(list.get(0).getLabel());
				timeSeries.setDescription(list.get(0).getLabel());
				for (DataPointDto<Number, Number> dataPoint : list) {
					timeSeries.add(new FixedMillisecond(dataPoint.getX().longValue()), dataPoint.getY());
				}
				timeSeriesCollection.addSeries(timeSeries);
			}
		}
		// A stacked XY area chart needs a TableXYDataset, in which all series share one time
		// table. The interpolation above gives the series their shared points.
		TimeTableXYDataset dataset = new TimeTableXYDataset();
		@SuppressWarnings("rawtypes")
		List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
		for (TimeSeries t : timeSeriesList) {
			for (int index = 0; index < t.getItemCount(); index++) {

				@SuppressWarnings("rawtypes")
				TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
				dataset.add(t.getTimePeriod(index), dataItem.getValue().doubleValue(), t.getDescription());
			}
		}
		return dataset;
	}

	/**
	 * Only validates the direction. The order comes entirely from LanReportRowBean's compareTo.
	 */
	private static void sortRows(List<LanReportRowBean> rows, String direction, LanReportType lanReportType) {
		checkNull(rows);
		checkEmptyString(direction);
		if (!direction.equals("Inbound") && !direction.equals("Outbound")) {
			throw new IllegalArgumentException("Invalid direction: " + direction);
		}
		Collections.sort(rows);
	}

	/**
	 * Completes the checkbox caption; any type other than BANDWIDTH or DROPS throws.
	 */
	private static String getTotalText(LanReportType type) {
		checkNull(type);
		switch (type) {
		case BANDWIDTH:
			return "Bandwidth";
		case DROPS:
			return "Drops";
		default:
			throw new IllegalArgumentException("Unsupported LAN report type: " + type);
		}
	}

	/**
	 * Builds a one-series dataset keyed by totalDto's interface index, from the selected
	 * direction's data. createChart adds it as the chart's second dataset.
	 */
	private TimeTableXYDataset createTotalDataset(LanReportDto totalDto, String direction) {
		checkNull(totalDto);
		checkEmptyString(direction);

		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
		TimeSeries timeSeries = new TimeSeries(totalDto.getInterfaceIndex());
		timeSeries.setDescription(totalDto.getInterfaceIndex());

		if (direction.equals("Inbound")) {
			addToTimeSeries(timeSeries, totalDto.getDataIn());
		} else if (direction.equals("Outbound")) {
			addToTimeSeries(timeSeries, totalDto.getDataOut());
		} else {
			throw new IllegalArgumentException("Invalid direction: " + direction);
		}
		timeSeriesCollection.addSeries(timeSeries);

		TimeTableXYDataset dataset = new TimeTableXYDataset();
		@SuppressWarnings("rawtypes")
		List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
		for (TimeSeries t : timeSeriesList) {
			for (int index = 0; index < t.getItemCount(); index++) {

				@SuppressWarnings("rawtypes")
				TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
				dataset.add(t.getTimePeriod(index), dataItem.getValue().doubleValue(), t.getDescription());
			}
		}
		return dataset;
	}

	/**
	 * Only the "Interface Name" column gets a color swatch, and only when its key is in colorsMap,
	 * so rows beyond the first ten render as plain text. System tables prefix the key with the
	 * device name to match populateColorsMap.
	 */
	private class InterfaceCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (legendsTable.getColumnName(column).equals("Interface Name")) {
				String code = value.toString();
				if(table.getModel() instanceof LanReportSystemTableModel) {
					// Both the renderer's row and getCellAt use view indices, so the two stay
					// aligned when the table is sorted.
					code = getCellAt(row, "Device Name") + " - " + value;
				} 
				if (colorsMap.get(code) != null) {
					JLabel c = new JLabel(value.toString());
					setLabelStyle(c, table, isSelected);
					addColorIcon(c, code);
					return c;
				}
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * The label must be opaque, or its background color would not be painted.
	 */
	private void setLabelStyle(JLabel label, JTable table, boolean isSelected) {
		label.setOpaque(true);
		if (isSelected) {
			label.setBackground(table.getSelectionBackground());
			label.setForeground(table.getSelectionForeground());
		} else {
			label.setBackground(table.getBackground());
			label.setForeground(table.getForeground());
		}
	}

	/**
	 * Looks up a view column by its header name and reads the cell. It throws if no column has
	 * that name.
	 */
	private Object getCellAt(int row, String columnName) {
		for (int index = 0; index < legendsTable.getColumnCount(); index++) {
			if (legendsTable.getColumnName(index).equals(columnName)) {
				return legendsTable.getValueAt(row, index);
			}
		}
		throw new IllegalArgumentException("Column not found: " + columnName);
	}

	/**
	 * Tints the swatch image with the key's color. A new icon is made on each render.
	 */
	private void addColorIcon(JLabel label, String code) {
		Color color = colorsMap.get(code);
		ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), color));
		label.setIcon(colorIcon);
	}

	/**
	 * Builds the device-report dataset without interpolation. A series is hidden only when a
	 * matching top-N row is unchecked; a series with no matching row, or whose matching row is not
	 * top N, is shown. Each series is keyed in the dataset by its description, the interface name
	 * or else the index, which is what colorsMap uses for device reports.
	 */
	private TimeTableXYDataset createDataset(ClientServices services, List<LanReportDto> reportDtos, String direction, List<LanReportRowBean> rows) {
		checkNull(services);
		checkNull(reportDtos);
		checkEmptyString(direction);
		checkNull(rows);

		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
		for (LanReportDto dto : reportDtos) {
			String id = LanUtils.createIdentifier(historicalDeviceInfoService, dto);

			boolean isDisplayed = true;
			for (LanReportRowBean bean : rows) {
				if (bean.getIdentifier().equals(id)) {
					// The loop stops only at a top-N match, so a non-top-N row with the same
					// identifier does not end the search.
					if (bean.isTopN()) {
						isDisplayed = bean.isDisplayed();
						break;
					}
				}
			}

			if (isDisplayed) {
				String interfaceName = dto.getInterfaceName();
				String interfaceIndex = dto.getInterfaceIndex();
				String description = interfaceName.isEmpty() ? interfaceIndex : interfaceName;
				TimeSeries timeSeries = new TimeSeries(interfaceIndex);
				timeSeries.setDescription(description);
				if (direction.equals("Inbound")) {
					addToTimeSeries(timeSeries, dto.getDataIn());
				} else if (direction.equals("Outbound")) {
					addToTimeSeries(timeSeries, dto.getDataOut());
				} else {
					throw new IllegalArgumentException("Invalid direction: " + direction);
				}
				timeSeriesCollection.addSeries(timeSeries);
			}
		}

		TimeTableXYDataset dataset = new TimeTableXYDataset();
		List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
		for (TimeSeries t : timeSeriesList) {
			for (int index = 0; index < t.getItemCount(); index++) {
				TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
				dataset.add(t.getTimePeriod(index), dataItem.getValue().doubleValue(), t.getDescription());
			}
		}
		return dataset;
	}

	/**
	 * addOrUpdate means a second value at the same millisecond replaces the first instead of
	 * throwing.
	 */
	private void addToTimeSeries(TimeSeries timeSeries, List<LanReportDatum> datas) {
		for (LanReportDatum datum : datas) {
			timeSeries.addOrUpdate(new FixedMillisecond(datum.getDate()), datum.getValue());
		}
	}

	/**
	 * Sets the y-axis title from the report type; any other type throws.
	 */
	private String getYAxisLabel() {
		LanReportType reportType = ((LanReport) report).getReportType();
		switch (reportType) {
		case BANDWIDTH:
			return "Bit Rate";
		case DROPS:
			return "Number of Packets";
		default:
			throw new IllegalArgumentException("Unsupported report type: " + reportType);
		}
	}

	/**
	 * When dataset is null it is built here from reportDtos and rows. The chart is a stacked area
	 * chart with no legend and with tooltips, with the total drawn as a separate line dataset. The
	 * date axis is fixed to the report's start and end. The default popup menu is replaced with
	 * reset zoom, save and help items.
	 */
	private ChartPanel createChart(List<LanReportDto> reportDtos, LanReportDto totalDto, String direction, TimeTableXYDataset dataset) {
		checkNull(reportDtos);
		checkNull(totalDto);
		checkEmptyString(direction);
		if (dataset == null) {
			dataset = createDataset(services, reportDtos, direction, rows);
		}

		JFreeChart chart = ChartFactory.createStackedXYAreaChart("", "Date", getYAxisLabel(), dataset, PlotOrientation.VERTICAL, false, true, false);

		ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
		DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
		dateAxis.setDateFormatOverride(chartFormatter);

		XYPlot plot = chart.getXYPlot();

		// The total line is added only when the checkbox is ticked and the stacked dataset has at
		// least one series.
		if (showTotalCheck.isSelected() && plot.getSeriesCount() > 0) {
			plot.setDataset(1, createTotalDataset(totalDto, direction));
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
			plot.setRenderer(1, renderer);
			// A 2-pixel dashed black line, drawn 10 units on and 6 off.
			renderer.setSeriesStroke(0, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 10.0f, 6.0f }, 0.0f));
			renderer.setSeriesPaint(0, Color.BLACK);
			renderer.setSeriesVisible(0, true);
		}

		// specify custom axis range values
		setupRangeAxis((NumberAxis) plot.getRangeAxis());
		plot.setDomainAxis(dateAxis);
		plot.getDomainAxis().setLowerMargin(0.0);
		plot.getDomainAxis().setUpperMargin(0.0);

		// The x range is the report's requested period, not the extent of the data.
		plot.getDomainAxis().setRange(new Range(report.getStartDate().getTime(), report.getEndDate().getTime()));

		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.black);
		plot.setRangeGridlinesVisible(true);

		// With no series, the date axis and the gridlines are removed, so only the no-data message
		// is drawn.
		if(plot.getSeriesCount() == 0) {
			plot.setDomainAxis(null);
			plot.setRangeGridlinesVisible(false);
		}
		
		String msg = "There is no data to display for the given time period:\n";
		msg += reportHeader.getTimeRange();
		// set a font for no data message
		plot.setNoDataMessage(msg);
		plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

		// Maps each series key in the stacked dataset to its index. The keys are descriptions,
		// which is how colorsMap keys are built.
		final Map<String, Integer> indices = new HashMap<String, Integer>();
		for (int i = 0; i < plot.getSeriesCount(); i++) {
			indices.put(plot.getDataset().getSeriesKey(i).toString(), i);
		}

		// extract all keys(interface name) from treemap
		Object[] names = colorsMap.keySet().toArray();

		// Series whose key is not in colorsMap keep the renderer's default paint.
		for (int index = 0; index < colorsMap.size(); index++) {
			if (indices.get(names[index]) != null) {
				plot.getRenderer().setSeriesPaint(indices.get(names[index]), colorsMap.get(names[index]));
			}
		}
		plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());

		final ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(300, 300));
		JFreeChartUtils.manageScaling(chartPanel);

		final JPopupMenu popupMenu = new JPopupMenu();
		chartPanel.setPopupMenu(popupMenu);

		final JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
		resetZoomMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reset zoom ends as a call to restoreAutoBounds on the Swing event thread,
				// reached by way of the shared executor.
				ThreadManagement.getSharedExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								chartPanel.restoreAutoBounds();
							}
						});
					}
				});
			}
		});

		chartPanel.getPopupMenu().add(resetZoomMenuItem);

		chartPanel.getPopupMenu().add(ChartUtils.createSaveChartMenuItem(services, chartsPanel, chartPanel.getChart()));

		JMenuItem helpMenuItem = new JMenuItem("Help");
		helpMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SdfHelpUtil.getInstance().showHelp("");
			}
		});
		chartPanel.getPopupMenu().add(helpMenuItem);

		return chartPanel;
	}

	/**
	 * Offers only powers of ten from 1 to 1e18 as tick sizes, so ticks never fall on multiples of
	 * 2 or 5. Each unit formats its labels through CustomTickUnit.
	 */
	private void setupRangeAxis(NumberAxis rangeAxis) {
		TickUnits standardUnits = new TickUnits();
		standardUnits.add(new CustomTickUnit(1.0));
		standardUnits.add(new CustomTickUnit(10.0));
		standardUnits.add(new CustomTickUnit(100.0));
		standardUnits.add(new CustomTickUnit(1000.0));
		standardUnits.add(new CustomTickUnit(10000.0));
		standardUnits.add(new CustomTickUnit(100000.0));
		standardUnits.add(new CustomTickUnit(1000000.0));
		standardUnits.add(new CustomTickUnit(10000000.0));
		standardUnits.add(new CustomTickUnit(100000000.0));
		standardUnits.add(new CustomTickUnit(1000000000.0));
		standardUnits.add(new CustomTickUnit(10000000000.0));
		standardUnits.add(new CustomTickUnit(100000000000.0));
		standardUnits.add(new CustomTickUnit(1000000000000.0));
		standardUnits.add(new CustomTickUnit(10000000000000.0));
		standardUnits.add(new CustomTickUnit(100000000000000.0));
		standardUnits.add(new CustomTickUnit(1000000000000000.0));
		standardUnits.add(new CustomTickUnit(1e16));
		standardUnits.add(new CustomTickUnit(1e17));
		standardUnits.add(new CustomTickUnit(1e18));
		rangeAxis.setStandardTickUnits(standardUnits);
	}

	/**
	 * Reads the report type on each call. Bandwidth ticks use the bit-rate formatter; any other
	 * type keeps the default number text.
	 */
	class CustomTickUnit extends NumberTickUnit {
		public CustomTickUnit(double size) {
			super(size);
		}

		@Override
		public String valueToString(double value) {
			switch(((LanReport) report).getReportType()) {
			case BANDWIDTH:
				// return custom string for bandwidth data
				return BIT_RATE_FORMATTER.getDisplayString(value, Locale.getDefault());
			default:
				return super.valueToString(value);
			}
		}
	}

	/**
	 * Gives the first ten rows, which are the top N after sorting, palette colors in order, capped
	 * by the palette size. The key follows the renderer and dataset naming. For example, a system
	 * row for device D with an empty name and index 3 becomes "D - 3".
	 */
	private void populateColorsMap(List<LanReportRowBean> beans) {
		colorsMap.clear();
		List<Color> colors = ColorUtils.getColors();
		for (int index = 0; index < 10 && index < beans.size() && index < colors.size(); index++) {
			String interfaceName = beans.get(index).getInterfaceName();
			if (interfaceName.isEmpty()) {
				interfaceName = String.valueOf(beans.get(index).getInterfaceIndex());
			}
			LanReportGroupNames groupName = ((LanReport) report).getGroupName();
			String key;
			if (groupName == LanReportGroupNames.SYSTEM) {
				key = beans.get(index).getDeviceName() + " - " + interfaceName;
			} else {
				key = interfaceName;
			}
			
			colorsMap.put(key, colors.get(index));
		}
	}

	/**
	 * Bandwidth tooltips show the series key and a bit rate. Drops and any other type show only
	 * the formatted number.
	 */
	protected class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {
		@Override
		public String generateToolTip(XYDataset dataset, int series, int item) {
			checkNull(dataset);
			Number value = dataset.getY(series, item);
			switch (((LanReport) report).getReportType()) {
			case BANDWIDTH:
				return dataset.getSeriesKey(series) + ": " + BIT_RATE_FORMATTER.getDisplayString(value, Locale.getDefault());
			case DROPS:
			default:
				return NUMBER_FORMATTER.getDisplayString(value, Locale.getDefault());
			}
		}
	}

	/**
	 * Returns rows as they stand: from the last event, or from the table model after an edit.
	 */
	public ImmutableList<LanReportRowBean> getLanReportRowBeans() {
		return CollectionUtils.toImmutableList(rows);
	}

	/**
	 * A single checkbox instance is reused for every cell. Rows that are not top N get a blank
	 * styled label instead, so only top-N rows can be seen toggling. A row that matches no bean
	 * still gets the checkbox.
	 */
	private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
		public CheckBoxRenderer() {
			setHorizontalAlignment(JLabel.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			// A null value shows as unchecked; a value that is not a Boolean would throw
			// ClassCastException.
			setSelected((value != null && ((Boolean) value).booleanValue()));
			if(table.getModel() instanceof LanReportDeviceTableModel) {
				LanReportDeviceTableModel model = (LanReportDeviceTableModel) table.getModel();
				// getColumnIndex throws IllegalArgumentException when no column has that header.
				int columnIndex = table.getTableHeader().getColumnModel().getColumnIndex("Interface Name");
				for (LanReportRowBean bean : model.getRows()) {
					// Device rows are matched by interface name, and the first bean with an equal
					// name decides.
					if(bean.getInterfaceName().equals(table.getValueAt(row, columnIndex))) {
						if (bean.isTopN()) {
							return this;
						}
						JLabel label = new JLabel();
						setLabelStyle(label, table, isSelected);
						return label;
					}
				}
			} else if(table.getModel() instanceof LanReportSystemTableModel) {
				LanReportSystemTableModel model = (LanReportSystemTableModel) table.getModel();
				int ifColumnIndex = table.getTableHeader().getColumnModel().getColumnIndex("Interface Name");
				int deviceColumnIndex = table.getTableHeader().getColumnModel().getColumnIndex("Device Name");
				// System rows are matched on "device - interface" against each bean's identifier.
				String id = table.getValueAt(row, deviceColumnIndex).toString();
				id += " - " + table.getValueAt(row, ifColumnIndex).toString();
				for (LanReportRowBean bean : model.getRows()) {
					if(bean.getIdentifier().equals(id)) {
						if (bean.isTopN()) {
							return this;
						}
						JLabel label = new JLabel();
						setLabelStyle(label, table, isSelected);
						return label;
					}
				}
			} else {
				throw new IllegalArgumentException("Wrong table model: " + table.getModel());
			}
			return this;
		}
	}

	/**
	 * Internal class which is notified upon table model changes.
	 */
	private class TableModelListenerImpl implements TableModelListener {

		/**
		 * Runs on any change to the installed model, such as a checkbox toggle. Device reports
		 * leave dataset null so createChart rebuilds it from the new rows; system reports rebuild
		 * it here first. The cast relies on the report's group name matching the type of the
		 * installed model.
		 */
		@Override
		public void tableChanged(TableModelEvent event) {
			LanReport lanReport = (LanReport) report;
			LanReportGroupNames groupName = lanReport.getGroupName();

			if(groupName.equals(LanReportGroupNames.DEVICE)) {
				rows = ((LanReportDeviceTableModel) legendsTable.getModel()).getRows();
			} else {
				rows = ((LanReportSystemTableModel) legendsTable.getModel()).getRows();
				dataset = createSystemLanDataset(topNDatas, selectedDirection);
			}

			createPanels();
			invalidate();
			validate();
		}
	}

	/**
	 * Null params are replaced with a new LanReportParams before the header controls are filled.
	 */
	public void setReportParams(BaseLanReportParams params) {
		if (params == null) {
			params = new LanReportParams();
		}
		reportHeader.setComponents((ReportParams) params);
	}

	public LanReportParams getReportParams() {
		return reportHeader.getReportParams();
	}

	/**
	 * Returns null when the combo holds a String entry or anything other than a
	 * HistoricalDeviceInfo2.
	 */
	public DeviceSerial getSelectedDeviceSerial() {
		Object o = reportHeader.getDeviceCombo().getSelectedItem();
		if (o instanceof String) {
			return null;
		} else if (o instanceof HistoricalDeviceInfo2) {
			return ((HistoricalDeviceInfo2) o).getDeviceSerial();
		} else {
			return null;
		}
	}

	public void clickExecuteButton() {
		reportHeader.clickExecuteButton();
	}
}
