/*
 * Holds one device's QoS queue threshold records and exposes a filtered copy of them as the rows
 * of a nine-column table. setData and setFilter each replace their input and rebuild the filtered
 * map through filter; getRowCount, getValueAt and saveData read only that filtered map, taking
 * rows in its iteration order. Cell values are computed per column, with interface names and port
 * types looked up through the historical device info service and trust settings through the
 * optional config model. saveData writes the same rows as CSV, with plain interface names in place
 * of the objects the table renders.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.QosQueueThreshold;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdKey;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanQosDefaultQueueThresholdTableModel extends AbstractTableModel
        implements ModelSubscriber, StyleTableModel {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Full data from the last setData; never read directly as rows.
     */
    private final QosQueueThresholdData qosQueueThresholdData;
    /**
     * Rows that are shown and exported, rebuilt by filter from qosQueueThresholdData and filters.
     */
    private final QosQueueThresholdData filteredQosQueueThresholdData;
    private final List<LanQosDefaultQueueThresholdFilter> filters = new ArrayList<>();
    private final DeviceSerial deviceSerial;
    private final ConfigModel configModel;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    public LanQosDefaultQueueThresholdTableModel(DeviceSerial deviceSerial,
                                                 ConfigModel configModel,
                                                 HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        this.deviceSerial = deviceSerial;
        // configModel is not null-checked; the TRUST column shows a blank cell when it is null.
        this.configModel = configModel;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.qosQueueThresholdData = new QosQueueThresholdData(this.deviceSerial);
        this.filteredQosQueueThresholdData = new QosQueueThresholdData(this.deviceSerial);
    }

    @Override
    public String getColumnName(int column) {
        // The column index is the enum ordinal, so reordering the constants reorders the model's
        // columns and the CSV header.
        return LanQosDefaultQueueThresholdTableColumn.values()[column].getDisplayName();
    }

    @Override
    public int getRowCount() {
        if ((null != filteredQosQueueThresholdData)) {
            int rowCount = filteredQosQueueThresholdData.size();
            return rowCount;
        }
        return 0;
    }

    @Override
    public int getColumnCount() {
        return LanQosDefaultQueueThresholdTableColumn.values().length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The filtered values are copied into a list on every call so that a row index can address
        // them; row r is the r-th value in the map's iteration order, the same order saveData
        // uses.
        List<QosQueueThreshold> list = new ArrayList<>();
        list.addAll(filteredQosQueueThresholdData.values());
        QosQueueThreshold qosQueueThreshold = list.get(rowIndex);
        // A column index past the last constant returns null rather than throwing.
        if (columnIndex > LanQosDefaultQueueThresholdTableColumn.values().length - 1) {
            return null;
        }
        LanQosDefaultQueueThresholdTableColumn column = LanQosDefaultQueueThresholdTableColumn.values()[columnIndex];
        return getValueAt(column, qosQueueThreshold, false);
    }

    /**
     * isString true is used by the CSV export to get a plain interface name; false gives the
     * InterfaceNameAndStatus that the table's renderer expects.
     */
    public Object getValueAt(LanQosDefaultQueueThresholdTableColumn column, QosQueueThreshold qosQueueThreshold, boolean isString) {

        switch (column) {
            case INTERFACE_NAME: {
                String interfaceName = historicalDeviceInfoService.getInterfaceName(this.deviceSerial, qosQueueThreshold.getIfIndex());
                if (interfaceName != null) {
                    if (isString) {
                        return interfaceName;
                    }
                    return new InterfaceNameAndStatus(interfaceName, QosNodeStatus.NORMAL);
                }
                // For an unknown interface the cell falls back to the ifIndex as text, e.g.
                // ifIndex 10101 shows as "10101".
                return String.valueOf(qosQueueThreshold.getIfIndex());
            }
            case PORT_TYPE: {
                HistoricalInterfaceInfo interfaceInfo = historicalDeviceInfoService.getHistoricalInterfaceInfo(this.deviceSerial, qosQueueThreshold.getIfIndex());
                if (interfaceInfo != null) {
                    if (interfaceInfo.getLanPortType() == HistoricalInterfaceInfo.LanPortType.TRUNK_PORT) {
                        return "Trunk";
                    } else if (interfaceInfo.getLanPortType() == HistoricalInterfaceInfo.LanPortType.ACCESS_PORT) {
                        return "Access";
                    }
                }
                // Blank when there is no interface record, or for any port type other than trunk
                // or access.
                return "";
            }
            case TRUST: {
                String interfaceName = historicalDeviceInfoService.getInterfaceName(this.deviceSerial, qosQueueThreshold.getIfIndex());
                // Trust needs a known name, a config model and that interface in the config; if
                // any of these is missing the cell is blank.
                if (interfaceName != null && this.configModel != null && this.configModel.hasInterface(interfaceName)) {
                    try {
                        MlsQosTrust qosTrust = configModel.getMlsQosTrust(interfaceName);
                        if (qosTrust == null) {
                            return "";
                        }
                        return qosTrust.getTrust().getDisplayName();
                    } catch (NoSuchObjectException nsoe) {
                        LOGGER.warn("", nsoe);
                        return "";
                    }
                }
                return "";
            }

            // Counter and rate columns return raw values; the table's
            // DisplayFormatterCellRenderers format them.
            case QUEUE_ID:
                return qosQueueThreshold.getQueueNumber();
            case DROPPED:
                return qosQueueThreshold.getCportQosDroppedPkts();
            case ENQUEUE:
                return qosQueueThreshold.getCportQosEnqueuePkts();
            case THRESHOLD:
                return qosQueueThreshold.getThresholdNumber();
            case DROP_RATE:
                return qosQueueThreshold.getDefaultDropPacketRate();
            case ENQUEUE_RATE:
                return qosQueueThreshold.getDefaultEnqueuePacketRate();
            // Reached only by a constant without a case above; every current constant has one.
            default:
                throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
        }
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // A new left-aligned style is built for each cell, the numeric columns included.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        return cellStyle;
    }

    /**
     * Returning true makes the JIDE table consult getCellStyleAt.
     */
    public boolean isCellStyleOn() {
        return true;
    }

    /**
     * Copies the caller's entries into the existing map, then refilters with the current filters.
     */
    public void setData(QosQueueThresholdData qosQueueThresholdData) {
        this.qosQueueThresholdData.clear();
        this.qosQueueThresholdData.putAll(qosQueueThresholdData);

        filter();
    }

    /**
     * Replaces the filter list and refilters the current data; an empty list shows every record.
     */
    public void setFilter(List<LanQosDefaultQueueThresholdFilter> filters) {
        this.filters.clear();
        this.filters.addAll(filters);

        filter();
    }

    private void filter() {
        filteredQosQueueThresholdData.clear();

        if (filters.size() == 0) {
            this.filteredQosQueueThresholdData.putAll(qosQueueThresholdData);
        } else {
            for (Map.Entry<QosQueueThresholdKey, QosQueueThreshold> entry
                : qosQueueThresholdData.entrySet()) {
                // A record is kept when any filter matches it, and only QUEUE_DROPS can match, for
                // records with more than zero dropped packets, e.g. 5 drops is kept and 0 is left
                // out. Putting the same key twice just overwrites it.
                for (LanQosDefaultQueueThresholdFilter filter : filters) {
                    boolean shouldPut = false;
                    shouldPut |= filter == LanQosDefaultQueueThresholdFilter.QUEUE_DROPS
                                 && entry.getValue().getCportQosDroppedPkts() > 0;
                    if (shouldPut) {
                        filteredQosQueueThresholdData.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {

        // The declared classes drive sorting and rendering: the interface column is
        // InterfaceNameAndStatus, counters and rates are Long, and the rest are String.
        LanQosDefaultQueueThresholdTableColumn column = LanQosDefaultQueueThresholdTableColumn.values()[columnIndex];

        switch (column) {
        case INTERFACE_NAME:
            return InterfaceNameAndStatus.class;
        case DROPPED:
        case ENQUEUE:
        case DROP_RATE:
        case ENQUEUE_RATE:
            return Long.class;
        default:
            return String.class;
        }
    }

    public void update(ModelEvent event) {
    }

    /**
     * Writes the filtered rows in model order, not in the table's sorted view order, as UTF-8 with
     * the platform line separator.
     */
    protected void saveData(Window parent, File file) {
        String lf = System.getProperty("line.separator");
        try (OutputStream out = new FileOutputStream(file);
             Writer writer = new OutputStreamWriter(out, "utf-8")) {

            // The header row is the display names joined by commas, with no trailing comma.
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(getColumnName(c));

                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }

            writer.write(lf);
            List<QosQueueThreshold> list = new ArrayList<>();
            list.addAll(filteredQosQueueThresholdData.values());

            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {

                    // getValueAt with isString true returns the plain interface name;
                    // String.valueOf turns numbers, and a null, into text.
                    QosQueueThreshold qosQueueThreshold = list.get(r);
                    LanQosDefaultQueueThresholdTableColumn column = LanQosDefaultQueueThresholdTableColumn.values()[c];
                    String value = String.valueOf(getValueAt(column, qosQueueThreshold, true));
                    // A value containing a comma is wrapped in double quotes, e.g. Gi1/0,1 becomes
                    // "Gi1/0,1".
                    if (value.contains(",")) {
                        String newValue = "\"" + value + "\"";
                        value = newValue;
                    }
                    writer.write(value);

                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }

                writer.write(lf);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }
}
