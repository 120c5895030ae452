/*
 * Exposes per-device CPU or memory usage query results as a Swing table of device, average usage
 * and peak. The query type given at construction decides both the headers and how each
 * QosQueryData row is cast and read: CPU_USAGE reads QosCpuUsageData, and every other type is cast
 * to QosMemoryUsageData. Device names come either from the config manager's host name or from the
 * historical device service's system name, chosen by a client preference on every cell read.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DeviceTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final List<QosQueryData> results;
    private final QosQueryType queryType;
    /**
     * Column count reported to the table; only indexes 0 to 2 are mapped, so any higher column
     * makes getColumnName and getValueAt throw IllegalArgumentException.
     */
    private final int numColumns;
    private final SdfConfigManager sdfConfigManger;
    private final ClientPreferences clientPreferences;

    /**
     * Header labels; getColumnName uses only DEVICE_NAME, CPU, CPU_PEAK, MEMORY_USAGE and
     * MEMORY_PEAK, and the CPU and memory columns share the labels Avg. Usage and Peak.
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

    public DeviceTableModel(SdfConfigManager sdfConfigManager, HistoricalDeviceInfoService historicalDeviceInfoService, ClientPreferences clientPreferences,
            List<QosQueryData> results, QosQueryType queryType, int numColumns) {
        this.sdfConfigManger = sdfConfigManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.clientPreferences = clientPreferences;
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
        // One table row per query result, in list order.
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
        // Rows are read by index, so row must be below getRowCount or the list lookup throws.
        QosQueryData result = results.get(row);

        if (queryType.equals(QosQueryType.CPU_USAGE)) {
            switch (col) {
                case 0:
                    // The preference picks the naming source: the configured device's host name,
                    // or the historical system name; a device unknown to the chosen source shows
                    // an empty string.
                    if (clientPreferences.getUseDeviceNamePreference()) {
                        DeviceInfo deviceInfo = sdfConfigManger.getDeviceInfo(result.getDeviceSerial());
                        if (deviceInfo == null) {
                            return "";
                        } else {
                            return deviceInfo.getHostName();
                        }
                    } else {
                        if (historicalDeviceInfoService.hasHistoricalDeviceInfo(result.getDeviceSerial())) {
                            HistoricalDeviceInfo2 globalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(result.getDeviceSerial());
                            return globalDeviceInfo.getDeviceSystemName();
                        } else {
                            return "";
                        }
                    }
                case 1:
                    // Cast to float so the cell holds a Float.
                    return (float) ((QosCpuUsageData) result).getCpuUsage();
                case 2:
                    return (float) ((QosCpuUsageData) result).getCpuPeak();
                default:
                    throw new IllegalArgumentException("Invalid column index.");
            }
        } else {
            // The cast and the three reads happen before the column switch, so even the
            // device-name column needs a QosMemoryUsageData result or a ClassCastException is
            // thrown.
            QosMemoryUsageData memData = (QosMemoryUsageData) result;
            float free = memData.getMemoryFree();
            float used = memData.getMemoryUsed();
            float peak = memData.getMemUsedPercentPeak();
            switch (col) {
                case 0:

                    if (clientPreferences.getUseDeviceNamePreference()) {
                        DeviceInfo deviceInfo = sdfConfigManger.getDeviceInfo(result.getDeviceSerial());
                        if (deviceInfo == null) {
                            return "";
                        } else {
                            return deviceInfo.getHostName();
                        }
                    } else {
                        if (historicalDeviceInfoService.hasHistoricalDeviceInfo(result.getDeviceSerial())) {
                            HistoricalDeviceInfo2 globalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(result.getDeviceSerial());
                            return globalDeviceInfo.getDeviceSystemName();
                        } else {
                            return "";
                        }
                    }
                case 1:
                    // Average usage is used over used plus free as a whole percentage in a float:
                    // used 3 and free 1 give 0.75, times 100 is 75, so 75.0. If both are 0 the
                    // division is NaN and Math.round returns 0.
                    return (float) Math.round((used / (free + used)) * 100);
                case 2:
                    // Peak is the stored percentage, returned unrounded.
                    return peak;
                default:
                    throw new IllegalArgumentException("Invalid column index.");
            }
        }
    }
}
