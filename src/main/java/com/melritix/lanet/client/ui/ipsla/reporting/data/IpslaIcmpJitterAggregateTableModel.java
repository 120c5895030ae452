/*
 * Supplies the rows and fourteen columns of an IP SLA aggregate table from a list of
 * IpslaAggregateItem objects, one item per row. The columns hold identity fields, the device,
 * average latency and jitter in each direction, average loss, the pass, warning and error counts,
 * and the record total. Headers come from columnLabelMap. getValueAt and getStringValueAt return
 * the same values except in the device column, which looks up the item's serial through the
 * historical device info service. setServices must run before a device cell is read, and setItems
 * or setItem before any cell is read.
 */
package com.melritix.lanet.client.ui.ipsla.reporting.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaAggregateTableModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A table model for IpslaAggregateTable
 */

public class IpslaIcmpJitterAggregateTableModel extends AbstractTableModel implements IpslaAggregateTableModel {

    /**
     * Records serials that have no historical device info when a device cell is read.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The row source, held by reference from setItems. It is null until the first set, which
     * getRowCount treats as zero rows.
     */
    private List<IpslaAggregateItem> items;
    /**
     * Used only for the device column and set through setServices.
     */
    private ClientServices services;

    /**
     * Column indexes run from 0 to 13 with no gaps, and each has one entry in columnLabelMap, so
     * the constants, the map and both switch statements must change together when a column is
     * added.
     */
    public static final int ID_COLUMN = 0;
    public static final int TYPE_COLUMN = 1;
    private static final int TAG_COLUMN = 2;
    public static final int DEVICE_COLUMN = 3;
    private static final int DEST_COLUMN = 4;
    public static final int LATENCY_AVG_SD_COLUMN = 5;
    private static final int LATENCY_AVG_DS_COLUMN = 6;
    private static final int JITTER_AVG_SD_COLUMN = 7;
    private static final int JITTER_AVG_DS_COLUMN = 8;
    private static final int LOSS_COLUMN = 9;
    private static final int PASS_COLUMN = 10;
    private static final int WARNING_COLUMN = 11;
    private static final int ERROR_COLUMN = 12;
    private static final int RECORDS_COLUMN = 13;

    /**
     * The latency and jitter columns share these direction labels, so header text alone does not
     * show which metric a column holds.
     */
    private static final String SRC_DST_LABEL = "Src -> Dst";
    private static final String DST_SRC_LABEL = "Dst -> Src";
    private static final String LOSS_LABEL = "Average Loss(packets)";

    /**
     * Filled once in the constructor. Its size is the column count, and its keys are the only
     * indexes that have a header.
     */
    private final Map<Integer, String> columnLabelMap = new HashMap<Integer, String>();

