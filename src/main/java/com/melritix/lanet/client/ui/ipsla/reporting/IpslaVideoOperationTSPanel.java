/*
 * A Swing panel for the IP SLA video operation time-series report, with a header of report
 * settings, three stacked line charts (latency, jitter, loss) and a checkbox table that acts as
 * the chart legend. The execute action fetches a result and hands it back through displayReport on
 * the Swing thread. That method keeps at most ten items, draws each as one coloured series in
 * every chart and loads the same items into the table. The item's series name is the shared key:
 * it links table rows, series indices, colours and the checkbox toggles. getReport and loadFields
 * carry settings between the widgets and the report object in each direction.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.swing.JidePopupMenu;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.reporting.data.IpslaReportDataRow;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.client.ui.reporting.LiveActionChartTheme;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaChartByFilter;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.charts.JFreeChartUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * A video operation time series report.
 */
public class IpslaVideoOperationTSPanel extends
		IpslaTableReportPanel<IpslaVideoOperationTSReport, IpslaReportSelection, IpslaTimeSeriesResult> {

	/**
	 * Created only by the two-argument constructor through initExecuteAction, so setParent and
	 * doExecuteReport need that constructor to have run.
	 */
	private IpslaExecuteReportAction executeReportAction;

	private JPanel legendPanel;
	/**
	 * Holds the items currently drawn in the charts; a row index in the model matches the item's
	 * position in the list passed to insertDataIntoCharts.
	 */
	private IpslaVideoOperationTSTableModel videoTableModel;
	private JScrollPane legendScrollPane;

	private IpslaReportHeaderPanel headerPanel;

	private JComboBox comboDevices;
	private JButton openFilterDeviceDialogButton;
	private JComboBox comboChartBy;

	private JPanel panelCharts;

	private ChartPanel latencyPanel;
	private ChartPanel jitterPanel;
	private ChartPanel lossPanel;

	private IpslaThresholdHeaderComponent thresholdHeaderComponent;

	/**
	 * Maps a series name from createSeriesName to the colour it was drawn with, so the ID column
	 * swatch and the print rows match the chart lines; entries are added or overwritten by name on
	 * each chart load.
	 */
	private Map<String, Color> seriesToColorMap = new HashMap<String, Color>();
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Earliest and latest point dates across all three charts from the last chart load; both null
	 * before any data, which disables Reset Zoom.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Date range of the last displayed result; getResult returns null while either is null.
	 */
	private Date resultStartDate;
	private Date resultEndDate;
	
	/**
	 * Assigned by createTable; the constructor's local JTable refers to the same object.
	 */
	SortableTable table;

	/**
	 * Order matters: the one-argument constructor must build the widgets before they are filled,
	 * the threshold component must exist before initExecuteAction registers the action with it,
	 * and both combos must be filled before loadFields selects saved values in them.
	 */
	public IpslaVideoOperationTSPanel(ClientServices services, IpslaVideoOperationTSReport report) {
		this(services);
		setServices(services);
		setReport(report);
		videoTableModel.setServices(services);

		headerPanel.init(report);

		thresholdHeaderComponent.setSettings(report.getThresholdSettings());

		initExecuteAction();
		initDevices(report);
		initChartBy(report);
		initTableColumns();

		loadFields();
	}

	/**
	 * Builds only the layout and widgets; the charts and table stay hidden until the first result
	 * arrives. The row constraints keep the header at its natural height and let the chart and
	 * table rows take the spare height.
	 */
	public IpslaVideoOperationTSPanel(ClientServices services) {
		ValidationUtils.checkNull(services);

		setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow][grow,fill]"));
		setBackground(Color.WHITE);

		headerPanel = new IpslaReportHeaderPanel(IpslaReportType.VIDEO_OPERATION_TIME_SERIES.getDisplayName(), services);
		thresholdHeaderComponent = new IpslaThresholdHeaderComponent();
		headerPanel.add(thresholdHeaderComponent.getThresholdPane(), "cell 0 4, w 525");
		add(headerPanel, "flowx,cell 0 0");

		// setCollapsed can be vetoed by a listener; a veto only leaves the pane expanded, so it is
		// logged, not rethrown.
		try {
			thresholdHeaderComponent.getThresholdPane().setCollapsed(true);			
		} catch(PropertyVetoException e) {
			LOGGER.warn("Unable to collapse pane.", e);
		}

		comboDevices = new JComboBox();
		comboDevices.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
		// Temporary renderer; initDevices replaces it once at least one viewable device exists.
		comboDevices.setRenderer(new DeviceInfoComboRenderer());
		
		JPanel comboPanel = new JPanel();
		headerPanel.add(comboPanel, "cell 0 3, grow");
		comboPanel.setLayout(new MigLayout("", "[][148.00px]", "[]"));
		
		comboPanel.add(comboDevices, "cell 0 0, w 300");

		openFilterDeviceDialogButton = new JButton("...");
		openFilterDeviceDialogButton.setOpaque(false);
		comboPanel.add(openFilterDeviceDialogButton, "cell 0 0");
		
		comboChartBy = new JComboBox();
		comboChartBy.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
		comboPanel.add(comboChartBy, "cell 1 0 2 1,growx");
		add(headerPanel, "flowx,cell 0 0");

		panelCharts = new JPanel();
		panelCharts.setBackground(Color.WHITE);
		add(panelCharts, "cell 0 1,grow");
		panelCharts.setLayout(new MigLayout("", "[grow,fill]", "[]"));

		latencyPanel = createChart("Latency", "ms");
		latencyPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		panelCharts.add(latencyPanel, "cell 0 0, grow");
		
		jitterPanel = createChart("Jitter", "ms");
		jitterPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		panelCharts.add(jitterPanel, "cell 0 1, grow");
		
		lossPanel = createChart("Loss", "packets");
		lossPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		panelCharts.add(lossPanel, "cell 0 2, grow");

		legendPanel = new JPanel();
		legendPanel.setBackground(Color.WHITE);
		legendPanel.setPreferredSize(new Dimension(0, 300));
		add(legendPanel, "cell 0 2,growx");
		legendPanel.setLayout(new MigLayout("", "[grow,fill]", "[74.00,grow,fill][]"));

		legendScrollPane = new JScrollPane();
		legendPanel.add(legendScrollPane, "cell 0 0,grow");

		videoTableModel = new IpslaVideoOperationTSTableModel();
		// createTable also stores the table in the field and installs the checkbox and
		// colour-swatch renderers on columns 0 and 1.
		JTable table = createTable(videoTableModel);
		table.setFillsViewportHeight(true);
		legendScrollPane.setViewportView(table);

		panelCharts.setVisible(false);
		legendPanel.setVisible(false);
	}

	/**
	 * The anonymous action overrides displayReport and defers all work to the Swing event thread
	 * with invokeLater, because it updates charts, table and header from a result that may arrive
	 * on another thread. Result types other than IpslaTimeSeriesResult are ignored.
	 */
	private void initExecuteAction() {
		executeReportAction = new IpslaExecuteReportAction(getServices(), this) {
			@Override
			public void displayReport(final IpslaReportResult result) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (result instanceof IpslaTimeSeriesResult) {
							resultStartDate = result.getStartDate();
							resultEndDate = result.getEndDate();
							headerPanel.showDateRange(result.getStartDate(), result.getEndDate());
							// Each getReport call first copies the header, device, threshold and
							// chart-by widgets into the report, so these dates are written after
							// that sync.
							getReport().setStartDate(result.getStartDate());
							getReport().setEndDate(result.getEndDate());
							IpslaTimeSeriesResult testResult = (IpslaTimeSeriesResult)result;
							setResult(testResult);
							List<IpslaTimeSeriesItem> items = testResult.getItems();
							// No items: all three charts are emptied and their tick labels hidden,
							// so an empty axis shows no stale dates or values.
							if (items.isEmpty()) {
								clearChart(lossPanel);
								setTickLabelsVisible(lossPanel, false);
								clearChart(jitterPanel);
								setTickLabelsVisible(jitterPanel, false);
								clearChart(latencyPanel);
								setTickLabelsVisible(latencyPanel, false);
								videoTableModel.clear();
							} else if (items.size() > 10) {
								Collections.sort(items, new ItemSorter(getReport().getChartByFilter()));
								// subList is a view of the sorted list, and the charts and table
								// model both receive this same view.
								List<IpslaTimeSeriesItem> subList = items.subList(0, 10);
								insertDataIntoCharts(subList);
								videoTableModel.setItems(subList);
							} else {
								insertDataIntoCharts(items);
								videoTableModel.setItems(items);
							}
							panelCharts.revalidate();
							panelCharts.setVisible(true);
							legendPanel.setVisible(true);
							legendScrollPane.repaint();
							getTable().repaint();
							
							// Matching table sort for the top-10 filters; other filters leave the
							// table order unchanged.
							switch (getReport().getChartByFilter()) {
							case TOP_10_PASS:
								sortTable(IpslaReportSortOrder.PASSING);
								break;
							case TOP_10_WARNING:								
								sortTable(IpslaReportSortOrder.WARNING);
								break;
							case TOP_10_ERROR:								
								sortTable(IpslaReportSortOrder.ERRORS);
								break;
							default:
								break;								
							}
						}
					}
				});
			}
		};
		thresholdHeaderComponent.setExecuteAction(executeReportAction);
	}

	/**
	 * Removes every series from the chart's dataset; the renderer's per-index stroke and paint
	 * settings stay in place.
	 */
	private void clearChart(ChartPanel chartPanel) {
		XYPlot plot = chartPanel.getChart().getXYPlot();
		TimeSeriesCollection dataset = (TimeSeriesCollection)plot.getDataset();
		dataset.removeAllSeries();
	}
	
	private void setTickLabelsVisible(ChartPanel chartPanel, boolean isVisible) {
		XYPlot plot = chartPanel.getChart().getXYPlot();
		plot.getRangeAxis().setTickLabelsVisible(isVisible);
		plot.getDomainAxis().setTickLabelsVisible(isVisible);
	}

	/**
	 * Rebuilds all three charts from scratch: datasets are cleared, tick labels shown, and the
	 * shared date bounds reset before the items are walked. Item i gets series index i, the
	 * standard stroke and colour COLORS[i] in each chart. Callers pass at most ten items, so i
	 * runs from 0 to 9 at most. Each point also widens the shared start and end dates. Those dates
	 * then fix every date axis to the same range, so the three charts line up in time.
	 */
	private void insertDataIntoCharts(List<IpslaTimeSeriesItem> items) {
		XYPlot lossPlot = lossPanel.getChart().getXYPlot();
		TimeSeriesCollection lossDataset = (TimeSeriesCollection)lossPlot.getDataset();
		lossDataset.removeAllSeries();
		setTickLabelsVisible(lossPanel, true);
		
		XYPlot jitterPlot = jitterPanel.getChart().getXYPlot();
		TimeSeriesCollection jitterDataset = (TimeSeriesCollection)jitterPlot.getDataset();
		jitterDataset.removeAllSeries();
		setTickLabelsVisible(jitterPanel, true);
		
		XYPlot latencyPlot = latencyPanel.getChart().getXYPlot();
		TimeSeriesCollection latencyDataset = (TimeSeriesCollection)latencyPlot.getDataset();
		latencyDataset.removeAllSeries();
		setTickLabelsVisible(latencyPanel, true);
		
		startDate = null;
		endDate = null;

		for (int i = 0; i < items.size(); i ++) {
			XYItemRenderer renderer = lossPlot.getRenderer();
			renderer.setSeriesStroke(i, ReportViewConstants.CHART_LINE_STROKE);

			renderer = jitterPlot.getRenderer();
			renderer.setSeriesStroke(i, ReportViewConstants.CHART_LINE_STROKE);
			
			renderer = latencyPlot.getRenderer();
			renderer.setSeriesStroke(i, ReportViewConstants.CHART_LINE_STROKE);

			IpslaTimeSeriesItem item = items.get(i);
			String seriesName = createSeriesName(item);
			// The colour is chosen by position in the list, so after a re-sort the same device can
			// receive a different colour.
			Color color = ReportViewConstants.COLORS[i];
			seriesToColorMap.put(seriesName, color);

			// Loss, jitter and latency points share one series name, so toggling a row's checkbox
			// can find the matching series in all three charts by name.
			for (IpslaTimeSeriesPoint point : item.getLossSDTimeSeries()) {
				insertDataPoint(seriesName, lossDataset, point);
				startDate = getStartDate(startDate, point.getDate());
				endDate = getEndDate(endDate, point.getDate());
			}
			lossPlot.getRenderer().setSeriesPaint(i, color);

			for (IpslaTimeSeriesPoint point : item.getJitterSDTimeSeries()) {
				insertDataPoint(seriesName, jitterDataset, point);
				startDate = getStartDate(startDate, point.getDate());
				endDate = getEndDate(endDate, point.getDate());
			}
			jitterPlot.getRenderer().setSeriesPaint(i, color);
			
			for (IpslaTimeSeriesPoint point : item.getLatencySDTimeSeries()) {
				insertDataPoint(seriesName, latencyDataset, point);
				startDate = getStartDate(startDate, point.getDate());
				endDate = getEndDate(endDate, point.getDate());
			}
			latencyPlot.getRenderer().setSeriesPaint(i, color);
		}

		// Update axis to reflect first & last dates.
		if (startDate != null && endDate != null) {
			DateAxis lossDateAxis = (DateAxis)lossPlot.getDomainAxis();
			lossDateAxis.setRange(startDate, endDate);
			DateAxis jitterDateAxis = (DateAxis)jitterPlot.getDomainAxis();
			jitterDateAxis.setRange(startDate, endDate);
			DateAxis latencyDateAxis = (DateAxis)latencyPlot.getDomainAxis();
			latencyDateAxis.setRange(startDate, endDate);
		}
	}

	/**
	 * Running minimum with null as "nothing seen yet". For points at 10:00, 09:00 and 11:00 it
	 * returns 10:00, then 09:00, then keeps 09:00. Equal times keep the current value.
	 */
	private Date getStartDate(Date currentStart, Date newStart) {
		if (currentStart == null || currentStart.getTime() > newStart.getTime()) {
			return newStart;
		}
		return currentStart;
	}

	/**
	 * Running maximum with the same null rule; the same three points give 10:00, 10:00, 11:00.
	 */
	private Date getEndDate(Date currentEnd, Date newEnd) {
		if (currentEnd == null || currentEnd.getTime() < newEnd.getTime()) {
			return newEnd;
		}
		return currentEnd;
	}

	/**
	 * Creates the named series on first use, so items that produce the same name share a series.
	 * The date becomes a millisecond period; JFreeChart's TimeSeries.add rejects a second value
	 * for a period already in the series. Error points are plotted as 0.0, so a failed measurement
	 * shows as a drop to zero.
	 */
	private void insertDataPoint(String seriesName, TimeSeriesCollection dataset, IpslaTimeSeriesPoint point) {
		FixedMillisecond day = new FixedMillisecond(point.getDate());
		TimeSeries timeSeries = dataset.getSeries(seriesName);
		if (timeSeries == null) {
			timeSeries = new TimeSeries(seriesName);
			dataset.addSeries(timeSeries);
		}
		if (point.isError()) {
			timeSeries.add(day, 0.0);
		} else {
			timeSeries.add(day, point.getValue());
		}
	}

	/**
	 * Groups nine consecutive model columns under three headers, starting at LATENCY_MIN_COLUMN:
	 * the first three under Latency, the next three under Jitter, the last three under Loss. The
	 * cast requires the superclass's createTable to install a NestedTableHeader.
	 */
	private void initTableColumns() {
		TableColumnModel columnModel = getTable().getColumnModel();
		columnModel.getColumn(0).setMaxWidth(25); // Checkbox column should be kept small.

		int firstColumn = IpslaVideoOperationTSTableModel.LATENCY_MIN_COLUMN;
		NestedTableHeader header = (NestedTableHeader)getTable().getTableHeader();
		TableColumnGroup latencyGroup = new TableColumnGroup("Latency (ms)");
		latencyGroup.add(columnModel.getColumn(firstColumn));
		latencyGroup.add(columnModel.getColumn(firstColumn + 1));
		latencyGroup.add(columnModel.getColumn(firstColumn + 2));
		TableColumnGroup jitterGroup = new TableColumnGroup("Jitter (ms)");
		jitterGroup.add(columnModel.getColumn(firstColumn + 3));
		jitterGroup.add(columnModel.getColumn(firstColumn + 4));
		jitterGroup.add(columnModel.getColumn(firstColumn + 5));
		TableColumnGroup lossGroup = new TableColumnGroup("Loss (packets)");
		lossGroup.add(columnModel.getColumn(firstColumn + 6));
		lossGroup.add(columnModel.getColumn(firstColumn + 7));
		lossGroup.add(columnModel.getColumn(firstColumn + 8));
		header.addColumnGroup(latencyGroup);
		header.addColumnGroup(jitterGroup);
		header.addColumnGroup(lossGroup);
	}

	/**
	 * Each chart gets its own empty TimeSeriesCollection, which insertDataIntoCharts and
	 * clearChart later cast back and refill. The value axis is not forced to include zero, so
	 * small variations fill the height. Lines are drawn without point shapes, and the chart legend
	 * is turned off because the table serves as the legend.
	 */
	private ChartPanel createChart(String title, String yAxisTitle) {
		final ZoomableDateAxis timeAxis = new ZoomableDateAxis("");
		NumberAxis valueAxis = new NumberAxis(yAxisTitle);
		valueAxis.setNumberFormatOverride(ReportViewConstants.FLOAT_FORMAT);
		valueAxis.setAutoRangeIncludesZero(false);

		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
		final XYPlot plot = new XYPlot(timeSeriesCollection, timeAxis, valueAxis, null);

		final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		plot.setRenderer(renderer);

		// Tool tip shows the point's date and value.
		renderer.setBaseToolTipGenerator(new XYToolTipGenerator() {
			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				try {
					// The dataset's x value is epoch milliseconds; going through its string form
					// means a non-numeric x gives an empty tooltip instead of an exception.
					Double xValue = Double.valueOf(dataset.getX(series, item).toString());
					Date date = new Date(xValue.longValue());
					final Number value = dataset.getY(series, item);
					return ReportViewConstants.DATE_FORMAT.format(date) + " - " + ReportViewConstants.DECIMAL_FORMAT.format(value);
				} catch (NumberFormatException nfe) {
					return "";
				}
			}
		});

		final JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		final ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(300, 200));
		JFreeChartUtils.manageScaling(chartPanel);
		new LiveActionChartTheme().apply(chart);

		JidePopupMenu popupMenu = new JidePopupMenu();
		popupMenu.add(new AbstractAction(ReportViewConstants.RESET_ZOOM) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reset Zoom restores auto bounds, then pins the date axis back to the last loaded
				// data range; it does nothing before the first load.
				if (startDate != null && endDate != null) {
					chartPanel.restoreAutoBounds();
					timeAxis.setRange(startDate, endDate);
				}
			}
		});
		chartPanel.setPopupMenu(popupMenu);

		return chartPanel;
	}

	/**
	 * With no viewable devices, the threshold controls are disabled and the combo stays empty.
	 * Otherwise the "all devices" entry comes first, followed by each device. The entry whose
	 * serial equals the report's serial is preselected; if several match, the last one wins.
	 */
	private void initDevices(IpslaVideoOperationTSReport report) {
		ClientServices services = getServices();
		HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
		List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(getServices());

		if (devices.isEmpty()) {
			thresholdHeaderComponent.setComponentsEnabled(false);
		} else {
			comboDevices.addItem(HistoricalDeviceInfo2.ALL_DEVICE_INFO);
			HistoricalDeviceInfo2 selectedDeviceInfo = null;
			DeviceSerial serial = report.getSerial();
			for (HistoricalDeviceInfo2 deviceInfo : devices) {
				comboDevices.addItem(deviceInfo);
				if (serial != null && serial.equals(deviceInfo.getDeviceSerial())) {
					selectedDeviceInfo = deviceInfo;
				}
			}

			if (selectedDeviceInfo != null) {
				comboDevices.setSelectedItem(selectedDeviceInfo);
			}
			comboDevices.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(historicalDeviceInfoService, getServices().getClientPreferences()));
		}

		openFilterDeviceDialogButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Window window = SwingUtilities.getWindowAncestor(IpslaVideoOperationTSPanel.this);
				// The dialog owner is the enclosing Frame when there is one, otherwise null.
				Frame frame = window != null && window instanceof Frame ? (Frame)window : null;
				FilterDeviceDialog.showDialog(frame, true, comboDevices, getServices());
			}
		});
		openFilterDeviceDialogButton.setVisible(true);
	}

	/**
	 * Adds every filter in declaration order; getReport depends on this order because it maps the
	 * selected index back through IpslaChartByFilter.values().
	 */
	private void initChartBy(IpslaVideoOperationTSReport report) {
		for (IpslaChartByFilter filter : IpslaChartByFilter.values()) {
			comboChartBy.addItem(filter);
		}

		IpslaChartByFilter filter = report.getChartByFilter();
		if (filter != null) {
			comboChartBy.setSelectedItem(filter);
		}

		comboChartBy.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (value instanceof IpslaChartByFilter) {
					IpslaChartByFilter filter = (IpslaChartByFilter)value;
					setText(filter.getDisplayName());
				} else if (value != null) {
					setText(value.toString());
				}
				setBackground(isSelected ? list.getSelectionBackground() : Color.white);
				setForeground(isSelected ? list.getSelectionForeground() : Color.black);
				return this;
			}
		});
	}

	/**
	 * The table is also stored in the field so that view-to-model row mapping (getActualRowAt) is
	 * available to the renderers, the print bean and getResult.
	 */
	@Override
	public SortableTable createTable(TableModel tableModel) {
		table = super.createTable(tableModel);
		// Set up a default renderer for the first column that shows the boolean as a checkbox. Editor is added below.
		TableColumn checkboxColumn = table.getTableHeader().getColumnModel().getColumn(0);
		checkboxColumn.setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// A fresh checkbox is returned for each Boolean cell; any other value falls back
				// to the plain text renderer.
				if (value instanceof Boolean) {
					JCheckBox checkbox = new JCheckBox();
					checkbox.setSelected((Boolean)value);
					return checkbox;
				}
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		});

		JCheckBox checkbox = new JCheckBox();
		checkboxColumn.setCellEditor(new DefaultCellEditor(checkbox) {
			// Row of the cell being edited, in view coordinates; setSeriesVisible converts it to a
			// model row before looking up the item.
			private int editedRow = 0;
			private ItemListener checkboxListener = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					boolean isSelected = checkbox.isSelected();
					setSeriesVisible(lossPanel, isSelected);
					setSeriesVisible(jitterPanel, isSelected);
					setSeriesVisible(latencyPanel, isSelected);
				}
			};

			// Finds the edited row's series by name in one chart and shows or hides it. The name
			// lookup (not the row index) is needed because the table may be sorted differently
			// from the chart series order.
			private void setSeriesVisible(ChartPanel chartPanel, boolean isSelected) {
				int actualRow = getTable().getActualRowAt(editedRow);
				IpslaTimeSeriesItem item = videoTableModel.getItems().get(actualRow);
				String seriesName = createSeriesName(item);

				XYPlot plot = chartPanel.getChart().getXYPlot();
				int index = getSeriesIndexWithName(chartPanel, seriesName);
				if (index >= 0) {
					plot.getRenderer().setSeriesVisible(index, checkbox.isSelected());
				}
			}

			@Override
			public Component getTableCellEditorComponent(JTable innerTable, Object value, boolean isSelected, int row, int column) {
				// editedRow is set before super runs, because super loads the cell value into the
				// shared checkbox, which can fire the item listener for this row. The
				// listener-count check attaches the listener to the shared checkbox only once,
				// however many edits happen.
				this.editedRow = row;
				if (checkbox.getItemListeners().length == 0) {
					checkbox.addItemListener(checkboxListener);
				}
				return super.getTableCellEditorComponent(innerTable, value, isSelected, row, column);
			}
		});

		TableColumn idColumn = table.getTableHeader().getColumnModel().getColumn(1);
		idColumn.setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable innerTable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// The swatch colour comes from seriesToColorMap using the item's series name, so
				// the row shows the same colour as its chart lines. When no colour is mapped, the
				// component is returned without new text or icon.
				int actualRow = table.getActualRowAt(row);
				IpslaTimeSeriesItem item = videoTableModel.getItems().get(actualRow);
				Color color = seriesToColorMap.get(createSeriesName(item));

				if (color != null) {
					setText(value.toString());
					ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), color));
					setIcon(colorIcon);
					setBackground(isSelected ? table.getSelectionBackground() : Color.white);
					setForeground(isSelected ? table.getSelectionForeground() : Color.black);
				}
				return this;
			}
		});

		return table;
	}

	@Override
	public IpslaVideoOperationTSReport getReport() {
		ReportRange reportRange = headerPanel.getReportRange();
		IpslaVideoOperationTSReport report = super.getReport();
		report.setReportRange(reportRange);
		if (ReportRange.CUSTOM == reportRange) {
			report.setStartDate(headerPanel.getStartDate());
			report.setEndDate(headerPanel.getEndDate());
		}

		Object selectedDevice = comboDevices.getSelectedItem();
		if (selectedDevice instanceof HistoricalDeviceInfo2) {
			HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2)selectedDevice;
			if (!deviceInfo.equals(HistoricalDeviceInfo2.ALL_DEVICE_INFO)) {
				report.setSerial(deviceInfo.getDeviceSerial());
			} else {
				report.setSerial(null);
			}
		} else {
			report.setSerial(null);
		}
		report.setThresholdSettings(thresholdHeaderComponent.getThresholdSettings());
		IpslaChartByFilter filter = IpslaChartByFilter.values()[comboChartBy.getSelectedIndex()];
		report.setChartByFilter(filter);
		return report;
	}

	/**
	 * Needs executeReportAction, so it works only on panels built with the two-argument
	 * constructor.
	 */
	@Override
	public void setParent(Window parent) {
		super.setParent(parent);
		executeReportAction.setParent(parent);
	}

	@Override
	public void doExecuteReport(IpslaReportSelection selection) {
		thresholdHeaderComponent.setSettings(selection.getThresholdSettings());

		ReportRange reportRange = selection.getReportRange();
		headerPanel.highlightTimeButton(reportRange);

		if (ReportRange.CUSTOM == reportRange) {
			headerPanel.setDateRange(selection.getStartDate(), selection.getEndDate());
		}

		executeReportAction.actionPerformed(null);
		sortTable(selection.getSortOrder());
	}

	@Override
	public void close() {
		saveReportParams();
		resetCustomReportParams();
	}
	
	@Override
	public List<NFReportDataRow> getData() {
		return null;
	}
	
	@Override
	public JFreeChart getDataChart() {
		return null;
	}
	
	/**
	 * Column 0 (the checkbox) is left out of both the header names and the cell values. Only rows
	 * whose checkbox is ticked are printed, in the table's visible order, each with its chart
	 * colour. All three charts go into the bean in loss, jitter, latency order. Any exception,
	 * including a null checkbox value being unboxed, makes the method return null.
	 */
	@Override
	public ReportPrintBean getPrintReport()
	{
		if(videoTableModel == null)
			return null;
		
		try {
			int columnCount = videoTableModel.getColumnCount();
			List<String> colValues = new ArrayList<String>();
			
			for(int x = 1; x < columnCount; x++) {
				colValues.add(videoTableModel.getColumnName(x));
			}
			
			List<IpslaReportDataRow> reportTableData = new ArrayList<IpslaReportDataRow>();
			int rowCount = videoTableModel.getRowCount();
			
			for(int ri = 0; ri < rowCount; ri++) {
				int actualRow = table.getActualRowAt(ri);
				Boolean select = (Boolean)videoTableModel.getValueAt(actualRow, 0);
				
				if(select) {
					List<String> cellValues = new ArrayList<String>();
					
					for(int arrCnt = 1; arrCnt < videoTableModel.getColumnCount(); arrCnt++) {
						Object val = videoTableModel.getValueAt(actualRow, arrCnt);
						
						String cellValue = "";
						
						if(val == null) {
							cellValue = "";
						}
						else {
							cellValue = val.toString();
						}
						
						cellValues.add(cellValue);
					}
					
					IpslaTimeSeriesItem item = videoTableModel.getItems().get(actualRow);
					Color color = seriesToColorMap.get(createSeriesName(item));
	
					IpslaReportDataRow row = new IpslaReportDataRow(color, cellValues);
					reportTableData.add(row);
				}
			}
			
			IpslaThresholdSettings thresholdSettings = getReport().getThresholdSettings();
			List<JFreeChart> charts = new ArrayList<JFreeChart>();
			charts.add(lossPanel.getChart());
			charts.add(jitterPanel.getChart());
			charts.add(latencyPanel.getChart());
			
			ReportPrintBean bean = new ReportPrintBean(getReport(),charts, colValues, reportTableData, thresholdSettings);
			return bean;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Builds a result from the table's rows in their visible order, using the date range of the
	 * last displayed result.
	 */
	@Override
	public IpslaTimeSeriesResult getResult()
	{
		if(resultStartDate == null || resultEndDate == null)
			return null;
		
		IpslaTimeSeriesResult healthResult = new IpslaTimeSeriesResult(resultStartDate, resultEndDate);
		int rowCount = videoTableModel.getRowCount();
		
		for(int ri = 0; ri < rowCount; ri++) {
			healthResult.addItem(videoTableModel.getItem(table.getActualRowAt(ri)));
		}
		
		return healthResult;
	}

	/**
	 * Known device: "systemName - id"; otherwise "serial - type - id". For example, serial string
	 * S1, type T and id 7 give "S1 - T - 7". This name is the series key in each chart and the key
	 * of seriesToColorMap.
	 */
	private String createSeriesName(IpslaTimeSeriesItem item) {
		DeviceSerial serial = item.getSerial();
		if (getServices().getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
			HistoricalDeviceInfo2 deviceInfo = getServices().getHistoricalDeviceInfoService().getHistoricalDeviceInfo(serial);
			return deviceInfo.getDeviceSystemName() + " - " + item.getId();
		} else {
			return serial.getSerialString() + " - " + item.getType() + " - " + item.getId();
		}
	}

	/**
	 * Linear scan of the dataset's series keys; returns -1 when the name is not found, and callers
	 * then change nothing.
	 */
	private int getSeriesIndexWithName(ChartPanel chartPanel, String seriesName) {
		XYPlot plot = chartPanel.getChart().getXYPlot();
		TimeSeriesCollection dataset = (TimeSeriesCollection)plot.getDataset();
		for (int i = 0; i < plot.getSeriesCount(); i++) {
			if (seriesName.equals(dataset.getSeriesKey(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void loadFields() {
		IpslaReport report = super.getReport();
		if (report instanceof IpslaVideoOperationTSReport && report.getReportParams() != null) {
			IpslaReportParams params = report.getReportParams();
			ReportRange reportRange = params.getReportRange();
			headerPanel.highlightTimeButton(reportRange);
			if (ReportRange.CUSTOM == reportRange) {
				headerPanel.setDateRange(params.getStart(), params.getEnd());
			}
			thresholdHeaderComponent.setSettings(params.getThresholdSettings());

			for (int index = 0; index < comboDevices.getItemCount(); index++) {
				if (comboDevices.getItemAt(index) instanceof HistoricalDeviceInfo2) {
					HistoricalDeviceInfo2 info = (HistoricalDeviceInfo2)comboDevices.getItemAt(index);
					if (info.getDeviceSerial().equals(params.getDeviceSerial())) {
						comboDevices.setSelectedIndex(index);
						break;
					}
				}
			}

			if (params.getChartBy() != null) {
				comboChartBy.setSelectedItem(params.getChartBy());
			}
		}
	}

	@Override
	public void saveReportParams() {
		getReport().setReportParams(getCurrentReportParams());
	}

	@Override
	public IpslaReportParams getCurrentReportParams() {
		IpslaVideoOperationTSReport report = getReport();
		IpslaReportParams oldParams = super.getReportParams();

		if (oldParams == null) {
			return new IpslaReportParams(
					report.getReportType(), 
					report.getReportRange(), 
					report.getStartDate(), 
					report.getEndDate(), 
					report.getThresholdSettings(), 
					null,
					report.getSerial(), 
					null,
					null,
					report.getChartByFilter());

		} else {
			return new IpslaReportParams(
					report.getReportType(), 
					report.getReportRange(), 
					report.getStartDate(), 
					report.getEndDate(), 
					report.getThresholdSettings(), 
					oldParams.getSystemTestId(), 
					report.getSerial(), 
					oldParams.getIpslaInfoPair(), 
					oldParams.getIpslaProtocolType(),
					report.getChartByFilter());
		}
	}

	/**
	 * Orders items by the count that matches the filter, largest first. With pass counts 5 and 9,
	 * compare returns a positive number for (5, 9), so 9 sorts ahead. Other filters compare equal,
	 * so a stable sort keeps the original order.
	 */
	private class ItemSorter implements Comparator<IpslaTimeSeriesItem> {
		private IpslaChartByFilter filter;
		
		public ItemSorter(IpslaChartByFilter filter) {
			this.filter = filter;
		}

		@Override
		public int compare(IpslaTimeSeriesItem o1, IpslaTimeSeriesItem o2) {
			switch (filter) {
			case TOP_10_PASS:
				return Long.compare(o2.getPassCount(), o1.getPassCount());
			case TOP_10_WARNING:
				return Long.compare(o2.getWarningCount(), o1.getWarningCount());
			case TOP_10_ERROR:
				return Long.compare(o2.getErrorCount(), o1.getErrorCount());
			default:
				return 0;
			}
		}
	}
}
