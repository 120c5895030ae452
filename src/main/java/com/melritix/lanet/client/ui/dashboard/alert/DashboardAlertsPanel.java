/*
 * Swing panel that shows an alert group's title, a stacked area chart of alert counts over time,
 * and a checkbox table of alert entries side by side. The constructor lays out the title, a
 * loading placeholder and the table; updateDashboardData then takes an AlertsData, assigns
 * colours, fills the table and builds or replaces the chart. Checking or unchecking a table row
 * rebuilds the chart from the datasets and entries kept from the last update, so
 * updateDashboardData must have run before any check event. addLoadingPanel swaps the chart back
 * to the placeholder until the next update.
 */
package com.melritix.lanet.client.ui.dashboard.alert;

import com.jidesoft.swing.JideButton;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.client.ui.qos.reporting.CustomChartPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.reporting.EmptyPanel;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDataset;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDatasets;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorTotalDataEntry;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

public class DashboardAlertsPanel extends JPanel {

    private final ClientServices services;

    private final JPanel chartPanel;

    private CustomChartPanel chartContentPanel;

    private DashboardAlertsTableModel tableModel;
    private DashboardAlertsTable table;

    /**
     * Colour per entry, assigned in table order from the ColorUtils palette; entries past the end
     * of the palette get no colour and are skipped when series paints are set.
     */
    private final HashMap<FlexDataEntry, Color> colorsMap = new HashMap<FlexDataEntry, Color>();
    /**
     * Entries that already got a series since the last fresh build; createDataset consults the
     * checkbox only for entries listed here.
     */
    private final ArrayList<FlexDataEntry> chartedEntries = new ArrayList<FlexDataEntry>();
    /**
     * Kept from the last update so check events can rebuild the chart without new data;
     * createDataset and setupTimeSeriesChart read both fields.
     */
    private FlexEntryAggregatorDatasets<FlexDataEntry> currentDatasets;
    private List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> totalDataEntries;

    private JPanel loadingPanel;

    /**
     * True while chartContentPanel, rather than loadingPanel, sits in chartPanel, so each swap
     * removes the component that is actually there.
     */
    private boolean isChartContentPanelAdded;

    /**
     * Copied from the last AlertsData; both stay 0 until the first update.
     */
    private long startTime = 0L;
    private long endTime = 0L;

    /**
     * Column titles for the two table fields; filled in setupTableModel and shared by reference
     * with the table model and callers of getFieldNameMap.
     */
    private final Map<InfoElementId, String> fieldNameMap = new HashMap<InfoElementId, String>();

