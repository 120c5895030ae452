/*
 * Serves IPSLA aggregate items to a read-only Swing table whose thirteen columns and labels come
 * from a map keyed by column index. getValueAt returns objects meant for renderers, such as the
 * type enum and historical device info. getStringValueAt returns printable text for the same
 * cells. Which metric columns are filled depends on the operation type, and combinations not
 * handled yield an empty string. Device cells are looked up through services, so setServices must
 * run before those cells are read. setItems replaces the whole list and sends no change event.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportUtils;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaOverallHealthTableModel extends DefaultTableModel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Held by reference: setItems stores the caller's list, and clear empties that same list.
     */
    private List<IpslaAggregateItem> items = new ArrayList<IpslaAggregateItem>();
    /**
     * Null until setServices is called; reading a DEVICE_COLUMN cell dereferences it.
     */
    private ClientServices services;

    /**
     * getColumnCount is the size of columnLabelMap, so these indexes must stay unique and run
     * without gaps from 0 to 12.
     */
    public static int ID_COLUMN = 0;
    public static int TYPE_COLUMN = 1;
    private static int TAG_COLUMN = 2;
    public static int DEVICE_COLUMN = 3;
    private static int DEST_COLUMN = 4;

    public static int LATENCY_COLUMN = 5;
    public static int JITTER_COLUMN = 6;
    public static int LOSS_COLUMN = 7;
    public static int MOS_COLUMN = 8;
    public static int PASS_COLUMN = 9;
    public static int WARNING_COLUMN = 10;
    public static int ERROR_COLUMN = 11;
    public static int RECORDS_COLUMN = 12;
    public static final String PASS_COLUMN_NAME = "Normal";
    public static final String WARNING_COLUMN_NAME = "Warning";
    public static final String ERROR_COLUMN_NAME = "Errors";
    public static final String RECORDS_COLUMN_NAME = "Records";

    private static final String LATENCY_LABEL = "Avg Latency (ms)";
    private static final String JITTER_LABEL = "Avg Jitter (ms)";
    private static final String LOSS_LABEL = "Avg Loss (packets)";
    private static final String MOS_LABEL = "Avg MOS";

    /**
     * Filled once in the constructor. Its key set defines both the column labels and the column
     * count.
     */
    private final Map<Integer, String> columnLabelMap = new HashMap<Integer, String>();

    public IpslaOverallHealthTableModel() {
        columnLabelMap.put(ID_COLUMN, "Id");
        columnLabelMap.put(TYPE_COLUMN, "Type");
        columnLabelMap.put(TAG_COLUMN, "Tag");
        columnLabelMap.put(DEVICE_COLUMN, "Device");
        columnLabelMap.put(DEST_COLUMN, "Destination");

        columnLabelMap.put(LATENCY_COLUMN, LATENCY_LABEL);
        columnLabelMap.put(JITTER_COLUMN, JITTER_LABEL);
        columnLabelMap.put(LOSS_COLUMN, LOSS_LABEL);
        columnLabelMap.put(MOS_COLUMN, MOS_LABEL);
        columnLabelMap.put(PASS_COLUMN, PASS_COLUMN_NAME);
        columnLabelMap.put(WARNING_COLUMN, WARNING_COLUMN_NAME);
        columnLabelMap.put(ERROR_COLUMN, ERROR_COLUMN_NAME);
        columnLabelMap.put(RECORDS_COLUMN, RECORDS_COLUMN_NAME);
    }

    public void setServices(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public String getColumnName(int index) {
        // An index with no entry in the map yields a null label.
        return columnLabelMap.get(index);
    }

    @Override
    public int getRowCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row < items.size()) {
            IpslaAggregateItem item = items.get(row);
            IpSla.Type type = item.getType();
            if (ID_COLUMN == column) {
                return item.getId();
            } else if (TYPE_COLUMN == column) {
                return type;
            } else if (TAG_COLUMN == column) {
                return item.getTag();
            } else if (DEVICE_COLUMN == column) {
                // Returns the whole device info object for the device renderer. When none is
                // found, it logs an error on every read and returns null.
                if(services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())){
                    return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial());
                }else{
                    LOGGER.error("No historical device information found for " + item.getSerial() + ".");
                    return null;
                }
            } else if (DEST_COLUMN == column) {
                return item.getDestination();
            } else if (PASS_COLUMN == column) {
                return item.getPassCount();
            } else if (WARNING_COLUMN == column) {
                return item.getWarningCount();
            } else if (ERROR_COLUMN == column) {
                return item.getErrorCount();
            } else if (RECORDS_COLUMN == column) {
                return item.getRecords();
            } else if (IpslaReportUtils.isDataApplicationType(type)) {
                if (JITTER_COLUMN == column) {
                    return "";
                } else if (LOSS_COLUMN == column) {
                    return "";
                } else if (MOS_COLUMN == column) {
                    return "";
                } else if (LATENCY_COLUMN == column) {
                    return item.getLatencySDValue().getAvg();
                }
            } else if (IpSla.Type.JITTER == type) {
                if (LATENCY_COLUMN == column) {
                    return item.getLatencySDValue().getAvg();
                } else if (JITTER_COLUMN == column) {
                    return item.getJitterSDValue().getAvg();
                } else if (LOSS_COLUMN == column) {
                    return item.getLossSDValue().getAvg();
                } else if (MOS_COLUMN == column) {
                    return item.getMosValue().getAvg();
                }
            } else if (IpSla.Type.ICMP_JITTER == type) {
                if (LATENCY_COLUMN == column) {
                    return item.getLatencySDValue().getAvg();
                } else if (JITTER_COLUMN == column) {
                    return item.getJitterSDValue().getAvg();
                } else if (LOSS_COLUMN == column) {
                    return item.getLossValue().getAvg();
                }
            } else if (IpSla.Type.VIDEO == type) {
                if (LATENCY_COLUMN == column) {
                    return item.getLatencySDValue().getAvg();
                } else if (JITTER_COLUMN == column) {
                    return item.getJitterSDValue().getAvg();
                } else if (LOSS_COLUMN == column) {
                    return item.getLossSDValue().getAvg();
                } else if (MOS_COLUMN == column) {
                    return "";
                }
            }else{
                // Reached only for columns 5 to 8, because every other column returns earlier.
                throw new IllegalArgumentException("Unsupported type: " + type);
            }
        }
        return "";
    }

    /**
     * Uses the same branching as getValueAt, but returns text. Type becomes its display name, and
     * device becomes the system name, or an empty string when no info is found. The panel uses it
     * for print rows.
     */
    public Object getStringValueAt(int row, int column) {
        if (row < items.size()) {
            IpslaAggregateItem item = items.get(row);
            IpSla.Type type = item.getType();
            if (ID_COLUMN == column) {
                return item.getId();
            } else if (TYPE_COLUMN == column) {
                return type.getDisplayName();
            } else if (TAG_COLUMN == column) {
                return item.getTag();
            } else if (DEVICE_COLUMN == column) {
                if(services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial())){
                    return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial()).getDeviceSystemName();
                }else{
                    LOGGER.error("No historical device information found for " + item.getSerial() + ".");
                    return "";
                }
            } else if (DEST_COLUMN == column) {
                return item.getDestination();
            } else if (PASS_COLUMN == column) {
                return item.getPassCount();
            } else if (WARNING_COLUMN == column) {
                return item.getWarningCount();
            } else if (ERROR_COLUMN == column) {
                return item.getErrorCount();
            } else if (RECORDS_COLUMN == column) {
                return item.getRecords();
            } else if (IpslaReportUtils.isDataApplicationType(type)) {
                if (JITTER_COLUMN == column) {
                    return "";
                } else if (LOSS_COLUMN == column) {
                    return "";
                } else if (MOS_COLUMN == column) {
                    return "";
                } else if (LATENCY_COLUMN == column) {
                    return item.getLatencySDValue().getAvg();
                }
            } else if (IpSla.Type.JITTER == type) {
                if (LATENCY_COLUMN == column) {
                    return item.getLatencySDValue().getAvg();
                } else if (JITTER_COLUMN == column) {
                    return item.getJitterSDValue().getAvg();
                } else if (LOSS_COLUMN == column) {
                    return item.getLossSDValue().getAvg();
                } else if (MOS_COLUMN == column) {
                    return item.getMosValue().getAvg();
                }
            } else if (IpSla.Type.ICMP_JITTER == type) {
                if (LATENCY_COLUMN == column) {
                    return item.getLatencySDValue().getAvg();
                } else if (JITTER_COLUMN == column) {
                    return item.getJitterSDValue().getAvg();
                } else if (LOSS_COLUMN == column) {
                    return item.getLossValue().getAvg();
                }
            } else if (IpSla.Type.VIDEO == type) {
                if (LATENCY_COLUMN == column) {
                    return item.getLatencySDValue().getAvg();
                } else if (JITTER_COLUMN == column) {
                    return item.getJitterSDValue().getAvg();
                } else if (LOSS_COLUMN == column) {
                    return item.getLossSDValue().getAvg();
                } else if (MOS_COLUMN == column) {
                    return "";
                }
            }else{
                throw new IllegalArgumentException("Unsupported type: " + type);
            }
        }
        return "";
    }

    @Override
    public int getColumnCount() {
        // 13 with the current map, one per distinct column index.
        return columnLabelMap.size();
    }

    public void clear() {
        items.clear();
    }

    /**
     * The list is stored as given. The caller must fire a table event, as the panel does with
     * fireTableDataChanged.
     */
    public void setItems(List<IpslaAggregateItem> items) {
        ValidationUtils.checkNull(items);
        this.items = items;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * A row at or past the item count is logged and returns null, so callers such as getResult can
     * receive a null item.
     */
    public IpslaAggregateItem getItem(int row) {
        if (row < items.size()) {
            return items.get(row);
        } else {
            LOGGER.warn("Unable to get row (" + row + "). Returning null.");
            return null;
        }
    }
}
