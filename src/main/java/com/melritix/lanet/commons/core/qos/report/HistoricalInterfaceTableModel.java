/*
 * Adapts a list of per-interface QoS query results to a four-column Swing table showing interface,
 * description, device name and one average value. Each row is one QosInterfaceData. On every
 * getValueAt call the description is looked up through QosReportingUtils with the hierarchy
 * monitor model, and the device name through the historical device info service. The queryType and
 * showInColumn values fixed at construction decide the last column: queryType picks its header,
 * and showInColumn picks inbound or outbound data.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosInterfaceData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class HistoricalInterfaceTableModel extends AbstractTableModel {

    private final HierarchyMonitorModel  monitorModel;
    private final List<QosQueryData>     results;

    /**
     * Fixed count. The visible column order comes from the switch statements in getColumnName and
     * getValueAt, not from the order of the ColumnNames constants.
     */
    private       static final int       NUM_COLUMNS = 4;

    private final QosQueryType           queryType;
    /**
     * True puts inbound values (getDataIn) in column 3 and false puts outbound values (getDataOut)
     * there; the same flag also picks the matching header constant.
     */
    private final boolean                showInColumn;

    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    public HistoricalInterfaceTableModel(HistoricalDeviceInfoService historicalDeviceInfoService, HierarchyMonitorModel hierarchyModel,
                                         List<QosQueryData> results, QosQueryType queryType, boolean showInColumn) {

        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(results);
        ValidationUtils.checkNull(hierarchyModel);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.monitorModel = hierarchyModel;
        this.results = results;
        this.queryType = queryType;
        this.showInColumn = showInColumn;
    }

    /**
     * Header labels. The _IN and _OUT constants of each pair carry the same text, so the header of
     * column 3 reads the same for either direction.
     */
    public enum ColumnNames {
        DEVICE_NAME("Device"),
        INTERFACE_NAME("Interface"),
        DESCR("Description"),
        BANDWIDTH_IN("Avg. Kbps"),
        BANDWIDTH_OUT("Avg. Kbps"),
        DROPS_IN("Avg. Pps"),
        DROPS_OUT("Avg. Pps");

        private String headerName;

        ColumnNames(String headerName) {
            this.headerName = headerName;
        }

        public String getDisplayName() {
            return this.headerName;
        }

    }

    public int getColumnCount() {
        return NUM_COLUMNS;
    }

    public int getRowCount() {
        return results.size();
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return ColumnNames.INTERFACE_NAME.getDisplayName();
            case 1:
                return ColumnNames.DESCR.getDisplayName();
            case 2:
                return ColumnNames.DEVICE_NAME.getDisplayName();
            case 3:
                // Only bandwidth and drops queries have a header here, and any other queryType
                // makes this column's header throw. Example: INTERFACE_DROPS with showInColumn
                // false gives DROPS_OUT, displayed as Avg. Pps.
                if (queryType.equals(QosQueryType.INTERFACE_BANDWIDTH)) {
                    return showInColumn ? ColumnNames.BANDWIDTH_IN.getDisplayName() : ColumnNames.BANDWIDTH_OUT.getDisplayName();
                } else if (queryType.equals(QosQueryType.INTERFACE_DROPS)) {
                    return showInColumn ? ColumnNames.DROPS_IN.getDisplayName() : ColumnNames.DROPS_OUT.getDisplayName();
                } else {
                    throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            default:
                throw new IllegalArgumentException("Invalid column index.");
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Every element of results must be a QosInterfaceData, or this cast throws
        // ClassCastException. Column 0 returns the row object itself, so the table's renderer
        // decides how it is shown.
        QosInterfaceData data = (QosInterfaceData) results.get(row);
        switch (col) {
            case 0:
                return data;
            case 1:
                return QosReportingUtils.getInterfaceDescription(monitorModel, data.getDeviceSerial(), data.getInterfaceName());
            case 2:
                if( historicalDeviceInfoService != null ) {
                    HistoricalDeviceInfo2 historicalDeviceInfo = null;
                    // A serial with no stored historical info, or a lookup that yields null, gives
                    // an empty string rather than null.
                    if( historicalDeviceInfoService.hasHistoricalDeviceInfo(data.getDeviceSerial()) )
                        historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(data.getDeviceSerial());
                    return historicalDeviceInfo == null ? "" : historicalDeviceInfo.getDeviceSystemName();
                }
                else
                    return "";
            case 3:
                // Column 3 returns the raw value object, and its formatting is left to the
                // renderer.
                return showInColumn ? data.getDataIn() : data.getDataOut();
            default:
                throw new IllegalArgumentException("Invalid column index.");
        }

    }

}
