package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.dashboard.DashboardConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Destination bandwidth chart table model.
 */
public class QosDestinationTableModel extends AbstractTableModel implements ExportableCsvTableModel {

    private final SdfConfigManager configManager;
    private final ClientPreferences preferences;
    private final List<Destination> destinationInterfaces;
    private DeviceSerial serial;
    private String interfaceName;
    private String destination;
    private String direction;
    private final boolean isDestinationChartWidget;

    /**
     * Enum order does not define column indices. getColumnName maps each index to an entry
     * explicitly.
     */
    public enum ColumnNames {
        INTERFACE_LABEL("Label"),
        INTERFACE_CAPACITY("Capacity (Kbps)"),
        DEVICE("Device"),
        INTERFACE_NAME("Interface"),
        CURRENT_BW("Current"),
        AVERAGE_BW("Average (Kbps)"),
        PEAK_BW("Peak (Kbps)");

        private String headerName;

        private ColumnNames(String headerName) {
            this.headerName = headerName;
        }

        public String getDisplayName() {
            return headerName;
        }
    }

    /**
     * This must match the indices 0 to 7 handled in getColumnClass, getColumnName and getValueAt.
     * ColumnNames has only seven entries because column 0, the checkbox, has an empty header.
     */
    private static final int COLUMN_COUNT = 8;
    private boolean showCurrentBandwidth;
    private Long startTime;
    private Long endTime;

