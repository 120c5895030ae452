/*
 * Turns a resolved site bandwidth result into report artifacts: two charts (one without and one
 * with a legend), a table of per-interface rows and a JSON time series. buildArtifacts drives it
 * all: it gets chart panels from SiteChartGenerator, then walks every interface in the result,
 * adding data points only for interfaces that are also in the top-N list and a row for each
 * interface whose bandwidth dataset exists. Rows, the dataset and the charts live in instance
 * fields that the getters read afterwards, so those getters return content only after build or
 * buildArtifacts has run. build() fetches the data itself through dataService, while the overloads
 * for other result types do nothing.
 */
package com.melritix.lanet.client.core.qos.report;

import com.google.gson.Gson;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.QosDestinationTableModel;
import com.melritix.lanet.client.ui.qos.reporting.QosDestinationReportBandwidthChartPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosSiteBwCancellable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.qos.report.FlexReportResult;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.report.QosTemplater;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.tech.qos.reporting.QosSiteBwChartUtils;
import com.melritix.lanet.server.core.tech.reporting.ReportScheduleServices;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosSiteReportTemplater implements QosTemplater {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter();

    public final DisplayFormatter JITTER_FORMATTER = new UnitDisplayFormatter("ms");
    public final DisplayFormatter LOSS_EVENT_COUNT_FORMATTER = new NumberDisplayFormatter();

    public static final DisplayFormatter MS_FORMATTER = new UnitDisplayFormatter("ms");
    /**
     * Each row holds seven strings: a base64 PNG color swatch followed by the six values named by
     * getHeaders. This list is never cleared here, so each buildArtifacts call appends to the rows
     * of earlier calls.
     */
    private List<List<String>> rows = new ArrayList<>();
    /**
     * Series points, colors and labels keyed by interface name plus serial string. It is cleared
     * at the start of each buildArtifacts call and serialized by toJson.
     */
    private ChartDataSet timeSeriesDataset = new ChartDataSet();
    private final QosReport report;
    /**
     * Stays null until toJson runs at the end of buildArtifacts.
     */
    private String timeSeriesJson;
    private final SdfConfigManager configService;
    private final ClientPreferences preferences;
    private final QosReportService dataService;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private JFreeChart chart;
    private JFreeChart chartWithLegend;
    private HierarchyMonitorModel hierarchyModel;
    private TimeService timeService;

    /**
     * Scheduled-report constructor: it supplies dataService for build() and leaves preferences
     * null, so device names always come from host names.
     */
    public QosSiteReportTemplater(ReportScheduleServices services, QosReport report) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(report);
        this.configService = services.getConfigManager();
        this.preferences = null;
        this.dataService = services.getQosService();
        this.userDefinedEntityProperties = services.getUserDefinedEntityProperties();
        this.report = report;
        this.hierarchyModel = services.getHierarchyMonitorModel();
        this.timeService = services.getTimeService();
        this.historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        this.capacityService = services.getCapacityService();
    }

    /**
     * Client constructor: it supplies preferences but leaves dataService null, and build() passes
     * that to QosSiteBwCancellable; build(QosSiteBwChartResolvedDto) does not use dataService.
     */
    public QosSiteReportTemplater(ClientServices services, QosReport report) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(report);
        this.configService = services.getSdfConfigManager();
        this.preferences = services.getClientPreferences();
        this.dataService = null;
        this.userDefinedEntityProperties = services.getUserDefinedEntityProperties();
        this.report = report;
        this.hierarchyModel = services.getHierarchyMonitorModel();
        this.timeService = services.getTimeService();
        this.historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        this.capacityService = services.getCapacityService();
    }

    public void buildArtifacts(QosSiteBwChartResolvedDto result) {

        // The report's dates are copied into the params because SiteChartGenerator reads start and
        // end from the params to set the chart's minimum interval.
        QosReportParams qosReportParams = report.getQosReportParams();
        qosReportParams.setStartDate(report.getStartDate());
        qosReportParams.setEndDate(report.getEndDate());

        // The first panel, without a legend, is kept because its legend color map later colors the
        // top-N rows and series.
        SiteChartGenerator generator = new SiteChartGenerator(result, qosReportParams, qosReportParams.getDestination(),
                hierarchyModel, configService, preferences, timeService, userDefinedEntityProperties, capacityService,
                historicalDeviceInfoService, false);
        QosDestinationReportBandwidthChartPanel panel = generator.getChartsPanel();
        chart = panel.getChart().getChart();

        // A second generator renders the same data with a legend. Only its chart is kept.
        SiteChartGenerator generator2 = new SiteChartGenerator(result, qosReportParams,
                qosReportParams.getDestination(), hierarchyModel, configService, preferences, timeService,
                userDefinedEntityProperties, capacityService, historicalDeviceInfoService, true);
        QosDestinationReportBandwidthChartPanel panel2 = generator2.getChartsPanel();
        chartWithLegend = panel2.getChart().getChart();

        timeSeriesDataset.getData().clear();
        QosReport report = getReport();

        // This check runs after both charts have been assigned, so a non-SITE report still leaves
        // chart and chartWithLegend set when the exception is thrown.
        if (!QosReportType.SITE.equals(report.getReportType())) {
            throw new IllegalArgumentException("Unhandled report type: " + report.getReportType());
        }

        QosReportParams params = qosReportParams;
        InterfaceDirection direction = params.getDirection();

        List<QosHistoricalChartDto> data = result.getData();
        List<QosHistoricalChartDto> topNDto = result.getTopNDto();

        // Every interface in data is visited, not only the top-N ones. Non-top-N interfaces still
        // get a row but no points.
        for (int i = 0; i < data.size(); i++) {
            Color color = Color.WHITE;
            QosHistoricalChartDto event = data.get(i);
            DeviceSerial serial = event.getDeviceSerial();
            DeviceInfo deviceInfo = configService.getDeviceInfo(serial);
            // The host name is used by default, the system name when the preference asks for it,
            // and an empty string when configService knows no such device.
            String deviceName = deviceInfo == null ? "" : deviceInfo.getHostName();
            if (preferences != null && preferences.getUseDeviceNamePreference()) {
                deviceName = deviceInfo == null ? "" : deviceInfo.getSystemName();
            }
            String interfaceName = event.getInterfaceName();
            // The key concatenates with no separator, for example interface "Gi0/1" and serial
            // "ABC123" give "Gi0/1ABC123".
            String chartKey = interfaceName + serial.getSerialString();
            boolean isTopNDto = topNDto.contains(event);
            if (isTopNDto) {
                // The legend key has the form "device - interface", for example "core1 - Gi0/1". A
                // miss returns null, which is turned into white below.
                color = panel.getLegendColorsMap().get(String.format("%s - %s", deviceName, interfaceName));
            }
            // When no dataset exists for this direction, the interface is skipped entirely: no
            // row, no color and no label.
            QosDatasetDto qdto = QosSiteBwChartUtils.getInterfaceBwDataset(event, direction);
            if (qdto != null) {

                // A missing max or current value becomes 0. The table's average column is filled
                // from the dataset's current value.
                float max = 0;
                if (qdto.getMax() != null) {
                    max = qdto.getMax().floatValue();
                }
                float bandAverage = 0;
                if (qdto.getCurrent() != null) {
                    bandAverage = qdto.getCurrent().floatValue();
                }

                if (isTopNDto) {

                    long currentXCoord = 0;

                    // Each x is converted to local time and paired with its y. The y must be a
                    // Float or null, or the cast throws ClassCastException.
                    for (DataPointDto dps : qdto.getDataPoints()) {

                        currentXCoord = dps.getX().longValue();

                        Float value = null;
                        value = (Float) dps.getY();

                        long time = ReportTemplateUtils.getLocalTime(currentXCoord);
                        Pair<Object, Object> pair = new ImmutablePair<>(time, value);
                        timeSeriesDataset.addPoint(chartKey, pair);
                    }
                }

                if (color == null) {
                    color = Color.white;
                }
                // The color and label are added for every interface with a dataset, so non-top-N
                // keys carry a white color and a label but no points.
                timeSeriesDataset.addColor(chartKey, color);
                timeSeriesDataset.addLabel(chartKey, chartKey);
                buildRows(serial, color, deviceName, interfaceName, bandAverage, max, direction);
            }

        }
        toJson();
    }

    /**
     * Builds one table row in the order swatch, label, capacity, device, interface, average, peak,
     * and appends it to rows.
     */
    private void buildRows(DeviceSerial serial, Color color, String deviceName, String interfaceName, float bandAverage,
            float max, InterfaceDirection direction) {

        List<String> values = new ArrayList<String>();
        // Small solid swatch of the series color, embedded as base64 PNG
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int w = 16;
            int h = 16;
            BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

            Graphics2D graphics = bimage.createGraphics();
            graphics.setPaint(color);
            graphics.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());
            // If writing fails, the error is only logged and the row is still added with whatever
            // bytes reached the stream.
            ImageIO.write(bimage, "PNG", out);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        byte[] bytes = out.toByteArray();
        // Passing false keeps the base64 output unchunked, as a single line with no line breaks.
        String base64Encoded = new String(Base64.encodeBase64(bytes, false));
        String base64bytes = base64Encoded;
        values.add(base64bytes);
        InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
        Set<EntityTag> tag = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId,
                EntityTag.EntityTagType.LABEL);
        Iterator<EntityTag> iterator = tag.iterator();
        // Only the first label tag in the set's iteration order is shown. An interface with no
        // label gets an empty string.
        values.add(iterator.hasNext() ? iterator.next().getName() : "");
        Long interfaceCapacity;
        // Only OUTPUT reads the output capacity. Every other direction reads the input capacity.
        if (direction.equals(InterfaceDirection.OUTPUT)) {
            interfaceCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);
        } else {
            interfaceCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
        }
        String s = interfaceCapacity != null ? interfaceCapacity.toString() : "";

        // A capacity of -1 is shown as blank, the same as a null capacity.
        values.add(!s.equals("-1") ? s : "");
        values.add(deviceName);
        values.add(interfaceName);
        // Both bandwidth figures are formatted with the JVM default locale, not a report-specific
        // one.
        values.add(NUMBER_FORMATTER.getDisplayString(bandAverage, Locale.getDefault()));
        values.add(NUMBER_FORMATTER.getDisplayString(max, Locale.getDefault()));
        getRows().add(values);
    }

    protected void toJson() {
        Gson gson = new Gson();
        timeSeriesJson = gson.toJson(timeSeriesDataset.getData());
    }

    @Override
    public List<String> getHeaders() {
        return Arrays.asList(QosDestinationTableModel.ColumnNames.INTERFACE_LABEL.getDisplayName(),
                QosDestinationTableModel.ColumnNames.INTERFACE_CAPACITY.getDisplayName(),
                QosDestinationTableModel.ColumnNames.DEVICE.getDisplayName(),
                QosDestinationTableModel.ColumnNames.INTERFACE_NAME.getDisplayName(),
                QosDestinationTableModel.ColumnNames.AVERAGE_BW.getDisplayName(),
                QosDestinationTableModel.ColumnNames.PEAK_BW.getDisplayName());
    }

    @Override
    public QosReport getReport() {
        return this.report;
    }

    @Override
    public QosHistoricalChartDto build() {
        QosReportParams qosReportParams = report.getQosReportParams();
        String destination = qosReportParams.getDestination();
        InterfaceDirection direction = qosReportParams.getDirection();
        boolean isWan = qosReportParams.isExcludeDefaultClass();
        QosSiteBwCancellable dataGetter = new QosSiteBwCancellable(dataService, userDefinedEntityProperties,
                configService, report.getStartDate(), report.getEndDate(), direction, destination, isWan);

        QosSiteBwChartResolvedDto result = dataGetter.dataForServer();
        buildArtifacts(result);
        return null;
    }

    @Override
    public void build(QosHistoricalChartDto result) {
    }

    @Override
    public List<List<String>> getRows() {
        return rows;
    }

    @Override
    public List<List<String>> getRows2() {
        return new ArrayList<>();
    }

    @Override
    public String getTimeSeriesJson() {
        return timeSeriesJson;
    }

    @Override
    public String getTimeSeriesJson2() {
        return "";
    }

    @Override
    public void build(TopNReportData result) {
    }

    @Override
    public void buildArtifacts(QosHistoricalChartDto result, QosHistoricalChartDto comparisonResult,
            boolean isScheduled) {
    }

    @Override
    public void build(FlexReportResult result) {
    }

    @Override
    public JFreeChart getChart() {
        return this.chart;
    }

    @Override
    public JFreeChart getChart2() {
        return null;
    }

    @Override
    public void build(QosSiteBwChartResolvedDto result) {
        buildArtifacts(result);
    }

    @Override
    public JFreeChart getChart2Withlegend() {
        return null;
    }

    @Override
    public JFreeChart getChartWithLegend() {
        // Null until buildArtifacts has run.
        return this.chartWithLegend;
    }

}