    /**
     * Shared by every tooltip generator; 12-hour clock with an AM/PM marker.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

    public DashboardAlertsPanel(final ClientServices services, String groupName, final boolean linkToSiteAlert) {
        ValidationUtils.checkNull(services);
        this.services = services;

        // No outer insets, fill the space, no gap between the chart and table columns and 14
        // pixels after the table.
        setLayout(new MigLayout("insets 0, fill", "[]0[]14"));

        if (linkToSiteAlert) {
            final JideButton titleLabel = new JideButton(groupName);
            titleLabel.setFont(ReportViewConstants.CHART_LABEL_FONT);
            // hyperlink style
            titleLabel.setButtonStyle(3);
            titleLabel.setMargin(new Insets(0, 0, 0, 0));
            add(titleLabel, "gapleft 15, span 2, wrap");
            titleLabel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Drill-down always covers all devices over the 24 hours (86400000 ms = 24 ×
                    // 60 × 60 × 1000) ending at the time service's current date.
                    DeviceSerial serial = ReportingConstants.ALL_DEVICES_SERIAL;
                    TimeService service = DashboardAlertsPanel.this.services.getTimeService();
                    Date endDate = service.getCurrentDate();
                    Date startDate = new Date(endDate.getTime() - 86400000L);

                    QosReportParams params = new QosReportParams(serial);
                    params.setReportRange(ReportRange.CUSTOM);
                    params.setStartDate(startDate);
                    params.setEndDate(endDate);

                    // The comparison report gets the same custom range as the main report.
                    ComparisonReportParams compareReportParams = new ComparisonReportParams(serial);
                    compareReportParams.setReportRange(ReportRange.CUSTOM);
                    compareReportParams.setStartDate(startDate);
                    compareReportParams.setEndDate(endDate);

                    // Only the main report params get an input direction.
                    params.setDirection(InterfaceDirection.INPUT);

                    QosReportUtils.drillDownToReport(services, serial, startDate, endDate, params, compareReportParams, QosReportType.SITE_ALERT.getDisplayName());
                }
            });
        } else {
            final JLabel titleLabelJLabel = new JLabel(groupName);
            titleLabelJLabel.setFont(ReportViewConstants.CHART_LABEL_FONT);
            add(titleLabelJLabel, "gapleft 15, span 2, wrap");
        }

        chartPanel = new JPanel(new MigLayout("fill"));
        chartPanel.setBackground(Color.WHITE);

        // Placeholder stays in chartPanel until updateDashboardData delivers data.
        loadingPanel = new EmptyPanel(null, "Loading data...", null, null, null, null);
        chartPanel.add(loadingPanel, "grow");

        // The chart grows to the remaining width, capped at 208 pixels high; the table beside it
        // is capped at 300 wide.
        add(chartPanel, "growx, hmax 208");

        setupTableModel();

        CustomScrollPane customScrollPane = new CustomScrollPane(table);
        customScrollPane.setBackground(Color.WHITE);
        customScrollPane.getViewport().setBackground(Color.WHITE);
        // One handler serves the table and its viewport, so clicks on the empty area below the
        // rows reach the popup as well.
        DashboardAlertsPopupMenuAction mouseAdapter = new DashboardAlertsPopupMenuAction(services, tableModel, this);
        table.addMouseListener(mouseAdapter);
        customScrollPane.getViewport().addMouseListener(mouseAdapter);
        add(customScrollPane, "wmax 300, hmax 208");

        setBackground(Color.WHITE);

        isChartContentPanelAdded = false;
    }

    private void setupTableModel() {
        // Builds a template holding only the alert and count fields, copied from the "ALL"
        // configuration in list order; a field that configuration lacks is silently left out, so
        // the table may show fewer columns.
        FlexFlowTemplateConfigurationManager flexMgr = new FlexFlowTemplateConfigurationManager();
        FlexFlowTemplateConfiguration allDataConfig = flexMgr.getFlexFlowTemplateConfiguration("ALL");

        FlexFlowTemplateConfiguration dynamicFFTC = new FlexFlowTemplateConfiguration("FLEX_CONFIG");

        final List<InfoElementId> displayInfoElementIds = Arrays.asList(
                SnmpInfoElements.LIVEACTION_ALERT.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
            );

        fieldNameMap.put(SnmpInfoElements.LIVEACTION_ALERT.getId(), "Alert");
        fieldNameMap.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Count");

        for (InfoElementId displayID : displayInfoElementIds) {
            FlexFlowTemplateField oldField = allDataConfig.getFlexFlowTemplateField(displayID);
            if (oldField != null) {
                dynamicFFTC.addFlexFlowTemplateField(oldField);
            }
        }

        tableModel = new DashboardAlertsTableModel();
        tableModel.setFlexTemplate(dynamicFFTC);
        tableModel.setFieldNameMap(fieldNameMap);
        table = new DashboardAlertsTable(tableModel);
        // Any check change rebuilds the chart with newDataset false, so unchecked entries drop
        // out, then zoomLast restores the zoom; chartContentPanel is only set by
        // updateDashboardData.
        tableModel.addFlexTableModelListener(new FlexTableModelListener() {
            @Override
            public void entryChecked(FlexDataEntry flexDataEntry, boolean isChecked) {
                chartContentPanel.setChart(setupTimeSeriesChart(createDataset(currentDatasets, false)));
                chartContentPanel.zoomLast();
            }
        });
    }

    public Map<InfoElementId, String> getFieldNameMap() {
        return fieldNameMap;
    }

    /**
     * Stacked XY area chart with no title text, no legend, tooltips on and no URLs; colours and
     * tooltips are set on the renderer after creation.
     */
    private JFreeChart setupTimeSeriesChart(final TimeTableXYDataset dataset) {
        ValidationUtils.checkNull(dataset);

        JFreeChart chart = ChartFactory.createStackedXYAreaChart("", "Date", "Alert Count",
                dataset, PlotOrientation.VERTICAL, false, true, false);

        chart.getTitle().setFont(ReportViewConstants.CHART_LABEL_FONT);

        // Replaces the default axis with a zoomable date axis, unlabelled, showing times such as
        // "03:45 PM".
        ZoomableDateAxis domainAxis = new ZoomableDateAxis("Date");
        domainAxis.setLabel("");
        DateFormat sdf = new SimpleDateFormat("hh:mm a");
        domainAxis.setDateFormatOverride(sdf);

        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));
        plot.setDomainAxis(domainAxis);
        // Zero margins make the areas run to both plot edges.
        plot.getDomainAxis().setLowerMargin(0.0);
        plot.getDomainAxis().setUpperMargin(0.0);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);

        NumberAxis range = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the count axis on whole numbers.
        range.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // With no series the date axis and gridlines are removed so only the no-data message
        // shows.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        plot.setNoDataMessage("There is no data to display for the given time period");
        plot.setNoDataMessageFont(ReportViewConstants.CHART_NO_DATA_FONT);

        // Series indexes count only entries that are checked, have a colour and have a dataset,
        // taken in table order. Colours are assigned in the same order in which createDataset adds series.
        int chartCnt = 0;
        for (FlexEntryAggregatorTotalDataEntry<FlexDataEntry> entry : totalDataEntries) {
            FlexDataEntry flexDataEntry = entry.getKey();
            // The table row is taken as the entry's position in totalDataEntries; indexOf matches
            // by equals, so equal entries resolve to the first row, and column 0 holds the
            // checkbox Boolean.
            int row = totalDataEntries.indexOf(entry);
            Boolean checked = (Boolean) tableModel.getValueAt(row, 0);
            Color color = colorsMap.get(flexDataEntry);
            if (checked && color != null && currentDatasets.getDataset(flexDataEntry) != null) {
                plot.getRenderer().setSeriesPaint(chartCnt, color);
                ++chartCnt;
            }
        }

        // The tooltip shows the x value as a date and the y value truncated to a long with locale
        // grouping, e.g. y 1234.0 gives "1,234" in an English locale.
        plot.getRenderer().setBaseToolTipGenerator(new XYToolTipGenerator() {
            @Override
            public String generateToolTip(XYDataset dataset, int series, int item) {
                Date time = new Date((long) dataset.getXValue(series, item));
                long count = (long) dataset.getYValue(series, item);
                return FORMATTER.format(time) + ": " + NumberFormat.getInstance().format(count);
            }
        });

        return chart;
    }

    /**
     * Wraps the chart in a panel whose popup offers reset zoom, save chart and help, in that
     * order.
     */
    protected CustomChartPanel createChart(final TimeTableXYDataset dataset) {
        ValidationUtils.checkNull(dataset);

        JFreeChart chart = setupTimeSeriesChart(dataset);
        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        JPopupMenu popupMenu = new JPopupMenu();
        chartPanel.setPopupMenu(popupMenu);

        JMenuItem zoomItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
        zoomItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Restores automatic bounds on both axes, undoing any zoom.
                chartPanel.restoreAutoBounds();
            }
        });
        chartPanel.getPopupMenu().add(zoomItem);
        chartPanel.getPopupMenu().add(ChartUtils.createSaveChartMenuItem(services, chartPanel, chartPanel.getChart()));

        JMenuItem helpItem = new JMenuItem("Help");
        helpItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("");
            }
        });
        chartPanel.getPopupMenu().add(helpItem);

        return chartPanel;
    }

    /**
     * Builds one TimeSeries per entry that has a dataset, with each point being the record's
     * TOTAL_FLOWS_EXP value at its timestamp, then copies every point into a TimeTableXYDataset
     * keyed by series description, the table form the stacked area renderer uses.
     */
    private TimeTableXYDataset createDataset(final FlexEntryAggregatorDatasets<FlexDataEntry> datasets,
            final boolean newDataset) {

        ValidationUtils.checkNull(datasets);

        TimeSeriesCollection chartDatasets = new TimeSeriesCollection();
        if (newDataset) {
            // A fresh build forgets earlier series, so every entry with a dataset is charted once,
            // whatever its checkbox says.
            chartedEntries.clear();
        }

        for (FlexEntryAggregatorTotalDataEntry<FlexDataEntry> entry : totalDataEntries) {
            FlexDataEntry entryKey = entry.getKey();
            FlexEntryAggregatorDataset<FlexDataEntry> dataset = datasets.getDataset(entryKey);

            if (dataset == null) {
                continue;
            }

            Collection<FlexDataEntry> results = dataset.getResults();

            // Trace: after a fresh build every charted entry is listed, so on a later rebuild an
            // unchecked row hits the continue and gets no series, while a checked row is rebuilt.
            if (chartedEntries.contains(entryKey)) {
                int row = totalDataEntries.indexOf(entry);
                Boolean checked = (Boolean) tableModel.getValueAt(row, 0);
                if (!checked) {
                    continue;
                }
            } else {
                chartedEntries.add(entryKey);
            }

            // Series key and description both come from the dataset's hash code; the description
            // becomes the series name in localDataset.
            final TimeSeries timeSeriesSeries = new TimeSeries(Integer.valueOf(dataset.hashCode()));
            timeSeriesSeries.setDescription(String.valueOf(dataset.hashCode()));

            for (FlexDataEntry flexDataEntry : results) {
                final FlexDataRecord flexDataRecord = flexDataEntry.getFlexDataRecord();

                final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
                UnsignedLong AlertLongValue = null;
                try {
                    // A read failure leaves the value null, so that point is plotted as 0 rather
                    // than dropped.
                    AlertLongValue = (UnsignedLong) flexDataRecord.readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.TOTAL_FLOWS_EXP));
                } catch (InvalidDataException e1) {
                } catch (com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e1) {
                }

                long timeStamp = flexDataEntry.getTime();
                // TimeSeries.add throws if the same millisecond is added twice to one series, so
                // each dataset's results need distinct timestamps.
                timeSeriesSeries.add(new FixedMillisecond(timeStamp), AlertLongValue == null ? 0.0 : AlertLongValue.longValue());
            }

            chartDatasets.addSeries(timeSeriesSeries);
        }

        TimeTableXYDataset localDataset = new TimeTableXYDataset();

        // Copies point by point; TimeTableXYDataset.add places each value under its time period
        // and series name.
        List<TimeSeries> series = chartDatasets.getSeries();
        for (TimeSeries timeSeries : series) {
            for (int i = 0; i < timeSeries.getItemCount(); i++) {
                TimeSeriesDataItem tstdi = (TimeSeriesDataItem) timeSeries.getItems().get(i);
                localDataset.add(timeSeries.getTimePeriod(i), tstdi.getValue().doubleValue(), timeSeries.getDescription());
            }
        }

        return localDataset;
    }

    /**
     * No-op when the placeholder is already showing; otherwise swaps the chart out and keeps
     * chartContentPanel for reuse by the next update.
     */
    public void addLoadingPanel() {
        if (!isChartContentPanelAdded) {
            return;
        }

        chartPanel.remove(chartContentPanel);
        chartPanel.add(loadingPanel, "grow");

        // Marks the layout stale and schedules a relayout so the swapped component appears.
        chartPanel.invalidate();
        chartPanel.revalidate();

        isChartContentPanelAdded = false;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

	public DashboardAlertsTable getTable() {
		return table;
	}

	/**
	 * Order matters here: colours, table rows and the stored fields are all set before
	 * createDataset and setupTimeSeriesChart run, because both read them.
	 */
	public void updateDashboardData(final AlertsData data) {
        ValidationUtils.checkNull(data);

        startTime = data.getStartTime();
        endTime = data.getEndTime();

        List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> totalDataEntries = data.getTotalDataEntries();
        // Colours are reassigned from scratch each update in table order; with a palette of 10
        // colours and 12 entries, the last 2 entries stay uncoloured.
        colorsMap.clear();
        List<Color> chartColors = ColorUtils.getColors();
        int chartCnt = 0;
        for (FlexEntryAggregatorTotalDataEntry<FlexDataEntry> entry : totalDataEntries) {
            FlexDataEntry flexDataEntry = entry.getKey();
            if (chartCnt < chartColors.size()) {
                colorsMap.put(flexDataEntry, chartColors.get(chartCnt));
                chartCnt++;
            }
        }
        table.setColorsMap(colorsMap);

        // The table model is filled before the chart is built because setupTimeSeriesChart reads
        // each row's checkbox from it.
        tableModel.setFlexDataEntries(totalDataEntries, data.getFlexFlowOptionsManager());

        FlexEntryAggregatorDatasets<FlexDataEntry> datasets = data.getDatasets();
        currentDatasets = datasets;
        // The field, not the same-named local, is what createDataset and setupTimeSeriesChart
        // iterate, so it must be assigned before they are called.
        this.totalDataEntries = totalDataEntries;

        // The first update creates the chart panel and replaces the placeholder; later updates
        // reuse the panel and only swap its chart.
        if (chartContentPanel == null) {
            chartContentPanel = createChart(createDataset(datasets, true));
            chartPanel.remove(loadingPanel);
            chartPanel.add(chartContentPanel, "grow");
            isChartContentPanelAdded = true;
        } else {
            chartContentPanel.setChart(setupTimeSeriesChart(createDataset(datasets, true)));
            chartContentPanel.zoomLast();
            // Puts the chart back if addLoadingPanel had swapped in the placeholder since the last
            // update.
            if (!isChartContentPanelAdded) {
                chartPanel.remove(loadingPanel);
                chartPanel.add(chartContentPanel, "grow");
                isChartContentPanelAdded = true;
            }
        }

        // Relayout after the chart or placeholder swap so chartPanel shows the current component.
        chartPanel.invalidate();
        chartPanel.revalidate();
    }

}
