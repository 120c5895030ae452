/*
 * Swing table model showing one row per IpslaAggregateItem across 18 columns: identity fields,
 * device, destination, min/avg/max of latency, jitter and loss, the normal, warning and error
 * counts, and the record count. Column indexes are static ints whose headers live in a map filled
 * in the constructor, and the map's size also gives the column count. getValueAt returns raw
 * objects for rendering, while getStringValueAt returns text for the device column. Both methods
 * resolve the device through ClientServices, so setServices must be called before a device cell is
 * read. Rows come from the list given to setItems or setItem, held by reference.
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

public class IpslaVideoAggregateTableModel extends AbstractTableModel implements IpslaAggregateTableModel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Held exactly as passed to setItems, not copied; null until the first set, which getRowCount
     * treats as zero rows.
     */
    private List<IpslaAggregateItem> items;
    /**
     * Used only for the device column; null until setServices is called.
     */
    private ClientServices services;

    /**
     * Column indexes.
     */
    public static int ID_COLUMN = 0;
    /**
     * Indexes run from 0 to 17 without gaps. Each must be a distinct key in columnLabelMap, since
     * getColumnCount is the map size and a repeated index would overwrite a header and drop a
     * column.
     */
    public static int TYPE_COLUMN = 1;
    private static int TAG_COLUMN = 2;
    public static int DEVICE_COLUMN = 3;
    private static int DEST_COLUMN = 4;
    public static int LATENCY_MIN_COLUMN = 5;
    private static int LATENCY_AVG_COLUMN = 6;
    private static int LATENCY_MAX_COLUMN = 7;
    public static int JITTER_MIN_COLUMN = 8;
    private static int JITTER_AVG_COLUMN = 9;
    private static int JITTER_MAX_COLUMN = 10;
    public static int LOSS_MIN_COLUMN = 11;
    private static int LOSS_AVG_COLUMN = 12;
    private static int LOSS_MAX_COLUMN = 13;
    private static int PASS_COLUMN = 14;
    private static int WARNING_COLUMN = 15;
    private static int ERROR_COLUMN = 16;
    private static int RECORDS_COLUMN = 17;

    /**
     * The same three headers are reused for latency, jitter and loss, so header text alone does
     * not tell those groups apart.
     */
    private final static String MIN_LABEL = "Min";
    private final static String AVG_LABEL = "Avg";
    private final static String MAX_LABEL = "Max";
    private final Map<Integer, String> columnLabelMap = new HashMap<>();

    /**
     * Puts 18 entries, one for each index from 0 to 17, which makes getColumnCount 18.
     */
    public IpslaVideoAggregateTableModel() {
        columnLabelMap.put(ID_COLUMN, "Id");
        columnLabelMap.put(TYPE_COLUMN, "Type");
        columnLabelMap.put(TAG_COLUMN, "Tag");
        columnLabelMap.put(DEVICE_COLUMN, "Device");
        columnLabelMap.put(DEST_COLUMN, "Destination");

        columnLabelMap.put(LATENCY_MIN_COLUMN, MIN_LABEL);
        columnLabelMap.put(LATENCY_AVG_COLUMN, AVG_LABEL);
        columnLabelMap.put(LATENCY_MAX_COLUMN, MAX_LABEL);

        columnLabelMap.put(JITTER_MIN_COLUMN, MIN_LABEL);
        columnLabelMap.put(JITTER_AVG_COLUMN, AVG_LABEL);
        columnLabelMap.put(JITTER_MAX_COLUMN, MAX_LABEL);

        columnLabelMap.put(LOSS_MIN_COLUMN, MIN_LABEL);
        columnLabelMap.put(LOSS_AVG_COLUMN, AVG_LABEL);
        columnLabelMap.put(LOSS_MAX_COLUMN, MAX_LABEL);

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
    public String getColumnName(int index) {
        // An index with no entry yields null from HashMap.get.
        return this.columnLabelMap.get(index);
    }

    @Override
    public int getRowCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
        // With no items every cell is ""; getRowCount is 0 in that case, so a table does not
        // normally ask.
        if (items == null || items.isEmpty()) {
            return "";
        }
        // A row outside 0 to size-1 makes List.get throw.
        final IpslaAggregateItem item = items.get(row);
        final IpSla.Type type = item.getType();
        if (IpslaVideoAggregateTableModel.ID_COLUMN == column) {
            return item.getId();
        } else if (IpslaVideoAggregateTableModel.TYPE_COLUMN == column) {
            return type;
        } else if (IpslaVideoAggregateTableModel.TAG_COLUMN == column) {
            return item.getTag();
        } else if (IpslaVideoAggregateTableModel.DEVICE_COLUMN == column) {
            // Looks up the device by serial. It returns the historical info object for the
            // renderer, or null after an error log when none is stored; services must already be
            // set, or this line fails.
            if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial());
            } else {
                IpslaVideoAggregateTableModel.LOGGER.error("No historical device information found for " + item.getSerial() + ".");
                return null;
            }
        } else if (IpslaVideoAggregateTableModel.DEST_COLUMN == column) {
            return item.getDestination();
        } else if (IpslaVideoAggregateTableModel.LATENCY_MIN_COLUMN == column) {
            // Each statistic column reads min, avg or max from the matching value object of the
            // item; for example, column 9 gives the jitter average.
            return item.getLatencySDValue().getMin();
        } else if (IpslaVideoAggregateTableModel.LATENCY_AVG_COLUMN == column) {
            return item.getLatencySDValue().getAvg();
        } else if (IpslaVideoAggregateTableModel.LATENCY_MAX_COLUMN == column) {
            return item.getLatencySDValue().getMax();
        } else if (IpslaVideoAggregateTableModel.JITTER_MIN_COLUMN == column) {
            return item.getJitterSDValue().getMin();
        } else if (IpslaVideoAggregateTableModel.JITTER_AVG_COLUMN == column) {
            return item.getJitterSDValue().getAvg();
        } else if (IpslaVideoAggregateTableModel.JITTER_MAX_COLUMN == column) {
            return item.getJitterSDValue().getMax();
        } else if (IpslaVideoAggregateTableModel.LOSS_MIN_COLUMN == column) {
            return item.getLossSDValue().getMin();
        } else if (IpslaVideoAggregateTableModel.LOSS_AVG_COLUMN == column) {
            return item.getLossSDValue().getAvg();
        } else if (IpslaVideoAggregateTableModel.LOSS_MAX_COLUMN == column) {
            return item.getLossSDValue().getMax();
        } else if (IpslaVideoAggregateTableModel.PASS_COLUMN == column) {
            return item.getPassCount();
        } else if (IpslaVideoAggregateTableModel.WARNING_COLUMN == column) {
            return item.getWarningCount();
        } else if (IpslaVideoAggregateTableModel.ERROR_COLUMN == column) {
            return item.getErrorCount();
        } else if (IpslaVideoAggregateTableModel.RECORDS_COLUMN == column) {
            return item.getRecords();
        }
        // Any index outside 0 to 17 falls through to "".
        return "";
    }

    @Override
    public Object getStringValueAt(int row, int column) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        final IpslaAggregateItem item = items.get(row);
        final IpSla.Type type = item.getType();
        if (IpslaVideoAggregateTableModel.ID_COLUMN == column) {
            return item.getId();
        } else if (IpslaVideoAggregateTableModel.TYPE_COLUMN == column) {
            return type;
        } else if (IpslaVideoAggregateTableModel.TAG_COLUMN == column) {
            return item.getTag();
        } else if (IpslaVideoAggregateTableModel.DEVICE_COLUMN == column) {
            if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial()).getDeviceSystemName();
            } else {
                IpslaVideoAggregateTableModel.LOGGER.error("No historical device information found for " + item.getSerial() + ".");
                return "";
            }
        } else if (IpslaVideoAggregateTableModel.DEST_COLUMN == column) {
            return item.getDestination();
        } else if (IpslaVideoAggregateTableModel.LOSS_MIN_COLUMN == column) {
            return item.getLossSDValue().getMin();
        } else if (IpslaVideoAggregateTableModel.LOSS_AVG_COLUMN == column) {
            return item.getLossSDValue().getAvg();
        } else if (IpslaVideoAggregateTableModel.LOSS_MAX_COLUMN == column) {
            return item.getLossSDValue().getMax();
        } else if (IpslaVideoAggregateTableModel.JITTER_MIN_COLUMN == column) {
            return item.getJitterSDValue().getMin();
        } else if (IpslaVideoAggregateTableModel.JITTER_AVG_COLUMN == column) {
            return item.getJitterSDValue().getAvg();
        } else if (IpslaVideoAggregateTableModel.JITTER_MAX_COLUMN == column) {
            return item.getJitterSDValue().getMax();
        } else if (IpslaVideoAggregateTableModel.LATENCY_MIN_COLUMN == column) {
            return item.getLatencySDValue().getMin();
        } else if (IpslaVideoAggregateTableModel.LATENCY_AVG_COLUMN == column) {
            return item.getLatencySDValue().getAvg();
        } else if (IpslaVideoAggregateTableModel.LATENCY_MAX_COLUMN == column) {
            return item.getLatencySDValue().getMax();
        } else if (IpslaVideoAggregateTableModel.PASS_COLUMN == column) {
            return item.getPassCount();
        } else if (IpslaVideoAggregateTableModel.WARNING_COLUMN == column) {
            return item.getWarningCount();
        } else if (IpslaVideoAggregateTableModel.ERROR_COLUMN == column) {
            return item.getErrorCount();
        } else if (IpslaVideoAggregateTableModel.RECORDS_COLUMN == column) {
            return item.getRecords();
        }
        return "";
    }

    @Override
    public int getColumnCount() {
        // Equals the map size, which is 18 since only the constructor fills the map.
        return this.columnLabelMap.size();
    }

    @Override
    public void clear() {
        // Empties the held list in place, so the caller's list passed to setItems is emptied too,
        // and an unmodifiable list would throw here. No change event is fired from this method.
        if (items != null) {
            items.clear();
        }
    }

    @Override
    public void setItem(IpslaAggregateItem item) {
        ValidationUtils.checkNull(item);
        // mutable copy so that clear() works
        setItems(new ArrayList<>(Collections.singletonList(item)));
    }

    @Override
    public void setItems(List<IpslaAggregateItem> items) {
        ValidationUtils.checkNull(items);
        // Keeps the caller's list rather than a copy, so later changes to that list show in the
        // table; no change event is fired from this method.
        this.items = items;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only.
        return false;
    }

    /**
     * Returns the IpslaAggregateItem at the given row index
     */
    @Override
    public IpslaAggregateItem getItem(int row) {
        // Has no bounds or null check: items must have been set and row must be in range.
        return this.items.get(row);
    }
}
