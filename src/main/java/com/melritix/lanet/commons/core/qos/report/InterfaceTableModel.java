/*
 * Shows a list of QoS query results as a four-column Swing table: interface, description, device
 * and one average measurement. Each row is one element of the results list, read as
 * QosInterfaceData; the description comes from the hierarchy monitor model, and the device name
 * comes from either the config manager's current device info or the historical device info
 * service, chosen by a client preference. The query type and the in/out flag are fixed at
 * construction and pick both the header and the value of the last column. The list is stored as
 * given, not copied, so the row count is whatever that list holds when Swing asks.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosInterfaceData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class InterfaceTableModel extends AbstractTableModel
{
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final HierarchyMonitorModel monitorModel;
    private final List<QosQueryData> results;
    /**
     * Fixed column count that matches cases 0 to 3 in getColumnName and getValueAt; a new column
     * needs a case added in both methods.
     */
    private static final int NUM_COLUMNS = 4;
    private final QosQueryType queryType;
    /**
     * True selects the inbound header and getDataIn for the last column, false selects the
     * outbound ones.
     */
    private final boolean showInColumn;
    private final SdfConfigManager sdfConfigManager;
    private final ClientPreferences clientPreferences;

    public InterfaceTableModel(final SdfConfigManager sdfConfigManager, HistoricalDeviceInfoService historicalDeviceInfoService,
        final ClientPreferences clientPreferences, HierarchyMonitorModel hierarchyModel,
        List<QosQueryData> results, QosQueryType queryType, boolean showInColumn)
    {
        // Only these three arguments are checked; sdfConfigManager, clientPreferences and
        // queryType are stored as they are and are first used when column 2 or 3 is read.
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(results);
        ValidationUtils.checkNull(hierarchyModel);
        this.sdfConfigManager = sdfConfigManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.clientPreferences = clientPreferences;
        this.monitorModel = hierarchyModel;
        this.results = results;
        this.queryType = queryType;
        this.showInColumn = showInColumn;
    }

    /**
     * Header labels for the columns; the in and out constants of each pair carry the same text, so
     * the header reads the same for either direction.
     */
    public enum ColumnNames
    {
        DEVICE_NAME("Device"),
        INTERFACE_NAME("Interface"),
        DESCR("Description"),
        BANDWIDTH_IN("Avg. Kbps"),
        BANDWIDTH_OUT("Avg. Kbps"),
        DROPS_IN("Avg. Pps"),
        DROPS_OUT("Avg. Pps");

        private String headerName;

        ColumnNames(String headerName)
        {
            this.headerName = headerName;
        }

        public String getDisplayName()
        {
            return headerName;
        }
    }

    @Override
    public int getColumnCount()
    {
        return NUM_COLUMNS;
    }

    @Override
    public int getRowCount()
    {
        return this.results.size();
    }

    @Override
    public String getColumnName(int col)
    {
        // Column order is interface, description, device, value, which differs from the
        // declaration order of the enum.
        switch (col)
        {
            case 0:
                return ColumnNames.INTERFACE_NAME.getDisplayName();
            case 1:
                return ColumnNames.DESCR.getDisplayName();
            case 2:
                return ColumnNames.DEVICE_NAME.getDisplayName();
            case 3:
            // For example, INTERFACE_BANDWIDTH with showInColumn false gives "Avg. Kbps", and
            // INTERFACE_DROPS gives "Avg. Pps"; any other query type throws, so this model only
            // fits bandwidth and drops queries.
            if (this.queryType.equals(QosQueryType.INTERFACE_BANDWIDTH))
            {
                return showInColumn ? ColumnNames.BANDWIDTH_IN.getDisplayName() : ColumnNames.BANDWIDTH_OUT.getDisplayName();
            }
            else if (this.queryType.equals(QosQueryType.INTERFACE_DROPS))
            {
                return showInColumn ? ColumnNames.DROPS_IN.getDisplayName() : ColumnNames.DROPS_OUT.getDisplayName();
            }
            else
            {
                throw new IllegalArgumentException("Invalid type: " + queryType);
            }
            default:
            {
                throw new IllegalArgumentException("Invalid column index.");
            }
        }
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        // Every element of results must be a QosInterfaceData, or reading any cell throws
        // ClassCastException.
        QosInterfaceData data = (QosInterfaceData) results.get(row);
        switch (col)
        {
            case 0:
            {
                // Returns the whole data object, not a string, so the cell renderer decides what
                // the interface column shows.
                return data;
            }
            case 1:
            {
                // Looked up by device serial plus interface name; an empty string is shown when
                // the monitor model has no such interface.
                InterfaceMonitorModel model = monitorModel.getInterface(data.getDeviceSerial(), data.getInterfaceName());
                return model == null ? "" : model.getDescription();
            }
            case 2:
            {
                // The preference picks the host name from the current device config; otherwise the
                // system name from the historical store is used. Both paths show an empty string
                // when the device is unknown.
                if (clientPreferences.getUseDeviceNamePreference())
                {
                    DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(data.getDeviceSerial());
                    if (deviceInfo == null)
                    {
                        return "";
                    }
                    return deviceInfo.getHostName();
                }
                else
                {
                    // Existence is checked first because the fetched record is used below without
                    // a null check.
                    if (! historicalDeviceInfoService.hasHistoricalDeviceInfo(data.getDeviceSerial()))
                    {
                        return "";
                    }
                    else
                    {
                        HistoricalDeviceInfo2 globalDeviceInfo =
                            historicalDeviceInfoService.getHistoricalDeviceInfo(data.getDeviceSerial());
                        return globalDeviceInfo.getDeviceSystemName();
                    }
                }
            }
            case 3:
            {
                // The same flag that picked the header picks inbound or outbound data, so header
                // and values always agree.
                return showInColumn ? data.getDataIn() : data.getDataOut();
            }
            default:
                throw new IllegalArgumentException("Invalid column index.");
        }
    }
}
