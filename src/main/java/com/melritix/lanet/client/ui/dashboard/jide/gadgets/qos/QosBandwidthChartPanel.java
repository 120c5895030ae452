/*
 * Draws a bandwidth time-series chart for one or more device interfaces, with a table of
 * destination interfaces whose checkboxes hide or show each series. Subclasses supply the dataset,
 * the table rows and the stream hookup, and updateChartPanel runs createChart, createTableRows and
 * createTable in that order. addBandwidthDataset turns the stored chart DTOs into inbound and
 * outbound point lists keyed by device/interface pair, and datasetMap holds the direction on view.
 * The time window ends now and its length is the smallest per-device interval in intervalsMap,
 * which PollingIntervalChangeListener keeps current. seriesFilter holds hidden series names; it is
 * changed by checkbox clicks and rebuilt in WAN mode from the site's interfaces.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.QosChartDataControllerImpl;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.netflow.device.ExportToCSVAction;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.JFreeChart;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

/**
 * Base panel class for chart containing one or multiple device interfaces
 * in the same chart.
 */
@SuppressWarnings("Duplicates")
public abstract class QosBandwidthChartPanel extends QosChartPanel implements DataListener<QosChartDataEvent>
{
  /**
   * One minute of slack before startTime, so points slightly older than the window are kept when
   * lists are filled or trimmed.
   */
  private static final long MINUTES_IN_MILLIS = 60 * 1000;

  /**
   * Shared by CustomTableCellRenderer, which formats values after dividing them by 1000.
   */
  static final NumberDisplayFormatter FORMATTER = new NumberDisplayFormatter();

  protected final SdfConfigManager configManager;
  protected final ClientPreferences preferences;
  protected final TimeService timeService;

  protected final QosChartDataControllerImpl qosChartDataController;
  /**
   * Names of hidden series, as "host - interface", or the bare interface name when no host is
   * known; updateChart compares them with each TimeSeries description.
   */
  protected final Set<String> seriesFilter = new HashSet<>();
  protected final boolean isDestinationChart;
  private final boolean showLegend;

  /**
   * Points shown for each (device serial, interface name) pair; refilled from outboundDatasetMap
   * or inboundDatasetMap whenever the direction changes.
   */
  protected final Map<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> datasetMap;
  protected final Map<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> outboundDatasetMap;
  protected final Map<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> inboundDatasetMap;

  /**
   * Latest chart DTO per chart type; addBandwidthDataset reads only the OUT_INTERFACE and
   * IN_INTERFACE entries.
   */
  protected final Map<QosChartType, QosChartDto> qosChartDtos = new HashMap<>();
  protected final Map<String, Color> legendColorsMap = new HashMap<>();
  protected final List<Destination> destinationInterfaces = new ArrayList<>();
  /**
   * Per-device window length, stored as poll interval times 30; getMinimumInterval takes the
   * smallest, and setTimes subtracts it from the current time in milliseconds.
   */
  protected final Map<DeviceSerial, Long> intervalsMap = new HashMap<>();

  protected String selectedSite;
  protected long startTime;
  /**
   * When intervalsMap is empty this becomes Long.MAX_VALUE, so startTime lies far in the past and
   * no stored point is old enough to be dropped.
   */
  protected long minimumInterval;
  protected TimeTableXYDataset dataset;
  protected List<TimeSeries> timeSeriesList;
  /**
   * Double.MIN_VALUE is the smallest positive double, not a negative number; updateChart raises it
   * to the peak of the visible points and resets it after each chart is built.
   */
  protected double maxY = Double.MIN_VALUE;
  protected TimeSeriesCollection timeSeriesCollection;
  /**
   * Set through setWanOnly; when true, getEntityIdsForSelectedSite keeps only WAN-tagged
   * interfaces of the selected site.
   */
  protected boolean isWan;

