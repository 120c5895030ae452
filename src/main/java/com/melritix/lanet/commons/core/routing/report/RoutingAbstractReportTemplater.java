/*
 * Fetches routing history for a report and hands it to a subclass that turns it into table rows.
 * build() reads the device serial, type and dates from the RoutingReport, queues a
 * RoutingHistoricalRequest on the RoutingService, runs the queued job, and passes the returned DTO
 * to buildArtifacts. build(RoutingHistoricalDto) skips the fetch and calls buildArtifacts
 * directly. Subclasses append to the shared rows list through getRows(); nothing here clears it,
 * so rows from repeated builds accumulate.
 */
package com.melritix.lanet.commons.core.routing.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BytesDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDto;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.remote.request.RoutingHistoricalRequest;
import com.melritix.lanet.commons.remote.service.RoutingService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public abstract class RoutingAbstractReportTemplater implements RoutingTemplater {

    /**
     * Only build() with no arguments uses this; the constructor does not check it, so a null
     * service fails only when build() runs.
     */
    private final RoutingService routingService;
    public static final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter();

    public static final DisplayFormatter BYTES_FORMATTER = new BytesDisplayFormatter(1);
    public static final DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1);

    public static final DisplayFormatter PACKETS_FORMATTER = new PacketsDisplayFormatter(1);
    public static final DisplayFormatter PACKET_RATE_FORMATTER = new PacketRateDisplayFormatter(1);
    /**
     * Unlike the static formatters above, these two are created anew for every templater instance.
     */
    public final DisplayFormatter JITTER_FORMATTER = new UnitDisplayFormatter("ms");
    public final DisplayFormatter LOSS_EVENT_COUNT_FORMATTER = new NumberDisplayFormatter();

    public static final DisplayFormatter MS_FORMATTER = new UnitDisplayFormatter("ms");

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Required: the constructor rejects a null report through ValidationUtils.checkNull.
     */
    private final RoutingReport report;
    private RoutingHistoricalDto result;
    /**
     * Starts empty and is only appended to by subclasses; replacing it through setRows redirects
     * where later builds write.
     */
    private List<List<String>> rows = new ArrayList<>();

    /**
     * getColor has exactly ten entries, indices 0 through 9, which matches this default count.
     */
    public static int TOP_N_COUNT = 10;

    public RoutingAbstractReportTemplater(RoutingService routingService, RoutingReport report) {
        ValidationUtils.checkNull(report);
        this.routingService = routingService;
        this.report = report;
    }

    @Override
    public RoutingHistoricalDto build() {

        // getRoutingReportParams() is non-null after RoutingReport's main constructor, but
        // setRoutingReportParams(null) would make the next line throw.
        RoutingReportParams params = report.getRoutingReportParams();
        RoutingReportType reportType = report.getReportType();
        DeviceInfoRequestParameters deviceInfoParams = null;
        if (params.getDeviceSerial() != null) {
            deviceInfoParams = new DeviceInfoRequestParameters(params.getDeviceSerial());
        }

        long startTime = report.getStartDate().getTime();
        long endTime = report.getEndDate().getTime();
        // The device serial may be null here; the request receives it as is, along with the
        // subclass's class name as a string.
        RoutingHistoricalRequest dataRequest = new RoutingHistoricalRequest(this.getClass().toString(), params.getDeviceSerial(), reportType, report.getStartDate(), report.getEndDate());
        // The service first queues the request and returns a job handle; startCancellable then
        // runs that job, and its result is cast, so any other return type throws
        // ClassCastException.
        JobDetail detail = routingService.queue(dataRequest);
        RoutingHistoricalDto result = (RoutingHistoricalDto) routingService.startCancellable(detail);

        // The fetched DTO goes only to buildArtifacts; the result field is not updated by this
        // method.
        buildArtifacts(result);

        return result;
    }

    protected abstract void buildArtifacts(RoutingHistoricalDto result);

    @Override
    public List<List<String>> getRows() {
        return rows;
    }

    /**
     * Maps a series index to a fixed palette colour, returning a new Color object each call; any
     * index outside 0 to 9 throws IllegalArgumentException.
     */
    protected Color getColor(int index) {
        switch (index) {
            case 0:
                return new Color(255, 131, 0);
            case 1:
                return new Color(255, 217, 9);
            case 2:
                return new Color(75, 137, 82);
            case 3:
                return new Color(51, 255, 255);
            case 4:
                return new Color(0, 132, 255);
            case 5:
                return new Color(120, 72, 178);
            case 6:
                return new Color(251, 0, 236);
            case 7:
                return new Color(189, 183, 107);
            case 8:
                return new Color(110, 246, 110);
            case 9:
                return new Color(221, 160, 221);
            default:
                throw new IllegalArgumentException("Unsupported index: " + index);
        }
    }

    public RoutingHistoricalDto getResult() {
        return result;
    }

    public void setResult(RoutingHistoricalDto result) {
        this.result = result;
    }

    @Override
    public RoutingReport getReport() {
        return report;
    }

    /**
     * The given list must be mutable, because buildArtifacts adds rows to whatever list is stored
     * here.
     */
    public void setRows(List<List<String>> rows) {

        this.rows = rows;
    }

    @Override
    public void build(RoutingHistoricalDto result) {
        buildArtifacts(result);

    }

}
