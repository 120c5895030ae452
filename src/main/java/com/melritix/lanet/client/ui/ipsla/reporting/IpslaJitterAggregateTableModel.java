/*
 * Backs a read-only Swing table of jitter aggregates, one row per aggregate item. It shows
 * averages for latency, jitter and loss in each direction, MOS minimum, average and maximum, and
 * pass, warning, error and record counts. A caller supplies client services and a list of items,
 * and each cell is read from the item at that row. Column positions are chained integer constants,
 * and a label map keyed by them gives the headers and the column count. The device column looks up
 * historical device data through the services, so setServices must come before that column is
 * read.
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

public class IpslaJitterAggregateTableModel extends AbstractTableModel implements IpslaAggregateTableModel{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Stays null until setItems or setItem runs, and holds the caller's list rather than a copy.
     */
    private List<IpslaAggregateItem> items;
    private ClientServices services;

    /**
     * Each index is one past the previous, giving eighteen columns. Latency takes 5 and 6, jitter
     * 7 and 8, loss 9 and 10, MOS min, avg and max 11 to 13, and the counts 14 to 17. Inserting a
     * column means re-chaining every constant after it.
     */
    public static int ID_COLUMN = 0;
    public static int TYPE_COLUMN = 1;
    private static int TAG_COLUMN = TYPE_COLUMN + 1;
    public static int DEVICE_COLUMN = TAG_COLUMN + 1;
    private static int DEST_COLUMN = DEVICE_COLUMN + 1;
    public static int LATENCY_AVG_SD_COLUMN = DEST_COLUMN + 1;
    private static int LATENCY_AVG_DS_COLUMN = LATENCY_AVG_SD_COLUMN + 1;
    public static int JITTER_AVG_SD_COLUMN = LATENCY_AVG_DS_COLUMN + 1;
    private static int JITTER_AVG_DS_COLUMN = JITTER_AVG_SD_COLUMN + 1;
    public static int LOSS_AVG_SD_COLUMN = JITTER_AVG_DS_COLUMN + 1;
    private static int LOSS_AVG_DS_COLUMN = LOSS_AVG_SD_COLUMN + 1;
    public static int MOS_MIN_COLUMN = LOSS_AVG_DS_COLUMN + 1;
    private static int MOS_AVG_COLUMN = MOS_MIN_COLUMN + 1;
    private static int MOS_MAX_COLUMN = MOS_AVG_COLUMN + 1;
    private static int PASS_COLUMN = MOS_MAX_COLUMN + 1;
    private static int WARNING_COLUMN = PASS_COLUMN + 1;
    private static int ERROR_COLUMN = WARNING_COLUMN + 1;
    private static int RECORDS_COLUMN = ERROR_COLUMN + 1;

    private static final String MIN_LABEL = "Min";
    private static final String AVG_LABEL = "Avg";
    private static final String MAX_LABEL = "Max";

    /**
     * Each direction pair of latency, jitter and loss reuses these two headers, so the header text
     * alone does not say which metric a column holds.
     */
    private static final String SRC_DST_LABEL = "Src -> Dst";
    private static final String DST_SRC_LABEL = "Dst -> Src";

    /**
     * The size of this map is the column count, so each index constant needs exactly one entry.
     */
    private final Map<Integer, String> columnLabelMap = new HashMap<>();

    public IpslaJitterAggregateTableModel() {
        this.columnLabelMap.put(ID_COLUMN, "Id");
        this.columnLabelMap.put(TYPE_COLUMN, "Type");
        this.columnLabelMap.put(TAG_COLUMN, "Tag");
        this.columnLabelMap.put(DEVICE_COLUMN, "Device");
        this.columnLabelMap.put(DEST_COLUMN, "Destination");
        this.columnLabelMap.put(LATENCY_AVG_SD_COLUMN, SRC_DST_LABEL);
        this.columnLabelMap.put(LATENCY_AVG_DS_COLUMN, DST_SRC_LABEL);
        this.columnLabelMap.put(JITTER_AVG_SD_COLUMN, SRC_DST_LABEL);
        this.columnLabelMap.put(JITTER_AVG_DS_COLUMN, DST_SRC_LABEL);
        this.columnLabelMap.put(LOSS_AVG_SD_COLUMN, SRC_DST_LABEL);
        this.columnLabelMap.put(LOSS_AVG_DS_COLUMN, DST_SRC_LABEL);

        this.columnLabelMap.put(MOS_MIN_COLUMN, MIN_LABEL);
        this.columnLabelMap.put(MOS_AVG_COLUMN, AVG_LABEL);
        this.columnLabelMap.put(MOS_MAX_COLUMN, MAX_LABEL);

        this.columnLabelMap.put(PASS_COLUMN, "Normal");
        this.columnLabelMap.put(WARNING_COLUMN, "Warning");
        this.columnLabelMap.put(ERROR_COLUMN, "Errors");
        this.columnLabelMap.put(RECORDS_COLUMN, "Records");
    }

    @Override
    public void setServices(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Gives null for an index that has no label.
        return this.columnLabelMap.get(columnIndex);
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
                // The services are checked for a record for the item's serial before it is
                // fetched. If none exists, the serial is logged as an error and the cell is null.
                if (this.services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                    return this.services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial());
                }

                LOGGER.error("No historical device information found for " + item.getSerial() + ".");
                return null;
            }
            if (DEST_COLUMN == columnIndex) {
                return item.getDestination();
            }
            // The first column of each pair reads the item's SD value and the second reads its DS
            // value. Both show only the average.
            if (LATENCY_AVG_SD_COLUMN == columnIndex) {
                return item.getLatencySDValue().getAvg();
            }
            if (LATENCY_AVG_DS_COLUMN == columnIndex) {
                return item.getLatencyDSValue().getAvg();
            }
            if (JITTER_AVG_SD_COLUMN == columnIndex) {
                return item.getJitterSDValue().getAvg();
            }
            if (JITTER_AVG_DS_COLUMN == columnIndex) {
                return item.getJitterDSValue().getAvg();
            }
            if (LOSS_AVG_SD_COLUMN == columnIndex) {
                return item.getLossSDValue().getAvg();
            }
            if (LOSS_AVG_DS_COLUMN == columnIndex) {
                return item.getLossDSValue().getAvg();
            }
            // MOS is the one metric shown as minimum, average and maximum, all read from a single
            // value object.
            if (MOS_MIN_COLUMN == columnIndex) {
                return item.getMosValue().getMin();
            }
            if (MOS_AVG_COLUMN == columnIndex) {
                return item.getMosValue().getAvg();
            }
            if (MOS_MAX_COLUMN == columnIndex) {
                return item.getMosValue().getMax();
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
     * Maps each column to the same item field as getValueAt, though it tests loss before jitter
     * and latency. Because each index matches only one constant, that order changes no result. The
     * device column gives the system name, or an empty string when no record exists.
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
            if (LOSS_AVG_SD_COLUMN == columnIndex) {
                return item.getLossSDValue().getAvg();
            }
            if (LOSS_AVG_DS_COLUMN == columnIndex) {
                return item.getLossDSValue().getAvg();
            }
            if (JITTER_AVG_SD_COLUMN == columnIndex) {
                return item.getJitterSDValue().getAvg();
            }
            if (JITTER_AVG_DS_COLUMN == columnIndex) {
                return item.getJitterDSValue().getAvg();
            }
            if (LATENCY_AVG_SD_COLUMN == columnIndex) {
                return item.getLatencySDValue().getAvg();
            }
            if (LATENCY_AVG_DS_COLUMN == columnIndex) {
                return item.getLatencyDSValue().getAvg();
            }
            if (MOS_MIN_COLUMN == columnIndex) {
                return item.getMosValue().getMin();
            }
            if (MOS_AVG_COLUMN == columnIndex) {
                return item.getMosValue().getAvg();
            }
            if (MOS_MAX_COLUMN == columnIndex) {
                return item.getMosValue().getMax();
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
        // Eighteen, the number of labels the constructor puts into the map.
        return this.columnLabelMap.size();
    }

    @Override
    public void clear() {
        // Empties the stored list in place, so the list the caller passed in shrinks too. No table
        // event is fired here.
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
        ValidationUtils.checkNull(items);
        // Keeps the given list by reference and fires no event. A change event must follow for an
        // attached table to redraw.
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
