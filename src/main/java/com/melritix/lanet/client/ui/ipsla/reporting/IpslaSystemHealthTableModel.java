/*
 * Supplies a read-only Swing table model for IPSLA system health reports, where each row is one
 * IpslaAggregateItem and nineteen fixed column indexes drive the header labels and the branches of
 * getValueAt and getStringValueAt. setItems supplies the backing list. setServices must be called
 * before any device cell is read, because both value methods look up historical device info
 * through the injected services. getValueAt returns the device info object for display, while
 * getStringValueAt returns only its system name for export. Jitter and loss cells are blank unless
 * the item's type is VIDEO or JITTER.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used by the IpslaSystemHealthTable to model the data for the JTable.  The data is organized in rows.  Each row represents an IPSLA configuration
 * on a specific device. There is a column for each IPSLA reporting counter.
 */
public class IpslaSystemHealthTableModel extends DefaultTableModel {
    /**
     * Used only to report a serial that has no historical device info.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Starts empty, so the row count is zero until setItems is called.
     */
    private List<IpslaAggregateItem> items = new ArrayList<>();

    /**
     * Stays null until setServices is called; both value methods dereference it for the device
     * column.
     */
    private ClientServices services;

    /**
     * Indexes must stay contiguous from 0, since getColumnCount returns the label map size and the
     * table asks for every index below it. Each index needs a label entry and a branch in both
     * value methods, or getColumnName returns null and the value methods throw.
     */
    public static int NAME_COLUMN = 0;
    public static int ID_COLUMN = 1;
    public static int TYPE_COLUMN = 2;
    public static int TAG_COLUMN = 3;
    public static int DEVICE_COLUMN = 4;
    public static int DEST_COLUMN = 5;
    public static int LATENCY_MIN_COLUMN = 6;
    public static int LATENCY_AVG_COLUMN = 7;
    public static int LATENCY_MAX_COLUMN = 8;
    public static int JITTER_MIN_COLUMN = 9;
    public static int JITTER_AVG_COLUMN = 10;
    public static int JITTER_MAX_COLUMN = 11;
    public static int LOSS_MIN_COLUMN = 12;
    public static int LOSS_AVG_COLUMN = 13;
    public static int LOSS_MAX_COLUMN = 14;
    public static int PASS_COLUMN = 15;
    public static int WARNING_COLUMN = 16;
    public static int ERROR_COLUMN = 17;
    public static int RECORDS_COLUMN = 18;

    /**
     * Blank cell for values that do not apply, such as jitter or loss on other test types, or a
     * missing device in export.
     */
    private static final String NO_VALUE = "";
    /**
     * The three metric groups share these labels, so a header alone does not say which group a
     * column belongs to.
     */
    private static final String MIN_LABEL = "Min";
    private static final String AVG_LABEL = "Avg";
    private static final String MAX_LABEL = "Max";

    /**
     * Maps column index to header label; its size is the column count.
     */
    private Map<Integer, String> columnToLabelMap = new HashMap<>();

    /**
     * Creates a new instance of IpslaSystemHealthTableModel.
     */
    public IpslaSystemHealthTableModel() {
        super();

        // Each index is put once; a repeated index would overwrite a label and shrink the column
        // count by one.
        columnToLabelMap.put(NAME_COLUMN, "Name");
        columnToLabelMap.put(ID_COLUMN, "ID");
        columnToLabelMap.put(TYPE_COLUMN, "Type");
        columnToLabelMap.put(TAG_COLUMN, "Tag");
        columnToLabelMap.put(DEVICE_COLUMN, "Device");
        columnToLabelMap.put(DEST_COLUMN, "Destination");
        columnToLabelMap.put(LATENCY_MIN_COLUMN, MIN_LABEL);
        columnToLabelMap.put(LATENCY_AVG_COLUMN, AVG_LABEL);
        columnToLabelMap.put(LATENCY_MAX_COLUMN, MAX_LABEL);
        columnToLabelMap.put(JITTER_MIN_COLUMN, MIN_LABEL);
        columnToLabelMap.put(JITTER_AVG_COLUMN, AVG_LABEL);
        columnToLabelMap.put(JITTER_MAX_COLUMN, MAX_LABEL);
        columnToLabelMap.put(LOSS_MIN_COLUMN, MIN_LABEL);
        columnToLabelMap.put(LOSS_AVG_COLUMN, AVG_LABEL);
        columnToLabelMap.put(LOSS_MAX_COLUMN, MAX_LABEL);
        columnToLabelMap.put(PASS_COLUMN, "Normal");
        columnToLabelMap.put(WARNING_COLUMN, "Warning");
        columnToLabelMap.put(ERROR_COLUMN, "Errors");
        columnToLabelMap.put(RECORDS_COLUMN, "Records");
    }

