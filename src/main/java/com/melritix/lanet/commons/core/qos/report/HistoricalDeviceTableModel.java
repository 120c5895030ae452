/*
 * Shows per-device CPU or memory usage results as a Swing table whose device names come only from
 * the historical device info service. The query type fixed at construction picks the headers and
 * how each row's QosQueryData is cast: QosCpuUsageData for CPU_USAGE, QosMemoryUsageData for any
 * other type. A null service is allowed and leaves every device name empty.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryType;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class HistoricalDeviceTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private final List<QosQueryData> results;
    private final QosQueryType queryType;
    /**
     * Only indexes 0 to 2 are mapped, so a count above 3 makes getColumnName and getValueAt throw
     * IllegalArgumentException for the extra columns.
     */
    private final int numColumns;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    /**
     * The CPU and memory average columns both show Avg. Usage, and both peak columns show Peak.
     */
    private enum ColumnNames {
        DEVICE_NAME("Device"),
        CPU("Avg. Usage"),
        CPU_PEAK("Peak"),
        MEMORY_FREE("Memory Free"),
        MEMORY_USED("Memory Used"),
        TOTAL_MEMORY("Total Memory"),
        MEMORY_USAGE("Avg. Usage"),
        MEMORY_PEAK("Peak");

        private String headerName;

        private ColumnNames(String headerName) {
            this.headerName = headerName;
        }

        public String getDisplayName() {
            return headerName;
        }
    }

    public HistoricalDeviceTableModel(HistoricalDeviceInfoService historicalDeviceInfoService, List<QosQueryData> results, QosQueryType queryType, int numColumns) {
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.results = results;
        this.queryType = queryType;
        this.numColumns = numColumns;
    }

    @Override
    public int getColumnCount() {
        return numColumns;
    }

    @Override
    public int getRowCount() {
        // One row per result, in list order.
        return results.size();
    }

    @Override
    public String getColumnName(int col) {
        if (queryType.equals(QosQueryType.CPU_USAGE)) {
            switch (col) {
                case 0:
                    return ColumnNames.DEVICE_NAME.getDisplayName();
                case 1:
                    return ColumnNames.CPU.getDisplayName();
                case 2:
                    return ColumnNames.CPU_PEAK.getDisplayName();
                default:
                    throw new IllegalArgumentException("Invalid column index.");
            }
        } else {
            switch (col) {
                case 0:
                    return ColumnNames.DEVICE_NAME.getDisplayName();
                case 1:
                    return ColumnNames.MEMORY_USAGE.getDisplayName();
                case 2:
                    return ColumnNames.MEMORY_PEAK.getDisplayName();
                default:
                    throw new IllegalArgumentException("Invalid column index.");
            }
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        QosQueryData result = results.get(row);

        if (queryType.equals(QosQueryType.CPU_USAGE)) {
            switch (col) {
                case 0:
                    // The service is asked whether it knows the serial before the info is fetched,
                    // so an unknown device yields an empty name instead of a fetch.
                    if (historicalDeviceInfoService != null) {
                        HistoricalDeviceInfo2 historicalDeviceInfo = null;
                        if (historicalDeviceInfoService.hasHistoricalDeviceInfo(result.getDeviceSerial())) {
                            historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(result.getDeviceSerial());
                        }
                        // If the historical device info is available then return the device name
                        return (historicalDeviceInfo == null) ? "" : historicalDeviceInfo.getDeviceSystemName();
                    } else {
                        // Else, return empty string
                        return "";
                    }
                case 1:
                    return (float) ((QosCpuUsageData) result).getCpuUsage();
                case 2:
                    return (float) ((QosCpuUsageData) result).getCpuPeak();
                default:
                    throw new IllegalArgumentException("Invalid column index.");
            }
        } else {
            // The cast happens before the column switch, so even the device-name column needs a
            // QosMemoryUsageData result.
            QosMemoryUsageData memData = (QosMemoryUsageData) result;
            float free = memData.getMemoryFree();
            float used = memData.getMemoryUsed();
            float peak = memData.getMemUsedPercentPeak();
            switch (col) {
                case 0:
                    if (historicalDeviceInfoService != null) {
                        HistoricalDeviceInfo2 historicalDeviceInfo = null;
                        if (historicalDeviceInfoService.hasHistoricalDeviceInfo(result.getDeviceSerial())) {
                            historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(result.getDeviceSerial());
                        }
                        // If the historical device info is available then return the device name
                        return (historicalDeviceInfo == null) ? "" : historicalDeviceInfo.getDeviceSystemName();
                    } else {
                        // Else, return empty string
                        return "";
                    }
                case 1:
                    // Used over used plus free as a rounded percentage in a float: used 1 and free
                    // 3 give 0.25, times 100, so 25.0; when both are 0, 0/0 is NaN and Math.round
                    // turns it into 0.
                    return (float) Math.round((used / (free + used)) * 100);
                case 2:
                    // Math.round on a float yields an int, so this cell holds an Integer, e.g.
                    // 42.6 becomes 43, while the average cell holds a Float.
                    return Math.round(peak);
                default:
                    throw new IllegalArgumentException("Invalid column index.");
            }
        }
    }
}
