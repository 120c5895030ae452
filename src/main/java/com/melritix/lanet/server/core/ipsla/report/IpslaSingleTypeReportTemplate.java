/*
 * Builds the health table for a single IP SLA type, optionally limited to one device, from an
 * aggregate-health result. buildArtifacts turns each item into a row of display strings whose
 * metric cells depend on the item's type. getHeaders picks its header set from the report's type,
 * so rows and headers line up when the items share the report's type. getData adds the device name
 * and type to the base class's shared map for the templates, and the template getters name the
 * .ftl files for the body, script, printable and collated views.
 */
package com.melritix.lanet.server.core.ipsla.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregate;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.service.IpslaReportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.JFreeChart;

/**
 * Builds the single-type health table. The set of metric cells depends on each item's type: 9 for
 * jitter, 9 for video, and 3 for the rest.
 */
public class IpslaSingleTypeReportTemplate extends IpslaReportTableTemplate<IpslaAggregateHealthResult> {
    public IpslaSingleTypeReportTemplate(IpslaReportService reportService, HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        super(reportService, historicalDeviceinfo, configManager, report);
    }

    public IpslaSingleTypeReportTemplate(HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        super(historicalDeviceinfo, configManager, report);
    }

    @Override
    protected void buildArtifacts(IpslaAggregateHealthResult result) {
        // The result is checked for null before its items are read; an empty item list still
        // reaches setRows, giving an empty table.
        ValidationUtils.checkNull(result);

        List<List<String>> rows = new ArrayList<List<String>>();

        for (IpslaAggregateItem item : result.getItems()) {
            // This runs once per item, so hasData appears only when the result holds at least one
            // item.
            setHasData();

            List<String> row = new ArrayList<String>();
            // The first five cells are the same for every type: id, type display name, tag, device
            // name and destination.
            row.add(item.getId());
            final IpSla.Type type = item.getType();

            row.add(type.getDisplayName());
            // A missing tag becomes an empty cell rather than null.
            row.add(null == item.getTag() ? "" : item.getTag());
            // The device name is looked up by serial in the historical device store; a serial with
            // nothing stored gives an empty cell.
            HistoricalDeviceInfo2 deviceInfo = getHistoricalDeviceinfo().getHistoricalDeviceInfo(item.getSerial());
            row.add(null == deviceInfo ? "" : deviceInfo.getDeviceSystemName());
            row.add(item.getDestination());

            // Every type other than jitter and video, data application types included, shows latency
            // min, avg and max only. That gives 5 + 3 + 4 = 12 cells, the size of the default header
            // set.
            if (IpSla.Type.JITTER != type && IpSla.Type.VIDEO != type) {
                IpslaAggregate latencyAggregate = item.getLatencySDValue();
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMin(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMax(), Locale.getDefault()));
            } else if (IpSla.Type.JITTER == type) {
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLatencySDValue().getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLatencyDSValue().getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getJitterSDValue().getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getJitterDSValue().getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLossSDValue().getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(item.getLossDSValue().getAvg(), Locale.getDefault()));
                // MOS is the only jitter metric shown with its min and max as well as its average.
                IpslaAggregate mosAggregate = item.getMosValue();
                row.add(NUMBER_FORMATTER.getDisplayString(mosAggregate.getMin(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(mosAggregate.getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(mosAggregate.getMax(), Locale.getDefault()));
            } else {
                // Video items show min, avg and max for latency, then jitter, then loss.
                // This is the same order as the VIDEO headers.
                IpslaAggregate latencyAggregate = item.getLatencySDValue();
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMin(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(latencyAggregate.getMax(), Locale.getDefault()));

                IpslaAggregate jitterAggregate = item.getJitterSDValue();
                row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getMin(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(jitterAggregate.getMax(), Locale.getDefault()));

                // Video uses only the SD aggregates, so no Dst -> Src values appear; the row has 5
                // + 9 + 4 = 18 cells, matching the VIDEO header count.
                IpslaAggregate lossAggregate = item.getLossSDValue();
                row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getMin(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getAvg(), Locale.getDefault()));
                row.add(NUMBER_FORMATTER.getDisplayString(lossAggregate.getMax(), Locale.getDefault()));
            }

            // The four counts close every row, whichever branch filled the metric cells, and go
            // through the same formatter.
            row.add(NUMBER_FORMATTER.getDisplayString(item.getPassCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getWarningCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getErrorCount(), Locale.getDefault()));
            row.add(NUMBER_FORMATTER.getDisplayString(item.getRecords(), Locale.getDefault()));

            rows.add(row);
        }
        // This replaces any rows left from an earlier build.
        setRows(rows);
    }

