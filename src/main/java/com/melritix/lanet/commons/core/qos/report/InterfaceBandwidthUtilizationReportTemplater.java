/*
 * Builds the interface bandwidth or utilization report. build() queues a historical chart request
 * for the report's device and interface, runs it through startCancellable and passes the returned
 * QosHistoricalChartDto to buildArtifacts. buildArtifacts stores that result, copies its time
 * range into the report parameters and, depending on isViewBandwidth, takes four in/out average
 * and peak datasets from the chart map. For each dataset, addDataSet appends a legend row with a
 * colour swatch and summary figures and feeds its points into the time-series dataset; after that,
 * a chart and a comparison chart are rendered and toJson is called.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.ui.qos.reporting.QosReportDataChartProcessor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class InterfaceBandwidthUtilizationReportTemplater extends QosAbstractReportTemplater {

    private static final Logger LOGGER = LogManager.getLogger();

    public InterfaceBandwidthUtilizationReportTemplater(QosReportService qosService, QosReport report) {
        super(qosService, report);
    }

    /**
     * The chart map must hold all four chart types for the chosen mode. A missing entry makes get
     * return null, and the following getInterfaceBw call then throws NullPointerException.
     */
    @Override
    protected void buildArtifacts(QosHistoricalChartDto qosHistoricalChartDto) {

        QosReportParams params = getReport().getQosReportParams();

        result = qosHistoricalChartDto;

        // Overwrites whatever start and end the parameters held with the range of the returned
        // data.
        params.setStartDate(qosHistoricalChartDto.getStart());
        params.setEndDate(qosHistoricalChartDto.getEnd());

        Collection<QosDatasetDto> qosDataSets = new ArrayList<QosDatasetDto>();
        QosChartDto qosChartDto = null;
        QosDataType qosDataType = null;

        // bandwidth
        if (params.isViewBandwidth()) {
            qosDataType = QosDataType.INTERFACE_BANDWIDTH;
            qosChartDto = qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH);
            addDataSet(qosChartDto.getInterfaceBw(), false, false);
            qosChartDto = qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_BANDWIDTH);
            addDataSet(qosChartDto.getInterfaceBw(), false, false);
            qosChartDto = qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH);
            addDataSet(qosChartDto.getInterfaceBw(), false, false);
            qosChartDto = qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_BANDWIDTH);
            addDataSet(qosChartDto.getInterfaceBw(), false, false);

            qosDataSets.add(qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH).getInterfaceBw());
            qosDataSets.add(qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_BANDWIDTH).getInterfaceBw());
            qosDataSets.add(qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH).getInterfaceBw());
            qosDataSets.add(qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_BANDWIDTH).getInterfaceBw());
        }
        // utilization
        else {
            // Same sequence as the bandwidth branch, using the utilization chart types; the
            // datasets are still read with getInterfaceBw.
            qosDataType = QosDataType.INTERFACE_UTILIZATION;
            qosChartDto = qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_UTILIZATION);
            addDataSet(qosChartDto.getInterfaceBw(), false, false);
            qosChartDto = qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_UTILIZATION);
            addDataSet(qosChartDto.getInterfaceBw(), false, false);
            qosChartDto = qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_UTILIZATION);
            addDataSet(qosChartDto.getInterfaceBw(), false, false);
            qosChartDto = qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_UTILIZATION);
            addDataSet(qosChartDto.getInterfaceBw(), false, false);

            qosDataSets.add(qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_UTILIZATION).getInterfaceBw());
            qosDataSets.add(qosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_UTILIZATION).getInterfaceBw());
            qosDataSets.add(qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_UTILIZATION).getInterfaceBw());
            qosDataSets.add(qosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_UTILIZATION).getInterfaceBw());
        }

        // qosChartDto now holds the last chart read, the outbound peak one, so its chart type
        // decides the type of the main chart for all four datasets.
        QosReportDataChartProcessor processor = new QosReportDataChartProcessor(qosDataType);
        chart = processor.createChartByChartType(qosDataSets, qosChartDto.getChartType(),
                                                 false, true, QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getDisplayName(),
                                                 qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime(),
                                                 qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime());

        // The same four datasets and time range also go into a comparison chart, which is stored
        // in chartWithLegend next to the plain chart.
        chartWithLegend = processor.createComparisonChart(qosDataSets, false, true,
                                                          QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getDisplayName(),
                                                          qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime(),
                                                          qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime(),
                                                          true);

        // Called only after the rows, the time series and both charts have been set.
        toJson();
    }

    /**
     * Adds one (time, y) pair per data point under the dataset name, with x converted by
     * ReportTemplateUtils.getLocalTime and y kept as the original object. A null dataset adds
     * nothing.
     */
    private void addTimeSeriesDataPoints(String name, QosDatasetDto dataset) {
        if (dataset != null) {
            for (DataPointDto dps : dataset.getDataPoints()) {
                Object value = null;

                value = dps.getY();
                long time = ReportTemplateUtils.getLocalTime(dps.getX().longValue());

                Pair<Object, Object> pair = new ImmutablePair<Object, Object>(time, value);
                getTimeSeriesDataset().addPoint(name, pair);
            }
        }
    }

    @Override
    public List<String> getHeaders() {
        // Each row built by addDataSet holds six values: a base64 swatch, then name, current, 95th
        // percentile, 99th percentile and max. After the swatch they line up with these five
        // headers in order, so the current value sits under Average.
        String[] headers = { "Name", "Average", "95th", "99th", "Peak" };
        return Arrays.asList(headers);
    }

    /**
     * Does nothing for this report, and neither do the other empty overrides below; only build()
     * and buildArtifacts(QosHistoricalChartDto) produce output.
     */
    @Override
    protected void buildArtifacts(List<QosChartDataEvent> results) {
    }

    @Override
    public void build(QosSiteBwChartResolvedDto result) {
    }

    @Override
    public void build(TopNReportData result) {
    }

    @Override
    public void buildArtifacts(QosHistoricalChartDto qosHistoricalChartDto,
                               QosHistoricalChartDto comparisonResult, boolean isScheduled) {
    }

    @Override
    public QosHistoricalChartDto build() {

        QosReport report = getReport();
        QosReportParams params = report.getQosReportParams();

        // Cleared so that the request below carries a null direction; buildArtifacts then reads
        // both the inbound and the outbound charts from the reply.
        params.setDirection(null);
        QoSHistoricalChartType type = null;
        QosReportType reportType = report.getReportType();

        // Only DEVICE_INTERFACE_BANDWIDTH_UTILIZATION maps to a chart type. Any other report type
        // leaves type null, and the request is sent with that null.
        switch (reportType) {
            case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION:
                type = QoSHistoricalChartType.INTERFACE_BANDWIDTH;
                break;
            default:
                break;
        }

        QosHistoricalChartRequest dataRequest = null;

        dataRequest = new QosHistoricalChartRequest(getClass().getName(), params.getDeviceSerial(),
                                                    params.getDeviceInterface(), params.getDirection(), report.getStartDate(), report.getEndDate(),
                                                    report.getQosReportParams().getBinDuration(), type, null, reportType);

        // The job is tagged as a Java scheduled report before it starts. Its result is cast to
        // QosHistoricalChartDto, so startCancellable must return that type.
        JobDetail detail = qosService.queue(dataRequest);
        ReportUtils2.setExecutionClassification(detail, ReportExecutionClassification.JAVA_SCHEDULED_REPORT);

        QosHistoricalChartDto result = (QosHistoricalChartDto) qosService.startCancellable(detail);
        // Runs before setResult, so the rows and charts are ready by the time the result is stored
        // and returned.
        buildArtifacts(result);

        setResult(result);

        return result;
    }

    /**
     * Appends one legend row to getRows, or to getRows2 when bottomChart is true. It adds the
     * points to the time series only when the formatted max is not "0"; because the test is on the
     * formatted string, a max that the formatter shows as 0 also skips the points.
     */
    private void addDataSet(QosDatasetDto qdto, boolean bottomChart, boolean isScheduled) {

        if (!NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()).equals("0")) {
            addTimeSeriesDataPoints(qdto.getName(), qdto);
        }

        // Colour and label are registered even when the points were skipped above.
        if( getTimeSeriesDataset() != null ) {
            getTimeSeriesDataset().addColor(qdto.getName(), qdto.getColor());
            getTimeSeriesDataset().addLabel(qdto.getName(), qdto.getName());
        }

        // A 16 by 16 image filled with the dataset colour serves as the swatch. It is written as
        // PNG and encoded as unchunked base64 text.
        int w = 16;
        int h = 16;

        BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bimage.createGraphics();

        graphics.setPaint(qdto.getColor());
        graphics.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // If writing fails, the error is logged and whatever bytes were written are encoded,
        // possibly none, so the row gets an empty or partial swatch string.
        try {
            ImageIO.write(bimage, "PNG", out);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        byte[] bytes = out.toByteArray();

        String str = new String(Base64.encodeBase64(bytes, false));

        String base64bytes = str;

        List<String> values = new ArrayList<String>();
        values.add(base64bytes);

        String name = qdto.getName();
        values.add(name);
        // All four figures use the JVM default locale, the same locale the zero test above uses.
        values.add(NUMBER_FORMATTER.getDisplayString(qdto.getCurrent(), Locale.getDefault()));
        values.add(NUMBER_FORMATTER.getDisplayString(qdto.getPercentile95(), Locale.getDefault()));
        values.add(NUMBER_FORMATTER.getDisplayString(qdto.getPercentile99(), Locale.getDefault()));
        values.add(NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()));

        // Every call in this class passes false, so every row lands in getRows.
        if (bottomChart) {
            getRows2().add(values);
        } else {
            getRows().add(values);
        }
    }

    @Override
    public void build(FlexReportResult result) {
    }

}
