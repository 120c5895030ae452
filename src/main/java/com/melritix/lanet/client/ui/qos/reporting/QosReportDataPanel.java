/*
 * Builds a Swing panel that shows one QoS history chart as a stacked area plot beside a legend
 * panel, with the interface bandwidth drawn as a dashed line over it. The constructor picks the
 * chart map and chart type from the data type and direction, builds the chart with createChart,
 * fills the legend and lays both out with initUI. A change in the legend selection calls
 * updateChart, which builds a new JFreeChart from the chosen leaf datasets and sets it on the
 * existing chart panel; choosing another policy instead fetches new data remotely and replaces the
 * chart panel. createDataset turns dataset DTOs into a table dataset and sets the shared
 * isAtLeastTwoKB flag that picks the axis units, so the units must be read right after the dataset
 * they label is built. actionPerformed shows or hides the bandwidth line on the current chart.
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
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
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

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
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
import org.jfree.ui.RectangleInsets;
import org.quartz.JobExecutionException;

/**
 * Registered as an ActionListener for the bandwidth toggle, which actionPerformed handles.
 */
public class QosReportDataPanel extends JPanel implements ActionListener {

    /**
     * Whether the bandwidth line (dataset 1) is drawn. actionPerformed sets it from the toggling
     * button and updateChart reads it, while createChart adds the line regardless.
     */
    boolean isShowBandwidth = true;
    /**
     * If no checked value is above this, createDataset multiplies every value by 1000. Example: a
     * peak of 1.8 is plotted as 1800, while a peak of 2.5 leaves all values as they are.
     */
    private static final float BYTE_KB_THRESHOLD = 2;
    /**
     * Null when the chart DTO was cancelled or after close; initUI then lays out the legend alone.
     */
    private CustomChartPanel chartPanel;

    private QosReportsLegendPanel legendPanel;

    private final QosHistoricalChartDto qosHistoricalChartDto;

    private final ClientServices services;

    private final InterfaceDirection direction;

    private final QosDataType dataType;

    /**
     * Every dataset DTO for the current chart, leaves and inner nodes alike. It is empty when the
     * chart map has no entry for chartType, and the policy handler replaces it when another policy
     * is loaded.
     */
    private Collection<QosDatasetDto> dataSet;

    /**
     * Map that chartType was looked up in: the in or out policy map for policy types, otherwise
     * the top-level map. It is also the source of the interface bandwidth line.
     */
    private Map<QosChartType, QosChartDto> chartMap;

    /**
     * Last chart built by createChart or updateChart; actionPerformed edits its plot in place.
     */
    private JFreeChart chart;

    /**
     * Direction-specific chart type chosen in the constructor; it keys chartMap and the maps of
     * later policy responses.
     */
    private QosChartType chartType;

    /**
     * Rewritten by every createDataset call. False means every checked value was at most
     * BYTE_KB_THRESHOLD and was scaled by 1000; the flag also picks the unit label through
     * QosChartUtils.getChartUnits.
     */
    private boolean isAtLeastTwoKB;

    /**
     * Shared by the tooltip generator and by the date axes built in updateChart and
     * actionPerformed; createChart uses its own formatter with the same pattern.
     */
    private SimpleDateFormat chartFormatter;


