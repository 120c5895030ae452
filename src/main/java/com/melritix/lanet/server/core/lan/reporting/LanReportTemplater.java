/*
 * Builds everything one LAN interface report needs: table rows, a JSON time-series dataset, and
 * two stacked area charts of the same data, one with a legend and one without. build() turns the
 * report settings into a request and queries the report service, then hands the returned event to
 * buildArtifacts(), which can also be called directly with an event. buildArtifacts() takes one
 * path for a per-device LanReportEvent and another for a system-wide SystemLanReportEvent; in both
 * it makes row beans, sorts them, fills colorsMap, and only then adds series to the dataset and
 * builds the charts, because both read colorsMap. The getters return state set by these calls, so
 * they return null or empty until buildArtifacts() has run; rows is only appended to, so a second
 * run adds to the first.
 */
package com.melritix.lanet.server.core.lan.reporting;

import com.google.gson.Gson;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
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
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.lan.LanReportRowBean;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.lan.SystemLanReportEvent;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.lan.reporting.LanTemplater;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

/**
 * Holds the results for one LanReport; the instance is stateful, so each report needs its own
 * templater.
 */
public class LanReportTemplater implements LanTemplater {
    private static final Logger LOGGER = LogManager.getLogger();

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final LanReportService service;
    private final LanReport report;
    /**
     * Formatted table rows, one per bean of the sorted bean list in buildArtifacts, with columns
     * in the order getHeaders() names them.
     */
    private final List<List<String>> rows;
    /**
     * Used only on the system path, where it is rebuilt and marked with the top-10 flags;
     * createSystemLanDataset reads it to decide which series are shown.
     */
    private List<LanReportRowBean> lanRowBeanRows = new ArrayList<>();
    /**
     * Filled by both addToDataset overloads, then turned into datasetJson by toJson() as the last
     * step of buildArtifacts.
     */
    private final ChartDataSet dataset = new ChartDataSet();
    private String datasetJson;

    /**
     * Series key to chart color: the key is "device name - interface" for SYSTEM reports and just
     * the interface for others, with the interface index used when the name is empty. As a TreeMap
     * it keeps keys in sorted order, which is the order the chart methods walk it in.
     */
    private final Map<String, Color> colorsMap = new TreeMap<>();

    /**
     * MAX_VALUE and MIN_VALUE are sentinels, so the first datum seen sets both bounds; the dataset
     * builders reset them and addToTimeSeries widens them.
     */
    private long startTime = Long.MAX_VALUE;
    private long endTime = Long.MIN_VALUE;
    private JFreeChart jFreeChart;
    private JFreeChart chartWithLegend;

