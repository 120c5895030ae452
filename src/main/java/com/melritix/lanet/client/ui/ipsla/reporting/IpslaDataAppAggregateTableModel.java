/*
 * Backs a read-only Swing table of latency aggregates, one row per aggregate item. A caller
 * supplies client services and a list of items, and each cell is read from the item at that row.
 * Column positions are chained integer constants, and a label map keyed by them gives both the
 * header text and the column count. The device column looks up historical device data through the
 * services, so setServices must be called before that column is read. getValueAt returns the
 * device object itself, while getStringValueAt returns its system name.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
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

public class IpslaDataAppAggregateTableModel extends AbstractTableModel implements IpslaAggregateTableModel{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Stays null until setItems or setItem runs; it is the caller's list, not a copy.
     */
    private List<IpslaAggregateItem> items;
    private ClientServices services;

    /**
     * Each index is one past the previous, giving twelve columns numbered 0 to 11, with latency
     * Min, Avg and Max at 5, 6 and 7. Adding a column means re-chaining the constants after it and
     * giving it a label.
     */
    public static int ID_COLUMN = 0;
    public static int TYPE_COLUMN = 1;
    private static int TAG_COLUMN = TYPE_COLUMN + 1;
    public static int DEVICE_COLUMN = TAG_COLUMN + 1;
    private static int DEST_COLUMN = DEVICE_COLUMN + 1;
    public static int LATENCY_MIN_COLUMN = DEST_COLUMN + 1;
    private static int LATENCY_AVG_COLUMN = LATENCY_MIN_COLUMN + 1;
    private static int LATENCY_MAX_COLUMN = LATENCY_AVG_COLUMN + 1;
    private static int PASS_COLUMN = LATENCY_MAX_COLUMN + 1;
    private static int WARNING_COLUMN = PASS_COLUMN + 1;
    private static int ERROR_COLUMN = WARNING_COLUMN + 1;
    private static int RECORDS_COLUMN = ERROR_COLUMN + 1;

    private static final String MIN_LABEL = "Min";
    private static final String AVG_LABEL = "Avg";
    private static final String MAX_LABEL = "Max";

    /**
     * The size of this map is the column count, so each index constant needs exactly one entry.
     */
    private final Map<Integer, String> columnLabelMap = new HashMap<>();

    public IpslaDataAppAggregateTableModel() {
        columnLabelMap.put(ID_COLUMN, "Id");
        columnLabelMap.put(TYPE_COLUMN, "Type");
        columnLabelMap.put(TAG_COLUMN, "Tag");
        columnLabelMap.put(DEVICE_COLUMN, "Device");
        columnLabelMap.put(DEST_COLUMN, "Destination");
        columnLabelMap.put(LATENCY_MIN_COLUMN, MIN_LABEL);
        columnLabelMap.put(LATENCY_AVG_COLUMN, AVG_LABEL);
        columnLabelMap.put(LATENCY_MAX_COLUMN, MAX_LABEL);
        columnLabelMap.put(PASS_COLUMN, "Normal");
        columnLabelMap.put(WARNING_COLUMN, "Warning");
        columnLabelMap.put(ERROR_COLUMN, "Errors");
        columnLabelMap.put(RECORDS_COLUMN, "Records");
    }

    @Override
    public void setServices(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Gives null for an index that has no label.
        return columnLabelMap.get(columnIndex);
    }

    @Override
    public int getRowCount() {
        // Before the first setItems the list is null, so the table reports zero rows.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // With an empty list every cell reads as an empty string. Otherwise rowIndex must lie
        // inside the list.
        if (!this.items.isEmpty()) {
            IpslaAggregateItem item = this.items.get(rowIndex);
            IpSla.Type type = item.getType();

            if (ID_COLUMN == columnIndex) {
                return Integer.valueOf(item.getId());
            }
            if (TYPE_COLUMN == columnIndex) {
                return type;
            }
            if (TAG_COLUMN == columnIndex) {
                return item.getTag();
            }
            if (DEVICE_COLUMN == columnIndex) {
                // The services are asked whether a record exists for the item's serial before it
                // is fetched. If none exists, the serial is logged as an error and the cell is
                // null.
                if (this.services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                    return this.services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial());
                }
                LOGGER.error("No historical device information found for " + item.getSerial()
                        + ".");
                return null;
            }
            if (DEST_COLUMN == columnIndex) {
                return item.getDestination();
            }
            if (LATENCY_MIN_COLUMN == columnIndex) {
                return item.getLatencySDValue().getMin();
            }
            if (LATENCY_AVG_COLUMN == columnIndex) {
                return item.getLatencySDValue().getAvg();
            }
            if (LATENCY_MAX_COLUMN == columnIndex) {
                return item.getLatencySDValue().getMax();
            }
            if (PASS_COLUMN == columnIndex) {
                return item.getPassCount();
            }
            if (WARNING_COLUMN == columnIndex) {
                return item.getWarningCount();
            }
            if (ERROR_COLUMN == columnIndex) {
                return item.getErrorCount();
            }
            if (RECORDS_COLUMN == columnIndex) {
                return item.getRecords();
            }
        }
        // Reached when the list is empty or the column index matches none of the constants.
        return "";
    }

    /**
     * Uses the same column mapping as getValueAt except for the device column. That column yields
     * the device's system name, or an empty string when no record exists, so the value can be
     * written out as text.
     */
    @Override
    public Object getStringValueAt(int rowIndex, int columnIndex) {
        if (!this.items.isEmpty()) {
            IpslaAggregateItem item = this.items.get(rowIndex);
            IpSla.Type type = item.getType();

            if (ID_COLUMN == columnIndex) {
                return Integer.valueOf(item.getId());
            }
            if (TYPE_COLUMN == columnIndex) {
                return type;
            }
            if (TAG_COLUMN == columnIndex) {
                return item.getTag();
            }
            if (DEVICE_COLUMN == columnIndex) {
                if (this.services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                    return this.services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial())
                            .getDeviceSystemName();
                }
                LOGGER.error("No historical device information found for " + item.getSerial()
                        + ".");
                return "";
            }
            if (DEST_COLUMN == columnIndex) {
                return item.getDestination();
            }
            if (LATENCY_MIN_COLUMN == columnIndex) {
                return item.getLatencySDValue().getMin();
            }
            if (LATENCY_AVG_COLUMN == columnIndex) {
                return item.getLatencySDValue().getAvg();
            }
            if (LATENCY_MAX_COLUMN == columnIndex) {
                return item.getLatencySDValue().getMax();
            }
            if (PASS_COLUMN == columnIndex) {
                return item.getPassCount();
            }
            if (WARNING_COLUMN == columnIndex) {
                return item.getWarningCount();
            }
            if (ERROR_COLUMN == columnIndex) {
                return item.getErrorCount();
            }
            if (RECORDS_COLUMN == columnIndex) {
                return item.getRecords();
            }
        }
        return "";
    }

    @Override
    public int getColumnCount() {
        // Twelve, the number of labels put into the map by the constructor.
        return this.columnLabelMap.size();
    }

    @Override
    public void clear() {
        // Empties the stored list in place, so the list the caller passed to setItems shrinks too.
        // No table event is fired here.
        this.items.clear();
    }

    @Override
    public void setItem(IpslaAggregateItem item) {
        ValidationUtils.checkNull(item);
        // Mutable copy so that clear() keeps working
        setItems(new ArrayList<>(Collections.singletonList(item)));
    }

    @Override
    public void setItems(List<IpslaAggregateItem> items) {
        // Keeps the given list by reference and fires no event. A change event has to be fired
        // afterwards for an attached table to redraw.
        ValidationUtils.checkNull(items);
        this.items = items;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public IpslaAggregateItem getItem(int rowIndex) {
        // Throws IndexOutOfBoundsException for a row outside the list.
        return this.items.get(rowIndex);
    }
}