    /**
     * The chart DTO must carry start and end dates and device details, and for policy types the
     * policy DTO for the direction. dataType must be one of the six cases in the switch, because
     * chartType is dereferenced after it.
     */
    public QosReportDataPanel(final QoSHistoricalChartType qosHistoricalChartType,
                              final QosHistoricalChartDto qosHistoricalChartDto,
                              final InterfaceDirection direction,
                              final QosDataType dataType,
                              final ClientServices services) {
        // These defaults stay in place when the switch finds no chart for the type, so later code
        // iterates an empty collection, not null.
        this.dataSet = new ArrayList<QosDatasetDto>();
        this.chartMap = new HashMap<QosChartType, QosChartDto>();

        ValidationUtils.checkNull(qosHistoricalChartType);
        ValidationUtils.checkNull(qosHistoricalChartDto);

        this.qosHistoricalChartDto = qosHistoricalChartDto;
        this.services = services;
        this.direction = direction;
        this.dataType = dataType;
        this.isAtLeastTwoKB = false;
        this.chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");

        //Populate the chart for the given type
        switch (dataType) {
            // Policy-based types read the chart map of the in or out policy DTO; any direction
            // other than INPUT falls to the output map.
            case CLASS_DROP:
                if (direction == InterfaceDirection.INPUT) {
                    chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                    chartType = QosChartType.IN_DROP_POLICY;
                    QosChartDto chartDto = chartMap.get(chartType);
                    if (chartDto != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }
                } else {
                    chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                    chartType = QosChartType.OUT_DROP_POLICY;
                    QosChartDto chartDto = chartMap.get(chartType);
                    if (chartDto != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }
                }
                break;

            case POST_POLICY:
                if (direction == InterfaceDirection.INPUT) {
                    chartType = QosChartType.IN_POST_POLICY;
                    chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                    QosChartDto chartDto = chartMap.get(chartType);
                    if (chartDto != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }

                } else {
                    chartType = QosChartType.OUT_POST_POLICY;
                    chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                    QosChartDto chartDto = chartMap.get(chartType);
                    if (chartDto != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }
                }
                break;

            case PRE_POLICY:
                if (direction == InterfaceDirection.INPUT) {
                    chartType = QosChartType.IN_PRE_POLICY;
                    chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                    QosChartDto chartDto = chartMap.get(chartType);
                    if (chartDto != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }

                } else {
                    chartType = QosChartType.OUT_PRE_POLICY;
                    chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                    QosChartDto chartDto = chartMap.get(chartType);
                    if (chartDto != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }

                }
                break;

            // NBAR and both interface types read the top-level chart map of the historical DTO.
            case NBAR:
                if (direction == InterfaceDirection.INPUT) {
                    chartType = QosChartType.IN_NBAR;
                } else {
                    chartType = QosChartType.OUT_NBAR;
                }
                chartMap = qosHistoricalChartDto.getChartMap();
                QosChartDto chartDto = chartMap.get(chartType);
                if (chartDto != null) {
                    dataSet = chartMap.get(chartType).getDatasets();
                }
                break;

            case INTERFACE:
                if (direction == InterfaceDirection.INPUT) {
                    chartMap = qosHistoricalChartDto.getChartMap();
                    chartType = QosChartType.IN_INTERFACE;
                    QosChartDto chartDtoNew = chartMap.get(chartType);
                    if (chartDtoNew != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }
                } else {
                    chartMap = qosHistoricalChartDto.getChartMap();
                    chartType = QosChartType.OUT_INTERFACE;
                    QosChartDto chartDtoNew = chartMap.get(chartType);
                    if (chartDtoNew != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }
                }
                break;

            case INTERFACE_DROP:
                if (direction == InterfaceDirection.INPUT) {
                    chartMap = qosHistoricalChartDto.getChartMap();
                    chartType = QosChartType.IN_INTERFACE_DROP;
                    QosChartDto chartDtoNew = chartMap.get(chartType);
                    if (chartDtoNew != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }
                } else {
                    chartMap = qosHistoricalChartDto.getChartMap();
                    chartType = QosChartType.OUT_INTERFACE_DROP;
                    QosChartDto chartDtoNew = chartMap.get(chartType);
                    if (chartDtoNew != null) {
                        dataSet = chartMap.get(chartType).getDatasets();
                    }
                }
                break;
        }

        //Instantiate the chart
        if (!qosHistoricalChartDto.isCancelled()) {
            this.chartPanel = createChart(dataType, dataSet, qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime());
        }

        this.legendPanel = new QosReportsLegendPanel(this,
                services,
                qosHistoricalChartDto.getDeviceSerial(),
                qosHistoricalChartDto.getDeviceName(),
                qosHistoricalChartDto.getInterfaceName(),
                qosHistoricalChartDto.getStart(),
                qosHistoricalChartDto.getEnd(),
                chartType,
                qosHistoricalChartType);

        // Rebuilds the plotted series whenever the legend selection changes.
        this.legendPanel.addLegendSelectionListener(new LegendSelectionListener() {
            public void legendSelectionChanged(final LegendSelectionEvent e) {

                Map<Collection<String>, Integer> selectionMap = e.getSelectionMap();
                Collection<QosDatasetDto> coll = new LinkedList<QosDatasetDto>();

                // keep leaves that are unlisted or selected
                for (QosDatasetDto datasetDto : dataSet) {
                    if (datasetDto.isLeaf()) {
                        Collection<String> path = datasetDto.getPath();
                        // Any mapped value other than 1 drops the leaf. Inner nodes never reach
                        // the chart, which keeps updateChart's color array aligned with series
                        // indexes.
                        if (selectionMap.get(path) == null || selectionMap.get(path) == 1) {
                            coll.add(datasetDto);
                        }
                    }
                }

                // Replaces the chart on the existing panel; validate then lays this panel out
                // again.
                updateChart(coll);
                QosReportDataPanel.this.validate();
            }
        });

        List<QosLegend> legends = new ArrayList<QosLegend>(dataSet.size());
        List<QosDatasetDto> dsList = new ArrayList<QosDatasetDto>();
        dsList.addAll(dataSet);
        // Order trace for datasets [A, B, C]: this reversal gives [C, B, A], and generateLegends
        // keeps its input order, so the legend list ends as [C, B, A].
        Collections.reverse(dsList);

        // Total row with an empty path, passed alongside the per-dataset legends.
        QosLegend totalLegend = new QosLegend("Total", new ArrayList<String>());
        legends = generateLegends(dsList);

        final QosLegendDataEvent legendDataEvent = new QosLegendDataEvent(this);
        legendDataEvent.setNewLegends(legends, totalLegend);

        this.legendPanel.newLegendData(legendDataEvent);

        List<String> policyNames = null;
        QosHistoricalPolicyDto policyDto = null;
        // Any direction other than INPUT or OUTPUT leaves both null, while the policy combo below
        // needs them for policy types.
        if (direction == InterfaceDirection.INPUT) {
            policyNames = new ArrayList<String>(qosHistoricalChartDto.getInPolicyNames());
            policyDto = qosHistoricalChartDto.getInPolicyDto();
        } else if (direction == InterfaceDirection.OUTPUT) {
            policyNames = new ArrayList<String>(qosHistoricalChartDto.getOutPolicyNames());
            policyDto = qosHistoricalChartDto.getOutPolicyDto();
        }
        // Only policy-based charts get the policy combo; picking another policy there triggers
        // PolicySelectionListener.
        if (chartType.getDataType() == QosDataType.PRE_POLICY || chartType.getDataType() == QosDataType.POST_POLICY || chartType.getDataType() == QosDataType.CLASS_DROP) {
            // The combo is filled with the policy names for this direction and preselects the
            // policy currently shown.
            legendPanel.updatePolicyCombo(policyNames, policyDto.getPolicyName());
            legendPanel.addPolicySelectionListener(new PolicySelectionListener());
        }
        initUI();
    }

