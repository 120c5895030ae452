/*
 * Turns a stored QoS report definition into top-N tables and flattens those tables into rows of
 * display strings. The no-argument build() reads the report parameters, asks QosQueryEngine for
 * data that matches the report type, and picks the inbound or outbound part of the result. For
 * class reports it first trims each list. It then wraps that data in a table model and passes it
 * to build(TopNReportData), which turns every cell into a string and appends it to the shared rows
 * list that getRows returns. getHeaders takes column names from the dashboard table configuration
 * for the same report type, so call build() before reading rows.
 */
package com.melritix.lanet.common.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BytesDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassEvent;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.qos.report.FlexReportResult;
import com.melritix.lanet.commons.core.qos.report.FloatComparator;
import com.melritix.lanet.commons.core.qos.report.HistoricalDeviceTableModel;
import com.melritix.lanet.commons.core.qos.report.HistoricalInterfaceTableModel;
import com.melritix.lanet.commons.core.qos.report.HistoricalQosClassTableModel;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.report.QosTable;
import com.melritix.lanet.commons.core.qos.report.QosTemplater;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.JFreeChart;

public class QosTopNReportTemplater implements QosTemplater {

    public static final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter();
    public static final DisplayFormatter BYTES_FORMATTER = new BytesDisplayFormatter(1);
    public static final DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1);
    public static final DisplayFormatter PACKETS_FORMATTER = new PacketsDisplayFormatter(1);
    public static final DisplayFormatter PACKET_RATE_FORMATTER = new PacketRateDisplayFormatter(1);

    public final DisplayFormatter JITTER_FORMATTER = new UnitDisplayFormatter("ms");

    public final DisplayFormatter LOSS_EVENT_COUNT_FORMATTER = new NumberDisplayFormatter();

    public static final DisplayFormatter MS_FORMATTER = new UnitDisplayFormatter("ms");
    /**
     * Column count used when build(TopNReportData) rebuilds a CPU or memory table for output; the
     * sortable model that build() makes for those reports has only 2 columns.
     */
    private static final int NUM_USAGE_COLUMNS = 3;

    /**
     * Output of build(TopNReportData), one inner list per table row. Each call appends to it and
     * nothing in this class clears it, so two builds on one instance give the rows of both.
     */
    private List<List<String>> rows = new ArrayList<>();
    
    private ChartDataSet timeSeriesDataset = new ChartDataSet();
    
    private QosReport report;
    private HierarchyMonitorModel monitorModel;
    private QosQueryEngine qosQueryEngine;
    private HistoricalDeviceInfoService historicalDeviceInfoService;

    /**
     * Each dependency goes through ValidationUtils.checkNull before any field is stored; report
     * sets the type, parameters and date range that every later build and header call reads.
     */
    public QosTopNReportTemplater(HistoricalDeviceInfoService historicalDeviceInfoService, HierarchyMonitorModel monitorModel, QosQueryEngine qosQueryEngine, QosReport report) {

        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(report);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(qosQueryEngine);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.monitorModel = monitorModel;
        this.qosQueryEngine = qosQueryEngine;

        this.report = report;
    } 
    
    public void build(TopNReportData data) {
        // Only the CPU and memory branches of build() set this event; for class and interface
        // reports it can be null, and those cases read only the model.
        QosQueryEvent result = data.getEvent();
        // Only the chart dataset is reset here; rows keeps whatever earlier builds added.
        timeSeriesDataset.getData().clear();
        
        QosReport report = getReport();
        switch (report.getReportType()) {
        case TOP_N_CLASS:
        case TOP_N_CLASS_DROP:
        case TOP_N_INTERFACE:
        case TOP_N_INTERFACE_DROP:
            AbstractTableModel model = data.getModel();
            int rowCount = model.getRowCount();
            int columnCount = model.getColumnCount();
            // A FlexTableModel supplies its own string for each cell; any other model has its raw
            // cell objects formatted by type in the else branch.
            if (model instanceof FlexTableModel) {
                FlexTableModel flexTableModel = (FlexTableModel) model;
                for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                    List<String> values = new ArrayList<>();
                    for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
                        values.add(flexTableModel.getStringValueAt(rowIndex, columnIndex)); 
                    }
                    rows.add(values);
                }
            } else {
                for (int i = 0; i < rowCount; ++i) {
                    List<String> values = new ArrayList<>();
                    for (int j = 0; j < columnCount; ++j) {
                        Object value = model.getValueAt(i, j);
                        // Numbers are formatted with the JVM default locale, so separators in the
                        // output depend on where the report runs.
                        if (value instanceof Number) {
                            NumberDisplayFormatter numberDisplayFormatter = new NumberDisplayFormatter();
                            values.add(numberDisplayFormatter.getDisplayString(value, Locale.getDefault()));
                        } else if (value instanceof QosInterfaceBandwidthData) {
                            values.add(((QosInterfaceBandwidthData)value).getInterfaceName());
                        } else if (value instanceof QosInterfaceDropsData) {
                            values.add(((QosInterfaceDropsData)value).getInterfaceName());
                        } else if (value != null){
                            // The two patterns put a space inside angle brackets and drop dots
                            // next to them; for example "<...default...>" becomes "< default...>"
                            // after this line and "< default >" after the next.
                            value = value.toString().replaceAll("[<][.]*", "< ");
                            value = value.toString().replaceAll("[.]*[>]", " >");
                            values.add(value.toString());
                        }
                    }
                    rows.add(values);
                }
            }
            break;
        case TOP_N_MEMORY_USAGE:
            // Builds a new 3-column table from the usage data in the event that build() stored,
            // rather than reading the 2-column sortable model, and adds a percent sign to every
            // column after the first; for example a cell value of 42.5 becomes "42.5%".
            if (historicalDeviceInfoService != null) {
                HistoricalDeviceTableModel deviceTableModel = new HistoricalDeviceTableModel(historicalDeviceInfoService, result.getUsage(), QosQueryType.MEMORY_USAGE, NUM_USAGE_COLUMNS);
                for (int i = 0; i < deviceTableModel.getRowCount(); ++i) {
                    List<String> values = new ArrayList<>();
                    for (int j = 0; j < NUM_USAGE_COLUMNS; ++j) {
                        String val = deviceTableModel.getValueAt(i, j).toString();
                        values.add(j >=1 ? val + "%" : val);
                    }
                    rows.add(values);
                }
            }            
            break;
        case TOP_N_CPU_USAGE:
            // Same flattening as the memory case, but the usage rows are read as CPU figures.
            if (historicalDeviceInfoService != null) {
                HistoricalDeviceTableModel deviceTableModel = new HistoricalDeviceTableModel(historicalDeviceInfoService, result.getUsage(), QosQueryType.CPU_USAGE, NUM_USAGE_COLUMNS);
                for (int i = 0; i < deviceTableModel.getRowCount(); ++i) {
                    List<String> values = new ArrayList<>();
                    for (int j = 0; j < NUM_USAGE_COLUMNS; ++j) {
                        String val = deviceTableModel.getValueAt(i, j).toString();
                        values.add(j >=1 ? val + "%" : val);
                    }
                    rows.add(values);
                }
            }            
            break;
        
        default:
            // Report types other than the six top-N kinds stop here, and this is also how build()
            // ends for a report type it does not query.
            throw new IllegalArgumentException("Unknown report type");
        }
                    
    }
    
    protected void buildArtifacts(List<QosChartDataEvent> result) {
        
    }

    protected void toJson() {
        
    }
    
    
    @Override
    public List<String> getHeaders() {
        QosReportType reportType = report.getReportType();
        // The configuration lists the display fields in column order; each header is that field's
        // display name, so the headers line up with the cells that build(TopNReportData) produces.
        DashboardTableConfiguration configuration = ReportUtils2.getTableConfig(reportType, report.getQosReportParams(), false);
        switch (reportType) {
            case TOP_N_CLASS:
            case TOP_N_CLASS_DROP:
            case TOP_N_INTERFACE:
            case TOP_N_INTERFACE_DROP:
            case TOP_N_MEMORY_USAGE:
            case TOP_N_CPU_USAGE:
                List<String> headerNames = new ArrayList<>();
                for (InfoElementId fieldType : configuration.getDisplayFields()) {
                    // A field with no display name adds null to the headers.
                    headerNames.add(configuration.getDisplayNames().get(fieldType));
                }
                return headerNames;
            default:
                throw new IllegalArgumentException("Unsupported report type: " + reportType);                
        }
    }
    
    public QosReport getReport() {
        return report;
    }

    @Override
    public QosHistoricalChartDto build() {
        // With no report there is nothing to query, and no rows are added.
        if (report == null) {
            return null;
        }
        TopNReportData result = new TopNReportData();
        QosTable table = new QosTable();
        QosReportParams qosReportParams = report.getQosReportParams();
        // numResults limits how many entries the query returns and also how long each class list
        // may be after processTopPolicyClassesList2.
        int numResults = qosReportParams.getNumResults();
        long startDate = report.getStartDate().getTime();
        long endDate = report.getEndDate().getTime();
        String deviceSerial = qosReportParams.getDeviceSerial().getSerialString();
        String flexSearchString = qosReportParams.getFlexSearchString();
        InterfaceDirection direction = qosReportParams.getDirection();
        QosClassQueryType classQueryType = qosReportParams.getClassQueryType();
        // The parameter stores an exclusion flag, so it is negated here to say whether
        // class-default may appear.
        boolean includeClassDefault = !qosReportParams.isExcludeDefaultClass();

        switch (report.getReportType()) {
            case TOP_N_CLASS:
                QosQueryEvent event = null;

                // Class bandwidth reports pass the class-default flag to the query, and
                // processLists then filters and trims the returned lists again.
                event = qosQueryEngine.getReportDataQuery("", deviceSerial, flexSearchString, null, direction,
                        QosQueryType.CLASS_BANDWIDTH_BIT_RATE, startDate, endDate, numResults, includeClassDefault);

                QosClassEvent classEvent = processLists(event);
                // The pre-policy, post-policy or dropped view comes from the report parameters
                // here, while the drop report below always uses DROPPED.
                AbstractTableModel model = getModel(classEvent, direction, classQueryType);
                result.setModel(model);
                break;
            case TOP_N_CLASS_DROP:

                event = qosQueryEngine.getReportDataQuery("", deviceSerial, flexSearchString, null, direction,
                        QosQueryType.CLASS_DROPS_BIT_RATE, startDate, endDate, numResults, includeClassDefault);

                classEvent = processLists(event);
                model = getModel(classEvent, direction, QosClassQueryType.DROPPED);
                result.setModel(model);
                break;
            case TOP_N_INTERFACE:
                event = qosQueryEngine.getReportDataQuery("", deviceSerial, flexSearchString, null, direction,
                        QosQueryType.INTERFACE_BANDWIDTH, startDate, endDate, numResults, false);

                // The interface event holds both directions; only the list for the configured
                // direction becomes the model, and any other direction value is rejected.
                if (direction.equals(InterfaceDirection.INPUT)) {
                    result.setModel(getModel(event.getInboundData(), QosQueryType.INTERFACE_BANDWIDTH));
                } else if (direction.equals(InterfaceDirection.OUTPUT)) {
                    result.setModel(getModel(event.getOutboundData(), QosQueryType.INTERFACE_BANDWIDTH));
                } else {
                    throw new IllegalArgumentException("Invalid direction: " + direction);
                }
                break;
            case TOP_N_INTERFACE_DROP:
                // Interface queries always pass false for the class-default flag, since the
                // results are per interface and not per class.
                event = qosQueryEngine.getReportDataQuery("", deviceSerial, flexSearchString, null, direction,
                        QosQueryType.INTERFACE_DROPS, startDate, endDate, numResults, false);

                if (direction.equals(InterfaceDirection.INPUT)) {
                    result.setModel(getModel(event.getInboundData(), QosQueryType.INTERFACE_DROPS));
                } else if (direction.equals(InterfaceDirection.OUTPUT)) {
                    result.setModel(getModel(event.getOutboundData(), QosQueryType.INTERFACE_DROPS));
                } else {
                    throw new IllegalArgumentException("Invalid direction: " + direction);
                }
                break;
            case TOP_N_MEMORY_USAGE:
                event = qosQueryEngine.getReportDataQuery("", deviceSerial, flexSearchString, null, direction,
                        QosQueryType.MEMORY_USAGE, startDate, endDate, numResults, false);
                if (historicalDeviceInfoService != null) {
                    // This 2-column model is only the sortable on-screen view; the event is stored
                    // as well so that build(TopNReportData) can make its own 3-column copy from
                    // the same usage data.
                    table.setModel(new HistoricalDeviceTableModel(historicalDeviceInfoService, event.getUsage(), QosQueryType.MEMORY_USAGE, 2));
                }                    
                TableRowSorter<HistoricalDeviceTableModel> sorter = new TableRowSorter<>((HistoricalDeviceTableModel) table.getModel());
                // Column 1 holds usage values, so it is ordered by FloatComparator rather than by
                // plain text.
                sorter.setComparator(1, new FloatComparator());
                table.setRowSorter(sorter);
                result.setModel((AbstractTableModel) table.getModel());
                result.setEvent(event);                
                break;
            case TOP_N_CPU_USAGE:
                event = qosQueryEngine.getReportDataQuery("", deviceSerial, flexSearchString, null, direction,
                        QosQueryType.CPU_USAGE, startDate, endDate, numResults, false);
                if (historicalDeviceInfoService != null) {
                    table.setModel(new HistoricalDeviceTableModel(historicalDeviceInfoService, event.getUsage(), QosQueryType.CPU_USAGE, 2));
                }                    
                sorter = new TableRowSorter<>((HistoricalDeviceTableModel) table.getModel());
                sorter.setComparator(1, new FloatComparator());
                table.setRowSorter(sorter);
                result.setModel((AbstractTableModel) table.getModel());
                result.setEvent(event);                
                break;
        }

        // Flattens whatever model was chosen into rows; a report type not handled above leaves the
        // model unset and then reaches the exception in build(TopNReportData).
        build(result);
        
        return null;
    }

    public void build(QosHistoricalChartDto result) {
        
    }

    /**
     * Returns the live list rather than a copy, so callers see later appends and can change it.
     */
    public List<List<String>> getRows() {
        return rows;
    }

    public List<List<String>> getRows2() {
        return new ArrayList<>();
    }

    public String getTimeSeriesJson() {
        return "";
    }

    public String getTimeSeriesJson2() {
        return "";
    }
    
    public void build(QosSiteBwChartResolvedDto result) {
        
    }

    /**
     * Wraps interface bandwidth or drop rows in a HistoricalInterfaceTableModel; the last
     * constructor argument is true for INPUT and false for OUTPUT, and any other direction throws.
     */
    private AbstractTableModel getModel(List<QosQueryData> dropsData, QosQueryType type) {
        QosTable table = new QosTable();

        QosReportParams qosReportParams = getReport().getQosReportParams();
        InterfaceDirection direction = qosReportParams.getDirection();
        if (direction.equals(InterfaceDirection.INPUT)) {
            table.setModel(new HistoricalInterfaceTableModel(historicalDeviceInfoService, monitorModel, dropsData, type, true));
        } else if (direction.equals(InterfaceDirection.OUTPUT)) {
            table.setModel(new HistoricalInterfaceTableModel(historicalDeviceInfoService, monitorModel, dropsData, type, false));
        } else {
            throw new IllegalArgumentException("Invalid direction: " + direction);
        }

        TableRowSorter<HistoricalInterfaceTableModel> sorter = new TableRowSorter<>((HistoricalInterfaceTableModel) table.getModel());
        // Column 0 sorts by interface name with both names lowercased, so "Gi0/1" and "gi0/1" are
        // treated as equal.
        sorter.setComparator(0, new Comparator<QosInterfaceDropsData>() {

            @Override
            public int compare(QosInterfaceDropsData data1, QosInterfaceDropsData data2) {
                return data1.getInterfaceName().toLowerCase().compareTo(data2.getInterfaceName().toLowerCase());
            }
        });
        // Column 3 is given numeric ordering through FloatComparator instead of string ordering.
        sorter.setComparator(3, new FloatComparator());
        table.setRowSorter(sorter);

        return (AbstractTableModel) table.getModel();
    }

    /**
     * Requires a QosClassEvent and throws otherwise. All six class lists are filtered and trimmed
     * with the same settings, then placed in a new event.
     */
    private QosClassEvent processLists(QosQueryEvent event) {
        if (!(event instanceof QosClassEvent)) {
            throw new IllegalArgumentException("Expected a QosClassEvent object.");
        }
        QosClassEvent classEvent = (QosClassEvent) event;
        boolean showClassDefault = !getReport().getQosReportParams().isExcludeDefaultClass();

        List<QosQueryData> topInboundPrePolicy = processTopPolicyClassesList2(classEvent.getInboundPrePolicyData(), showClassDefault);
        List<QosQueryData> topOutboundPrePolicy = processTopPolicyClassesList2(classEvent.getOutboundPrePolicyData(), showClassDefault);

        List<QosQueryData> topInboundPostPolicy = processTopPolicyClassesList2(classEvent.getInboundPostPolicyData(), showClassDefault);
        List<QosQueryData> topOutboundPostPolicy = processTopPolicyClassesList2(classEvent.getOutboundPostPolicyData(), showClassDefault);

        List<QosQueryData> topInboundDropped = processTopPolicyClassesList2(classEvent.getInboundDroppedData(), showClassDefault);
        List<QosQueryData> topOutboundDropped = processTopPolicyClassesList2(classEvent.getOutboundDroppedData(), showClassDefault);

        // The constructor takes all three inbound lists first and then all three outbound lists,
        // which is a different order from the getter calls above.
        return new QosClassEvent(topInboundPrePolicy, topInboundPostPolicy, topInboundDropped, topOutboundPrePolicy, topOutboundPostPolicy, topOutboundDropped);
    }

    /**
     * Works on a copy, so the event's own list is never changed; a null list fails in the
     * ArrayList constructor. The result holds at most numResults entries.
     */
    private List<QosQueryData> processTopPolicyClassesList2(List<QosQueryData> list, boolean showClassDefault) {
        List<QosQueryData> tempList = new ArrayList<>(list);
        if (!showClassDefault) {
            // remove all instances of class default that appear in the results
            // set. This should only ever be one or none, but we should be
            // careful.
            int index = 0;
            // Only positions below numResults are checked, which is enough: once the first
            // numResults entries contain no class-default, the subList below cuts off the rest.
            int numResults = getReport().getQosReportParams().getNumResults();
            while (index < tempList.size() && index < numResults) {
                QosClassData data = (QosClassData) tempList.get(index);
                // Every entry must be a QosClassData, or the cast above throws; a class name that
                // ends in class-default matches whatever comes before it.
                if (data.getClassName().endsWith("class-default")) {
                    tempList.remove(index);
                    // Stepping back after the removal makes the next pass check the entry that
                    // just moved into this slot. For example, with numResults 3 and [a,
                    // x-class-default, b, c, d], the loop removes x and checks b, c, then stops at
                    // index 3, and the result is [a, b, c].
                    index--;
                }
                index++;
            }
        }

        int numResults = getReport().getQosReportParams().getNumResults();
        // A short list is returned whole, so a report can show fewer than numResults rows.
        if (tempList.size() < numResults) {
            return new ArrayList<>(tempList);
        }
        return new ArrayList<>(tempList.subList(0, numResults));
    }
    
    /**
     * Picks one of the six class lists by the policy stage (type) and the direction. Any other
     * direction or type throws, so model is always set when the switch ends.
     */
    private AbstractTableModel getModel(QosClassEvent event, InterfaceDirection direction, QosClassQueryType type) {
        AbstractTableModel result = null;
        HistoricalQosClassTableModel model;

        switch (type) {
            case PRE_POLICY:

                if (direction.equals(InterfaceDirection.INPUT)) {
                    model = createModel(event.getInboundPrePolicyData(), type);
                } else if (direction.equals(InterfaceDirection.OUTPUT)) {
                    model = createModel(event.getOutboundPrePolicyData(), type);
                } else {
                    throw new IllegalArgumentException("Invalid direction: " + direction);
                }
                break;
            case POST_POLICY:
                if (direction.equals(InterfaceDirection.INPUT)) {
                    model = createModel(event.getInboundPostPolicyData(), type);
                } else if (direction.equals(InterfaceDirection.OUTPUT)) {
                    model = createModel(event.getOutboundPostPolicyData(), type);
                } else {
                    throw new IllegalArgumentException("Invalid direction: " + direction);
                }
                break;
            case DROPPED:
                if (direction.equals(InterfaceDirection.INPUT)) {
                    model = createModel(event.getInboundDroppedData(), type);
                } else if (direction.equals(InterfaceDirection.OUTPUT)) {
                    model = createModel(event.getOutboundDroppedData(), type);
                } else {
                    throw new IllegalArgumentException("Invalid direction: " + direction);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // The cast goes through Object, so it compiles whatever HistoricalQosClassTableModel
        // extends; at run time it throws ClassCastException unless that class is an
        // AbstractTableModel.
        return (AbstractTableModel) (Object) model;
    }
    
    /**
     * Every class table model gets the same device info service; only the data list and the policy
     * stage differ.
     */
    private HistoricalQosClassTableModel createModel(List<QosQueryData> data, QosClassQueryType type) {
        return new HistoricalQosClassTableModel(historicalDeviceInfoService, type, data);
    }

    @Override
    public void buildArtifacts(QosHistoricalChartDto result, QosHistoricalChartDto comparisonResult,
            boolean isScheduled) {
        
    }

    @Override
    public JFreeChart getChart() {
        return null;
    }

    @Override
    public JFreeChart getChart2() {
        return null;
    }

    @Override
    public JFreeChart getChartWithLegend() {
        return null;
    }

    @Override
    public JFreeChart getChart2Withlegend() {
        return null;
    }

    @Override
    public void build(FlexReportResult flexReportResult) {
        
    }

}
