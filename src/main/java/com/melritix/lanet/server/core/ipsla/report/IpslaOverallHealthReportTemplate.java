/*
 * Turns an overall-health result into a table of display strings, one row per aggregate item, with
 * cells in the same order as getHeaders. buildArtifacts walks the items, looks up each device name
 * in the historical device store, formats numbers with the inherited NUMBER_FORMATTER and passes
 * the finished rows to the base class through setRows. The remaining methods name the .ftl
 * templates for the page body, script, printable and collated views, and report that no charts are
 * generated.
 */
package com.melritix.lanet.server.core.ipsla.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportUtils;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.JFreeChart;

public class IpslaOverallHealthReportTemplate extends IpslaReportTableTemplate<IpslaOverallHealthResult> {
    public IpslaOverallHealthReportTemplate(IpslaReportService reportService, HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        super(reportService, historicalDeviceinfo, configManager, report);
    }

    public IpslaOverallHealthReportTemplate(HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        super(historicalDeviceinfo, configManager, report);
    }

    @Override
    protected void buildArtifacts(IpslaOverallHealthResult result) {
        // The result is checked for null before its items are read.
        ValidationUtils.checkNull(result);

        List<List<String>> rows = new ArrayList<List<String>>();

        for (IpslaAggregateItem item : result.getItems()) {
            // This runs once per item, so the hasData flag is set only when the result holds at
            // least one item; an empty result leaves it unset and produces an empty row list.
            setHasData();

            List<String> row = new ArrayList<String>();

            // Cell order must follow getHeaders: id, type, tag, device, destination, then four
            // metric cells, then four counts, 13 cells in all.
            row.add(item.getId());

            final IpSla.Type type = item.getType();

            row.add(item.getType().getDisplayName());
            row.add(null == item.getTag() ? "" : item.getTag());
            // The device name is looked up by serial in the historical device store; a serial with
            // nothing stored gives an empty cell instead of a name.
            HistoricalDeviceInfo2 deviceInfo = getHistoricalDeviceinfo().getHistoricalDeviceInfo(item.getSerial());
            row.add(null == deviceInfo ? "" : deviceInfo.getDeviceSystemName());
            row.add(item.getDestination());

            final boolean isDataApplication = IpslaReportUtils.isDataApplicationType(type);

            // Average latency from the SD aggregate is shown for every type; the next three cells
            // depend on the item's type.
            row.add(NUMBER_FORMATTER.getDisplayString(item.getLatencySDValue().getAvg(), Locale.getDefault()));

            // Data application types take three empty cells here, and so does any other type that
            // is neither jitter nor video, so every row keeps its 13 cells.
            if (isDataApplication) {
                row.add("");
                row.add("");
                row.add("");
            } else {
                // Only jitter and video items fill the jitter, loss and MOS columns, each from the
                // average of its aggregate.
                if (IpSla.Type.JITTER == type || IpSla.Type.VIDEO == type) {
                    row.add(NUMBER_FORMATTER.getDisplayString(item.getJitterSDValue().getAvg(), Locale.getDefault()));
                    row.add(NUMBER_FORMATTER.getDisplayString(item.getLossSDValue().getAvg(), Locale.getDefault()));
                    row.add(NUMBER_FORMATTER.getDisplayString(item.getMosValue().getAvg(), Locale.getDefault()));
                } else {
                    row.add("");
                    row.add("");
                    row.add("");
                }
            }

            // The counts go through the same formatter as the averages.
            row.add(NUMBER_FORMATTER.getDisplayString(item.getPassCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getWarningCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getErrorCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getRecords(), Locale.getDefault()));

            rows.add(row);
        }
        // This replaces any rows from an earlier build; an empty list is stored as is.
        setRows(rows);
    }

    @Override
    public List<String> getHeaders() {
        // There are thirteen titles, matched position by position to the cells built in
        // buildArtifacts.
        final String[] headers = new String[]{"Id", "Type", "Tag", "Device", "Destination", "Avg Latency (ms)", "Avg Jitter (ms)", "Avg Loss (packets)", "Avg MOS", "Normal", "Warning", "Errors", "Records"};
        return Arrays.asList(headers);
    }

    @Override
    public String getBodyTemplate() {
        return "ipsla-overall-health.ftl";
    }

    @Override
    public String getJsTemplate() {
        return "ipsla-overall-health-js.ftl";
    }

    @Override
    public String getPrintableBodyTemplate() {
        return "ipsla-overall-health-printable.ftl";
    }

    @Override
    public String getCollateBodyTemplate() {
        return "ipsla-overall-health-collate.ftl";
    }

    @Override
    public Map<String, JFreeChart> getGeneratedCharts() {
        // This table produces no JFreeChart images, so null is returned rather than an empty map.
        return null;
    }

}