    /**
     * Formats range axis tick labels for BANDWIDTH reports, through CustomTickUnit.
     */
    private final DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1, 1000);
    /**
     * Formats the numbers in the table cells with no decimals and grouped thousands.
     */
    private final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter(false, "%.0f", "#,###");

    public LanReportTemplater(HistoricalDeviceInfoService historicalDeviceInfoService, LanReportService service, LanReport report) {
        // Each dependency is checked before it is stored, so a null is rejected at construction
        // instead of during build().
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(report);
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.service = service;
        this.report = report;
        // Starts empty; only buildArtifacts adds to it.
        rows = new ArrayList<>();
    }

    /**
     * Reads group, type, device, direction and period from the report, queries the LAN data, and
     * builds the artifacts from the returned event.
     */
    public void build() {
        LanReportGroupNames groupName = report.getGroupName();
        LanReportType reportType = report.getReportType();
        DeviceSerial serial = report.getReportParams().getDeviceSerial();
        String direction = report.getReportParams().getDirection();
        Date start = report.getStartDate();
        Date end = report.getEndDate();
        // Each request gets a fresh id from the service.
        String generateId = service.generateId();
        List<DeviceSerial> deviceSerials;
        // With no device serial in the params, the request covers every device that has historical
        // info, copied into a new list.
        if (serial == null) {
            deviceSerials = new ArrayList<>(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
        } else {
            deviceSerials = Collections.singletonList(serial);
        }
        LanReportRequest request = new LanReportRequest(generateId, groupName, reportType, deviceSerials, direction, start, end);
        buildArtifacts(service.queryLanData(request));
    }

    /**
     * The event type picks the path: a LanReportEvent goes to the per-device path, and any other
     * event is cast to SystemLanReportEvent, so an event of a third type fails with
     * ClassCastException.
     */
    public void buildArtifacts(ILanReportEvent<?> event) {
        List<LanReportRowBean> beans = new ArrayList<>();
        if (event instanceof LanReportEvent) {
            LanReportEvent lanReportEvent = (LanReportEvent) event;
            // Interface indices must be numeric here: on this path a bad index throws
            // NumberFormatException, while the system path logs it and skips the entry.
            for (String ifIndex : lanReportEvent.getInterfaceIndices()) {
                int index = Integer.parseInt(ifIndex);
                String ifName = lanReportEvent.getInterfaceName(lanReportEvent.getDeviceSerial(), ifIndex);
                // Values are matched by the index string (or by interface info for SYSTEM groups),
                // and an interface missing from a list gets 0.
                float averageIn = getValue(lanReportEvent.getAveragesIn(), ifIndex, report.getGroupName());
                float averageOut = getValue(lanReportEvent.getAveragesOut(), ifIndex, report.getGroupName());
                float totalIn = getValue(lanReportEvent.getTotalsIn(), ifIndex, report.getGroupName());
                float totalOut = getValue(lanReportEvent.getTotalsOut(), ifIndex, report.getGroupName());
                String deviceName = getDeviceName(lanReportEvent.getDeviceSerial());
                beans.add(new LanReportRowBean(getReport().getReportType(), event.getDirection(), deviceName, ifName, index, averageIn, averageOut, totalIn, totalOut));
            }
            // sortBeans throws for any direction other than Inbound or Outbound, so past this line
            // the direction is one of those two. The sort has to come before populateColorsMap,
            // because colors go by position.
            sortBeans(beans, event.getDirection(), report.getReportType());
            populateColorsMap(beans);

            // A series keyed by the empty string with zero values at the event's local start and
            // end times, so the JSON dataset always contains both ends of the period.
            long time = ReportTemplateUtils.getLocalTime(lanReportEvent.getStartDate().getTime());
            dataset.addPoint("", new ImmutablePair<>(time, 0));
            time = ReportTemplateUtils.getLocalTime(lanReportEvent.getEndDate().getTime());
            dataset.addPoint("", new ImmutablePair<>(time, 0));
            // Only the top-N data for the chosen direction goes into the JSON, each series colored
            // through colorsMap.
            if (event.getDirection().equals("Inbound")) {
                for (LanReportDto dto : lanReportEvent.getTopNInDatas()) {
                    addToDataset(dto, dto.getDataIn());
                }
            } else {
                for (LanReportDto dto : lanReportEvent.getTopNOutDatas()) {
                    addToDataset(dto, dto.getDataOut());
                }
            }
            ImmutableList<LanReportDto> topNDatas = event.getDirection().equals("Inbound") ? lanReportEvent.getTopNInDatas() : lanReportEvent.getTopNOutDatas();
            LanReportDto totalDto = lanReportEvent.getTotal();
            // The beans are passed along so createDataset can hide top-N interfaces whose beans
            // are not displayed.
            TimeTableXYDataset xyds = createDataset(topNDatas, event.getDirection(), beans);
            // Both charts share the same xyds instance and differ only in legend and styling.
            jFreeChart = createChart(event, totalDto, xyds, false);
            chartWithLegend = createChart(event, totalDto, xyds, true);
        } else {
            SystemLanReportEvent systemLanReportEvent = (SystemLanReportEvent) event;
            // The direction chooses the averages list whose entries drive both bean loops below.
            ImmutableList<DeviceLanDto> averages = null;

            if (systemLanReportEvent.getDirection().equals("Inbound")) {
                averages = systemLanReportEvent.getAveragesIn();
            } else if (systemLanReportEvent.getDirection().equals("Outbound")) {
                averages = systemLanReportEvent.getAveragesOut();
            } else {
                String msg = "Invalid direction: " + systemLanReportEvent.getDirection();
                throw new IllegalArgumentException(msg);
            }

            // First pass: builds the beans used for the table rows and for the colors of the JSON
            // series.
            for (DeviceLanDto dto : averages) {
                int index = 0;
                try {
                    // An index that won't parse is logged, and that interface is left out of the
                    // beans.
                    index = Integer.parseInt(dto.getInterfaceIndex());
                } catch (NumberFormatException nfe) {
                    LOGGER.error("Unable to parse interface index: " + dto.getInterfaceIndex());
                    continue;
                }
                // Values are looked up by interface info, the same key the second pass compares
                // with equals.
                float averageIn = getValue(systemLanReportEvent.getAveragesIn(), dto.getInterfaceInfo(), report.getGroupName());
                float averageOut = getValue(systemLanReportEvent.getAveragesOut(), dto.getInterfaceInfo(), report.getGroupName());
                float totalIn = getValue(systemLanReportEvent.getTotalsIn(), dto.getInterfaceInfo(), report.getGroupName());
                float totalOut = getValue(systemLanReportEvent.getTotalsOut(), dto.getInterfaceInfo(), report.getGroupName());
                String deviceName = LanUtils.getDeviceName(historicalDeviceInfoService, dto.getDeviceSerial());
                String ifName = dto.getInterfaceName();
                // An interface with an empty name is shown by its index string.
                if (ifName.isEmpty()) {
                    ifName = dto.getInterfaceIndex();
                }
                beans.add(new LanReportRowBean(getReport().getReportType(), event.getDirection(), deviceName, ifName, index, averageIn, averageOut, totalIn, totalOut));
            }
            sortBeans(beans, event.getDirection(), report.getReportType());
            populateColorsMap(beans);

            // Must follow populateColorsMap: addToDataset keeps only points whose label has a
            // color, so the JSON holds just the series of the first colored beans.
            addToDataset(interpolateData(event.getDirection().equals("Inbound") ? systemLanReportEvent.getTopNInDatas() : systemLanReportEvent.getTopNOutDatas(), event.getDirection()));

            // Second pass over the same averages builds lanRowBeanRows, which drives the chart.
            // Each value is the first entry whose interface info is equal, or 0 if none is, the
            // same result getValue gives for a SYSTEM group. The lookups are linear scans, so the
            // cost grows with the square of the list size.
            lanRowBeanRows = new ArrayList<>();
            for (DeviceLanDto dto : averages) {
                float averageIn = 0;
                for (DeviceLanDto dtoIn : systemLanReportEvent.getAveragesIn()) {
                    if (dtoIn.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
                        averageIn = dtoIn.getValue();
                        break;
                    }
                }
                float averageOut = 0;
                for (DeviceLanDto dtoOut : systemLanReportEvent.getAveragesOut()) {
                    if (dtoOut.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
                        averageOut = dtoOut.getValue();
                        break;
                    }
                }
                float totalIn = 0;
                for (DeviceLanDto dtoIn : systemLanReportEvent.getTotalsIn()) {
                    if (dtoIn.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
                        totalIn = dtoIn.getValue();
                        break;
                    }
                }
                float totalOut = 0;
                for (DeviceLanDto dtoOut : systemLanReportEvent.getTotalsOut()) {
                    if (dtoOut.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
                        totalOut = dtoOut.getValue();
                        break;
                    }
                }

                String deviceName = LanUtils.getDeviceName(historicalDeviceInfoService, dto.getDeviceSerial());
                int index = 0;
                try {
                    // Same skip as the first pass: an entry with an unparsable index gets no row
                    // bean.
                    index = Integer.parseInt(dto.getInterfaceIndex());
                } catch (NumberFormatException nfe) {
                    LOGGER.error("Unable to parse interface index: " + dto.getInterfaceIndex());
                    continue;
                }
                String ifName = dto.getInterfaceName();
                if (ifName.isEmpty()) {
                    ifName = dto.getInterfaceIndex();
                }
                lanRowBeanRows.add(new LanReportRowBean(getReport().getReportType(), event.getDirection(), deviceName, ifName, index, averageIn, averageOut, totalIn, totalOut));

            }

            ImmutableList<LanReportDto> topNDatas = event.getDirection().equals("Inbound") ? systemLanReportEvent.getTopNInDatas() : systemLanReportEvent.getTopNOutDatas();
            String direction = systemLanReportEvent.getDirection();
            // After sorting, the first ten rows (or all of them, if fewer) are flagged as top-N.
            sortRows(lanRowBeanRows, direction, getReport().getReportType());
            for (int i = 0; i < 10 && i < lanRowBeanRows.size(); i++) {
                lanRowBeanRows.get(i).setIsTopN(true);
            }
            // Clears colorsMap and fills it again from lanRowBeanRows. The charts below use these
            // colors; the JSON used the map built from beans.
            populateColorsMap(lanRowBeanRows);
            TimeTableXYDataset xyds = createSystemLanDataset(topNDatas, direction);
            // The dashed total line for the system chart is the per-timestamp sum of the
            // interpolated top-N series.
            LanReportDto dto = interpolateTotalDataPoints(topNDatas, direction);
            jFreeChart = createChart2(event, xyds, dto, false);
            chartWithLegend = createChart2(event, xyds, dto, true);
        }

        BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", out);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        // Table rows come from beans, not lanRowBeanRows, so on the system path they follow the
        // first pass's sort order.
        for (LanReportRowBean bean : beans) {
            List<String> row = new ArrayList<>();
            String ifName = bean.getInterfaceName();
            if (ifName.isEmpty()) {
                ifName = String.valueOf(bean.getInterfaceIndex());
            }
            row.add(ifName);
            // The device column is only added for SYSTEM groups, matching the extra header in
            // getHeaders().
            if (report.getGroupName() == LanReportGroupNames.SYSTEM) {
                row.add(bean.getDeviceName());
            }

            // DROPS rows show totals; every other type shows averages. getHeaders() only accepts
            // BANDWIDTH and DROPS, so in practice the averages are the BANDWIDTH case.
            switch (getReport().getReportType()) {
                case DROPS:
                    row.add(NUMBER_FORMATTER.getDisplayString(bean.getTotalIn(), Locale.getDefault()));
                    row.add(NUMBER_FORMATTER.getDisplayString(bean.getTotalOut(), Locale.getDefault()));
                    break;
                default:
                    row.add(NUMBER_FORMATTER.getDisplayString(bean.getAverageIn(), Locale.getDefault()));
                    row.add(NUMBER_FORMATTER.getDisplayString(bean.getAverageOut(), Locale.getDefault()));
            }
            rows.add(row);
        }
        // Serializes the dataset now that every point, label and color has been added.
        toJson();
    }

    /**
     * Builds the system-path chart: the stacked areas from xyds form dataset 0 and the total as a
     * dashed black line form dataset 1, on a date axis fixed to the report period. It configures
     * the chart the same way createChart does.
     */
    private JFreeChart createChart2(ILanReportEvent<?> event, TimeTableXYDataset xyds, LanReportDto dto, boolean showLegend) {
        // Empty title, Date for the x axis, a y label from the report type, vertical orientation,
        // legend as requested, tooltips on, URLs off.
        JFreeChart chart = ChartFactory.createStackedXYAreaChart("", "Date", getYAxisLabel(), xyds, PlotOrientation.VERTICAL, showLegend, true, false);
        if (showLegend) {
            // Only the legend version gets the collation styling from PdfUtils.
            PdfUtils.styleChartForCollation(chart);
        }


        ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        // Fixing the range to the report period keeps the axis span the same even when the data
        // covers only part of it.
        dateAxis.setRange(new Range(report.getStartDate().getTime(), report.getEndDate().getTime()));
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);
        XYPlot plot = chart.getXYPlot();

        // Dataset index 1 gets its own line renderer, so the total draws over the stacked areas
        // instead of adding to the stack.
        plot.setDataset(1, createTotalDataset(dto, event.getDirection()));
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        plot.setRenderer(1, renderer);
        // A 2-pixel round-capped line with 10-unit dashes and 6-unit gaps.
        renderer.setSeriesStroke(0, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{10.0f, 6.0f}, 0.0f));
        renderer.setSeriesPaint(0, Color.BLACK);
        renderer.setSeriesVisible(0, true);

        // The stacked XY area chart from ChartFactory uses a NumberAxis for its range, which is
        // what makes this cast hold.
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();

        setupRangeAxis(rangeAxis);
        plot.setDomainAxis(dateAxis);
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);

        // With no series in the primary dataset, the date axis and gridlines are removed, leaving
        // only the no-data message.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        String msg = "There is no data to display for the given time period:\n";
        plot.setNoDataMessage(msg);

        plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

        // Maps each series key of dataset 0 to its index, because the renderer assigns paint by
        // index while colorsMap is keyed by name.
        final Map<String, Integer> indices = new HashMap<>();
        for (int i = 0; i < plot.getSeriesCount(); i++) {
            indices.put(plot.getDataset().getSeriesKey(i).toString(), i);
        }

        Object[] names = colorsMap.keySet().toArray();

        // Only colorsMap keys that equal a series key exactly get a paint; others are skipped, and
        // series without a key keep the renderer's default paint.
        for (int index = 0; index < colorsMap.size(); index++) {
            if (indices.get(names[index]) != null) {
                plot.getRenderer().setSeriesPaint(indices.get(names[index]), colorsMap.get(names[index]));
            }
        }
        return chart;
    }

    /**
     * Builds the per-device chart in the same way as createChart2: stacked areas from xyds, a
     * dashed black total from totalDto on dataset 1, a date axis fixed to the report period, and
     * colors from colorsMap.
     */
    private JFreeChart createChart(ILanReportEvent<?> event, LanReportDto totalDto, TimeTableXYDataset xyds, boolean showLegend) {
        JFreeChart chart = ChartFactory.createStackedXYAreaChart("", "Date", getYAxisLabel(), xyds, PlotOrientation.VERTICAL, showLegend, true, false);
        if (showLegend) {
            PdfUtils.styleChartForCollation(chart);
        }

        ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);
        dateAxis.setRange(new Range(report.getStartDate().getTime(), report.getEndDate().getTime()));

        XYPlot plot = chart.getXYPlot();

        // The total for this path comes straight from the event's total DTO, with no
        // interpolation.
        plot.setDataset(1, createTotalDataset(totalDto, event.getDirection()));
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        plot.setRenderer(1, renderer);
        renderer.setSeriesStroke(0, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{10.0f, 6.0f}, 0.0f));
        renderer.setSeriesPaint(0, Color.BLACK);
        renderer.setSeriesVisible(0, true);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        setupRangeAxis(rangeAxis);
        plot.setDomainAxis(dateAxis);
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);
        // An empty primary dataset drops the domain axis and range gridlines here too, so the
        // chart shows only the no-data text.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        String msg = "There is no data to display for the given time period:\n";
        plot.setNoDataMessage(msg);

        plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

        // Series keys in xyds are the descriptions createDataset used, so a color applies only
        // where a description equals a colorsMap key.
        final Map<String, Integer> indices = new HashMap<>();
        for (int i = 0; i < plot.getSeriesCount(); i++) {
            indices.put(plot.getDataset().getSeriesKey(i).toString(), i);
        }

        Object[] names = colorsMap.keySet().toArray();

        for (int index = 0; index < colorsMap.size(); index++) {
            if (indices.get(names[index]) != null) {
                plot.getRenderer().setSeriesPaint(indices.get(names[index]), colorsMap.get(names[index]));
            }
        }
        return chart;
    }

    /**
     * Turns each DTO's data for the direction into labelled points, lets the Interpolator fill and
     * interpolate them against the whole set, and returns one list per DTO, in the same order.
     */
    private List<List<DataPointDto<Number, Number>>> interpolateData(List<LanReportDto> dtos, String direction) {
        ValidationUtils.checkNull(dtos);
        // A bad direction throws only inside the loop, so an empty DTO list returns an empty
        // result for any direction that isn't empty.
        ValidationUtils.checkEmptyString(direction);

        List<List<DataPointDto<Number, Number>>> data = new ArrayList<>();
        for (LanReportDto dto : dtos) {
            // Each point carries the identifier from LanUtils; createSystemLanDataset matches this
            // label against the beans' identifiers.
            String label = LanUtils.createIdentifier(historicalDeviceInfoService, dto);
            if (direction.equals("Inbound")) {
                List<DataPointDto<Number, Number>> in = new ArrayList<>();
                for (LanReportDatum datum : dto.getDataIn()) {
                    in.add(new DataPointDto<>(datum.getDate(), datum.getValue(), label));
                }
                data.add(in);
            } else if (direction.equals("Outbound")) {
                List<DataPointDto<Number, Number>> out = new ArrayList<>();
                for (LanReportDatum datum : dto.getDataOut()) {
                    out.add(new DataPointDto<>(datum.getDate(), datum.getValue(), label));
                }
                data.add(out);
            } else {
                throw new IllegalArgumentException("Invalid direction: " + direction);
            }

        }

        // Both Interpolator calls get the full set of lists, so each series is handled together
        // with the others rather than on its own.
        Interpolator.addMissingDataPoints(data);
        List<List<DataPointDto<Number, Number>>> interpolatedData = new ArrayList<>();
        for (List<DataPointDto<Number, Number>> list : data) {
            interpolatedData.add(Interpolator.interpolate(list, data));
            for (DataPointDto<Number, Number> dto : interpolatedData.get(interpolatedData.size() - 1)) {
                // Interpolated points are relabelled with the first label of their source list, or
                // the empty string if that list had no points.
                dto.setLabel(list.isEmpty() ? "" : list.get(0).getLabel());
            }
        }
        return interpolatedData;
    }

    /**
     * Returns the value of the first DTO that matches, or 0 if none does. SYSTEM groups match on
     * interface info and other groups on the interface index string; for example, o = "3" matches
     * the DTO whose index is "3".
     */
    private static float getValue(List<DeviceLanDto> dtos, Object o, LanReportGroupNames groupName) {
        ValidationUtils.checkNull(dtos);
        ValidationUtils.checkNull(o);
        ValidationUtils.checkNull(groupName);
        for (DeviceLanDto dto : dtos) {
            if (groupName.equals(LanReportGroupNames.SYSTEM)) {
                if (dto.getInterfaceInfo().equals(o)) {
                    return dto.getValue();
                }
            } else {
                if (dto.getInterfaceIndex().equals(o)) {
                    return dto.getValue();
                }
            }
        }
        return 0.0f;
    }

    /**
     * Adds only points whose label has a color, which limits the JSON series to the beans
     * populateColorsMap colored. Times are converted to local time first.
     */
    private void addToDataset(List<List<DataPointDto<Number, Number>>> datas) {
        ValidationUtils.checkNull(datas);
        for (List<DataPointDto<Number, Number>> data : datas) {
            for (DataPointDto<Number, Number> dto : data) {
                //add the given dto's data to the chart, as long as its color is present in the list
                if (colorsMap.get(dto.getLabel()) != null) {
                    long time = ReportTemplateUtils.getLocalTime(dto.getX().longValue());
                    dataset.addPoint(dto.getLabel(), new ImmutablePair<>(time, dto.getY().floatValue()));
                    dataset.addLabel(dto.getLabel(), dto.getLabel());
                    dataset.addColor(dto.getLabel(), colorsMap.get(dto.getLabel()));
                }
            }
        }
    }

    /**
     * Adds one DTO's data under a key built in the same way as populateColorsMap, so
     * colorsMap.get(key) finds that series' color.
     */
    private void addToDataset(LanReportDto dto, List<LanReportDatum> datas) {
        ValidationUtils.checkNull(dto);
        ValidationUtils.checkNull(datas);
        String interfaceName = dto.getInterfaceName();
        if (interfaceName.isEmpty()) {
            interfaceName = dto.getInterfaceIndex();
        }
        String key;
        if (report.getGroupName() == LanReportGroupNames.SYSTEM) {
            key = getDeviceName(dto.getDeviceSerial()) + " - " + interfaceName;
        } else {
            key = interfaceName;
        }

        for (LanReportDatum datum : datas) {
            long time = ReportTemplateUtils.getLocalTime(datum.getDate());
            dataset.addPoint(key, new ImmutablePair<>(time, datum.getValue()));
        }
        dataset.addLabel(key, key);
        // colorsMap.get returns null for a key that got no color, and that null is passed on as
        // is.
        dataset.addColor(key, colorsMap.get(key));
    }

    private void toJson() {
        Gson gson = new Gson();
        // Gson serializes what dataset.getData() returns at this moment; later changes to the
        // dataset do not reach datasetJson.
        datasetJson = gson.toJson(dataset.getData());
    }

    public LanReport getReport() {
        return report;
    }

    /**
     * The column order matches the row building in buildArtifacts: interface, device for SYSTEM
     * groups, then input and output.
     */
    public List<String> getHeaders() {
        List<String> headers = new ArrayList<>();
        headers.add("Interface Name");
        if (report.getGroupName().equals(LanReportGroupNames.SYSTEM)) {
            headers.add("Device Name");
        }
        switch (report.getReportType()) {
            case BANDWIDTH:
                headers.add("Input Bandwidth (" + report.getReportType().getUnit() + ")");
                headers.add("Output Bandwidth (" + report.getReportType().getUnit() + ")");
                break;
            case DROPS:
                headers.add("Input Drops");
                headers.add("Output Drops");
                break;
            default:
                // Only BANDWIDTH and DROPS have headers; any other type throws here.
                throw new IllegalArgumentException("Unsupported report type: " + report.getReportType());
        }
        return headers;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    /**
     * Null until buildArtifacts has finished.
     */
    public String getTimeSeriesJson() {
        return datasetJson;
    }

    /**
     * Returns the device's system name, or the empty string, logged at info level, when no
     * historical info exists for the serial.
     */
    private String getDeviceName(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        if (historicalDeviceInfoService.hasHistoricalDeviceInfo(serial)) {
            HistoricalDeviceInfo2 info = historicalDeviceInfoService.getHistoricalDeviceInfo(serial);
            return info.getDeviceSystemName();
        } else {
            String msg = "No historical device information exists for device with serial " + serial.getSerialString() + ".";
            LOGGER.info(msg);
            return "";
        }
    }

    /**
     * Sorts in place by the beans' natural order, after checking that the direction is Inbound or
     * Outbound.
     */
    private static void sortBeans(List<LanReportRowBean> rows, String direction, LanReportType lanReportType) {
        ValidationUtils.checkNull(rows);
        ValidationUtils.checkEmptyString(direction);

        if (direction.equals("Inbound") || direction.equals("Outbound")) {
            Collections.sort(rows);
        } else {
            throw new IllegalArgumentException("Invalid direction: " + direction);
        }
    }

    /**
     * Clears the map and gives the beans palette colors in list order, stopping at the end of the
     * list or of the palette, whichever comes first. With 12 beans and a 10-color palette, only
     * the first 10 keys get colors. A repeated key keeps the color of its later bean.
     */
    private void populateColorsMap(List<LanReportRowBean> beans) {
        ValidationUtils.checkNull(beans);
        colorsMap.clear();
        List<Color> colors = ColorUtils.getColors();
        for (int index = 0; index < beans.size() && index < colors.size(); index++) {
            String interfaceName = beans.get(index).getInterfaceName();
            if (interfaceName.isEmpty()) {
                interfaceName = String.valueOf(beans.get(index).getInterfaceIndex());
            }
            String key;
            if (report.getGroupName() == LanReportGroupNames.SYSTEM) {
                key = beans.get(index).getDeviceName() + " - " + interfaceName;
            } else {
                key = interfaceName;
            }
            colorsMap.put(key, colors.get(index));
        }
    }

    /**
     * Helper method to get the Y axis label for the report being created.
     */
    private String getYAxisLabel() {
        LanReportType reportType = report.getReportType();
        // The same two types that getHeaders() accepts; any other type throws.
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
     * Builds the per-device stacked dataset from the top-N DTOs. A DTO is hidden only when a top-N
     * bean with the same identifier is not displayed; DTOs with no such bean are always shown.
     */
    private TimeTableXYDataset createDataset(List<LanReportDto> reportDtos, String direction, List<LanReportRowBean> rows) {
        ValidationUtils.checkNull(reportDtos);
        ValidationUtils.checkEmptyString(direction);
        ValidationUtils.checkNull(rows);

        // Reset so the bounds reflect only this dataset; addToTimeSeries widens them.
        startTime = Long.MAX_VALUE;
        endTime = Long.MIN_VALUE;

        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        for (LanReportDto dto : reportDtos) {
            String id = LanUtils.createIdentifier(historicalDeviceInfoService, dto);
            boolean isDisplayed = true;
            for (LanReportRowBean bean : rows) {
                if (bean.getIdentifier().equals(id) && bean.isTopN()) {
                    isDisplayed = bean.isDisplayed();
                    break;
                }
            }
            if (isDisplayed) {

                String interfaceName = dto.getInterfaceName();
                String interfaceIndex = dto.getInterfaceIndex();
                String description = interfaceName.isEmpty() ? interfaceIndex : interfaceName;

                // The TimeSeries is keyed by interface index, but the description (name, or index
                // when the name is empty) becomes the series name in the chart dataset.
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
                // TimeTableXYDataset stores cells by period and series name, so series that share
                // a description end up as one stacked series.
                dataset.add(t.getTimePeriod(index), dataItem.getValue().doubleValue(), t.getDescription());
            }
        }

        return dataset;
    }

    /**
     * Builds the system stacked dataset from interpolated top-N data, one series per non-empty
     * list, named by its label.
     */
    private TimeTableXYDataset createSystemLanDataset(List<LanReportDto> topNDatas, String direction) {
        ValidationUtils.checkNull(topNDatas);
        ValidationUtils.checkEmptyString(direction);

        List<List<DataPointDto<Number, Number>>> interpolatedData = interpolateData(topNDatas, direction);

        startTime = Long.MAX_VALUE;
        endTime = Long.MIN_VALUE;

        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        for (List<DataPointDto<Number, Number>> list : interpolatedData) {
            if (!list.isEmpty()) {

                boolean isDisplayed = true;
                for (LanReportRowBean bean : lanRowBeanRows) {
                    // Here any bean with a matching identifier decides, top-N or not, and a label
                    // with no bean is shown.
                    if (bean.getIdentifier().equals(list.get(0).getLabel())) {
                        isDisplayed = bean.isDisplayed();
                        break;
                    }
                }

                if (isDisplayed) {
                    TimeSeries timeSeries = new TimeSeries(list.get(0).getLabel());
                    timeSeries.setDescription(list.get(0).getLabel());
                    for (DataPointDto<Number, Number> dataPoint : list) {
                        // addOrUpdate keeps the last value when two points share a millisecond.
                        // The x values go in as they are, with no local-time conversion like the
                        // JSON's.
                        timeSeries.addOrUpdate(new FixedMillisecond(dataPoint.getX().longValue()), dataPoint.getY());
                        if (dataPoint.getX().longValue() < startTime) {
                            startTime = dataPoint.getX().longValue();
                        }
                        if (dataPoint.getX().longValue() > endTime) {
                            endTime = dataPoint.getX().longValue();
                        }
                    }
                    timeSeriesCollection.addSeries(timeSeries);
                }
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
     * Wraps the total DTO's data for the direction in a single series named by the DTO's interface
     * index; both chart methods put it on dataset 1.
     */
    private TimeTableXYDataset createTotalDataset(LanReportDto totalDto, String direction) {
        ValidationUtils.checkNull(totalDto);
        ValidationUtils.checkEmptyString(direction);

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
     * Gives the range axis ticks at powers of ten from 1 up to 10^18 only, so automatic tick
     * selection always lands on one of these sizes. Labels come from CustomTickUnit.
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
        standardUnits.add(new CustomTickUnit(10000000000000000.0));
        standardUnits.add(new CustomTickUnit(100000000000000000.0));
        standardUnits.add(new CustomTickUnit(1000000000000000000.0));

        rangeAxis.setStandardTickUnits(standardUnits);
    }

    /**
     * An inner class rather than a static one, because it reads the enclosing instance's report
     * and BIT_RATE_FORMATTER.
     */
    class CustomTickUnit extends NumberTickUnit {
        public CustomTickUnit(double size) {
            super(size);
        }

        @Override
        public String valueToString(double value) {
            // BANDWIDTH ticks show as bit rates; DROPS and any other type keep NumberTickUnit's
            // default text.
            switch (report.getReportType()) {
                case BANDWIDTH:
                    return BIT_RATE_FORMATTER.getDisplayString(value, Locale.getDefault());
                default:
                    return super.valueToString(value);
            }
        }
    }

    /**
     * Adds each datum at its millisecond, where a repeated date replaces the earlier value, and
     * widens startTime and endTime to cover it.
     */
    private void addToTimeSeries(TimeSeries timeSeries, List<LanReportDatum> datas) {
        for (LanReportDatum datum : datas) {
            timeSeries.addOrUpdate(new FixedMillisecond(datum.getDate()), datum.getValue());
            if (datum.getDate() < startTime) {
                startTime = datum.getDate();
            }
            if (datum.getDate() > endTime) {
                endTime = datum.getDate();
            }
        }
    }

    public JFreeChart getChart() {
        return jFreeChart;
    }

    /**
     * Sorts the system rows in place by natural order, after checking the direction like sortBeans
     * does; the top-10 flags set afterwards depend on this order.
     */
    private static void sortRows(List<LanReportRowBean> rows, String direction, LanReportType lanReportType) {
        ValidationUtils.checkNull(rows);
        ValidationUtils.checkEmptyString(direction);

        if (direction.equals("Inbound") || direction.equals("Outbound")) {
            Collections.sort(rows);
        } else {
            throw new IllegalArgumentException("Invalid direction: " + direction);
        }
    }

    /**
     * Sums the interpolated series per timestamp in a TreeMap, so the totals come out in ascending
     * time order. For example, values 3 and 5 at t=1000 give a total of 8, and a timestamp present
     * in only one list contributes only that value.
     */
    private LanReportDto interpolateTotalDataPoints(ImmutableList<LanReportDto> dtos, String direction) {

        List<List<DataPointDto<Number, Number>>> interpolatedTotals = interpolateData(dtos, direction);

        Map<Number, List<Number>> totalsMap = new TreeMap<>();
        for (List<DataPointDto<Number, Number>> list : interpolatedTotals) {
            for (DataPointDto<Number, Number> point : list) {
                if (totalsMap.get(point.getX()) == null) {
                    totalsMap.put(point.getX(), new ArrayList<Number>());
                }
                totalsMap.get(point.getX()).add(point.getY());
            }
        }

        List<LanReportDatum> totals = new ArrayList<>();
        for (Map.Entry<Number, List<Number>> entry : totalsMap.entrySet()) {
            float sum = 0;
            for (Number value : entry.getValue()) {
                sum += value.floatValue();
            }
            totals.add(new LanReportDatum(entry.getKey().longValue(), sum, false));
        }

        // The totals go in the slot for the direction, so createTotalDataset reads them when given
        // the same direction.
        if (direction.equals("Inbound")) {
            return new LanReportDto(totals, new ArrayList<LanReportDatum>());
        } else if (direction.equals("Outbound")) {
            return new LanReportDto(new ArrayList<LanReportDatum>(), totals);
        } else {
            throw new IllegalArgumentException("Invalid direction: " + direction);
        }
    }

    private void addToDataPointsList(List<List<DataPointDto<Number, Number>>> data, List<LanReportDatum> datas, String identifier) {
        List<DataPointDto<Number, Number>> list = new ArrayList<>();
        for (LanReportDatum datum : datas) {
            list.add(new DataPointDto<Number, Number>(datum.getDate(), datum.getValue(), identifier));
        }
        data.add(list);
    }

    /**
     * Null until buildArtifacts has run; it is the legend version built from the same dataset as
     * getChart().
     */
    public JFreeChart getChartWithLegend() {
        return chartWithLegend;
    }
}
