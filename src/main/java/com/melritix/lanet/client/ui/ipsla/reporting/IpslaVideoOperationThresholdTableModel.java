/*
 * Backs a read-only Swing table of IP SLA aggregate results, with one row per IpslaAggregateItem
 * and seventeen fixed columns: ID, tag, device and destination; min, avg and max for latency,
 * jitter and loss; then pass, warning, error and record counts. The rows live in its own items
 * list rather than in DefaultTableModel's storage. For that reason row count, column count, column
 * names and values are all overridden to read from that list and from the label map. setServices
 * must be called before any device cell is read, because the device column is resolved through the
 * historical device info service each time it is read.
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

public class IpslaVideoOperationThresholdTableModel extends DefaultTableModel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Rows in display order, so row index n maps to items.get(n); setItems replaces the whole list
     * and clear() sets it to null.
     */
    private List<IpslaAggregateItem> items = new ArrayList<>();

    private ClientServices services;

    /**
     * Column indices run from 0 to 16, and each must be a key in videoColumnToLabel, because
     * getColumnCount counts the map entries and getColumnName looks labels up by index.
     */
    public static int ID_COLUMN = 0;
    private static int TAG_COLUMN = 1;
    public static int DEVICE_COLUMN = 2;
    private static int DEST_COLUMN = 3;

    public static int LATENCY_MIN_COLUMN = 4;
    private static int LATENCY_AVG_COLUMN = 5;
    private static int LATENCY_MAX_COLUMN = 6;

    private static int JITTER_MIN_COLUMN = 7;
    private static int JITTER_AVG_COLUMN = 8;
    private static int JITTER_MAX_COLUMN = 9;

    private static int LOSS_MIN_COLUMN = 10;
    private static int LOSS_AVG_COLUMN = 11;
    private static int LOSS_MAX_COLUMN = 12;

    private static int VIDEO_PASS_COLUMN = 13;
    private static int VIDEO_WARNING_COLUMN = 14;
    private static int VIDEO_ERROR_COLUMN = 15;
    private static int VIDEO_RECORDS_COLUMN = 16;
    
    private static final String MIN_LABEL = "Min"; // column label only
    private static final String AVG_LABEL = "Avg"; // column label only
    private static final String MAX_LABEL = "Max"; // column label only

    /**
     * Maps each column index to its header text, and its size is the column count. Adding a column
     * therefore needs a new index constant, an entry here, and a branch in both getValueAt and
     * getStringValueAt.
     */
    private Map<Integer, String> videoColumnToLabel;

    public IpslaVideoOperationThresholdTableModel() {
        videoColumnToLabel = new HashMap<>();
        videoColumnToLabel.put(ID_COLUMN, "ID");
        videoColumnToLabel.put(TAG_COLUMN, "Tag");
        videoColumnToLabel.put(DEVICE_COLUMN, "Device");
        videoColumnToLabel.put(DEST_COLUMN, "Destination");

        // The three metric groups reuse the same Min, Avg and Max labels, so a header alone does
        // not say whether a column holds latency, jitter or loss.
        videoColumnToLabel.put(LATENCY_MIN_COLUMN, MIN_LABEL);
        videoColumnToLabel.put(LATENCY_AVG_COLUMN, AVG_LABEL);
        videoColumnToLabel.put(LATENCY_MAX_COLUMN, MAX_LABEL);

        videoColumnToLabel.put(JITTER_MIN_COLUMN, MIN_LABEL);
        videoColumnToLabel.put(JITTER_AVG_COLUMN, AVG_LABEL);
        videoColumnToLabel.put(JITTER_MAX_COLUMN, MAX_LABEL);
        
        videoColumnToLabel.put(LOSS_MIN_COLUMN, MIN_LABEL);
        videoColumnToLabel.put(LOSS_AVG_COLUMN, AVG_LABEL);
        videoColumnToLabel.put(LOSS_MAX_COLUMN, MAX_LABEL);

        videoColumnToLabel.put(VIDEO_PASS_COLUMN, "Normal");
        videoColumnToLabel.put(VIDEO_WARNING_COLUMN, "Warning");
        videoColumnToLabel.put(VIDEO_ERROR_COLUMN, "Errors");
        videoColumnToLabel.put(VIDEO_RECORDS_COLUMN, "Records");
    }

    public void setServices(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public String getColumnName(int column) {
        // Returns null for an index that has no entry in the map.
        return videoColumnToLabel.get(column);
    }


    @Override
    public int getRowCount() {
        // Reports zero rows while items is null, which is the state clear() leaves behind.
        return items == null ? 0 : items.size();
    }


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        IpslaAggregateItem item = items.get(rowIndex);
        // type is read only to add detail to the exception message for an unsupported column.
        IpSla.Type type = item.getType();

        if (ID_COLUMN == columnIndex) {
            return item.getId();
        } else if (TAG_COLUMN == columnIndex) {
            return item.getTag();
        } else if (DEVICE_COLUMN == columnIndex) {
            // Looks the device up by serial in the historical device info service on every read,
            // and the cell holds the returned info object rather than a string.
            if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial());
            }
            // A serial with no historical record logs an error on every read of that cell, and the
            // cell is null.
            LOGGER.error("No historical device information found for " + item.getSerial() + ".");
            return null;
        } else if (DEST_COLUMN == columnIndex) {
            return item.getDestination();
            
        // LATENCY
        } else if (LATENCY_MIN_COLUMN == columnIndex) {
            // Each statistic column reads one field of the item's per-metric value object; for
            // example, column 5 returns getLatencySDValue().getAvg().
            return item.getLatencySDValue().getMin();
        } else if (LATENCY_AVG_COLUMN == columnIndex) {
            return item.getLatencySDValue().getAvg();
        } else if (LATENCY_MAX_COLUMN == columnIndex) {
            return item.getLatencySDValue().getMax();

        // JITTER
        } else if (JITTER_MIN_COLUMN == columnIndex) {
            return item.getJitterSDValue().getMin();
        } else if (JITTER_AVG_COLUMN == columnIndex) {
            return item.getJitterSDValue().getAvg();
        } else if (JITTER_MAX_COLUMN == columnIndex) {
            return item.getJitterSDValue().getMax();
                
        // LOSS
        } else if (LOSS_MIN_COLUMN == columnIndex) {
            return item.getLossSDValue().getMin();
        } else if (LOSS_AVG_COLUMN == columnIndex) {
            return item.getLossSDValue().getAvg();
        } else if (LOSS_MAX_COLUMN == columnIndex) {
            return item.getLossSDValue().getMax();
            
        } else if (VIDEO_PASS_COLUMN == columnIndex) {
            return item.getPassCount();
        } else if (VIDEO_WARNING_COLUMN == columnIndex) {
            return item.getWarningCount();
        } else if (VIDEO_ERROR_COLUMN == columnIndex) {
            return item.getErrorCount();
        } else if (VIDEO_RECORDS_COLUMN == columnIndex) {
            return item.getRecords();

        } else {
            // Any index outside 0 to 16 ends up here; for example, column 17 on row 2 raises
            // IllegalArgumentException naming the item's type, 2 and 17.
            throw new IllegalArgumentException("Unsupported type: " + type + ", row, column=" + rowIndex + ", " + columnIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }

    /**
     * Uses the same column mapping as getValueAt, with the branches in a different order. The
     * device column differs: it yields the device system name as text, or an empty string when no
     * record exists. Every other column returns the same raw value as getValueAt.
     */
    public Object getStringValueAt(int rowIndex, int columnIndex) {
        IpslaAggregateItem item = items.get(rowIndex);
        IpSla.Type type = item.getType();

        if (ID_COLUMN == columnIndex) {
            return item.getId();
        } else if (TAG_COLUMN == columnIndex) {
            return item.getTag();
        } else if (DEVICE_COLUMN == columnIndex) {
            if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())) {
                return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial()).getDeviceSystemName();
            }
            LOGGER.error("No historical device information found for " + item.getSerial() + ".");
            return "";
        } else if (DEST_COLUMN == columnIndex) {
            return item.getDestination();

        // LOSS
        } else if (LOSS_MIN_COLUMN == columnIndex) {
            return item.getLossSDValue().getMin();
        } else if (LOSS_AVG_COLUMN == columnIndex) {
            return item.getLossSDValue().getAvg();
        } else if (LOSS_MAX_COLUMN == columnIndex) {
            return item.getLossSDValue().getMax();

        // JITTER
        } else if (JITTER_MIN_COLUMN == columnIndex) {
            return item.getJitterSDValue().getMin();
        } else if (JITTER_AVG_COLUMN == columnIndex) {
            return item.getJitterSDValue().getAvg();
        } else if (JITTER_MAX_COLUMN == columnIndex) {
            return item.getJitterSDValue().getMax();
            
        // LATENCY
        } else if (LATENCY_MIN_COLUMN == columnIndex) {
            return item.getLatencySDValue().getMin();
        } else if (LATENCY_AVG_COLUMN == columnIndex) {
            return item.getLatencySDValue().getAvg();
        } else if (LATENCY_MAX_COLUMN == columnIndex) {
            return item.getLatencySDValue().getMax();
            
        } else if (VIDEO_PASS_COLUMN == columnIndex) {
            return item.getPassCount();
        } else if (VIDEO_WARNING_COLUMN == columnIndex) {
            return item.getWarningCount();
        } else if (VIDEO_ERROR_COLUMN == columnIndex) {
            return item.getErrorCount();
        } else if (VIDEO_RECORDS_COLUMN == columnIndex) {
            return item.getRecords();

        } else {
            throw new IllegalArgumentException("Unsupported type: " + type + ", row, column=" + rowIndex + ", " + columnIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }

    @Override
    public int getColumnCount() {
        // Seventeen, one for each entry in videoColumnToLabel.
        return videoColumnToLabel.size();
    }

    public void clear() {
        // Drops the list reference: getRowCount then reports zero, and getItems returns null.
        items = null;
    }

    public void setItems(List<IpslaAggregateItem> data) {
        ValidationUtils.checkNull(data);
        // Stores the caller's list itself after ValidationUtils.checkNull and fires no model
        // event, so later changes to that list appear on the next read.
        this.items = data;
    }

    public List<IpslaAggregateItem> getItems() {
        return items;
    }

    public IpslaAggregateItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only.
        return false;
    }

}