    /**
     * Dependency injection
     *
     * @param services injected
     */
    public void setServices(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public String getColumnName(int index) {
        // Returns null for an index with no entry in the label map.
        return columnToLabelMap.get(index);
    }

    @Override
    public int getRowCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
        // The row is a model index; a row at or past the list size throws from the list.
        IpslaAggregateItem item = items.get(row);
        // Read once up front because the jitter and loss branches and the exception message all
        // use it.
        IpSla.Type type = item.getType();

        if (NAME_COLUMN == column) {
            return item.getSystemTestName();
        } else if (ID_COLUMN == column) {
            return item.getId();
        } else if (TYPE_COLUMN == column) {
            return item.getType();
        } else if (TAG_COLUMN == column) {
            return item.getTag();
        } else if (DEVICE_COLUMN == column) {
            // Returns the whole device info object. When it is missing, the error is logged and
            // null is returned, and attachTimeSeriesAction then shows no popup for that row.
            if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial());
            }
            LOGGER.error("No historical device information found for " + item.getSerial() + ".");
            return null;
        } else if (DEST_COLUMN == column) {
            return item.getDestination();
        } else if (LATENCY_MIN_COLUMN == column) {
            // Latency is shown for every test type, unlike jitter and loss.
            return item.getLatencySDValue().getMin();
        } else if (LATENCY_AVG_COLUMN == column) {
            return item.getLatencySDValue().getAvg();
        } else if (LATENCY_MAX_COLUMN == column) {
            return item.getLatencySDValue().getMax();
        } else if (JITTER_MIN_COLUMN == column) {
            // For example, a JITTER or VIDEO item yields its jitter minimum here, while any other
            // type yields the blank NO_VALUE.
            if (isJitterOrVideo(type)) {
                return item.getJitterSDValue().getMin();
            }
            return NO_VALUE;
        } else if (JITTER_AVG_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getJitterSDValue().getAvg();
            }
            return NO_VALUE;
        } else if (JITTER_MAX_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getJitterSDValue().getMax();
            }
            return NO_VALUE;
        } else if (LOSS_MIN_COLUMN == column) {
            // Loss is gated by the same type check as jitter.
            if (isJitterOrVideo(type)) {
                return item.getLossSDValue().getMin();
            }
            return NO_VALUE;
        } else if (LOSS_AVG_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getLossSDValue().getAvg();
            }
            return NO_VALUE;
        } else if (LOSS_MAX_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getLossSDValue().getMax();
            }
            return NO_VALUE;
        } else if (PASS_COLUMN == column) {
            // The pass, warning and error counts back the Normal, Warning and Errors columns that
            // sortTable sorts by name.
            return item.getPassCount();
        } else if (WARNING_COLUMN == column) {
            return item.getWarningCount();
        } else if (ERROR_COLUMN == column) {
            return item.getErrorCount();
        } else if (RECORDS_COLUMN == column) {
            return item.getRecords();
        }
        // Reached only for a column outside 0 to 18.
        throw new IllegalArgumentException(
                "Unsupported type: " + type +
                        ", row, column=" + row + ", " + column);
    }

    /**
     * This can be used to get the value at a given cell in a form suitable for export. It mirrors getValueAt(),
     * except that the device column is represented by the device system name instead of the device info object.
     * <p>
     * This will mostly be used for storing the cell value for export purpose and we don't want to use some
     * class specific to the Report or UI.
     *
     * @param row    the row of the cell
     * @param column the column of the cell
     * @return the value representing the cell
     */
    public Object getStringValueAt(int row, int column) {
        // Mirrors getValueAt branch for branch, so a new column must be added to both methods.
        IpslaAggregateItem item = items.get(row);
        IpSla.Type type = item.getType();

        if (NAME_COLUMN == column) {
            return item.getSystemTestName();
        } else if (ID_COLUMN == column) {
            return item.getId();
        } else if (TYPE_COLUMN == column) {
            return item.getType();
        } else if (TAG_COLUMN == column) {
            return item.getTag();
        } else if (DEVICE_COLUMN == column) {
            if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                // Export gets the plain system name string, not the device info object.
                return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial()).getDeviceSystemName();
            }
            LOGGER.error("No historical device information found for " + item.getSerial() + ".");
            // Returns a blank rather than null, so an exported cell is empty text.
            return NO_VALUE;
        } else if (DEST_COLUMN == column) {
            return item.getDestination();
        } else if (LATENCY_MIN_COLUMN == column) {
            return item.getLatencySDValue().getMin();
        } else if (LATENCY_AVG_COLUMN == column) {
            return item.getLatencySDValue().getAvg();
        } else if (LATENCY_MAX_COLUMN == column) {
            return item.getLatencySDValue().getMax();
        } else if (JITTER_MIN_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getJitterSDValue().getMin();
            }
            return NO_VALUE;
        } else if (JITTER_AVG_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getJitterSDValue().getAvg();
            }
            return NO_VALUE;
        } else if (JITTER_MAX_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getJitterSDValue().getMax();
            }
            return NO_VALUE;
        } else if (LOSS_MIN_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getLossSDValue().getMin();
            }
            return NO_VALUE;
        } else if (LOSS_AVG_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getLossSDValue().getAvg();
            }
            return NO_VALUE;
        } else if (LOSS_MAX_COLUMN == column) {
            if (isJitterOrVideo(type)) {
                return item.getLossSDValue().getMax();
            }
            return NO_VALUE;
        } else if (PASS_COLUMN == column) {
            return item.getPassCount();
        } else if (WARNING_COLUMN == column) {
            return item.getWarningCount();
        } else if (ERROR_COLUMN == column) {
            return item.getErrorCount();
        } else if (RECORDS_COLUMN == column) {
            return item.getRecords();
        }
        throw new IllegalArgumentException(
                "Unsupported type: " + type +
                        ", row, column=" + row + ", " + column);
    }

    private boolean isJitterOrVideo(IpSla.Type type) {
        // A null type matches neither constant and returns false.
        if (((IpSla.Type.VIDEO == type) || (IpSla.Type.JITTER == type))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only.
        return false;
    }

    @Override
    public int getColumnCount() {
        // Nineteen with the current label entries.
        return columnToLabelMap.size();
    }

    public void clear() {
        // Empties the list in place; since setItems keeps the caller's reference, the caller's
        // list is emptied too.
        items.clear();
    }

    /**
     * This method is used to update the report data into the model.
     *
     * @param items the agg item value list to set
     */
    public void setItems(List<IpslaAggregateItem> items) {
        ValidationUtils.checkNull(items);
        // Keeps the given list itself as the backing list, so later changes to it by the caller
        // appear in the rows.
        this.items = items;
    }

    /**
     * Returns the {@link IpslaAggregateItem}.
     *
     * @return all aggregate items
     */
    public List<IpslaAggregateItem> getItems() {
        // Returns the live backing list, not a copy.
        return items;
    }

    /**
     * Retrieves the stored IPSLA aggregate item for the given row.
     *
     * @param row The row of the IPSLA item to retrieve.
     *
     * @return The IpslaAggregateItem for the given row.
     */
    public IpslaAggregateItem getItem(int row) {
        // Expects a model row; a sorted view row must first be converted, as
        // attachTimeSeriesAction does with getActualRowAt.
        return items.get(row);
    }

}
