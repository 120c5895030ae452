/*
 * Adapts historical QoS class query results to a four-column Swing table of class name, interface,
 * device name and average bandwidth. Rows come from a private copy of the results list, so adding
 * or removing elements in the caller's list afterwards does not change the table. The device name
 * is fetched from the historical device info service each time column 2 is read.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.QosQueryData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** This model presents historical QoS class data as table rows. */
public class HistoricalQosClassTableModel extends AbstractTableModel {

    private final HistoricalDeviceInfoService         historicalDeviceInfoService;
    /**
     * Not used to build rows; getQosClassQueryType returns its display name.
     */
    private final QosClassQueryType classQueryType;
    private final List<QosQueryData>     results;

    /**
     * Must match the number of cases handled in getColumnName and getValueAt.
     */
    private static final int             NUMBER_OF_COLUMNS = 4;

    // column name constants
    private static final String          CLASS_NAME        = "Class";
    private static final String          DEVICE_NAME       = "Device";
    private static final String          INTERFACE_NAME    = "Interface";
    private static final String          BANDWIDTH         = "Avg. Kbps";

    public HistoricalQosClassTableModel(HistoricalDeviceInfoService historicalDeviceInfoService,
                                        QosClassQueryType classQueryType, List<QosQueryData> results) {
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.classQueryType = classQueryType;
        // Copying here fixes the rows and the row count at construction. A null list fails in the
        // ArrayList constructor with NullPointerException.
        this.results = new ArrayList<>(results);
    }

    public String getQosClassQueryType() {
        return classQueryType.getDisplayName();
    }

    @Override
    public int getColumnCount() {
        return NUMBER_OF_COLUMNS;
    }

    @Override
    public int getRowCount() {
        return results.size();
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return CLASS_NAME;
            case 1:
                return INTERFACE_NAME;
            case 2:
                return DEVICE_NAME;
            case 3:
                return BANDWIDTH;
            default:
                throw new IllegalArgumentException("Invalid column index.");
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        QosQueryData data = results.get(row);
        // Rows must be QosClassData. Any other QosQueryData type makes every cell of that row
        // throw IllegalArgumentException.
        if (data instanceof QosClassData) {
            QosClassData totalData = (QosClassData) data;
            switch (column) {
                case 0:
                    return totalData.getClassName();
                case 1:
                    return totalData.getInterfaceName();
                case 2:
                    HistoricalDeviceInfo2 historicalDeviceInfo = null;
                    // When the service holds no record for the serial, the cell is an empty string
                    // instead of null.
                    if( historicalDeviceInfoService.hasHistoricalDeviceInfo(data.getDeviceSerial()) )
                        historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(totalData.getDeviceSerial());
                    return historicalDeviceInfo == null ? "" : historicalDeviceInfo.getDeviceSystemName();
                case 3:
                    // Returns the raw class data value and leaves its formatting to the table's
                    // renderer.
                    return totalData.getClassData();
                default:
                    throw new IllegalArgumentException("Invalid column index.");
            }
        } else {
            throw new IllegalArgumentException("Wrong data type.");
        }

    }

}