  /**
   * Constructs a new <code>QosBandwidthChartPanel</code>.
   *
   * @param services
   * @param chartType
   * @param chartTitle
   * @param xAxisLabel
   * @param yAxisLabel
   * @param selectedDestination
   * @param isDestinationChart
   * @param showLegend
   */
  public QosBandwidthChartPanel(final ClientServices services, final QosChartType chartType, final String chartTitle, final String xAxisLabel,
                                final String yAxisLabel, final String selectedDestination, final boolean isDestinationChart, final boolean showLegend)
  {
    super(services, chartType, chartTitle, xAxisLabel, yAxisLabel);
    this.configManager = this.services.getSdfConfigManager();
    this.timeService = this.services.getTimeService();
    this.qosChartDataController = this.services.getQosChartDataController();
    this.selectedSite = selectedDestination;

    this.preferences = this.services.getClientPreferences();
    this.showLegend = showLegend;

    this.isDestinationChart = isDestinationChart;
    this.datasetMap = new HashMap<>();
    this.outboundDatasetMap = new HashMap<>();
    this.inboundDatasetMap = new HashMap<>();

    // The model receives this panel's destinationInterfaces list together with the
    // destination-chart flag; createTable later either replaces this model or reuses it.
    this.table.setModel(new QosDestinationTableModel(this.configManager, this.preferences, this.destinationInterfaces, this.isDestinationChart));
    // A row sorter is needed from the start because CustomCheckBoxCellRenderer converts view rows
    // through table.getRowSorter().
    this.table.setRowSorter(new TableRowSorter<TableModel>(this.table.getModel()));

    this.table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(final MouseEvent event)
      {
        final Point p = event.getPoint();
        final int col = QosBandwidthChartPanel.this.table.columnAtPoint(p);

        // Only clicks on the checkbox column toggle a series
        if (col != 0)
          return;

        final int row = QosBandwidthChartPanel.this.table.rowAtPoint(p);
        // row is a view index, and getSeriesName reads through the table, so it stays correct
        // while sorted. A checked box removes the series from the filter, showing it; an unchecked
        // box adds it, hiding it.
        final String seriesName = QosBandwidthChartPanel.this.getSeriesName(row);

        // the user clicked on a checkbox
        if ((Boolean) QosBandwidthChartPanel.this.table.getValueAt(row, QosBandwidthChartPanel.this.getColumnIndex("")))
          QosBandwidthChartPanel.this.seriesFilter.remove(seriesName);
        else
          QosBandwidthChartPanel.this.seriesFilter.add(seriesName);

        // Rebuilds the chart from the existing series with the new filter, without fetching data
        // again.
        QosBandwidthChartPanel.this.updateChart();
        QosBandwidthChartPanel.this.invalidate();
        QosBandwidthChartPanel.this.validate();
      }
    });

    // One action serves both the empty viewport area and the table rows.
    final DestinationGadgetAction action = new DestinationGadgetAction(this.services, this);
    this.scrollPane.getViewport().addMouseListener(action);
    this.table.addMouseListener(action);
  }

  /**
   * Returns the name of the first LABEL tag that the tag set yields for this interface, or an
   * empty string when it has no label tag.
   */
  protected String getInterfaceLabel(final DeviceSerial serial, final String interfaceName)
  {
    String label = "";
    final UserDefinedEntityProperties userDefinedEntityProperties = this.services.getUserDefinedEntityProperties();
    final Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(serial, interfaceName), EntityTag.EntityTagType.LABEL);
    if (!tags.isEmpty())
      label = tags.iterator().next().getName();
    return label;
  }

  /**
   * Adds data stream(s) to the existing polling session.
   */
  public abstract void addDataStreams();

  /**
   * Removes the data stream(s) from the polling session.
   */
  public abstract void removeDataStreams();

  /**
   * Checkbox renderer that takes the table's selection or normal colours; a null value shows as
   * unchecked, and the focus border comes from the look and feel.
   */
  private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, javax.swing.plaf.UIResource
  {
    private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public BooleanRenderer()
    {
      super();
      this.setHorizontalAlignment(SwingConstants.CENTER);
      this.setBorderPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object object, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
      if (isSelected)
      {
        this.setForeground(table.getSelectionForeground());
        super.setBackground(table.getSelectionBackground());
      }
      else
      {
        this.setForeground(table.getForeground());
        this.setBackground(table.getBackground());
      }
      this.setSelected((object != null && ((Boolean) object)));

      if (hasFocus)
        this.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
      else
        this.setBorder(noFocusBorder);

      return this;
    }
  }

  /**
   * Renders the checkbox column, with two exceptions: the "Total" row shows a blank cell, and a
   * null value shows an empty opaque label in the row's background colour.
   */
  private class CustomCheckBoxCellRenderer extends BooleanRenderer
  {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object object, final boolean isSelected, final boolean hasFocus,
                                                   final int row, final int column)
    {
      if (table.getModel() instanceof QosDestinationTableModel)
      {
        final QosDestinationTableModel model = (QosDestinationTableModel) table.getModel();
        // The view row is converted to a model row because the interface name is read from the
        // model, not the sorted view.
        final int rowModel = table.getRowSorter().convertRowIndexToModel(row);
        final Object o = model.getValueAt(rowModel, QosBandwidthChartPanel.this.getColumnIndex(QosDestinationTableModel.ColumnNames.INTERFACE_NAME.getDisplayName()));
        if (o != null && o.equals("Total"))
        {
          // Interface Name "Total" should not have a checkbox
          final JLabel label = (JLabel) new DefaultTableCellRenderer().getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
          label.setText("");
          return label;
        }
      }

      // Only non-null values get a real checkbox.
      if (object != null)
        return super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);

      // Cells without a value get an empty opaque label
      final JLabel jLabel = new JLabel();
      jLabel.setOpaque(true);
      if (isSelected)
        jLabel.setBackground(table.getSelectionBackground());
      else
        jLabel.setBackground(table.getBackground());

      return jLabel;
    }
  }

  /**
   * Installs a QosDestinationTableModel if the table still holds a DefaultTableModel, and
   * otherwise hands the existing model the current destination list. It then sets sorting,
   * renderers, the checkbox editor and the chart popup menu. It requires a column with an empty
   * header, since getColumnIndex("") returning -1 would make getColumn fail.
   */
  protected void createTable()
  {
    QosDestinationTableModel model;
    if (this.table.getModel() instanceof DefaultTableModel)
    {
      model = new QosDestinationTableModel(this.configManager, this.preferences, this.destinationInterfaces, this.isDestinationChart);
      this.table.setModel(model);
    }
    else
    {
      model = (QosDestinationTableModel) this.table.getModel();
      model.setDestinationInterfaces(this.destinationInterfaces);
    }
    // The table's time range matches the chart window, from startTime to startTime +
    // minimumInterval.
    model.setStartTime(this.startTime);
    model.setEndTime(this.startTime + this.minimumInterval);

    // A sorter is only installed when there are rows; otherwise the previous sorter stays.
    if (!this.destinationInterfaces.isEmpty())
    {
      final CustomTableRowSorter sorter = new CustomTableRowSorter(model);
      // Column 5 is toggled twice; under the DefaultRowSorter toggling rule the first toggle sorts
      // it ascending and the second descending, if CustomTableRowSorter keeps that rule.
      sorter.toggleSortOrder(5);
      sorter.toggleSortOrder(5);

      this.table.setRowSorter(sorter);
    }

    // The totals table gets one pair built from calculateTotalBandwidths; its columns 4 to 6 use
    // the same divide-by-1000 formatting as the bandwidth columns.
    this.totalsTable.setModel(new QosDestinationTotalsTableModel(this.calculateTotalBandwidths()));
    this.totalsTable.getColumnModel().getColumn(4).setCellRenderer(new CustomTableCellRenderer());
    this.totalsTable.getColumnModel().getColumn(5).setCellRenderer(new CustomTableCellRenderer());
    this.totalsTable.getColumnModel().getColumn(6).setCellRenderer(new CustomTableCellRenderer());

    // Add checkbox for column with empty name
    final TableColumn column = this.table.getColumnModel().getColumn(this.getColumnIndex(""));
    // Set cell size
    {
      // Keeps the checkbox column narrow, at most 35 pixels.
      column.setMaxWidth(35);
    }
    // Set checkbox editor
    {
      // The editor also listens to its own checkbox, so each toggle while editing updates
      // seriesFilter through CheckBoxCellEditor.actionPerformed.
      final JCheckBox jCheckBox = new JCheckBox();
      final CheckBoxCellEditor checkBoxCellEditor = new CheckBoxCellEditor(jCheckBox);
      jCheckBox.addActionListener(checkBoxCellEditor);
      column.setCellEditor(checkBoxCellEditor);
    }

    this.table.getTableHeader().setReorderingAllowed(false);
    this.table.getColumnModel().getColumn(this.getColumnIndex("")).setCellRenderer(new CustomCheckBoxCellRenderer());
    // The label column is drawn with legendColorsMap, the same map handed to the chart, so table
    // rows and plotted lines share colours.
    this.table.getColumnModel().getColumn(this.getColumnIndex(QosDestinationTableModel.ColumnNames.INTERFACE_LABEL.getDisplayName())).setCellRenderer(new InterfaceTableCellRenderer(this.legendColorsMap));
    this.table.getColumnModel().getColumn(this.getColumnIndex(QosDestinationTableModel.ColumnNames.CURRENT_BW.getDisplayName())).setCellRenderer(new CustomTableCellRenderer());
    this.table.getColumnModel().getColumn(this.getColumnIndex(QosDestinationTableModel.ColumnNames.AVERAGE_BW.getDisplayName())).setCellRenderer(new CustomTableCellRenderer());
    this.table.getColumnModel().getColumn(this.getColumnIndex(QosDestinationTableModel.ColumnNames.PEAK_BW.getDisplayName())).setCellRenderer(new CustomTableCellRenderer());

    this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    this.table.getColumnModel().getColumn(this.getColumnIndex("")).setMaxWidth(35);
    this.table.getTableHeader().setReorderingAllowed(false);

    this.totalsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Uses the main table's checkbox column index on the totals table, which assumes both tables
    // put that column in the same position.
    this.totalsTable.getColumnModel().getColumn(this.getColumnIndex("")).setMaxWidth(35);
    // Set after AUTO_RESIZE_OFF, so for the totals table the last column is what absorbs extra
    // width.
    this.totalsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

    final JPopupMenu popupMenu = new JPopupMenu();
    final JMenuItem exportDestinationDataMenuItem = new JMenuItem("Export Legend Data");
    // The cast holds because the table model was set to a QosDestinationTableModel above.
    final ExportToCSVAction action = new ExportToCSVAction(this.services.getClientPreferences(), (ExportableCsvTableModel) this.table.getModel(), "Export Destination Data");
    exportDestinationDataMenuItem.addActionListener(action);

    // Only destination charts offer the drill-down report item.
    if (this.isDestinationChart)
    {
      final JMenuItem reportMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
      reportMenuItem.addActionListener(new ActionListener()
      {

        @Override
        public void actionPerformed(final ActionEvent event)
        {
          // The report covers exactly the visible window, as a CUSTOM range for the selected site,
          // with the input direction for both the main and comparison parameters.
          final Date startDate = new Date(QosBandwidthChartPanel.this.startTime);
          final Date endDate = new Date(QosBandwidthChartPanel.this.startTime + QosBandwidthChartPanel.this.minimumInterval);
          final QosReportParams qosReportParams = new QosReportParams();
          qosReportParams.setStartDate(startDate);
          qosReportParams.setEndDate(endDate);
          qosReportParams.setReportRange(ReportRange.CUSTOM);
          qosReportParams.setDestination(QosBandwidthChartPanel.this.selectedSite);
          qosReportParams.setDirection(InterfaceDirection.INPUT);
          final ComparisonReportParams comparisonParams = new ComparisonReportParams();
          comparisonParams.setStartDate(startDate);
          comparisonParams.setEndDate(endDate);
          comparisonParams.setReportRange(ReportRange.CUSTOM);
          comparisonParams.setDirection(InterfaceDirection.INPUT);
          comparisonParams.setComparisonDirection(InterfaceDirection.INPUT);
          QosReportUtils.drillDownToReport(QosBandwidthChartPanel.this.services, null, startDate, endDate, qosReportParams, comparisonParams, QosReportType.SITE.getDisplayName());
        }
      });
      popupMenu.add(reportMenuItem);
    }

    // Every chart gets reset zoom, save chart and help entries, whatever the chart type.
    popupMenu.add(this.createResetZoomMenuItem());
    popupMenu.add(ChartUtils.createSaveChartMenuItem(this.services, this, this.chart.getChart()));
    popupMenu.add(this.createHelpMenuItem());
    this.chartPanel.setPopupMenu(popupMenu);
  }

  /**
   * Returns series name for row with specified index.  (Series = device + interface.)
   *
   * @param row
   * @return
   */
  protected String getSeriesName(final int row)
  {
    // Builds the name from the view row's Interface and Device cells: device "r1" with interface
    // "Gi0/1" gives "r1 - Gi0/1", and an empty device gives "Gi0/1". It must match the TimeSeries
    // description for filtering to take effect.
    String seriesName = this.table.getValueAt(row, this.getColumnIndex("Interface")).toString();
    final int col = this.getColumnIndex("Device");
    final String value = (String) this.table.getValueAt(row, col);
    if (!value.isEmpty())
      seriesName = this.table.getValueAt(row, col) + " - " + seriesName;

    return seriesName;
  }

  /**
   * Returns series name for device/interface pair.  (Series = device + interface.)
   *
   * @param entry
   * @return
   */
  protected String getSeriesName(final ImmutablePair<DeviceSerial, String> entry)
  {
    // Uses the device host name from the config manager; if no DeviceInfo is found, the series
    // name is the bare interface name.
    String seriesName = entry.getSecond();
    final DeviceInfo deviceInfo = this.services.getSdfConfigManager().getDeviceInfo(entry.getFirst());
    if (deviceInfo != null)
      seriesName = deviceInfo.getHostName() + " - " + seriesName;
    return seriesName;
  }

  /**
   * Adds current and average bandwidth over all destination rows as floats; an empty list gives
   * (0, 0). Peak bandwidth is not totalled.
   */
  protected ImmutablePair<Float, Float> calculateTotalBandwidths()
  {
    float currentTotal = 0.0f;
    float averageTotal = 0.0f;

    for (final Destination d : this.destinationInterfaces)
    {
      currentTotal += d.getCurrentBandwidth().floatValue();
      averageTotal += d.getBandwidthAve().floatValue();
    }
    return new ImmutablePair<>(currentTotal, averageTotal);
  }

  /**
   * Keeps intervalsMap in step with device poll settings and rebuilds the chart window and panel
   * when they change.
   */
  public class PollingIntervalChangeListener extends SdfConfigAdapter
  {
    /**
     * A single-device settings change always stores the new interval and rebuilds, even if the
     * value is unchanged; for example, a poll interval of 60 stores 1800.
     */
    @Override
    public void deviceConfigEvent(final DeviceConfigEvent event)
    {
      if (event.getType() == DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED)
      {
        final DeviceSettings newSettings = event.getDeviceSettings();
        if (newSettings != null)
        {
          final long interval = newSettings.getPollInterval() * 30L;
          QosBandwidthChartPanel.this.intervalsMap.put(event.getSerial(), interval);
          QosBandwidthChartPanel.this.setTimes();
          QosBandwidthChartPanel.this.updateChartPanel();
        }
      }
    }

    /**
     * A bulk change rebuilds only once, and only if at least one device's interval differs from
     * before.
     */
    @Override
    public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event)
    {
      if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED)
      {
        boolean updated = false;
        for (final DeviceConfigEvent deviceEvent : event.getSingleDeviceConfigEvents())
        {
          final long interval = deviceEvent.getDeviceSettings().getPollInterval() * 30L;
          // put returns the previous value, which is null for a device not yet in the map, so a
          // newly seen device counts as a change.
          final Long previousInterval = QosBandwidthChartPanel.this.intervalsMap.put(deviceEvent.getSerial(), interval);
          if (!Objects.equals(previousInterval, interval))
            updated = true;
        }
        if (updated)
        {
          QosBandwidthChartPanel.this.setTimes();
          QosBandwidthChartPanel.this.updateChartPanel();
        }
      }
    }
  }

  /**
   * Sets the start time and maximum time frame for the chart.
   */
  public void setTimes()
  {
    // calculate time values
    this.minimumInterval = this.getMinimumInterval();
    // The window ends at the current server-side time and reaches back by the smallest device
    // interval.
    this.startTime = this.timeService.getCurrentTimeMillis() - this.minimumInterval;
  }

  /**
   * Finds a column by exact header value and returns the first match in view order, or -1 when no
   * header matches.
   */
  protected int getColumnIndex(final String columnName)
  {
    for (int i = 0; i < this.table.getColumnCount(); i++)
    {
      if (this.table.getColumnModel().getColumn(i).getHeaderValue().equals(columnName))
        return i;
    }

    return -1;
  }

  protected abstract void createTableRows();

  protected abstract TimeTableXYDataset createDataset();

  public abstract void disposePanel();

  /**
   * createChart builds the chart, createTableRows lets the subclass fill the rows, and createTable
   * then sets the models, sorter and renderers; invalidate and validate lay out the panel again.
   */
  public void updateChartPanel()
  {
    this.createChart();
    this.createTableRows();
    this.createTable();
    this.invalidate();
    this.validate();
  }

  /**
   * Shared convenience method to update the time series chart based on the specified chart data.
   */
  protected void createChart()
  {
    // The subclass builds a new dataset, and the chart is drawn with the current window and legend
    // colours.
    this.updateChart(this.createDataset());
  }

  /**
   * Without a series collection there is nothing to filter, so a full rebuild is done instead.
   */
  protected void updateChart()
  {
    if (this.timeSeriesCollection == null)
    {
      this.createChart();
      return;
    }

    final TimeTableXYDataset dataset = new TimeTableXYDataset();

    this.timeSeriesList = this.timeSeriesCollection.getSeries();
    // Copies every series whose description is not in seriesFilter into a new dataset and tracks
    // the highest visible value. For example, with "r1 - Gi0/1" hidden, that series adds no points
    // and does not affect maxY.
    for (final TimeSeries t : this.timeSeriesList)
      if (!this.seriesFilter.contains(t.getDescription()))
        for (int index = 0; index < t.getItemCount(); index++)
        {
          final TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
          dataset.add(t.getTimePeriod(index), dataItem.getValue().doubleValue(), t.getDescription());
          if (dataItem.getValue().doubleValue() > this.maxY)
            this.maxY = dataItem.getValue().doubleValue();
        }
    this.updateChart(dataset);
  }

  /**
   * Shared convenience method to update the time series chart based on the specified line chart data.
   */
  private void updateChart(final TimeTableXYDataset dataset)
  {
    // Colours are set before the chart is created so that series and table rows match.
    this.chart.setLegendColorsMap(this.legendColorsMap);
    final JFreeChart chart = this.chart.createChart(dataset, this.startTime, this.minimumInterval, this.maxY, this.showLegend);
    // Reset so the next filtered rebuild works out the peak again instead of keeping an older,
    // higher one.
    this.maxY = Double.MIN_VALUE;
    this.chartPanel.setChart(chart);
    this.chartPanel.zoomLast();
  }

  /**
   * Drops points from the front while their x is before startTime minus one minute, so the list
   * must be in ascending x order. For example, with startTime 1,000,000 the cutoff is 940,000:
   * points at 900,000 and 950,000 lose the first and stop at the second. An empty list is left as
   * is.
   */
  protected void removeOldDataPoints(final List<DataPointDto<Number, Number>> list)
  {
    // Remove dataset that has expired
    while (!list.isEmpty() && list.get(0).getX().longValue() < this.startTime - MINUTES_IN_MILLIS)
      list.remove(0);
  }

  /**
   * Adds bandwidth chart data points for the specified device and interface to the inbound and outbound chart data maps.
   *
   * @param key
   */
  public void addBandwidthDataset(final ImmutablePair<DeviceSerial, String> key)
  {
    // The window is recomputed first, because the one-minute cutoff below depends on startTime.
    this.minimumInterval = this.getMinimumInterval();
    this.startTime = this.timeService.getCurrentTimeMillis() - this.minimumInterval;

    for (final Map.Entry<QosChartType, QosChartDto> entry : this.qosChartDtos.entrySet())
    {
      // Each direction replaces its list for this key, keeping only points at or after startTime
      // minus one minute, with y scaled by 1000; for example, 2.5 becomes 2500.
      if (entry.getKey().equals(QosChartType.OUT_INTERFACE))
      {
        final Dataset dataset = this.getBandwidthDataset(entry.getValue());
        this.outboundDatasetMap.put(key, new ArrayList<DataPointDto<Number, Number>>());
        for (int k = 0; k < dataset.getData().size(); k++)
        {
          final Datum datum = (Datum) dataset.getData().get(k);
          if (datum.getX() >= this.startTime - MINUTES_IN_MILLIS)
          {
            final DataPointDto<Number, Number> dataPoint = new DataPointDto<>();
            dataPoint.setValue(datum.getX(), datum.getY() * 1000.00);

            this.outboundDatasetMap.get(key).add(dataPoint);
          }
        }
      }

      if (entry.getKey().equals(QosChartType.IN_INTERFACE))
      {
        final Dataset dataset = this.getBandwidthDataset(entry.getValue());
        this.inboundDatasetMap.put(key, new ArrayList<DataPointDto<Number, Number>>());
        for (int k = 0; k < dataset.getData().size(); k++)
        {
          final Datum datum = (Datum) dataset.getData().get(k);
          if (datum.getX() >= this.startTime - MINUTES_IN_MILLIS)
          {
            final DataPointDto<Number, Number> dataPoint = new DataPointDto<>();
            dataPoint.setValue(datum.getX(), datum.getY() * 1000.00);

            this.inboundDatasetMap.get(key).add(dataPoint);
          }
        }
      }
    }

    // datasetMap is rebuilt from the direction matching chartType; for any other chart type it
    // stays empty.
    this.datasetMap.clear();
    if (this.chartType.equals(QosChartType.OUT_INTERFACE))
    {
      this.datasetMap.putAll(this.outboundDatasetMap);
    }
    else if (this.chartType.equals(QosChartType.IN_INTERFACE))
    {
      this.datasetMap.putAll(this.inboundDatasetMap);
    }
  }

  /**
   * Switches the view to inbound data and recomputes which series the site rules hide.
   */
  public void setInboundDatasetMap()
  {
    this.datasetMap.clear();
    this.datasetMap.putAll(this.inboundDatasetMap);
    this.updateDataForWan();
  }

  /**
   * Switches the view to outbound data and recomputes which series the site rules hide.
   */
  public void setOutboundDatasetMap()
  {
    this.datasetMap.clear();
    this.datasetMap.putAll(this.outboundDatasetMap);
    this.updateDataForWan();
  }

  /**
   * Only stores the flag; it takes effect at the next updateDataForWan or site interface lookup.
   */
  public void setWanOnly(final boolean isWan)
  {
    this.isWan = isWan;
  }

  /**
   * Clears every hidden series, including ones the user unchecked, then hides each key in
   * datasetMap that is not an interface of the selected site (WAN interfaces only when isWan is
   * set). Names come from the host-name form of getSeriesName.
   */
  public void updateDataForWan()
  {
    this.seriesFilter.clear();
    final List<ImmutablePair<DeviceSerial, String>> deviceSerialPairs = this.getDeviceSerialPairs();
    for (final ImmutablePair<DeviceSerial, String> entry : this.datasetMap.keySet())
    {
      if (!deviceSerialPairs.contains(entry))
      {
        // Add series to series filter
        this.seriesFilter.add(this.getSeriesName(entry));
      }
    }
  }

  /**
   * Returns a bandwidth dataset based on the specified chart data.
   *
   * @param dto
   * @return
   */
  protected Dataset getBandwidthDataset(final QosChartDto dto)
  {
    // Copies the interface bandwidth points into a chart Dataset; a null interfaceBw gives an
    // empty dataset.
    final QosDatasetDto interfaceBw = dto.getInterfaceBw();
    final Dataset bwDataset = new Dataset();
    if (interfaceBw != null)
    {
      final String name = interfaceBw.getName();
      bwDataset.setName(name);
      // A null series name is labelled with an empty string on each point.
      for (final DataPointDto<Number, Number> dataPoint : interfaceBw.getDataPoints(Number.class, Number.class))
        bwDataset.addPoint(dataPoint.getX().doubleValue(), dataPoint.getY().doubleValue(), name == null ? "" : name);
    }

    return bwDataset;
  }

  /**
   * True when the pair is one of the selected site's interfaces, under the same WAN restriction as
   * updateDataForWan.
   */
  protected boolean isSourceInterface(final DeviceSerial serial, final String interfaceName)
  {
    final List<ImmutablePair<DeviceSerial, String>> deviceSerialPairs = this.getDeviceSerialPairs();
    final ImmutablePair<DeviceSerial, String> immutablePair = new ImmutablePair<>(serial, interfaceName);
    return deviceSerialPairs.contains(immutablePair);
  }

  /**
   * Returns the minimum timespan available for all intervals
   *
   * @return
   */
  protected long getMinimumInterval()
  {
    // For example, {A: 1800, B: 900} gives 900; an empty map gives Long.MAX_VALUE.
    long minimum = Long.MAX_VALUE;
    for (final Map.Entry<DeviceSerial, Long> entry : this.intervalsMap.entrySet())
    {
      if (entry.getValue() < minimum)
        minimum = entry.getValue();
    }
    return minimum;
  }

  /**
   * Keeps only interface ids from the site's entities, as (device serial, interface name) pairs.
   */
  private List<ImmutablePair<DeviceSerial, String>> getDeviceSerialPairs()
  {
    final List<ImmutablePair<DeviceSerial, String>> results = new ArrayList<>();
    final Set<EntityId> entityIds = this.getEntityIdsForSelectedSite();
    for (final EntityId id : entityIds)
    {
      if (id instanceof InterfaceEntityId)
      {
        final InterfaceEntityId interfaceId = (InterfaceEntityId) id;
        results.add(new ImmutablePair<>(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName()));
      }
    }
    return results;
  }

  /**
   * Returns the interface entity ids of the currently selected site, limited to WAN interfaces in WAN mode.
   *
   * @return the site interfaces
   */
  private Set<EntityId> getEntityIdsForSelectedSite()
  {
    // This placeholder site name, like a null or empty site, gives no interfaces.
    if ("No sites defined.".equals(this.selectedSite))
      return new HashSet<>();

    final Set<EntityId> results = new HashSet<>();

    if (this.isWan)
    {
      final UserDefinedEntityProperties userDefinedEntityProperties = this.services.getUserDefinedEntityProperties();
      final Set<EntityId> wanEntities = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
      final Set<InterfaceEntityId> allSiteInterfaces = this.getAllSiteInterfaces(this.selectedSite);
      for (final EntityId wanEntity : wanEntities)
      {
        // Keeps each WAN-tagged entity that equals one of the site's interfaces, so the result is
        // their intersection.
        for (final InterfaceEntityId siteInterface : allSiteInterfaces)
        {
          if (wanEntity.equals(siteInterface))
            results.add(wanEntity);
        }
      }
    }
    else
    {
      results.addAll(this.getAllSiteInterfaces(this.selectedSite));
    }

    return results;
  }

  /**
   * Collects every selected interface of every device tagged with the site. Each tagged entity
   * must be a DeviceEntityId and have device settings, or the cast or the call on the settings
   * fails.
   */
  private Set<InterfaceEntityId> getAllSiteInterfaces(final String site)
  {
    if (site == null || site.isEmpty())
      return new HashSet<>();

    final Set<InterfaceEntityId> results = new HashSet<>();
    final UserDefinedEntityProperties userDefinedEntityProperties = this.services.getUserDefinedEntityProperties();
    final Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(site));
    for (final EntityId deviceId : entityIdsForTag)
    {
      final DeviceSerial deviceSerial = ((DeviceEntityId) deviceId).getDeviceSerial();
      final DeviceSettings value = this.services.getSdfConfigManager().getDeviceSettings(deviceSerial);
      final Set<String> interfaceNames = value.getSelectedInterfaceNames();
      for (final String interfaceName : interfaceNames)
      {
        results.add(new InterfaceEntityId(deviceSerial, interfaceName));
      }
    }
    return results;
  }

  /**
   * Returns the map itself, so changes made by callers affect getMinimumInterval directly.
   */
  public Map<DeviceSerial, Long> getIntervalsMap()
  {
    return this.intervalsMap;
  }

  /**
   * Returns the live set; adding or removing names takes effect at the next updateChart.
   */
  public Set<String> getSeriesFilter()
  {
    return this.seriesFilter;
  }

  /**
   * @return the table
   */
  public JTable getTable()
  {
    return this.table;
  }

  /**
   * Numbers are parsed from their text, divided by 1000 and formatted in the default locale,
   * right-aligned; for example, 2500 is shown as the formatter's text for 2.5. Other values are
   * drawn unchanged.
   */
  private static class CustomTableCellRenderer extends DefaultTableCellRenderer
  {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int col)
    {
      if (value instanceof Number)
      {
        final double n = Double.parseDouble(value.toString());
        final String valueAsString = QosBandwidthChartPanel.FORMATTER.getDisplayString(n / 1000.00, Locale.getDefault());
        final JLabel label = (JLabel) super.getTableCellRendererComponent(table, valueAsString, isSelected, hasFocus, row, col);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        return label;
      }
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    }
  }

  /**
   * The cast assumes the installed model extends AbstractTableModel.
   */
  public AbstractTableModel getChartData()
  {
    return (AbstractTableModel) this.table.getModel();
  }

  public TableModel getTableModel()
  {
    return this.table.getModel();
  }

  /**
   * Checkbox editor that remembers the view row being edited and updates seriesFilter when its
   * checkbox fires.
   */
  protected class CheckBoxCellEditor extends DefaultCellEditor implements ActionListener
  {

    private static final long serialVersionUID = 1L;
    private int row;
    private JCheckBox checkBox;

    public CheckBoxCellEditor(final JCheckBox checkBox)
    {
      super(checkBox);
      this.checkBox = checkBox;
    }

    /**
     * The cell value is unboxed into setSelected, so it must be a non-null Boolean; the row is
     * kept for actionPerformed.
     */
    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int rowIndex, final int vColIndex)
    {
      final JCheckBox component = (JCheckBox) super.getTableCellEditorComponent(table, value, isSelected, rowIndex, vColIndex);
      component.setSelected((Boolean) value);
      this.row = rowIndex;
      component.setHorizontalAlignment(SwingConstants.CENTER);
      return component;
    }

    @Override
    public Object getCellEditorValue()
    {
      return super.getCellEditorValue();
    }

    /**
     * A selected box shows the series by removing it from the filter, a cleared box hides it, and
     * the chart is rebuilt from the existing series.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      final String seriesName = QosBandwidthChartPanel.this.getSeriesName(this.row);
      if (this.checkBox.isSelected())
        QosBandwidthChartPanel.this.seriesFilter.remove(seriesName);
      else
        QosBandwidthChartPanel.this.seriesFilter.add(seriesName);

      QosBandwidthChartPanel.this.updateChart();
      QosBandwidthChartPanel.this.invalidate();
      QosBandwidthChartPanel.this.validate();
    }
  }
}
