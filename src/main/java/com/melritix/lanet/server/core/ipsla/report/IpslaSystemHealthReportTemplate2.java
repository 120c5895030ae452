/*
 * Builds a system-test health table from an overall-health result, one row per aggregate item.
 * Each row starts with the test name and has min, avg and max columns for latency, jitter and
 * loss. buildArtifacts looks up each device name in the historical device store, fills jitter and
 * loss only for jitter and video items, and passes the rows to the base class through setRows.
 * getHeaders lists the 19 matching column titles, and the remaining methods name the .ftl
 * templates and report that no charts are generated.
 */
package com.melritix.lanet.server.core.ipsla.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.formatter.DecimalFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class IpslaSystemHealthReportTemplate2 extends IpslaReportTableTemplate<IpslaOverallHealthResult> {
    /**
     * This field repeats the DecimalFormatter(2) setup, so NUMBER_FORMATTER in this class resolves
     * to this static field and not to the inherited one.
     */
    public static final DisplayFormatter NUMBER_FORMATTER = new DecimalFormatter(2);
    private static final Logger LOGGER = LogManager.getLogger();

    public IpslaSystemHealthReportTemplate2(IpslaReportService reportService, HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        super(reportService, historicalDeviceinfo, configManager, report);
    }

    public IpslaSystemHealthReportTemplate2(HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        super(historicalDeviceinfo, configManager, report);
    }

    @Override
    protected void buildArtifacts(IpslaOverallHealthResult result) {
        ValidationUtils.checkNull(result);

        List<List<String>> rows = new ArrayList<List<String>>();

        for (IpslaAggregateItem item : result.getItems()) {
            // This runs once per item, so hasData is present only when at least one item exists.
            setHasData();

            List<String> row = new ArrayList<String>();

            final IpSla.Type type = item.getType();
            // Cell order must match getHeaders: name, id, type, tag, device, destination, nine
            // metric cells and four counts, 19 cells in all.
            row.add(item.getSystemTestName());
            row.add(item.getId());
            row.add(type.getDisplayName());
            // The tag is added as returned, so a null tag stays null in the row.
            row.add(item.getTag());
            HistoricalDeviceInfo2 deviceInfo = getHistoricalDeviceinfo().getHistoricalDeviceInfo(item.getSerial());
            // The device name is looked up by serial in the historical device store; a serial with
            // nothing stored gives an empty cell.
            row.add(null == deviceInfo ? "" : deviceInfo.getDeviceSystemName());
            row.add(item.getDestination());

            // Latency cells for every type use String.valueOf, so they show the value's default
            // string form rather than the formatter output used for jitter and loss.
            row.add(String.valueOf(item.getLatencySDValue().getMin()));
            row.add(String.valueOf(item.getLatencySDValue().getAvg()));
            row.add(String.valueOf(item.getLatencySDValue().getMax()));

            // Jitter and video items fill six cells from the SD aggregates: jitter min, avg and
            // max, then loss min, avg and max.
            if (isJitterOrVideo(type)) {
                row.add(NUMBER_FORMATTER.getDisplayString(item.getJitterSDValue().getMin(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getJitterSDValue().getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getJitterSDValue().getMax(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLossSDValue().getMin(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLossSDValue().getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLossSDValue().getMax(), Locale.getDefault()));
            } else {
                // Other types get empty jitter and loss cells
                row.add("");
                // Six empty strings keep these rows at 19 cells, the same count as the headers.
                row.add("");
                row.add("");
                row.add("");
                row.add("");
                row.add("");
            }

            // The counts also use String.valueOf rather than the formatter that the other table
            // templates in this package use for counts.
            row.add(String.valueOf(item.getPassCount()));
            row.add(String.valueOf(item.getWarningCount()));
            row.add(String.valueOf(item.getErrorCount()));
            row.add(String.valueOf(item.getRecords()));

            rows.add(row);

        }
        // This replaces any earlier rows; an empty item list gives an empty table.
        setRows(rows);
    }

    /**
     * Returns true only for the two types whose rows get jitter and loss cells in this table.
     */
    private boolean isJitterOrVideo(final IpSla.Type type) {
        return IpSla.Type.VIDEO == type || IpSla.Type.JITTER == type;
    }

    @Override
    public List<String> getHeaders() {
        final String[] headers = new String[]{"Name", "ID", "Type", "Tag", "Device", "Destination", "Latency Min", "Latency Avg", "Latency Max", "Jitter Min", "Jitter Avg", "Jitter Max", "Loss Min", "Loss Avg", "Loss Max", "Normal", "Warning", "Errors", "Records"};
        return Arrays.asList(headers);
    }

    @Override
    public String getBodyTemplate() {
        return "ipsla-overall-system.ftl";
    }

    @Override
    public String getJsTemplate() {
        // This table reuses the overall-health script template rather than a system-specific one.
        return "ipsla-overall-health-js.ftl";
    }

    @Override
    public String getPrintableBodyTemplate() {
        return "ipsla-overall-system-printable.ftl";
    }

    @Override
    public String getCollateBodyTemplate() {
        return "ipsla-overall-system-collate.ftl";
    }

    @Override
    public Map<String, JFreeChart> getGeneratedCharts() {
        // This table produces no JFreeChart images, so null is returned.
        return null;
    }

}