    /**
     * Construct an IpslaIcmpJitterAggregateTableModel.
     */
    public IpslaIcmpJitterAggregateTableModel() {
        columnLabelMap.put(ID_COLUMN, "Id");
        columnLabelMap.put(TYPE_COLUMN, "Type");
        columnLabelMap.put(TAG_COLUMN, "Tag");
        columnLabelMap.put(DEVICE_COLUMN, "Device");
        columnLabelMap.put(DEST_COLUMN, "Destination");
        columnLabelMap.put(LATENCY_AVG_SD_COLUMN, SRC_DST_LABEL);
        columnLabelMap.put(LATENCY_AVG_DS_COLUMN, DST_SRC_LABEL);
        columnLabelMap.put(JITTER_AVG_SD_COLUMN, SRC_DST_LABEL);
        columnLabelMap.put(JITTER_AVG_DS_COLUMN, DST_SRC_LABEL);
        columnLabelMap.put(LOSS_COLUMN, LOSS_LABEL);
        columnLabelMap.put(PASS_COLUMN, "Normal");
        columnLabelMap.put(WARNING_COLUMN, "Warning");
        columnLabelMap.put(ERROR_COLUMN, "Errors");
        columnLabelMap.put(RECORDS_COLUMN, "Records");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melritix.lanet.client.ui.ipsla.reporting.IpslaAggregateTableModel
     * #setServices(com.melritix.lanet.client.core.service.ClientServices)
     */
    @Override
    public void setServices(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int index) {
        // An index with no entry, for example 14, gives null.
        return columnLabelMap.get(index);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        // A model with no items yet reports zero rows, so a table can be attached before setItems
        // is called.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int row, int column) {
        // An empty list gives the empty string for every cell. A row index beyond the list still
        // throws from List.get.
        if (!items.isEmpty()) {
            IpslaAggregateItem item = items.get(row);
            final IpSla.Type type = item.getType();
            switch (column) {
                case ID_COLUMN:
                    return item.getId();
                case TYPE_COLUMN:
                    return type;
                case TAG_COLUMN:
                    return item.getTag();
                case DEVICE_COLUMN:
                    // The device cell holds the historical device info object when the serial is
                    // known. Otherwise the miss is logged and the cell is null.
                    if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                        return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial());
                    } else {
                        LOGGER.error("No historical device information found for " + item.getSerial() + ".");
                    }
                    return null;
                case DEST_COLUMN:
                    return item.getDestination();
                // Numeric columns return the average from each value object; for example, column 5
                // of a row gives item.getLatencySDValue().getAvg().
                case LATENCY_AVG_SD_COLUMN:
                    return item.getLatencySDValue().getAvg();
                case LATENCY_AVG_DS_COLUMN:
                    return item.getLatencyDSValue().getAvg();
                case JITTER_AVG_SD_COLUMN:
                    return item.getJitterSDValue().getAvg();
                case JITTER_AVG_DS_COLUMN:
                    return item.getJitterDSValue().getAvg();
                case LOSS_COLUMN:
                    return item.getLossValue().getAvg();
                case PASS_COLUMN:
                    return item.getPassCount();
                case WARNING_COLUMN:
                    return item.getWarningCount();
                case ERROR_COLUMN:
                    return item.getErrorCount();
                case RECORDS_COLUMN:
                    return item.getRecords();
                default:
                    break;
            }
        }
        // Reached for an unknown column index or an empty list.
        return "";
    }

    @Override
    public Object getStringValueAt(int row, int column) {
        if (!items.isEmpty()) {
            IpslaAggregateItem item = items.get(row);
            final IpSla.Type type = item.getType();
            switch (column) {
                case ID_COLUMN:
                    return item.getId();
                case TYPE_COLUMN:
                    return type;
                case TAG_COLUMN:
                    return item.getTag();
                case DEVICE_COLUMN:
                    // Unlike getValueAt, this returns the device's system name. For an unknown
                    // serial it logs the miss and breaks out to the empty-string return below.
                    if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                        return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial())
                                .getDeviceSystemName();
                    } else {
                        LOGGER.error("No historical device information found for " + item.getSerial() + ".");
                    }
                    break;
                case DEST_COLUMN:
                    return item.getDestination();
                case LATENCY_AVG_SD_COLUMN:
                    return item.getLatencySDValue().getAvg();
                case LATENCY_AVG_DS_COLUMN:
                    return item.getLatencyDSValue().getAvg();
                case JITTER_AVG_SD_COLUMN:
                    return item.getJitterSDValue().getAvg();
                case JITTER_AVG_DS_COLUMN:
                    return item.getJitterDSValue().getAvg();
                case LOSS_COLUMN:
                    return item.getLossValue().getAvg();
                case PASS_COLUMN:
                    return item.getPassCount();
                case WARNING_COLUMN:
                    return item.getWarningCount();
                case ERROR_COLUMN:
                    return item.getErrorCount();
                case RECORDS_COLUMN:
                    return item.getRecords();
                default:
                    break;
            }
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        // Always 14, the number of labels put into the map in the constructor.
        return columnLabelMap.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melritix.lanet.client.ui.ipsla.reporting.IpslaAggregateTableModel
     * #clear()
     */
    @Override
    public void clear() {
        if (items != null) {
            // Empties the stored list itself, which is the caller's own list when setItems was
            // used. No table model event is fired here.
            items.clear();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melritix.lanet.client.ui.ipsla.reporting.IpslaAggregateTableModel
     * #setItem(com.melritix.lanet.commons.remote.ipsla.report.result.
     * IpslaAggregateItem)
     */
    @Override
    public void setItem(IpslaAggregateItem item) {
        ValidationUtils.checkNull(item);
        // The single item is wrapped in an ArrayList because Collections.singletonList is
        // immutable, and clear() would throw UnsupportedOperationException on it.
        setItems(new ArrayList<IpslaAggregateItem>(Collections.singletonList(item)));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melritix.lanet.client.ui.ipsla.reporting.IpslaAggregateTableModel
     * #setItems(java.util.List)
     */
    @Override
    public void setItems(List<IpslaAggregateItem> items) {
        ValidationUtils.checkNull(items);
        // The list is kept by reference, not copied, and no table model event is fired here, so
        // refreshing the table is left to the caller.
        this.items = items;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only.
        return false;
    }

    @Override
    public IpslaAggregateItem getItem(int row) {
        // Returns the item behind a row. There is no null or range check, so the index must lie
        // within the current list.
        return items.get(row);
    }
}