    @Override
    public List<String> getHeaders() {
        String[] headers = null;

        // The cast needs the report passed to the constructor to be an
        // IpslaSingleTypeHealthReport; any other IpslaReport fails here with a ClassCastException.
        IpslaSingleTypeHealthReport report = (IpslaSingleTypeHealthReport) getReport();

        // Headers follow the report's type, not the items' types, so a row lines up only when its
        // item falls in the same case. For example, an item that is neither jitter nor video under
        // a JITTER report gives 12 cells against 18 headers.
        switch (report.getIpslaType()) {
        case JITTER:
            headers = new String[] { "ID", "Type", "Tag", "Device", "Destination", "Avg Latency (Src -> Dst)", "Avg Latency (Dst -> Src)", "Avg Jitter (Src -> Dst)", "Avg Jitter (Dst -> Src)",
                    "Avg Loss (Src -> Dst)", "Avg Loss (Dst -> Src)", "MOS Min", "MOS Avg", "MOS Max", "Normal", "Warning", "Errors", "Records" };
            break;
        case VIDEO:
            headers = new String[] { "ID", "Type", "Tag", "Device", "Destination", "Latency Min (ms)", "Latency Avg", "Latency Max", "Jitter Min (ms)", "Jitter Avg", "Jitter Max",
                    "Loss Min (packets)", "Loss Avg", "Loss Max", "Normal", "Warning", "Errors", "Records" };
            break;
        // Every type other than jitter and video uses the 12-column latency layout.
        default:
            headers = new String[] { "ID", "Type", "Tag", "Device", "Destination", "Latency Min (ms)", "Latency Avg", "Latency Max", "Normal", "Warning", "Errors", "Records" };
            break;
        }

        return Arrays.asList(headers);
    }

    @Override
    public Map<String, Object> getData() {
        // New keys go into the same map the base class holds, so they persist between calls and
        // are overwritten on each call rather than duplicated.
        Map<String, Object> dataMap = super.getData();
        IpslaSingleTypeHealthReport report = (IpslaSingleTypeHealthReport) getReport();
        DeviceSerial serial = report.getSerial();
        // A null serial means the report covers every device, which is shown as the fixed label
        // All Devices.
        if (null == serial) {
            dataMap.put("deviceName", "All Devices");
        } else {
            // Here the name comes from the configuration manager's host name, not from the
            // historical store used for table rows; an unknown device gives an empty name.
            DeviceInfo deviceInfo = getConfigManager().getDeviceInfo(report.getSerial());
            String deviceName = "";
            if (null != deviceInfo) {
                deviceName = deviceInfo.getHostName();
            }
            dataMap.put("deviceName", deviceName);
        }

        // The type is stored as the enum value itself, leaving its display form to the template.
        dataMap.put("ipslaType", report.getIpslaType());
        return dataMap;
    }

    @Override
    public String getBodyTemplate() {
        return "ipsla-single-type.ftl";
    }

    @Override
    public String getJsTemplate() {
        return "ipsla-table-js.ftl";
    }

    @Override
    public String getPrintableBodyTemplate() {
        return "ipsla-single-type-printable.ftl";
    }

    @Override
    public String getCollateBodyTemplate() {
        return "ipsla-single-type-collate.ftl";
    }

    @Override
    public Map<String, JFreeChart> getGeneratedCharts() {
        // No JFreeChart images are produced for this table, so null is returned.
        return null;
    }
}