    private void initUI() {
        // Use a MigLayout as our basic layout manager
        MigLayout p2LM = new MigLayout("", "[0:0,grow 70,fill][0:0,grow 30,fill]", "[grow 100, fill]");
        setLayout(p2LM);
        setBackground(Color.white);
        // Equal preferred sizes let the grow weights, not the content, decide the split.
        legendPanel.setPreferredSize(new Dimension(200, 200));

        if (chartPanel != null) {
            chartPanel.setPreferredSize(new Dimension(200, 200));
            add(chartPanel);
        }
        add(legendPanel);
    }


    /**
     * Builds a new chart from leaves that are already filtered and sets it on chartPanel, keeping
     * the panel and its popup menu. Unlike createChart, it adds the bandwidth line only while
     * isShowBandwidth is true.
     */
    private void updateChart(final Collection<QosDatasetDto> qosDataSets) {
        TimeTableXYDataset dataset = createDataset(qosDataSets);

        //Get the colors
        Color[] colors = new Color[qosDataSets.size()];
        // Colors are taken only from leaves, in order, and createDataset also skips non-leaves, so
        // colors[s] belongs to series s.
        int colorIndex = 0;
        for (QosDatasetDto dto : qosDataSets) {
            if (dto.isLeaf()) {
                colors[colorIndex] = dto.getColor();
                colorIndex++;
            }
        }

        // Read at this point because the bandwidth createDataset call below resets and recomputes
        // isAtLeastTwoKB.
        String chartUnits = QosChartUtils.getChartUnits(dataType, isAtLeastTwoKB);
        // A stacked XY area chart needs a table dataset in which the series share x values, which
        // is why createDataset returns a TimeTableXYDataset; legend off, tooltips on, URLs off.
        chart = ChartFactory.createStackedXYAreaChart(dataType.getDisplayName(), "", chartUnits, dataset, PlotOrientation.VERTICAL, false, true, false);

        // The axis is pinned to the report period, not to the data extent, so periods without data
        // at either end stay visible.
        ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
        dateAxis.setRange(new Range(qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime()));
        dateAxis.setDateFormatOverride(this.chartFormatter);

        XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

        Collection<QosDatasetDto> qosDS = new LinkedList<QosDatasetDto>();

        // Interface charts carry no bandwidth line; other types take it from the chart DTO when
        // one exists.
        if (dataType != QosDataType.INTERFACE && dataType != QosDataType.INTERFACE_DROP) {
            final QosChartDto qosChartDto = chartMap.get(chartType);
            if (qosChartDto != null) {
                qosDS.add(qosChartDto.getInterfaceBw());
            }
        }

        // Under FORWARD order dataset 1 is drawn after dataset 0, so the line sits on top of the
        // stacked areas.
        if (isShowBandwidth) {
            plot.setDataset(1, createDataset(qosDS));
            plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        }

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        plot.setRenderer(1, renderer);


        // Dashed black stroke, one unit wide, with dashes 5 on and 5 off.
        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1.0f, new float[]{5.0f, 5.0f}, 0.0f));
        renderer.setSeriesPaint(0, Color.BLACK);
        renderer.setSeriesVisible(0, true);

        //Create range axis
        setupRangeAxis((NumberAxis) plot.getRangeAxis());

        //Create date(domain) axis
        plot.setDomainAxis(dateAxis);
        // Zero margins make the data span the axis from edge to edge.
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);

        plot.setBackgroundPaint(Color.white);
        // White domain gridlines vanish on the white background, leaving only black horizontal
        // range lines.
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);


        //Hide the domain axis and gridlines when there is nothing to plot
        if (plot.getSeriesCount() == 0 && (plot.getDataset(1) == null || plot.getDataset(1).getSeriesCount() == 0)) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        // JFreeChart shows this text only when the plot has nothing to draw.
        plot.setNoDataMessage("There is no data to display for the given time period:\n");
        plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

        //Set the color of the series to the corresponding color for that leaf
        for (int s = 0; s < plot.getSeriesCount(); s++) {
            // Series paints follow the leaf colors from the DTOs instead of the renderer defaults.
            plot.getRenderer().setSeriesPaint(s, colors[s]);
        }

        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());

        //Give the new chart to the chartPanel
        this.chartPanel.setChart(chart);
        this.chartPanel.zoomLast();

    }

    /**
     * Builds the first chart and wraps it in a new CustomChartPanel with a popup menu for
     * resetting zoom and saving an image. The axis range comes from the chart DTO's start and end.
     */
    private CustomChartPanel createChart(final QosDataType dataType,
                                         final Collection<QosDatasetDto> qosDataSets,
                                         final long start, final long end) {


        TimeTableXYDataset dataset = createDataset(qosDataSets);

        //Get the colors
        Color[] colors = new Color[qosDataSets.size()];
        int colorIndex = 0;
        for (QosDatasetDto dto : qosDataSets) {
            if (dto.isLeaf()) {
                colors[colorIndex] = dto.getColor();
                colorIndex++;
            }
        }

        String chartUnits = QosChartUtils.getChartUnits(dataType, isAtLeastTwoKB);
        chart = ChartFactory.createStackedXYAreaChart(dataType.getDisplayName(), "", chartUnits, dataset, PlotOrientation.VERTICAL, false, true, false);

        ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
        dateAxis.setRange(new Range(qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime()));
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);

        XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

        Collection<QosDatasetDto> qosDS = new LinkedList<QosDatasetDto>();
        if (dataType != QosDataType.INTERFACE && dataType != QosDataType.INTERFACE_DROP) {
            final QosChartDto qosChartDto = chartMap.get(chartType);
            if (qosChartDto != null) {
                qosDS.add(chartMap.get(chartType).getInterfaceBw());
            }
        }

        // Unlike in updateChart, the bandwidth dataset is always set here, so getDataset(1) below
        // is never null.
        final TimeTableXYDataset createDataset = createDataset(qosDS);
        plot.setDataset(1, createDataset);
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        plot.setRenderer(1, renderer);

        renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1.0f, new float[]{5.0f, 5.0f}, 0.0f));
        renderer.setSeriesPaint(0, Color.BLACK);
        renderer.setSeriesVisible(0, true);

        //Create range axis
        setupRangeAxis((NumberAxis) plot.getRangeAxis());

        //Create date(domain) axis
        plot.setDomainAxis(dateAxis);
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);

        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);


        //Hide the domain axis and gridlines when there is nothing to plot
        if (plot.getSeriesCount() == 0 && plot.getDataset(1).getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        plot.setNoDataMessage("There is no data to display for the given time period:\n");
        plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

        //Set the color of the series to the corresponding color for that leaf
        for (int s = 0; s < plot.getSeriesCount(); s++) {
            plot.getRenderer().setSeriesPaint(s, colors[s]);
        }

        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());

        // The popup menu is replaced by one holding only the two items added below.
        final CustomChartPanel chartPanel = new CustomChartPanel(chart);

        final JPopupMenu popupMenu = new JPopupMenu();
        chartPanel.setPopupMenu(popupMenu);

        JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
        resetZoomMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // restoreAutoBounds returns both axes to automatic ranges, undoing any zoom.
                chartPanel.restoreAutoBounds();
            }
        });
        chartPanel.getPopupMenu().add(resetZoomMenuItem);


        // Menu item built by ChartUtils for the chart created in this method.
        final JMenuItem saveImageMenuItem = ChartUtils.createSaveChartMenuItem(services, this, chart);
        chartPanel.getPopupMenu().add(saveImageMenuItem);

        return chartPanel;
    }


    /**
     * Turns leaf DTOs into one TimeTableXYDataset keyed by path, and resets then recomputes
     * isAtLeastTwoKB as a side effect. Interface types always count as large; otherwise a leaf
     * value above the threshold or, failing that, a bandwidth point of the current chart sets the
     * flag. While the flag stays false, every value is multiplied by 1000.
     */
    private TimeTableXYDataset createDataset(final Collection<QosDatasetDto> qosDataSets) {
        float yValue;
        isAtLeastTwoKB = false;

        if (dataType == QosDataType.INTERFACE_DROP || dataType == QosDataType.INTERFACE)
            isAtLeastTwoKB = true;

        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        int index = 0;
        for (final QosDatasetDto qosDataSet : qosDataSets) {
            if (qosDataSet != null) {
                if (qosDataSet.isLeaf()) {

                    //Get the data points
                    Collection<DataPointDto> qosDataPoints = qosDataSet.getDataPoints();

                    //Create the series for the path of the dataset
                    Collection<String> path = qosDataSet.getPath();
                    // The series key is the path joined with a trailing slash, e.g. ["p", "c"]
                    // gives "p/c/"; an empty path gives an empty key.
                    String identifier = "";
                    for (String item : path) {
                        identifier += item + "/";
                    }

                    TimeSeries timeSeries = new TimeSeries(identifier);
                    timeSeries.setDescription(identifier);

                    //populate the series with the datapoints
                    for (DataPointDto qosDto : qosDataPoints) {

                        yValue = ((Number) qosDto.getY()).floatValue();
                        if (!isAtLeastTwoKB && yValue > BYTE_KB_THRESHOLD)
                            isAtLeastTwoKB = true;

                        // TimeSeries.add throws an exception for a second point at a millisecond
                        // already present, so the x values of a leaf must be distinct.
                        timeSeries.add(new FixedMillisecond(qosDto.getX().longValue()), yValue);
                    }
                    timeSeriesCollection.addSeries(timeSeries);
                }
            }
        }

        //Check if we have the correct units if not already determined
        if (!(isAtLeastTwoKB)) {
            if (dataType != QosDataType.INTERFACE && dataType != QosDataType.INTERFACE_DROP) {

                // the chart for this type may be missing
                QosChartDto bwChartDto = chartMap.get(chartType);
                // With no chart for chartType the flag stays false and the values are scaled.
                if (bwChartDto != null) {
                    Collection<DataPointDto> bwDataPoints = bwChartDto.getInterfaceBw().getDataPoints();
                    for (DataPointDto bwDto : bwDataPoints) {
                        yValue = ((Number) bwDto.getY()).floatValue();
                        if (yValue > BYTE_KB_THRESHOLD) {
                            isAtLeastTwoKB = true;
                            break;
                        }
                    }
                }
            }
        }

        // Scaling is a second pass because it can only be decided after every value has been seen.
        // Example: leaf values 0.4 and 1.5 with bandwidth points up to 1.9 leave the flag false
        // and plot as 400 and 1500.
        TimeTableXYDataset dataset = new TimeTableXYDataset();
        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        double y;
        for (TimeSeries t : timeSeriesList) {
            for (index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                y = dataItem.getValue().doubleValue();
                if (!isAtLeastTwoKB) {
                    y *= 1000;
                }
                // Series are keyed by their description, which is the path string built above.
                dataset.add(t.getTimePeriod(index), y, t.getDescription());
            }
        }

        return dataset;

    }

    /**
     * Limits the automatically chosen tick sizes to powers of ten from 1 to 10^18, so range
     * gridlines fall on steps such as 10, 100 or 1000.
     */
    protected void setupRangeAxis(final NumberAxis rangeAxis) {

        TickUnits standardUnits = new TickUnits();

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
        standardUnits.add(new CustomTickUnit(10000000000L));
        standardUnits.add(new CustomTickUnit(100000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000L));
        standardUnits.add(new CustomTickUnit(10000000000000L));
        standardUnits.add(new CustomTickUnit(100000000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000000L));
        standardUnits.add(new CustomTickUnit(10000000000000000L));
        standardUnits.add(new CustomTickUnit(100000000000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000000000L));

        rangeAxis.setStandardTickUnits(standardUnits);
    }


    /**
     * Builds one legend per DTO, copying its current, max, drop, 5-minute and 1-hour figures, its
     * color and its leaf flag. The input is reversed and each legend is inserted at the front, so
     * the two reversals cancel and the legends come out in input order.
     */
    private List<QosLegend> generateLegends(final Collection<QosDatasetDto> dataSets) {
        List<QosLegend> legends = new ArrayList<QosLegend>(dataSets.size());

        List<QosDatasetDto> dsList = new ArrayList<QosDatasetDto>();
        dsList.addAll(dataSets);
        Collections.reverse(dsList);

        for (QosDatasetDto datasetDto : dsList) {
            Collection<String> path = datasetDto.getPath();
            String name = datasetDto.getName();
            QosLegend legend = new QosLegend(name, path, datasetDto.getCurrent(), datasetDto.getObjectPair());
            legend.setMax(datasetDto.getMax());
            legend.setDrop(datasetDto.getDrop());
            legend.setAvg5m(datasetDto.getFiveMinuteAverage());
            legend.setAvg1h(datasetDto.getOneHourAverage());
            legend.setColor(datasetDto.getColor());
            legend.setIsLeaf(datasetDto.isLeaf());

            legends.add(0, legend);

            if (datasetDto.isLeaf()) {
            }
        }
        return legends;
    }

    /**
     * Tick unit whose labels are formatted exactly as by NumberTickUnit; setupRangeAxis uses it
     * for every standard size.
     */
    class CustomTickUnit extends NumberTickUnit {

        /**
         * Constructs a new tick unit.
         *
         * @param size      the tick size.
         */
        public CustomTickUnit(double size) {
            super(size);
        }

        @Override
        public String valueToString(double value) {
            return super.valueToString(value);
        }
    }

    /**
     * When a policy is selected in the combo, loads that policy's history from the server behind a
     * progress window and rebuilds the chart and legend from it.
     */
    class PolicySelectionListener implements ItemListener {
        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // The request names the combo's first selected object as the policy, with the
                // device, interface, period and direction of the current chart.
                final QosHistoricalPolicyRequest dataRequest = new QosHistoricalPolicyRequest(
                        QosInterfaceNbarPanel.class.getName(),
                        qosHistoricalChartDto.getDeviceSerial(),
                        qosHistoricalChartDto.getInterfaceName(),
                        qosHistoricalChartDto.getStart().getTime(),
                        qosHistoricalChartDto.getEnd().getTime(),
                        direction,
                        e.getItemSelectable().getSelectedObjects()[0].toString());

                final QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();
                // An exception thrown by the call or while building the legends is caught below,
                // and the chart and legend stay unchanged.
                try {
                    // The progress window runs this callable; its cancel hook forwards to the
                    // invoker.
                    Cancellable<QosHistoricalPolicyDto> policyCallable = new Cancellable<QosHistoricalPolicyDto>() {
                        @Override
                        public QosHistoricalPolicyDto call() throws Exception {
                            return (QosHistoricalPolicyDto) invoker.getRemote(dataRequest);
                        }

                        @Override
                        public void cancel() {
                            invoker.cancel();
                        }
                    };

                    // Blocks this document until the call returns; a null or cancelled result
                    // leaves the chart as it is.
                    QosHistoricalPolicyDto policyDto = UiUtils.runWithFlexibleModalityProgressWindow(
                            policyCallable, null, "Loading Policy Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

                    if (policyDto != null && !policyDto.isCancelled()) {
                        final QosLegendDataEvent legendDataEvent = new QosLegendDataEvent(this);
                        // Only dataSet is replaced; chartMap keeps the earlier map, so the
                        // bandwidth line and the unit check still read it.
                        dataSet = policyDto.getChartMap().get(chartType).getDatasets();
                        List<QosLegend> legends = new ArrayList<QosLegend>(dataSet.size());
                        QosLegend totalLegend = new QosLegend("Total", new ArrayList<String>());
                        List<QosDatasetDto> dsList = new ArrayList<QosDatasetDto>(dataSet);
                        Collections.reverse(dsList);
                        legends = generateLegends(dsList);
                        legendDataEvent.setNewLegends(legends, totalLegend);


                        // Swing components are changed on the event thread; index 0 puts the new
                        // chart back in the first, wider MigLayout column before the legend.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                chartPanel.getChart().getTitle();
                                remove(chartPanel);
                                // createChart builds a new panel and menu, so the zoom state of
                                // the old panel does not carry over.
                                chartPanel = createChart(dataType, dataSet, dataRequest.getStart(), dataRequest.getEnd());
                                add(chartPanel, 0);
                                chartPanel.invalidate();
                                chartPanel.repaint();
                                legendPanel.newLegendData(legendDataEvent);
                                revalidate();
                                repaint();
                            }
                        });
                    }
                } catch (InterruptedException ignore) {
                } catch (JobExecutionException jee) {
                    if (jee.getCause() instanceof DataAccessException) {
                        DataAccessException cause = (DataAccessException) jee.getCause();
                    }
                } catch (DataAccessException ignore) {
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Tooltips read "key: (date, value)". A null y shows as 0, values strictly between 0 and 1
     * show as "< 1", and others are rounded: 0.4 gives "< 1" and 2.6 gives "3". The values already
     * include any scaling by 1000.
     */
    private class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {

        public String generateToolTip(final XYDataset dataset, final int series, final int item) {
            ValidationUtils.checkNull(dataset);
            Number value = dataset.getY(series, item);
            Number xValue = dataset.getX(series, item);

            if (value == null) {
                value = new Double(0);
            }

            String yValue = "";
            if (0 < value.doubleValue() && value.doubleValue() < 1) {
                yValue = "< 1";
            } else {
                yValue = "" + Math.round(value.doubleValue());
            }

            return dataset.getSeriesKey(series) + ": (" + chartFormatter.format(new Date(xValue.longValue())) + ", " + yValue + ")";

        }
    }

    /**
     * Returns the collection held by this panel, which the policy handler replaces.
     */
    public Collection<QosDatasetDto> getDataSet() {
        return this.dataSet;
    }

    /**
     * The event source must be an AbstractButton, and chart must already exist. Showing rebuilds
     * dataset 1 and a new date axis, since hiding may have removed the axis; hiding clears dataset
     * 1 and drops the axis and gridlines when dataset 0 is empty too.
     */
    public void actionPerformed(ActionEvent e) {
        AbstractButton abstractButton = (AbstractButton) e.getSource();
        isShowBandwidth = abstractButton.getModel().isSelected();

        XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

        //Show or hide the interface bandwidth line
        if (isShowBandwidth) {
            Collection<QosDatasetDto> qosDS = new LinkedList<QosDatasetDto>();

            if (dataType != QosDataType.INTERFACE && dataType != QosDataType.INTERFACE_DROP) {
                final QosChartDto qosChartDto = chartMap.get(chartType);
                if (qosChartDto != null) {
                    qosDS.add(qosChartDto.getInterfaceBw());
                }
            }
            // This createDataset call also resets isAtLeastTwoKB, while the axis label keeps the
            // units the chart was built with.
            plot.setDataset(1, createDataset(qosDS));
            ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
            dateAxis.setDateFormatOverride(chartFormatter);
            dateAxis.setRange(new Range(qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime()));
            plot.setDomainAxis(dateAxis);
            plot.getDomainAxis().setLowerMargin(0);
            plot.getDomainAxis().setUpperMargin(0);
            plot.setDomainGridlinePaint(Color.white);
            plot.setRangeGridlinePaint(Color.black);
            plot.setRangeGridlinesVisible(true);
        } else {
            plot.setDataset(1, null);
            if (plot.getSeriesCount() == 0) {
                plot.setDomainAxis(null);
                plot.setRangeGridlinesVisible(false);
            }

        }

    }

    /**
     * Renders the given chart at the given pixel size into an opaque RGB image; the graphics
     * context is disposed before returning.
     */
    public BufferedImage draw(final JFreeChart chart, final int width, final int height) {
        final BufferedImage img =
                new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = img.createGraphics();
        chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
        g2.dispose();
        return img;
    }

    public void close() {
        // Only the reference is cleared; the component itself stays in this panel's layout.
        chartPanel = null;
    }
}
