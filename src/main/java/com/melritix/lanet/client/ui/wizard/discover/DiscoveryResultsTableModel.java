/*
 * Swing table model with one row per discovered DeviceBean and a checkbox column for choosing
 * devices. The bean list passed to the constructor is kept as is, so addDevice and removeDevices
 * change that same list, and each of them fires a whole-table event. The nested ColumnTitle enum
 * maps column indexes to titles, classes and getValueAt cases. Checkbox edits are allowed only for
 * identified devices, unless setSeededResultsTable has been called.
 */
package com.melritix.lanet.client.ui.wizard.discover;

import com.melritix.lanet.commons.core.discovery.model.DeviceBean;
import com.melritix.lanet.commons.core.discovery.model.DeviceProcessState;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class DiscoveryResultsTableModel extends AbstractTableModel {
    private List<DeviceBean> discoveredDeviceBeans;

    private boolean seededResults = false;

    /**
     * Every initial bean is reset to AWAITING; beans added later keep their own state.
     */
    public DiscoveryResultsTableModel(List<DeviceBean> discoveredDeviceBeans) {
        for (DeviceBean deviceBean : discoveredDeviceBeans) {
            deviceBean.setState(DeviceProcessState.AWAITING);
        }

        this.discoveredDeviceBeans = discoveredDeviceBeans;
    }

    /**
     * Nothing here clears the flag again; firing a full change makes the view query editability
     * again for every row.
     */
    public void setSeededResultsTable() {
        this.seededResults = true;
        this.fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Linear search that returns the first bean whose address equals the argument, or null.
     */
    public DeviceBean getDeviceBean(IpAddress ipAddress) {
        for (DeviceBean deviceBean : discoveredDeviceBeans) {
            if (deviceBean.getIpAddress().equals(ipAddress))
                return deviceBean;
        }
        return null;
    }

    public Class<?> getColumnClass(int columnIndex) {
        ColumnTitle column = ColumnTitle.getEnum(columnIndex);
        return column.getColumnClass();
    }

    public void addDevice(DeviceBean deviceBean) {
        // Identified devices start selected and unidentified ones unselected.
        deviceBean.setSelected(deviceBean.isIdentified());
        this.discoveredDeviceBeans.add(deviceBean);
        this.fireTableChanged(new TableModelEvent(this));
    }

    public void removeDevices(List<IpAddress> addedIpAddressList) {
        // Matches are gathered first and removed afterwards, because removing from the list while
        // iterating it would throw ConcurrentModificationException. Each bean that matches a
        // listed address is removed, duplicates included.
        List<DeviceBean> remove = new ArrayList<DeviceBean>();

        for (IpAddress ipAddress : addedIpAddressList) {
            for (DeviceBean deviceBean : this.discoveredDeviceBeans) {
                if (deviceBean.getIpAddress().equals(ipAddress)) {
                    remove.add(deviceBean);
                }
            }
        }

        this.discoveredDeviceBeans.removeAll(remove);

        this.fireTableChanged(new TableModelEvent(this));

    }

    public int getColumnCount() {
        return ColumnTitle.values().length;
    }

    public int getRowCount() {
        return discoveredDeviceBeans.size();
    }

    public String getColumnName(int col) {
        ColumnTitle column = ColumnTitle.getEnum(col);
        return column.getName();
    }

    public Object getValueAt(int row, int col) {

        ColumnTitle column = ColumnTitle.getEnum(col);

        DeviceBean deviceBean = discoveredDeviceBeans.get(row);

        switch (column) {
            case SELECT:
                return deviceBean.isSelected();
            case DEVICE_IP:
                // Wrapped so the cell shows formatted text but compares by address, matching the
                // IpAddressWrapper column class.
                return new IpAddressWrapper(deviceBean.getIpAddress());
            case DEVICE_NAME:
                return deviceBean.getDeviceSystemName();
            case HOP:
                Integer hop = deviceBean.getHopFromSeed();
                // A missing hop count shows as 'N/A'; otherwise the number is turned into text.
                return hop == null ? "N/A" : "" + hop;
            case VENDOR:
                return deviceBean.getVendorName();
            case MODEL:
                return deviceBean.getModelName();
            default:
                return "";
        }
    }

    int getSelectDeviceCount() {
        int selectedCount = 0;
        for (DeviceBean deviceBean : this.discoveredDeviceBeans) {
            if (deviceBean.isSelected()) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * Sets the flag on every bean, including rows whose checkbox is not editable.
     */
    public void selectAllDevices(boolean turnOn) {
        for (DeviceBean deviceBean : this.discoveredDeviceBeans) {
            deviceBean.setSelected(turnOn);
        }
    }

    public DeviceBean getDeviceBeanAtRow(int row) {
        return discoveredDeviceBeans.get(row);
    }

    public boolean isCellEditable(int row, int col) {

        ColumnTitle column = ColumnTitle.getEnum(col);
        switch (column) {
            case SELECT:
                DeviceBean device = discoveredDeviceBeans.get(row);
                // Editable for identified devices, or for any row once the table is marked seeded.
                return device.isIdentified() || seededResults;
            default:
                return false;
        }
    }

    public void setValueAt(Object value, int row, int col) {

        DeviceBean device = discoveredDeviceBeans.get(row);
        ColumnTitle column = ColumnTitle.getEnum(col);
        switch (column) {

            case SELECT:
                // The editability rule is checked again and non-Boolean values are ignored; only
                // the edited cell is repainted.
                if ((seededResults || device.isIdentified()) && value instanceof Boolean) {
                    device.setSelected((Boolean) value);
                    fireTableCellUpdated(row, col);
                }
                break;
            default:
                break;
        }
    }

    // columns of the results table
    public enum ColumnTitle {
        /**
         * The index numbers are not used for lookup: getEnum's switch maps indexes and
         * getColumnCount counts the constants, so adding a column needs both a new constant and a
         * new switch case.
         */
        SELECT(0, "Select", Boolean.class),
        DEVICE_NAME(1, "Device Name", String.class),
        DEVICE_IP(2, "IP Address", IpAddressWrapper.class),
        HOP(3, "Hops", String.class),
        VENDOR(4, "Vendor", Object.class),
        MODEL(5, "Model", Object.class);

        private String columnTitle;
        private int columnIndex;
        private Class<?> columnClass;

        ColumnTitle(int index, String name, Class<?> columnClass) {
            columnIndex = index;
            columnTitle = name;
            this.columnClass = columnClass;
        }

        public String toString() {
            return columnTitle;
        }

        public int getIndex() {
            return columnIndex;
        }

        public String getName() {
            return columnTitle;
        }

        public Class<?> getColumnClass() {
            return columnClass;
        }

        public static ColumnTitle getEnum(int column) {

            switch (column) {
                case 0:
                    return SELECT;
                case 1:
                    return DEVICE_NAME;
                case 2:
                    return DEVICE_IP;
                case 3:
                    return HOP;
                case 4:
                    return VENDOR;
                case 5:
                    return MODEL;
            }
            // Any index outside 0–5 falls back to SELECT instead of failing.
            return SELECT;
        }
    }
}
