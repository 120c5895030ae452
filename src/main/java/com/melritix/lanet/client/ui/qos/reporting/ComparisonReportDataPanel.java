/*
 * Builds a Swing panel that draws QoS history as a JFreeChart time-series chart beside a
 * QosReportsLegendPanel. One constructor merges datasets from two historical chart DTOs into a
 * line chart that compares two sides. The other takes prebuilt datasets from a data container and
 * draws a stacked area chart. Both constructors fill the shared dataSet list, build the chart
 * through createChart and createDataset, feed legends from generateLegends, and call initUI last.
 * Afterwards, legend selection redraws the chart through updateChart, a toggle button adds an
 * interface-bandwidth overlay through actionPerformed, and the policy combo fetches new policy
 * data and rebuilds the chart panel.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.qos.interfce.LegendSelectionEvent;
import com.melritix.lanet.client.ui.qos.interfce.LegendSelectionListener;
import com.melritix.lanet.client.ui.qos.interfce.QosLegend;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendDataEvent;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.reporting.ComparisonReportDataPanelDataContainer;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalPolicyRequest;
import com.melritix.lanet.commons.ui.dashboard.jide.gadgets.qos.QosChartUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;
import org.quartz.JobExecutionException;

/**
 * As an ActionListener, actionPerformed casts the event source to AbstractButton and reads the
 * chart field, so it should only be wired to a button, and only after a constructor has built the
 * chart.
 */
