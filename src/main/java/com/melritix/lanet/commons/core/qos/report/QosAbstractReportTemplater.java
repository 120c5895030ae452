/*
 * Base for QoS report templaters that fetch historical chart data through the QoS report service
 * and turn it into report artifacts. build() maps the report type to a chart type, queues a
 * request, marks the job as a scheduled Java report, runs it through startCancellable and passes
 * the returned DTO to the subclass's buildArtifacts; build(dto) skips the fetch and calls
 * buildArtifacts directly. Subclasses fill the shared row lists, the two time-series datasets and
 * the chart fields. toJson serializes the two datasets into the JSON strings that the getters
 * return, so it has to run after the datasets are filled. The formatters and getColor give
 * subclasses shared display settings.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.google.gson.Gson;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BytesDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.service.QosReportService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.quartz.JobDetail;

public abstract class QosAbstractReportTemplater implements QosTemplater
{
    private static final Logger LOGGER = LogManager.getLogger();

    protected final QosReportService qosService;

    public static final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter();

    public static final DisplayFormatter BYTES_FORMATTER = new BytesDisplayFormatter(1);

    public static final DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1);

    public static final DisplayFormatter PACKETS_FORMATTER = new PacketsDisplayFormatter(1);

    public static final DisplayFormatter PACKET_RATE_FORMATTER = new PacketRateDisplayFormatter(1);

    public static final DisplayFormatter MS_FORMATTER = new UnitDisplayFormatter("ms");

    /**
     * Unlike the static formatters above, these two are per instance, so each templater gets its
     * own.
     */
    public final DisplayFormatter JITTER_FORMATTER = new UnitDisplayFormatter("ms");

    public final DisplayFormatter LOSS_EVENT_COUNT_FORMATTER = new NumberDisplayFormatter();

    private final QosReport report;

    /**
     * Filled only through setResult; build() returns its fetched result without storing it here.
     */
    protected QosHistoricalChartDto result;

    protected QosHistoricalChartDto comparisonResult;

    /**
     * Table rows for the primary and secondary tables. The getters return these live lists; rows
     * can be replaced through setRows, while rows2 has no setter and is filled in place.
     */
    private List<List<String>> rows = new ArrayList<>();

    private List<List<String>> rows2 = new ArrayList<>();

    /**
     * Series data for the primary and comparison charts; toJson reads whichever instances are
     * current, including ones swapped in by the setters.
     */
    private ChartDataSet timeSeriesDataset = new ChartDataSet();

    private ChartDataSet timeSeriesDataset2 = new ChartDataSet();

    /**
     * Null until toJson or a setter runs.
     */
    private String timeSeriesJson;

    private String timeSeriesJson2;

    protected JFreeChart chart;

    protected JFreeChart chart2;

    protected JFreeChart chartWithLegend;

    protected JFreeChart chart2WithLegend;

    /**
     * Only report is checked; a null qosService is accepted here and fails only when build()
     * queues a request.
     */
    public QosAbstractReportTemplater(QosReportService qosService, QosReport report)
    {
        ValidationUtils.checkNull(report);
        this.qosService = qosService;
        this.report = report;
    }

    @Override
    public QosHistoricalChartDto build()
    {
        QosReportParams params = report.getQosReportParams();
        QosReportType reportType = report.getReportType();
        InterfaceDirection direction = params.getDirection();
        params.setDirection(direction);

        // APPLICATION_CLASS is the fallback for any report type not listed below, and NBAR maps to
        // it explicitly. For example, CLASS_DROP becomes CLASS_CLASS_DROPS and INTERFACE becomes
        // INTERFACE_DROPS_INTERFACE.
        QoSHistoricalChartType type = QoSHistoricalChartType.APPLICATION_CLASS;
        switch (reportType)
        {
            case CLASS:
            {
                type = QoSHistoricalChartType.CLASS_CLASS;
                break;
            }

            case CLASS_DROP:
            {
                type = QoSHistoricalChartType.CLASS_CLASS_DROPS;
                break;
            }

            case NBAR:
            {
                type = QoSHistoricalChartType.APPLICATION_CLASS;
                break;
            }

            case INTERFACE:
            {
                type = QoSHistoricalChartType.INTERFACE_DROPS_INTERFACE;
                break;
            }
        }

        // The runtime class name of the concrete templater is sent as the first field, together
        // with the device, interface, direction, report date range, chart type and report type.
        QosHistoricalChartRequest dataRequest = new QosHistoricalChartRequest(
            getClass().getName(),
            params.getDeviceSerial(),
            params.getDeviceInterface(),
            direction,
            report.getStartDate(),
            report.getEndDate(),
            type,
            null,
            reportType);

        // The classification is set on the queued job detail before the job is started, so it
        // applies to this run.
        JobDetail detail = qosService.queue(dataRequest);
        ReportUtils2.setExecutionClassification(detail, ReportExecutionClassification.JAVA_SCHEDULED_REPORT);
        // The service result is cast, so it must be a QosHistoricalChartDto for these requests.
        QosHistoricalChartDto result = (QosHistoricalChartDto) qosService.startCancellable(detail);
        // Artifacts are built before the result is returned, so rows, datasets and charts are
        // ready when build() returns.
        buildArtifacts(result);
        return result;
    }

    /**
     * Subclasses can override and implement
     */
    protected abstract void buildArtifacts(QosHistoricalChartDto result);

    /**
     * Subclasses can override and implement if they use an easy reuseable dto
     */
    protected abstract void buildArtifacts(List<QosChartDataEvent> result);

    /**
     * Overwrites both JSON strings on each call, using a fresh Gson.
     */
    protected void toJson()
    {
        Gson gson = new Gson();
        this.timeSeriesJson = gson.toJson(timeSeriesDataset.getData());
        this.timeSeriesJson2 = gson.toJson(timeSeriesDataset2.getData());
    }

    @Override
    public List<List<String>> getRows()
    {
        return rows;
    }

    @Override
    public List<List<String>> getRows2()
    {
        return rows2;
    }

    /**
     * Gives a fixed palette for series 0 through 9; index 10 or more, or any negative index,
     * throws, so callers must keep the index in that range.
     */
    protected Color getColor(int index)
    {
        switch (index)
        {
            case 0:
            {
                return new Color(255, 131, 0); // orange
            }

            case 1:
            {
                return new Color(255, 217, 9); // yellow
            }

            case 2:
            {
                return new Color(75, 137, 82); // green
            }

            case 3:
            {
                return new Color(51, 255, 255); // aqua
            }

            case 4:
            {
                return new Color(0, 132, 255); // blue
            }

            case 5:
            {
                return new Color(120, 72, 178); // purple
            }

            case 6:
            {
                return new Color(251, 0, 236); // magenta
            }

            case 7:
            {
                return new Color(189, 183, 107); // dk khaki
            }

            case 8:
            {
                return new Color(110, 246, 110); // lt green
            }

            case 9:
            {
                return new Color(221, 160, 221); // plum
            }

            default:
            {
                throw new IllegalArgumentException("Unsupported index: " + index);
            }
        }
    }

    public QosHistoricalChartDto getResult()
    {
        return result;
    }

    protected void setResult(QosHistoricalChartDto result)
    {
        this.result = result;
    }

    @Override
    public QosReport getReport()
    {
        return report;
    }

    /**
     * Replaces the list reference; lists returned earlier by getRows are not updated.
     */
    public void setRows(List<List<String>> rows)
    {
        this.rows = rows;
    }

    /**
     * Builds artifacts from an already fetched result, with no service call and no job queued.
     */
    @Override
    public void build(QosHistoricalChartDto result)
    {
        buildArtifacts(result);
    }

    /**
     * Both JSON setters reject null, unlike toJson, which writes whatever Gson produces.
     */
    public void setTimeSeriesJson(String timeSeriesJson)
    {
        ValidationUtils.checkNull(timeSeriesJson);
        this.timeSeriesJson = timeSeriesJson;
    }

    public void setTimeSeriesJson2(String timeSeriesJson)
    {
        ValidationUtils.checkNull(timeSeriesJson);
        this.timeSeriesJson2 = timeSeriesJson;
    }

    @Override
    public String getTimeSeriesJson()
    {
        return timeSeriesJson;
    }

    @Override
    public String getTimeSeriesJson2()
    {
        return timeSeriesJson2;
    }

    @Override
    public JFreeChart getChart()
    {
        return this.chart;
    }

    @Override
    public JFreeChart getChart2()
    {
        return this.chart2;
    }

    protected ChartDataSet getTimeSeriesDataset()
    {
        return timeSeriesDataset;
    }

    protected void setTimeSeriesDataset(ChartDataSet timeSeriesDataset)
    {
        this.timeSeriesDataset = timeSeriesDataset;
    }

    protected ChartDataSet getTimeSeriesDataset2()
    {
        return timeSeriesDataset2;
    }

    protected void setTimeSeriesDataset2(ChartDataSet timeSeriesDataset)
    {
        this.timeSeriesDataset2 = timeSeriesDataset;
    }
    
    @Override
    public JFreeChart getChart2Withlegend() {
        return chart2WithLegend;
    }
    
    @Override
    public JFreeChart getChartWithLegend() {
        return chartWithLegend;
    }
}