    public QosDestinationTableModel(final SdfConfigManager sdfConfigManager, final ClientPreferences preferences, final List<Destination> destinationInterfaces, final boolean isDestinationChartWidget) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(destinationInterfaces);
        this.configManager = sdfConfigManager;
        this.preferences = preferences;
        // The model works on its own copy, so later changes to the caller's list do not reach the
        // table.
        this.destinationInterfaces = new ArrayList<>(destinationInterfaces);
        this.isDestinationChartWidget = isDestinationChartWidget;
    }

    /**
     * Sets the table device's serial number.
     *
     * @param serial - device serial number.
     */
    public void setDeviceSerial(DeviceSerial serial) {
        this.serial = serial;
    }

    /**
     * Sets the table interface name.
     *
     * @param interfaceName - interface name.
     */
    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * Sets the table destination name.
     *
     * @param destination - destination name.
     */
    public void setDestination(final String destination) {
        this.destination = destination;
    }

    /**
     * Sets the table traffic direction.
     *
     * @param direction - traffic direction.
     */
    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * Sets the table's interface data and fires the table data change.
     *
     * @param destinationInterfaces - table interface data
     */
    public void setDestinationInterfaces(final List<Destination> destinationInterfaces) {
        // The old rows are snapshotted before clearing, because their selection state is read
        // after the list has been replaced.
        List<Destination> tempList = new ArrayList<Destination>(this.destinationInterfaces);
        this.destinationInterfaces.clear();
        this.destinationInterfaces.addAll(destinationInterfaces);
        // Selection is copied by index, not by destination. If the new list has a different order,
        // ticks land on different rows. Rows beyond the old list's length keep their own state.
        for (int index = 0; index < this.destinationInterfaces.size() && index < tempList.size(); index++) {
            //copy over the checkbox ticking
            boolean interfaceSelected = tempList.get(index).isInterfaceSelected();
            this.destinationInterfaces.get(index).setInterfaceSelected(interfaceSelected);
        }
        fireTableDataChanged();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        switch (col) {
            case 0:
                return Boolean.class;
            case 1:
                return String.class;
            case 2:
                return Float.class;
            case 3:
                return String.class;
            case 4:
                return String.class;
            case 5:
                return Float.class;
            case 6:
                return Float.class;
            case 7:
                return Float.class;
        }
        throw new IllegalArgumentException("Invalid column index.");
    }

    /**
     * Retrieves the table column count.
     *
     * @return the table column count.
     */
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    /**
     * Retrieves the table row count.
     *
     * @return the table row count.
     */
    public int getRowCount() {
        int size = destinationInterfaces.size();
        if (isDestinationChartWidget) {
            return size - 1;
        }
        return size;
    }

    /**
     * Retrieves the table column name.
     *
     * @param col - column index.
     * @return the table column name.
     */
    public String getColumnName(final int col) {
        switch (col) {
            case 0:
                return "";
            case 1:
                return ColumnNames.INTERFACE_LABEL.getDisplayName();
            case 2:
                return ColumnNames.INTERFACE_CAPACITY.getDisplayName();
            case 3:
                return ColumnNames.DEVICE.getDisplayName();
            case 4:
                return ColumnNames.INTERFACE_NAME.getDisplayName();
            case 5:
                return ColumnNames.CURRENT_BW.getDisplayName();
            case 6:
                return ColumnNames.AVERAGE_BW.getDisplayName();
            case 7:
                return ColumnNames.PEAK_BW.getDisplayName();
        }
        throw new IllegalArgumentException("Invalid column index.");
    }

    /**
     * Determines if a table cell is editable..
     *
     * @param row    - table row
     * @param column - table column
     * @return true if the table cell is editable.
     */
    public boolean isCellEditable(int row, int column) {
        // Cells whose value is null are never editable. Only the checkbox column, 0, can be
        // edited.
        if (getValueAt(row, column) == null) {
            return false;
        }
        if (isDestinationChartWidget) {
            // Disallow selecting the very last row in the destination table ("Total")
            return column == 0 && row < getRowCount();
        }
        return column == 0;
    }

    /**
     * Updates the selection state of the interface in the given row.
     */
    @Override
    public void setValueAt(final Object aValue, final int row, final int column) {
        if ((aValue instanceof Boolean) && column == 0) {
            boolean value = (Boolean) aValue;

            // The change event fires only when the value actually changes, which avoids refreshes
            // for repeated identical edits.
            if (value != destinationInterfaces.get(row).isInterfaceSelected()) {
                this.destinationInterfaces.get(row).setInterfaceSelected(value);
                this.fireTableDataChanged();
            }
        }
    }

    /**
     * Retrieves the value associated with a table cell.
     *
     * @param row - table row.
     * @param col - table column.
     * @return the table value associated with a table cell.
     */
    @Override
    public Object getValueAt(int row, int col) {
        final Destination destination = destinationInterfaces.get(row);

        switch (col) {
            case 0:
                return destination.isInterfaceSelected();
            case 1:
                return destination.getLabel();
            case 2: //Interface capacity based on traffic direction
                // direction must be set before column 2 is read. INBOUND selects the input
                // capacity, and any other value selects the output capacity.
                if (direction.equals(DashboardConstants.INBOUND)) {
                    return destination.getInputCapacity();
                } else {
                    return destination.getOutputCapacity();
                }
            case 3:
                DeviceSerial serial = destination.getDeviceSerial();
                if (serial == null) {
                    return "";
                }
                DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                if (deviceInfo == null) {
                    return "";
                }
                // A null serial, as on the total row, or a device without info yields an empty
                // string. Otherwise the user preference picks the system name or the host name.
                return preferences.getUseDeviceNamePreference() ? deviceInfo.getSystemName() : deviceInfo.getHostName();
            case 4:
                return destination.getInterfaceName();
            case 5:
                //Traffic direction doesn't affect this column
                return destination.getCurrentBandwidth();
            case 6:
                return destination.getBandwidthAve();
            case 7:
                return destination.getPeakBandwidth();
        }
        throw new IllegalArgumentException("Invalid column index.");
    }

    /**
     * Sets the flag that determines whether to include the current bandwidth column in the data export.
     *
     * @param flag - indicates whether to include the current bandwidth column in the data export.
     */
    public void setShowCurrentBandwidthColumnFlag(boolean flag) {
        this.showCurrentBandwidth = flag;
    }

    /**
     * Sets the data report start time.
     *
     * @param startTime - data report start time.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets the data report end time.
     *
     * @param endTime - data report end time.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Saves the table data to a file.
     */
    @Override
    public void saveData(final File file) {
        try (OutputStream out = new FileOutputStream(file);
             Writer writer = new OutputStreamWriter(out, "utf-8")) {
            String lf = System.getProperty("line.separator");
            Format formatter = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss a");
            // The title comes from serial, interface and direction when all three are set,
            // otherwise from destination and direction. With neither, the file starts at the
            // header line.
            if (serial != null && interfaceName != null && direction != null) {
                DeviceInfo info = configManager.getDeviceInfo(serial);
                String title = "";
                if (info != null) {
                    title = info.getHostNameOrAddress() + " - ";
                }
                title += interfaceName + " (" + direction + ")";
                writer.write(title);
                writer.write(lf);

                // The time range is written only when both ends are set and positive. Otherwise
                // the title is followed directly by a blank line.
                if (startTime != null && endTime != null && startTime > 0L && endTime > 0L) {
                    writer.write(String.format("%s - %s", formatter.format(startTime), formatter.format(endTime)));
                    writer.write(lf);
                }
                writer.write(lf);

            } else if (destination != null && direction != null) {
                writer.write(destination + " (" + direction + ")");
                writer.write(lf);

                if (startTime != null && endTime != null && startTime > 0L && endTime > 0L) {
                    writer.write(String.format("%s - %s", formatter.format(startTime), formatter.format(endTime)));
                    writer.write(lf);
                }
                writer.write(lf);
            }

            for (int c = 1; c < getColumnCount(); c++) { // Skip the checkbox column.
                //Omit the current bandwidth column if showCurrentBandwidth flag is false
                if (!showCurrentBandwidth && c == 5) {
                    continue;
                }
                writer.write(getColumnName(c));
                if (c == 5 || c == 6 || c == 7) {
                    writer.write(" (bps)");
                }
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            float average = 0f;
            // The export adds back the last row that getRowCount hides for the destination widget,
            // so the CSV includes the "Total" row.
            int rowCount = isDestinationChartWidget ? getRowCount() + 1 : getRowCount();
            for (int r = 0; r < rowCount; r++) {
                for (int c = 1; c < getColumnCount(); c++) { // Skip the checkbox column.
                    //Omit the current bandwidth column if showCurrentBandwidth flag is false
                    if (!showCurrentBandwidth && c == 5) {
                        continue;
                    }
                    Object o = getValueAt(r, c);
                    String value;
                    if (o == null) {
                        value = "";
                    } else {
                        if (!showCurrentBandwidth && c == 6) {
                            float val = ((Number)o).floatValue() / 1000f;
                            average += val;
                        }
                        value = o.toString().trim();
                    }

                    // Quote any value that contains a comma.
                    if (value.contains(",")) {
                        String newValue = "\"" + value + "\"";
                        value = newValue;
                    }
                    writer.write(value);
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                if (r < rowCount) {
                    writer.write(lf);
                }
            }
            if (!showCurrentBandwidth) {
                writer.write(lf + "Total,,," + average);
            }
        } catch (IOException e) {
            // An IOException is reported to the user in a dialog and is not propagated to the
            // caller.
            JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(),
                    "Save Destination Data", JOptionPane.ERROR_MESSAGE);
        }
    }
}