public class ComparisonReportDataPanel extends JPanel implements ActionListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Compared with a strict greater-than in createDataset: a largest value of exactly 2.0 leaves
     * the data scaled by 1000, while 2.01 switches scaling off for every series.
     */
    private static final float BYTE_KB_THRESHOLD = 2.0f;

    private final ClientServices clientServices;
    private final QosDataType dataType;
    private final QoSHistoricalChartType qosHistoricalChartType;
    /**
     * Every dataset the panel knows about, in insertion order. The legend listeners filter it on
     * each selection change, and the policy listener clears and refills it, so it is the single
     * source for both chart and legends.
     */
    private final List<QosDatasetDto> dataSet = new ArrayList<>();
    /**
     * Chart map of the first side. It stays null for the interface utilization and bandwidth cases
     * of the comparison constructor, which actionPerformed tolerates.
     */
    private final Map<QosChartType, QosChartDto> chartMap;
    /**
     * Set only by the comparison constructor for the device, NBAR and policy cases; the container
     * constructor leaves it null.
     */
    private final Map<QosChartType, QosChartDto> comparisonChartMap;
    /**
     * Drives the interpolation choice in createDataset, the key used for the overlay in
     * actionPerformed, and the key read from fetched policy data.
     */
    private final QosChartType chartType;
    /**
     * True selects createXYLineChart in createChart; false selects a stacked area chart. The
     * policy listener reuses it when it rebuilds the chart.
     */
    private final boolean isLineChart;
    /**
     * True in the comparison constructor and false in the container constructor; no shown method
     * reads it.
     */
    private final boolean isDeviceChart;
    private final String title;
    private final String label;
    /**
     * Chooses which pair of dates from comparisonReportParams bounds the date axis; always false
     * in the comparison constructor.
     */
    private final boolean isComparison;
    private final ComparisonReportParams comparisonReportParams;
    private final QosHistoricalChartDto qosHistoricalChartDto;
    private final InterfaceDirection direction;
    /**
     * Second side of a comparison; null when built from a data container. It is only read when a
     * PolicySelectionListener is created with true.
     */
    private final QosHistoricalChartDto qosComparisonHistoricalChartDto;
    private final InterfaceDirection comparisonDirection;

    /**
     * Replaced whenever the policy listener rebuilds the chart. The legend listeners read this
     * field on each event, so they always update the current panel.
     */
    private CustomChartPanel chartPanel;
    private QosReportsLegendPanel legendPanel;

    /**
     * Holds the chart last built by createChart or updateChart; actionPerformed and getChart read
     * this one instance.
     */
    private JFreeChart chart;
    // True if any of the datapoints have a Y value above 2; otherwise bps values
    // are scaled by 1000 so small values are not rendered in bytes format.
    private boolean isAtLeastTwoKB;
    /**
     * Shared by every tooltip the CustomTimeSeriesToolTipGenerator produces; the axes use their
     * own formatter instances.
     */
    private SimpleDateFormat chartFormatter;

    /**
     * Constructor for the comparison report panel.
     */
    public ComparisonReportDataPanel(String title,
                                     String label,
                                     QosHistoricalChartDto qosHistoricalChartDto1,
                                     QosHistoricalChartDto qosHistoricalChartDto2,
                                     InterfaceDirection dir,
                                     InterfaceDirection comparisonDir,
                                     QosDataType dataType,
                                     ComparisonReportParams comparisonReportParams,
                                     QoSHistoricalChartType qosHistoricalChartType,
                                     ClientServices clientServices) {
        // Title and label are not checked: a null label only means initUI adds no label row.
        ValidationUtils.checkNull(qosHistoricalChartDto1);
        ValidationUtils.checkNull(qosHistoricalChartDto2);
        ValidationUtils.checkNull(dir);
        ValidationUtils.checkNull(comparisonDir);
        ValidationUtils.checkNull(dataType);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(comparisonReportParams);
        ValidationUtils.checkNull(qosHistoricalChartType);

        this.title = title;
        this.label = label;
        this.qosHistoricalChartDto = qosHistoricalChartDto1;
        this.qosComparisonHistoricalChartDto = qosHistoricalChartDto2;
        this.direction = dir;
        this.comparisonDirection = comparisonDir;
        this.dataType = dataType;
        this.clientServices = clientServices;
        this.comparisonReportParams = comparisonReportParams;
        this.isDeviceChart  = true;

        this.qosHistoricalChartType = qosHistoricalChartType;

        // Gives tooltips a month, day, twelve-hour clock and AM/PM marker, the same pattern the
        // date axis uses.
        this.chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        isAtLeastTwoKB = false;

        // With isComparison false, the date axis always spans getStartDate to getEndDate of the
        // params, even though two DTOs are charted.
        isComparison = false;
        QosChartType qosChartType = null;
        Map<QosChartType, QosChartDto> chartMapLocal = null;
        Map<QosChartType, QosChartDto> comparisonChartMapLocal = null;

        // Peak bandwidth datasets are pulled in only when the historical chart type is
        // INTERFACE_BANDWIDTH; the INTERFACE_BANDWIDTH data type alone does not add them.
        boolean isInterfaceBandwidth = QoSHistoricalChartType.INTERFACE_BANDWIDTH.equals(qosHistoricalChartType);
        // Peak datasets are collected here so they can be left out of the chart
        // while still getting legends.
        List<QosDatasetDto> peakDataSets = new ArrayList<>();

        // dataType must be one of the five cases below. For any other value qosChartType stays
        // null, and the policy check near the end of the constructor throws a
        // NullPointerException.
        switch(dataType) {
            case DEVICE_BW:
                if(InterfaceDirection.INPUT.equals(dir)){
                    // For device bandwidth, each side contributes only the interface bandwidth
                    // dataset of its pre-policy chart, so at most two datasets end up in the
                    // chart.
                    chartMapLocal = qosHistoricalChartDto1.getInPolicyDto().getChartMap();
                    qosChartType = QosChartType.IN_DEVICE_COMPARISON;
                    // An empty chart map skips the lookup. A non-empty map must hold the
                    // pre-policy entry, or getInterfaceBw is called on null.
                    if (!chartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = chartMapLocal.get(QosChartType.IN_PRE_POLICY);
                        QosDatasetDto datasetDto = qosChartDto.getInterfaceBw();
                        if (datasetDto != null) {
                            dataSet.add(datasetDto);
                        }
                    }
                }else{
                    chartMapLocal = qosHistoricalChartDto1.getOutPolicyDto().getChartMap();
                    qosChartType = QosChartType.OUT_DEVICE_COMPARISON;
                    if (!chartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = chartMapLocal.get(QosChartType.OUT_PRE_POLICY);
                        QosDatasetDto datasetDto = qosChartDto.getInterfaceBw();
                        if (datasetDto != null) {
                            dataSet.add(datasetDto);
                        }
                    }
                }

                // The second DTO is read with its own direction, so a comparison can set one
                // interface's input against another's output.
                if(InterfaceDirection.INPUT.equals(comparisonDir)){
                    comparisonChartMapLocal = qosHistoricalChartDto2.getInPolicyDto().getChartMap();
                    if (!comparisonChartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = comparisonChartMapLocal.get(QosChartType.IN_PRE_POLICY);
                        QosDatasetDto datasetDto = qosChartDto.getInterfaceBw();
                        if (datasetDto != null) {
                            dataSet.add(datasetDto);
                        }
                    }
                }else{
                    comparisonChartMapLocal = qosHistoricalChartDto2.getOutPolicyDto().getChartMap();
                    if (!comparisonChartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = comparisonChartMapLocal.get(QosChartType.OUT_PRE_POLICY);
                        QosDatasetDto datasetDto = qosChartDto.getInterfaceBw();
                        if (datasetDto != null) {
                            dataSet.add(datasetDto);
                        }
                    }
                }
                break;
            // Both sides need the utilization and peak utilization entries in their chart maps; a
            // missing entry throws a NullPointerException here. Peak datasets go into both dataSet
            // and peakDataSets, so they get legends but no chart series.
            case INTERFACE_UTILIZATION:
                if (InterfaceDirection.INPUT.equals(dir)) {
                    qosChartType = QosChartType.IN_INTERFACE_UTILIZATION;
                    QosDatasetDto interfaceBw = qosHistoricalChartDto1.getChartMap().get(QosChartType.IN_INTERFACE_UTILIZATION).getInterfaceBw();
                    QosDatasetDto interfacePeakBw = qosHistoricalChartDto1.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_UTILIZATION).getInterfaceBw();
                    if (interfaceBw != null) {
                        dataSet.add(interfaceBw);
                    }
                    if (interfacePeakBw != null) {
                        dataSet.add(interfacePeakBw);
                        peakDataSets.add(interfacePeakBw);
                    }

                } else {
                    qosChartType = QosChartType.OUT_INTERFACE_UTILIZATION;
                    QosDatasetDto interfaceBw = qosHistoricalChartDto1.getChartMap().get(QosChartType.OUT_INTERFACE_UTILIZATION).getInterfaceBw();
                    QosDatasetDto interfacePeakBw = qosHistoricalChartDto1.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_UTILIZATION).getInterfaceBw();
                    if (interfaceBw != null) {
                        dataSet.add(interfaceBw);
                    }
                    if (interfacePeakBw != null) {
                        dataSet.add(interfacePeakBw);
                        peakDataSets.add(interfacePeakBw);
                    }
                }
                // The chart type chosen for the first side is overwritten here, so the final
                // chartType follows comparisonDir.
                if (InterfaceDirection.INPUT.equals(comparisonDir)) {
                    qosChartType = QosChartType.IN_INTERFACE_UTILIZATION;
                    QosDatasetDto interfaceBw = qosHistoricalChartDto2.getChartMap().get(QosChartType.IN_INTERFACE_UTILIZATION).getInterfaceBw();
                    QosDatasetDto interfacePeakBw = qosHistoricalChartDto2.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_UTILIZATION).getInterfaceBw();
                    if (interfaceBw != null) {
                        dataSet.add(interfaceBw);
                    }
                    if (interfacePeakBw != null) {
                        dataSet.add(interfacePeakBw);
                        peakDataSets.add(interfacePeakBw);
                    }
                } else {
                    qosChartType = QosChartType.OUT_INTERFACE_UTILIZATION;
                    QosDatasetDto interfaceBw = qosHistoricalChartDto2.getChartMap().get(QosChartType.OUT_INTERFACE_UTILIZATION).getInterfaceBw();
                    QosDatasetDto interfacePeakBw = qosHistoricalChartDto2.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_UTILIZATION).getInterfaceBw();
                    if (interfaceBw != null) {
                        dataSet.add(interfaceBw);
                    }
                    if (interfacePeakBw != null) {
                        dataSet.add(interfacePeakBw);
                        peakDataSets.add(interfacePeakBw);
                    }
                }

                break;
            // The same pattern as utilization, except that peak datasets are read only when
            // isInterfaceBandwidth is true.
            case INTERFACE_BANDWIDTH:
                if (InterfaceDirection.INPUT.equals(dir)) {
                    qosChartType = QosChartType.IN_INTERFACE_BANDWIDTH;
                    QosDatasetDto interfaceBw = qosHistoricalChartDto1.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH).getInterfaceBw();
                    if (interfaceBw != null) {
                        dataSet.add(interfaceBw);
                    }
                    // The peak entry is looked up only inside this check, so charts of other
                    // historical types need no peak entry in their map.
                    if (isInterfaceBandwidth) {
                        QosDatasetDto interfacePeakBw = qosHistoricalChartDto1.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_BANDWIDTH).getInterfaceBw();
                        if (interfacePeakBw != null) {
                            dataSet.add(interfacePeakBw);
                            peakDataSets.add(interfacePeakBw);
                        }
                    }

                } else {
                    qosChartType = QosChartType.OUT_INTERFACE_BANDWIDTH;
                    QosDatasetDto interfaceBw = qosHistoricalChartDto1.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH).getInterfaceBw();
                    if (interfaceBw != null) {
                        dataSet.add(interfaceBw);
                    }
                    if (isInterfaceBandwidth) {
                        QosDatasetDto interfacePeakBw = qosHistoricalChartDto1.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_BANDWIDTH).getInterfaceBw();
                        if (interfacePeakBw != null) {
                            dataSet.add(interfacePeakBw);
                            peakDataSets.add(interfacePeakBw);
                        }
					}
                }
                // As with utilization, the type set for the first side is replaced here by the one
                // for comparisonDir.
                if (InterfaceDirection.INPUT.equals(comparisonDir)) {
                    qosChartType = QosChartType.IN_INTERFACE_BANDWIDTH;
                    QosDatasetDto interfaceBw = qosHistoricalChartDto2.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH).getInterfaceBw();
                    if (interfaceBw != null) {
                        dataSet.add(interfaceBw);
                    }
                    if (isInterfaceBandwidth) {
                        QosDatasetDto interfacePeakBw = qosHistoricalChartDto2.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_BANDWIDTH).getInterfaceBw();
                        if (interfacePeakBw != null) {
                            dataSet.add(interfacePeakBw);
                            peakDataSets.add(interfacePeakBw);
                        }
					}
                } else {
                    qosChartType = QosChartType.OUT_INTERFACE_BANDWIDTH;
                    QosDatasetDto interfaceBw = qosHistoricalChartDto2.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH).getInterfaceBw();
                    if (interfaceBw != null) {
                        dataSet.add(interfaceBw);
                    }
                    if (isInterfaceBandwidth) {
                        QosDatasetDto interfacePeakBw = qosHistoricalChartDto2.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_BANDWIDTH).getInterfaceBw();
                        if (interfacePeakBw != null) {
                            dataSet.add(interfacePeakBw);
                            peakDataSets.add(interfacePeakBw);
                        }
					}
                }
                break;
            // NBAR comparisons add every dataset of each side's NBAR chart, so the chart can hold
            // many series. Both sides use the DTO's top-level chart map rather than a policy DTO.
            case NBAR_COMPARISON:
                if(InterfaceDirection.INPUT.equals(dir)){
                    chartMapLocal = qosHistoricalChartDto1.getChartMap();
                    qosChartType = QosChartType.IN_COMPARISON_NBAR;
                    if (!chartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = chartMapLocal.get(QosChartType.IN_NBAR);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        // addAll throws if the NBAR chart's dataset list is null, and a map
                        // without the NBAR entry throws one line earlier.
                        dataSet.addAll(datasetDtoList);
                    }
                }else{
                    chartMapLocal = qosHistoricalChartDto1.getChartMap();
                    qosChartType = QosChartType.OUT_COMPARISON_NBAR;
                    if (!chartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = chartMapLocal.get(QosChartType.OUT_NBAR);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }

                if(InterfaceDirection.INPUT.equals(comparisonDir)){
                    comparisonChartMapLocal = qosHistoricalChartDto2.getChartMap();
                    if (!comparisonChartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = comparisonChartMapLocal.get(QosChartType.IN_NBAR);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);

                    }
                }else{
                    comparisonChartMapLocal = qosHistoricalChartDto2.getChartMap();
                    if (!comparisonChartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = comparisonChartMapLocal.get(QosChartType.OUT_NBAR);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }
                break;
            // Class comparisons add every class dataset of each side's pre-policy chart, taken
            // from the policy DTO that matches each side's direction.
            case PRE_POLICY_CLASS_COMPARISON:
                if(InterfaceDirection.INPUT.equals(dir)){
                    chartMapLocal = qosHistoricalChartDto1.getInPolicyDto().getChartMap();
                    qosChartType = QosChartType.IN_PREPOLICY_COMPARISON_CLASS;
                    if (!chartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = chartMapLocal.get(QosChartType.IN_PRE_POLICY);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }else{
                    chartMapLocal = qosHistoricalChartDto1.getOutPolicyDto().getChartMap();
                    qosChartType = QosChartType.OUT_PREPOLICY_COMPARISON_CLASS;
                    if (!chartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = chartMapLocal.get(QosChartType.OUT_PRE_POLICY);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }

                if(InterfaceDirection.INPUT.equals(comparisonDir)){
                    comparisonChartMapLocal = qosHistoricalChartDto2.getInPolicyDto().getChartMap();
                    if (!comparisonChartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = comparisonChartMapLocal.get(QosChartType.IN_PRE_POLICY);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }else{
                    comparisonChartMapLocal = qosHistoricalChartDto2.getOutPolicyDto().getChartMap();
                    if (!comparisonChartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = comparisonChartMapLocal.get(QosChartType.OUT_PRE_POLICY);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }
                break;
            // The same as the pre-policy case, but the datasets come from the post-policy chart of
            // each side's policy DTO.
            case POST_POLICY_CLASS_COMPARISON:
                if(InterfaceDirection.INPUT.equals(dir)){
                    chartMapLocal = qosHistoricalChartDto1.getInPolicyDto().getChartMap();
                    qosChartType = QosChartType.IN_POSTPOLICY_COMPARISON_CLASS;
                    if (!chartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = chartMapLocal.get(QosChartType.IN_POST_POLICY);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }else{
                    chartMapLocal = qosHistoricalChartDto1.getOutPolicyDto().getChartMap();
                    qosChartType = QosChartType.OUT_POSTPOLICY_COMPARISON_CLASS;
                    if (!chartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = chartMapLocal.get(QosChartType.OUT_POST_POLICY);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }

                if(InterfaceDirection.INPUT.equals(comparisonDir)){
                    comparisonChartMapLocal = qosHistoricalChartDto2.getInPolicyDto().getChartMap();
                    if (!comparisonChartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = comparisonChartMapLocal.get(QosChartType.IN_POST_POLICY);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }else{
                    comparisonChartMapLocal = qosHistoricalChartDto2.getOutPolicyDto().getChartMap();
                    if (!comparisonChartMapLocal.isEmpty()) {
                        QosChartDto qosChartDto = comparisonChartMapLocal.get(QosChartType.OUT_POST_POLICY);
                        List<QosDatasetDto> datasetDtoList = qosChartDto.getDatasets();
                        dataSet.addAll(datasetDtoList);
                    }
                }
                break;
        }
        // Colours are assigned once the list is complete and before any chart or legend reads
        // them, so chart series and legend entries use the same colours.
        ColorUtils.colorDatasets(dataSet);

        // The maps are held in locals and assigned once after the switch because the fields are
        // final and each case fills them differently.
        this.chartMap = chartMapLocal;
        this.chartType = qosChartType;
        // The comparison constructor always draws lines; stacked areas would add the two sides
        // together instead of overlaying them.
        this.isLineChart = true;
        this.comparisonChartMap = comparisonChartMapLocal;

        // The chart is built without the peak datasets.
        List<QosDatasetDto> chartDataSet = new ArrayList<>(dataSet);
        // removeAll drops every element equal to a peak dataset. The chart is drawn from this
        // copy, while dataSet keeps the peaks for the legends.
        chartDataSet.removeAll(peakDataSets);
        chartPanel = createChart(chartDataSet, isLineChart);

        // Device serial, name, interface and time span come only from the first DTO, so the legend
        // panel's header describes the first side.
        legendPanel = new QosReportsLegendPanel(this,
                                               clientServices,
                                                qosHistoricalChartDto1.getDeviceSerial(),
                                                qosHistoricalChartDto1.getDeviceName(),
                                                qosHistoricalChartDto1.getInterfaceName(),
                                                qosHistoricalChartDto1.getStart(),
                                                qosHistoricalChartDto1.getEnd(),
                                                qosChartType,qosHistoricalChartType);
        //  <--- THIS IS WHERE WE ADD THE LISTENER --->
        legendPanel.addLegendSelectionListener(new LegendSelectionListener() {
            @Override
            public void legendSelectionChanged(LegendSelectionEvent e) {
                // In the selection map, a path maps to 1 when its legend is selected. A missing
                // entry also counts as selected, so datasets the legend never reported stay
                // visible.
                final Map<Collection<String>, Integer> selectionMap = e.getSelectionMap();

                // Create a set of currently selected datasets
                // to the users selected path
                final Collection<QosDatasetDto> coll = new LinkedList<>();
                for (QosDatasetDto datasetDto : dataSet) {
                    // Only leaf datasets can be shown. Parent entries exist only to group legends
                    // and never become series.
                    if (datasetDto.isLeaf()) {
                        Collection<String> path = datasetDto.getPath();
                        if (selectionMap.get(path) == null || selectionMap.get(path) == 1) {
                            coll.add(datasetDto);
                        }
                    }
                }
                // Passing true keeps the redrawn chart a line chart, matching the initial chart of
                // this constructor.
                updateChart(chartPanel, coll, true);
                ComparisonReportDataPanel.this.validate();
            }

        });

        // This allocation is replaced a few lines below by the list from generateLegends.
        List<QosLegend> legends = new ArrayList<>(dataSet.size());

        List<QosDatasetDto> dsList = new ArrayList<>();
        dsList.addAll(dataSet);
        // generateLegends keeps the order of its argument, so reversing here lists the last
        // dataset's legend first. For datasets A, B, C the legends come out C, B, A.
        Collections.reverse(dsList);

        // A summary legend with an empty path, sent with the other legends to the legend panel.
        QosLegend totalLegend = new QosLegend("Total", new ArrayList<>());

        // generate legends
        legends = generateLegends(dsList);

        // The event's source is this panel; the legend panel receives all new legends in one
        // event.
        QosLegendDataEvent legendDataEvent = new QosLegendDataEvent<>(this);
        legendDataEvent.setNewLegends(legends, totalLegend);
        legendPanel.newLegendData(legendDataEvent);
        // show policy drop down list for policy charts
        List<String> policyNames = null;
        QosHistoricalPolicyDto policyDto = null;
        // Policy names and the current policy come from the first DTO and dir. If dir is neither
        // INPUT nor OUTPUT, both stay null.
        if(InterfaceDirection.INPUT.equals(dir)) {
            policyNames = new ArrayList<>(qosHistoricalChartDto1.getInPolicyNames());
            policyDto = qosHistoricalChartDto1.getInPolicyDto();
        }else if(InterfaceDirection.OUTPUT.equals(dir)) {
            policyNames = new ArrayList<>(qosHistoricalChartDto1.getOutPolicyNames());
            policyDto = qosHistoricalChartDto1.getOutPolicyDto();
        }
        // The combo is shown only when the final chart type's data type is a policy or class-drop
        // kind. policyDto must then be non-null, or getPolicyName throws.
        if(QosDataType.PRE_POLICY.equals(qosChartType.getDataType())
                || QosDataType.POST_POLICY.equals(qosChartType.getDataType())
                || QosDataType.CLASS_DROP.equals(qosChartType.getDataType())) {
            legendPanel.updatePolicyCombo(policyNames, policyDto.getPolicyName());
            // Registered with false, so a policy change here always refetches data for the first
            // DTO and dir, never for the comparison side.
            legendPanel.addPolicySelectionListener(new PolicySelectionListener(false));
        }

        // Layout comes last because initUI adds chartPanel and legendPanel, which must exist by
        // then.
        initUI();

    }

    /**
     * Rebuilds the chart from the given datasets and installs it in the existing chart panel, so
     * the panel, its popup menu and its place in the layout stay the same. Unlike createChart, it
     * sets no axis offset or tooltip generator on the new plot.
     */
    private void updateChart(CustomChartPanel chartPanel, Collection<QosDatasetDto> qosDataSets, boolean isLineChart) {
        // Create the time series dataset
        TimeTableXYDataset dataset = createDataset(qosDataSets,(!QosDataType.INTERFACE_UTILIZATION.equals(dataType)));

        // Get the color information from the dataset
        Color[] colors = new Color[qosDataSets.size()];
        int colorIndex = 0;
        for(QosDatasetDto dto: qosDataSets) {
            // Only leaf datasets with points get a colour, matching the datasets that
            // createDataset turns into table series, so colors[s] belongs to series s in order.
            if(!dto.getDataPoints().isEmpty() && dto.isLeaf()) {
                colors[colorIndex] = dto.getColor();
                colorIndex++;
            }

        }

        // The units label is read after createDataset has set isAtLeastTwoKB, so the label matches
        // whether the values were multiplied by 1000.
        String chartUnits = QosChartUtils.getChartUnits(dataType, isAtLeastTwoKB);

        // create the chart...
        if (isLineChart) {
            // The JFreeChart legend is turned off because QosReportsLegendPanel shows the legends;
            // tooltips are on and URLs off.
            chart = ChartFactory.createXYLineChart(
                    title,
                    "" ,
                    chartUnits,
                    dataset,
                    PlotOrientation.VERTICAL,
                    false,
                    true,
                    false);
        } else {
            chart = ChartFactory.createStackedXYAreaChart(
                    title,
                    ""  ,
                    chartUnits,
                    dataset,
                    PlotOrientation.VERTICAL,
                    false,
                    true,
                    false);
        }

        // set up the date axis
        ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
        // A new formatter is made for each axis, separate from chartFormatter, which the tooltip
        // generator uses.
        DateFormat chartFormatter1 = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter1);
        // The axis range is fixed to the report period, so gaps at either end show as empty space
        // instead of the axis shrinking to the data.
        if (isComparison) {
            dateAxis.setRange(new Range(comparisonReportParams.getComparisonStartDate().getTime(), comparisonReportParams.getComparisonEndDate().getTime()));
        } else {
            dateAxis.setRange(new Range(comparisonReportParams.getStartDate().getTime(), comparisonReportParams.getEndDate().getTime()));
        }
        XYPlot plot = chart.getXYPlot();


        // set up the range and domain axes
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        // The cast relies on the XY chart factories creating a NumberAxis as the range axis.
        setupRangeAxis((NumberAxis) plot.getRangeAxis());
        plot.setDomainAxis(dateAxis);


        // Zero margins make the first and last points sit on the edges of the fixed report range.
        plot.getDomainAxis().setLowerMargin(0.0);
        plot.getDomainAxis().setUpperMargin(0.0);

        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        // With no series, the date axis is removed and gridlines hidden, so the plot shows only
        // the no-data message.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }
        plot.setNoDataMessage("There is no data to display for the given time period:\n");
        plot.setNoDataMessageFont(new Font("Verdana",Font.PLAIN, 13));

        // set the series colors
        for(int s = 0; s < plot.getSeriesCount(); s++) {
            plot.getRenderer().setSeriesPaint(s, colors[s]);
        }

        // setChart swaps the chart inside the same panel, so nothing has to be removed from or
        // re-added to this container.
        chartPanel.setChart(chart);
        chartPanel.zoomLast();

    }

    /**
     * Uses the data type's display name as the chart title.
     */
    public ComparisonReportDataPanel(ComparisonReportDataPanelDataContainer dataContainer, ClientServices services) {
        // Default name
        this(dataContainer.getDataType().getDisplayName(), dataContainer, services);
    }

    /**
     * Constructor for the report data panel.
     */
    public ComparisonReportDataPanel(String title, ComparisonReportDataPanelDataContainer dataContainer, ClientServices services) {
        // The container must supply a historical chart DTO, parameters, chart type and dataset
        // list, all read below without further checks.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(dataContainer);

        this.title = title;
        this.label = null;
        this.qosHistoricalChartDto = dataContainer.getHistoricalChartDto();
        this.direction = dataContainer.getDirection();
        this.dataType = dataContainer.getDataType();
        this.clientServices = services;
        this.comparisonReportParams = dataContainer.getParams();
        // The container decides whether the axis uses the comparison dates or the main dates of
        // the report parameters.
        this.isComparison = dataContainer.isComparison();
        // Marks this panel as built from a container rather than from two DTOs.
        this.isDeviceChart  = false;
        this.qosHistoricalChartType = dataContainer.getHistoricalChartType();

        this.chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        isAtLeastTwoKB = false;

        // Not a comparison chart.
        comparisonChartMap = null;
        qosComparisonHistoricalChartDto = null;
        comparisonDirection = null;

        this.chartMap = dataContainer.getChartMap();
        this.chartType = dataContainer.getChartType();

        // All container datasets are charted, with no peak filtering as in the comparison
        // constructor.
        dataSet.addAll(dataContainer.getDataset());
        // Container charts are stacked area charts, so series add up to the total at each time.
        this.isLineChart = false;


        // The chart is built before the legend panel exists, and initUI later places both.
        chartPanel = createChart(dataSet, isLineChart);

        legendPanel = new QosReportsLegendPanel(this,
                                                services,
                                                qosHistoricalChartDto.getDeviceSerial(),
                                                qosHistoricalChartDto.getDeviceName(),
                                                qosHistoricalChartDto.getInterfaceName(),
                                                qosHistoricalChartDto.getStart(),
                                                qosHistoricalChartDto.getEnd(),
                                                chartType,qosHistoricalChartType);
        //  <--- THIS IS WHERE WE ADD THE LISTENER --->
        legendPanel.addLegendSelectionListener(new LegendSelectionListener() {
            @Override
            public void legendSelectionChanged(LegendSelectionEvent e) {
                // The selection rule matches the comparison constructor: selected (1) or unknown
                // paths stay visible, and only leaf datasets are charted.
                final Map<Collection<String>, Integer> selectionMap = e.getSelectionMap();

                // Create a set of currently selected datasets
                // to the users selected path
                final Collection<QosDatasetDto> coll = new LinkedList<>();
                for (QosDatasetDto datasetDto : dataSet) {
                    if (datasetDto.isLeaf()) {
                        Collection<String> path = datasetDto.getPath();
                        if (selectionMap.get(path) == null || selectionMap.get(path) == 1) {
                            coll.add(datasetDto);
                        }
                    }
                }
                // false keeps the redrawn chart a stacked area chart, matching this constructor's
                // initial chart.
                updateChart(chartPanel, coll, false);
                ComparisonReportDataPanel.this.validate();
            }

        });
        List<QosDatasetDto> dsList = new ArrayList<>();
        dsList.addAll(dataSet);
        // As in the other constructor, the reversed copy makes the legend list start with the last
        // dataset.
        Collections.reverse(dsList);


        QosLegend totalLegend = new QosLegend("Total", new ArrayList<String>());

        List<QosLegend> legends = generateLegends(dsList);

        QosLegendDataEvent legendDataEvent = new QosLegendDataEvent<>(this);
        legendDataEvent.setNewLegends(legends, totalLegend);
        legendPanel.newLegendData(legendDataEvent);
        // show policy drop down list for policy charts
        List<String> policyNames = null;
        QosHistoricalPolicyDto policyDto = null;
        // Enum constants are compared by identity here, which gives the same result as equals in
        // the other constructor.
        if(direction == InterfaceDirection.INPUT) {
            policyNames = new ArrayList<>(qosHistoricalChartDto.getInPolicyNames());
            policyDto = qosHistoricalChartDto.getInPolicyDto();
        }else if(direction == InterfaceDirection.OUTPUT) {
            policyNames = new ArrayList<>(qosHistoricalChartDto.getOutPolicyNames());
            policyDto = qosHistoricalChartDto.getOutPolicyDto();
        }
        // The policy combo appears only for policy and class-drop chart types, and policyDto must
        // then be non-null.
        if(chartType.getDataType() == QosDataType.PRE_POLICY
                || chartType.getDataType() == QosDataType.POST_POLICY
                || chartType.getDataType() == QosDataType.CLASS_DROP) {
            legendPanel.updatePolicyCombo(policyNames, policyDto.getPolicyName());
            legendPanel.addPolicySelectionListener(new PolicySelectionListener(false));
        }
        initUI();

    }

    /**
     * Places the chart and the legend side by side in one row, with an optional label row below
     * them.
     */
    private void initUI() {
        // Lay out the chart panel and the legend panel.
        MigLayout p2LM = new MigLayout( "",

                "[0:0,grow 70,fill][0:0,grow 30,fill]",
                "[grow 100, fill]");


        setLayout(p2LM);
        this.setBackground(Color.white);


        // Both get the same preferred size, so the grow weights alone decide how the width is
        // shared.
        chartPanel.setPreferredSize(new Dimension(200,200));
        legendPanel.setPreferredSize(new Dimension(200,200));
        // The chart must be the first child: the policy listener removes it and re-adds the new
        // chart at index 0 to keep it in the first column.
        add(chartPanel);
        // wrap ends the row, so the optional label starts a new one.
        add(legendPanel, "wrap");
        // Only the comparison constructor can set a label; the container constructor always passes
        // null.
        if (label != null) {
            add(new JLabel(label), "wrap");
        }

    }


    /**
     * Builds a chart and wraps it in a new CustomChartPanel with a popup menu for resetting the
     * zoom and saving an image. The constructors and the policy listener call it; legend changes
     * use updateChart instead. It also stores the chart in the chart field as a side effect.
     */
    private CustomChartPanel createChart(Collection<QosDatasetDto> qosDataSets, boolean isLineChart) {
        // Create the time series dataset
        TimeTableXYDataset dataset = createDataset(qosDataSets,(!QosDataType.INTERFACE_UTILIZATION.equals(dataType)));

        // Get the color information from the dataset
        Color[] colors = new Color[qosDataSets.size()];
        int colorIndex = 0;
        for(QosDatasetDto dto: qosDataSets) {
            if(!dto.getDataPoints().isEmpty() && dto.isLeaf()) {
                colors[colorIndex] = dto.getColor();
                colorIndex++;
            }

        }

        String chartUnits = QosChartUtils.getChartUnits(dataType, isAtLeastTwoKB);

        // create the chart...
        if (isLineChart) {
            chart = ChartFactory.createXYLineChart(
                    title,
                    "" ,
                    chartUnits,
                    dataset,
                    PlotOrientation.VERTICAL,
                    false,
                    true,
                    false);
        } else {
            chart = ChartFactory.createStackedXYAreaChart(
                    title,
                    ""  ,
                    chartUnits,
                    dataset,
                    PlotOrientation.VERTICAL,
                    false,
                    true,
                    false);
        }

        // set up the date axis
        ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
        DateFormat chartFormatter1 = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter1);
        if (isComparison) {
            dateAxis.setRange(new Range(comparisonReportParams.getComparisonStartDate().getTime(), comparisonReportParams.getComparisonEndDate().getTime()));
        } else {
            dateAxis.setRange(new Range(comparisonReportParams.getStartDate().getTime(), comparisonReportParams.getEndDate().getTime()));
        }
        XYPlot plot = chart.getXYPlot();
        // A zero axis offset draws the axes flush against the plot area.
        plot.setAxisOffset(new RectangleInsets(0,0,0,0));

        // set up the range and domain axes
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        setupRangeAxis((NumberAxis) plot.getRangeAxis());
        plot.setDomainAxis(dateAxis);


        plot.getDomainAxis().setLowerMargin(0.0);
        plot.getDomainAxis().setUpperMargin(0.0);

        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        // Tooltips show series name, formatted date and rounded value. updateChart does not set
        // this generator, so charts it builds keep the factory's default tooltips.
        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }
        plot.setNoDataMessage("There is no data to display for the given time period:\n");
        plot.setNoDataMessageFont(new Font("Verdana",Font.PLAIN, 13));

        // set the series colors
        for(int s = 0; s < plot.getSeriesCount(); s++) {
            plot.getRenderer().setSeriesPaint(s, colors[s]);
        }

        // The local is final so the reset-zoom listener below can use it; the caller assigns the
        // returned panel to the field.
        final CustomChartPanel chartPanel = new CustomChartPanel(chart);


        final JPopupMenu popupMenu = new JPopupMenu();
        chartPanel.setPopupMenu(popupMenu);

        // Create menu item for resetting zoom to original.
        JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
        // restoreAutoBounds undoes any mouse zoom, returning the axes to their auto ranges.
        resetZoomMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chartPanel.restoreAutoBounds();
            }
        });
        chartPanel.getPopupMenu().add(resetZoomMenuItem);
        // The save item is bound to this chart instance. After the policy listener builds a new
        // panel, the new panel gets its own item.
        JMenuItem saveImageMenuItem = ChartUtils.createSaveChartMenuItem(clientServices, this, chart);
        chartPanel.getPopupMenu().add(saveImageMenuItem);



        return chartPanel;
    }

    /**
     * Turns datasets into a TimeTableXYDataset keyed by path: it gathers points per dataset,
     * interpolates unless the chart type is a policy type, makes one series per leaf dataset, and
     * sets isAtLeastTwoKB. When isBps is true and no value exceeds 2, every value is multiplied by
     * 1000.
     */
    private TimeTableXYDataset createDataset(Collection<QosDatasetDto> qosDataSets, boolean isBps) {

        // The flag is reset on every call. actionPerformed restores it after building its
        // one-series overlay.
        isAtLeastTwoKB = false;

        // dataList holds one point list per input dataset, in the collection's iteration order,
        // including non-leaf datasets; that keeps index i aligned with the i-th dataset below.
        List<List<DataPointDto<Number, Number>>> dataList = new ArrayList<>();
        // Compile a complete list of data points
        // for each series
        for(QosDatasetDto qosDataSet: qosDataSets) {
            Collection<DataPointDto> qosDataPoints = qosDataSet.getDataPoints();
            List<DataPointDto<Number,Number>> dataPointList = new ArrayList<>();
            for(DataPointDto qosDto : qosDataPoints) {
                // The raw DataPointDto is cast to Number x and y, which the later longValue and
                // floatValue calls rely on.
                dataPointList.add((DataPointDto<Number,Number>)qosDto);
            }
            dataList.add(dataPointList);
        }
        // Don't interpolate policy charts - use the specific data we have.
        List<List<DataPointDto<Number, Number>>> interpolatedLists = new ArrayList<>();
        // Policy and class-comparison types keep their raw points, so their series may have
        // different timestamps. All other types go through the Interpolator.
        switch (chartType){
            case IN_POSTPOLICY_COMPARISON_CLASS:
            case IN_PREPOLICY_COMPARISON_CLASS:
            case OUT_POSTPOLICY_COMPARISON_CLASS:
            case OUT_PREPOLICY_COMPARISON_CLASS:
            case OUT_PRE_POLICY:
            case IN_PRE_POLICY:
            case OUT_POST_POLICY:
            case IN_POST_POLICY:
                interpolatedLists = dataList;
                break;
            default:
                // The result is read by index against qosDataSets, so it must keep one list per
                // dataset in the same order.
                interpolatedLists = Interpolator.getInterpolatedLists(dataList);
                break;
        }

        // Only an empty list of lists returns early here. Datasets whose point lists are empty
        // still pass through and add no items.
        if (interpolatedLists.isEmpty()) {
            return new TimeTableXYDataset();
        }
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        int index = 0;
        // Create a list of series and add the data points for each to the time series
        // variable
        for(int i = 0; i < interpolatedLists.size(); i++) {
            // The collection is turned into an array again on every pass, which ties entry i to
            // interpolatedLists.get(i) for any Collection type, including the LinkedList from the
            // legend listeners.
            QosDatasetDto qosDataSet = (QosDatasetDto)qosDataSets.toArray()[i];
            // Non-leaf datasets are skipped here, even though their point lists take part in
            // interpolation.
            if(qosDataSet.isLeaf()) {
                List<DataPointDto<Number, Number>> dataPointList = interpolatedLists.get(i);

                // get the series name.
                Collection<String> path = qosDataSet.getPath();
                // Each path element is followed by a slash, so the path [In, Voice] becomes the
                // key In/Voice/, and an empty path gives an empty key.
                String identifier = "";
                for(String item : path) {
                    identifier += item + "/";
                }
                TimeSeries timeSeries = new TimeSeries(identifier);
                timeSeries.setDescription(identifier);

                // Only the first point at each timestamp is kept; later duplicates are dropped,
                // since a TimeSeries rejects a second item for the same period.
                List<Long> addedTimes = new ArrayList<>();
                for(DataPointDto qosDto : dataPointList) {
                    float yValue = ((Number)qosDto.getY()).floatValue();
                    // The flag is set while scanning all series, before any value is scaled below,
                    // so one value above 2 anywhere decides the scaling for every series.
                    if(!isAtLeastTwoKB && yValue > BYTE_KB_THRESHOLD) {
                        isAtLeastTwoKB = true;
                    }

                    long xValue = qosDto.getX().longValue();
                    if (!addedTimes.contains(xValue)) {
                        timeSeries.add(new FixedMillisecond(qosDto.getX().longValue()), yValue);
                        addedTimes.add(xValue);
                    }
                }
                // Series are added in dataset order, and that order becomes the series order of
                // the table dataset and of the colour array.
                timeSeriesCollection.addSeries(timeSeries);
            }
        }

        // Create and populate the time table variable.
        TimeTableXYDataset dataset = new TimeTableXYDataset();
        // The TimeSeriesCollection only collects the series; the chart uses a TimeTableXYDataset,
        // which stacked area charts need because all series share one set of time periods.
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        for (TimeSeries t : timeSeriesList) {
            for (index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem)t.getItems().get(index);
                double yValue = dataItem.getValue().doubleValue();
                // Example: if the largest value in any series is 1.5, every value is multiplied by
                // 1000, so 1.5 becomes 1500 and the unit label from getChartUnits is chosen for
                // unscaled data.
                if(!isAtLeastTwoKB && isBps) {
                    yValue = yValue * 1000;
                }
                // Series keys are the descriptions, the path strings, so two leaf datasets with
                // the same path write into one table series.
                dataset.add(t.getTimePeriod(index), yValue, t.getDescription());
            }
        }

        return dataset;
    }

    /**
     * Set the appropriate range axis 'standard tick units'
     */
    protected void setupRangeAxis(NumberAxis rangeAxis) {
        // Tick sizes are the powers of ten from 1 to 10 to the 18th, nineteen units in all. The
        // axis picks the smallest one that leaves room between labels, so ticks never fall at
        // values such as 2 or 5.
        TickUnits standardUnits = new TickUnits();

        // Sizes above the int range are written as double literals; the smaller ones are widened
        // to double by the constructor.
        standardUnits.add(new CustomTickUnit(1));
        standardUnits.add(new CustomTickUnit(10));
        standardUnits.add(new CustomTickUnit(100));
        standardUnits.add(new CustomTickUnit(1000));
        standardUnits.add(new CustomTickUnit(10000));
        standardUnits.add(new CustomTickUnit(100000));
        standardUnits.add(new CustomTickUnit(1000000));
        standardUnits.add(new CustomTickUnit(10000000));
        standardUnits.add(new CustomTickUnit(100000000));
        standardUnits.add(new CustomTickUnit(1000000000));
        standardUnits.add(new CustomTickUnit(10000000000d));
        standardUnits.add(new CustomTickUnit(100000000000d));
        standardUnits.add(new CustomTickUnit(1000000000000d));
        standardUnits.add(new CustomTickUnit(10000000000000d));
        standardUnits.add(new CustomTickUnit(100000000000000d));
        standardUnits.add(new CustomTickUnit(1000000000000000d));
        standardUnits.add(new CustomTickUnit(10000000000000000d));
        standardUnits.add(new CustomTickUnit(100000000000000000d));
        standardUnits.add(new CustomTickUnit(1000000000000000000d));

        // set the standard tick unit options
        rangeAxis.setStandardTickUnits(standardUnits);
    }

    /**
     * Builds one QosLegend per dataset, copying name, path, current value, object pair, max, drop,
     * colour, leaf flag, averages and percentiles. Reversing a copy and then inserting each legend
     * at the front returns the legends in the same order as the argument.
     */
    private List<QosLegend> generateLegends(Collection<QosDatasetDto> dataSets) {
        List<QosLegend> legends = new ArrayList<>(dataSets.size());

        List<QosDatasetDto> dataSetList = new ArrayList<>();
        dataSetList.addAll(dataSets);
        // Reversing a copy leaves the caller's collection untouched.
        Collections.reverse(dataSetList);

        for(QosDatasetDto datasetDto : dataSetList) {
            Collection<String> path = datasetDto.getPath();
            String name = datasetDto.getName();
            // The legend is keyed by the dataset path, the same path the selection map uses in the
            // legend listeners.
            QosLegend legend = new QosLegend(name, path, datasetDto.getCurrent(), datasetDto.getObjectPair());
            legend.setMax(datasetDto.getMax());
            legend.setDrop(datasetDto.getDrop());
            legend.setColor(datasetDto.getColor());
            legend.setIsLeaf(datasetDto.isLeaf());

            //fetch and set 5 minute average and 1 hour average
            legend.setAvg5m(datasetDto.getFiveMinuteAverage());
            legend.setAvg1h(datasetDto.getOneHourAverage());

            legend.setPercentile95(datasetDto.getPercentile95());
            legend.setPercentile99(datasetDto.getPercentile99());

            // Inserting at index 0 undoes the earlier reversal: datasets A, B, C give the copy C,
            // B, A and then the legends A, B, C.
            legends.add(0, legend);
        }


        return legends;
    }

    /**
     * A NumberTickUnit whose valueToString only delegates to the superclass, so labels use the
     * default number format of NumberTickUnit.
     */
    class CustomTickUnit extends NumberTickUnit {
        public CustomTickUnit(double size) {
            super(size);
        }

        public String valueToString(double value) {
            return super.valueToString(value);
        }
    }

    /**
     * Returns the live list, not a copy; the policy listener clears and refills it, so callers see
     * later changes.
     */
    public List<QosDatasetDto> getDataSet() {
        return dataSet;
    }

    // Shows the interface bandwidth as a second dataset while the source button is selected.
    public void actionPerformed(ActionEvent e) {
        // The cast fails for any source that is not an AbstractButton; the selected state of its
        // model decides whether the overlay is added or removed.
        AbstractButton abstractButton = (AbstractButton) e.getSource();
        boolean selected = abstractButton.getModel().isSelected();
        // The overlay goes on the chart last built, so after a policy change it attaches to the
        // new chart.
        XYPlot plot = chart.getXYPlot();
        if (selected) {
            Collection<QosDatasetDto> qosDS = new LinkedList<>();
            // For the INTERFACE and INTERFACE_DROP data types the overlay list stays empty, so a
            // dataset with no series is set on the plot.
            if (dataType == QosDataType.INTERFACE || dataType == QosDataType.INTERFACE_DROP) {
                // skip this for drops
            } else {
                // Without a chart or interface dataset for chartType the overlay stays empty.
                QosChartDto overlayChart = chartMap == null ? null : chartMap.get(chartType);
                if (overlayChart != null && overlayChart.getInterfaceBw() != null) {
                    qosDS.add(overlayChart.getInterfaceBw());
                }
            }
            // The overlay is built unscaled, then scaled only if the main series were, so both
            // share one unit. isAtLeastTwoKB keeps the main series' value.
            boolean mainAtLeastTwoKB = isAtLeastTwoKB;
            // createDataset resets and recomputes isAtLeastTwoKB from the overlay's own values,
            // which is why the main series' value is saved first and restored right after.
            TimeTableXYDataset overlay = createDataset(qosDS, false);
            isAtLeastTwoKB = mainAtLeastTwoKB;
            // Example: main series peaking at 1.8 were scaled, so an overlay point of 1.2 is
            // rewritten as 1200 to match. If the main series exceeded 2, the overlay stays
            // unscaled, as they do.
            if (!mainAtLeastTwoKB && !QosDataType.INTERFACE_UTILIZATION.equals(dataType)) {
                for (int s = 0; s < overlay.getSeriesCount(); s++) {
                    for (int i = 0; i < overlay.getItemCount(); i++) {
                        // Adding at an existing period and series key replaces that value, so this
                        // loop rescales the overlay in place. Every series shares the table's item
                        // count.
                        overlay.add(overlay.getTimePeriod(i), overlay.getYValue(s, i) * 1000, overlay.getSeriesKey(s));
                    }
                }
            }
            // Index 1 keeps the overlay apart from the main dataset at index 0, so removing it
            // leaves the main series untouched.
            plot.setDataset(1, overlay);
        } else {
            // Clearing index 1 removes only the overlay; the main dataset stays.
            plot.setDataset(1, null);
        }
    }



    /*
     *
     *
     *
     *
     * DROP DOWN LIST SECTION
     *
     *
     */



    class PolicySelectionListener implements ItemListener {
        /**
         * Chooses whether a policy change refetches data for the comparison DTO and direction or
         * for the main ones; both constructors pass false.
         */
        private boolean isComparisonChart;
        /**
         * Set on each selection and read by the Cancellable when it runs, so it holds the request
         * of the latest selection.
         */
        private QosHistoricalPolicyRequest dataRequest;

        /**
         * One listener is made per constructor call, after the combo has been filled, so filling
         * the combo does not trigger a fetch.
         */
        public PolicySelectionListener(boolean isComparisonChart) {
            this.isComparisonChart = isComparisonChart;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // A combo box fires DESELECTED for the old item and SELECTED for the new one; only
            // SELECTED triggers a fetch, so one change makes one request.
            if(e.getStateChange() == ItemEvent.SELECTED) {
                // The request copies the DTO's device serial, interface, start and end in epoch
                // milliseconds, the direction, and the first selected object's text as the policy
                // name.
                if(isComparisonChart) {
                    dataRequest = new QosHistoricalPolicyRequest(QosInterfaceNbarPanel.class.getName(),
                            qosComparisonHistoricalChartDto.getDeviceSerial(),
                            qosComparisonHistoricalChartDto.getInterfaceName(),
                            qosComparisonHistoricalChartDto.getStart().getTime(),
                            qosComparisonHistoricalChartDto.getEnd().getTime(),
                            comparisonDirection,
                            e.getItemSelectable().getSelectedObjects()[0].toString());
                } else {
                    // The main DTO and direction supply the same fields when the listener is not
                    // for the comparison chart.
                    dataRequest = new QosHistoricalPolicyRequest(QosInterfaceNbarPanel.class.getName(),
                            qosHistoricalChartDto.getDeviceSerial(),
                            qosHistoricalChartDto.getInterfaceName(),
                            qosHistoricalChartDto.getStart().getTime(),
                            qosHistoricalChartDto.getEnd().getTime(),
                            direction,
                            e.getItemSelectable().getSelectedObjects()[0].toString());
                }
                // The invoker is final so the anonymous Cancellable can call it from the progress
                // window's worker.
                final QoSSyncServiceInvoker invoker = clientServices.getQosController().getInvoker();
                try {
                    // Now retrieve the new report data.
                    Cancellable<QosHistoricalPolicyDto> policyCallable = new Cancellable<QosHistoricalPolicyDto>() {
                        @Override
                        public QosHistoricalPolicyDto call() throws Exception {
                            // Runs the remote request. Exceptions from it propagate to the catch
                            // blocks below through the progress window call.
                            return invoker.getRemote(dataRequest);
                        }

                        @Override
                        public void cancel() {
                            // Cancelling the progress window forwards to the invoker so the remote
                            // call can stop.
                            invoker.cancel();
                        }
                    };
                    // Shows a document-modal progress window with the message Loading Policy
                    // Data... while the Cancellable runs, and returns its result.
                    QosHistoricalPolicyDto policyDto = UiUtils.runWithFlexibleModalityProgressWindow(
                            policyCallable,
                            null,
                            "Loading Policy Data...",
                            true,
                            Dialog.ModalityType.DOCUMENT_MODAL);


                    // A null result or one marked cancelled leaves the DTOs, dataSet, chart and
                    // legends unchanged.
                    if (policyDto != null && !policyDto.isCancelled()) {
                        // Here this is the listener, not the panel, so the legend event's source
                        // is the PolicySelectionListener.
                        QosLegendDataEvent legendDataEvent = new QosLegendDataEvent<>(this);
                        // save new policy data
                        if(isComparisonChart) {
                            // The fetched policy is stored back into the DTO for the direction
                            // used; any direction other than INPUT writes the output policy. Later
                            // policy checks and requests then see the new data.
                            if(comparisonDirection == InterfaceDirection.INPUT) {
                                qosComparisonHistoricalChartDto.setInPolicyDto(policyDto);
                            }else {
                                qosComparisonHistoricalChartDto.setOutPolicyDto(policyDto);
                            }
                        }else {
                            if(direction == InterfaceDirection.INPUT) {
                                qosHistoricalChartDto.setInPolicyDto(policyDto);
                            }else {
                                qosHistoricalChartDto.setOutPolicyDto(policyDto);
                            }
                        }
                        // If the new chart map lacks chartType, this throws before dataSet is
                        // touched: the error is logged below and the old chart and dataSet stay.
                        List<QosDatasetDto> policyDatasets = policyDto.getChartMap().get(chartType).getDatasets();
                        // dataSet is replaced in place rather than reassigned, because the legend
                        // listeners and getDataSet hold the same list.
                        dataSet.clear();
                        dataSet.addAll(policyDatasets);

                        List<QosLegend> legends = new ArrayList<>(dataSet.size());
                        QosLegend totalLegend = new QosLegend("Total", new ArrayList<String>());

                        // generate legends
                        legends = generateLegends(dataSet);
                        // Legends are built here, but the legend panel receives them only inside
                        // the EDT task, together with the new chart.
                        legendDataEvent.setNewLegends(legends, totalLegend);

                        // The chart and legend swap runs on the Swing event thread, since
                        // component changes must happen there, and it runs after the progress
                        // window call has returned.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The old panel is removed and the new one is added at index 0,
                                // keeping the chart in the first MigLayout column before the
                                // legend panel.
                                ComparisonReportDataPanel.this.remove(chartPanel);
                                chartPanel = createChart(dataSet, isLineChart);
                                add(chartPanel, 0);

                                chartPanel.invalidate();
                                chartPanel.repaint();
                                // Legends are pushed after the new chart panel is in place;
                                // revalidate and repaint then lay out and redraw the whole panel.
                                legendPanel.newLegendData(legendDataEvent);
                                ComparisonReportDataPanel.this.revalidate();
                                ComparisonReportDataPanel.this.repaint();

                            }
                        });

                    }

                } catch (InterruptedException e1) {
                    // ignore
                } catch (JobExecutionException jee) {
                    // Log data access failures.
                    if (jee.getCause() instanceof DataAccessException) {
                        // A DataAccessException cause is logged directly; other causes are
                        // logged with the JobExecutionException.
                        DataAccessException dae = (DataAccessException)jee.getCause();
                        // When a DataAccessException caused the job failure, only that cause is
                        // logged.
                        LOGGER.error("Unable to load policy report view", dae);
                    } else {
                        // Any other cause is logged together with the JobExecutionException.
                        LOGGER.error("Unable to load policy report view", jee);
                    }
                } catch (DataAccessException daex) {
                    // A DataAccessException thrown directly rather than wrapped is logged here;
                    // the catch order runs from specific to general.
                    LOGGER.error("Unable to load historical view", daex);
                } catch (Exception ex) {
                    // Any other failure, including a missing chart type in the new chart map, is
                    // logged, and the old chart and legends stay.
                    LOGGER.error("Unable to load historical view", ex);
                }
            }
        }
    }

    /**
     * A tooltip generator that displays the series name, the date and the measurement value.
     */
    private class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {
        /**
         * Builds the text series key: (date, value). Date uses chartFormatter and value is shown
         * as a whole number, or as < 1 for small positive values.
         */
        public String generateToolTip(XYDataset dataset, int series, int item) {
            // checkNull is the only guard here; the series and item indexes are not checked.
            ValidationUtils.checkNull(dataset);

            Number value = dataset.getY(series, item);
            Number xValue = dataset.getX(series, item);

            // A missing y value is shown as 0.
            if (value == null) {
                value = new Double(0);
            }
            String yValue = "";
            // Values strictly between 0 and 1 show as < 1 rather than rounding to 0. Examples: 0.4
            // gives < 1, 0 gives 0, 2.6 rounds to 3, and -0.4 rounds to 0.
            if (0 < value.doubleValue() && value.doubleValue() < 1) {
                yValue = "< 1";
            } else {
                yValue = "" + Math.round(value.doubleValue());
            }
            // The x value is read as epoch milliseconds, the value each FixedMillisecond period
            // was built from.
            return dataset.getSeriesKey(series) + ": " + "(" + chartFormatter.format(new Date(xValue.longValue())) + ", " + yValue + ")";
        }
    }

    /**
     * Returns the chart last built, which changes after each legend selection or policy change.
     */
    public JFreeChart getChart() {
        return chart;
    }

    /**
     * Only drops the chartPanel reference; the panel is not removed from this container, and no
     * listeners are detached.
     */
    public void close() {
        chartPanel = null;
    }
}
