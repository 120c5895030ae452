package com.melritix.lanet.client.ui.wizard.page;

import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.commons.domain.NetflowPollingType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Displays a read-only two-column table with each device's system name and a one-line summary of
 * its settings. loadDeviceTable copies the given list into the panel's own list and installs a new
 * DeviceTableModel over that list. The model reads rows straight from the list and rebuilds the
 * summary text on every cell request. Until the first load, the table shows a placeholder model
 * with two empty rows. The summary is built from the device's QoS config properties and settings
 * model: features are joined with commas and the text ends with the formatted poll interval.
 */
public class MultiDeviceCompletionPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by every summary to format the poll interval; it is static, so all panels use one
     * instance.
     */
    private static final TimeIntervalFormat TIME_FORMAT            = new TimeIntervalFormat();

    private DeviceTableModel deviceTableModel;
    /**
     * The DeviceTableModel reads this list directly rather than its own copy, so it must not be
     * changed without installing a new model.
     */
    private final List<DeviceModel> validatedDeviceModelList = new ArrayList<>();

    private JTable deviceTable;
    private JScrollPane deviceTableScrollPane;


    public MultiDeviceCompletionPanel() {
        initComponents();
        // Gives the empty area below the last row the table's own background.
        this.deviceTableScrollPane.getViewport().setBackground(this.deviceTable.getBackground());
    }

    public void loadDeviceTable(List<DeviceModel> validatedDeviceModelList) {
        this.validatedDeviceModelList.clear();
        // Copying into the panel's list lets the caller clear or reuse its own list afterwards
        // without changing the table.
        this.validatedDeviceModelList.addAll(validatedDeviceModelList);

        deviceTableModel = new DeviceTableModel(this.validatedDeviceModelList);
        this.deviceTable.setModel(deviceTableModel);
        // The model's constructor fires its change event before any listener is attached, so this
        // explicit event is what refreshes the table after setModel.
        deviceTable.tableChanged(new TableModelEvent(deviceTableModel));
    }


    private void initComponents() {
        deviceTableScrollPane = new JScrollPane();
        deviceTable = new JTable();

        deviceTableScrollPane.setAutoscrolls(true);

        // This placeholder model, with two null rows, is shown only until the first
        // loadDeviceTable replaces it.
        deviceTable.setModel(new DefaultTableModel(
                new Object[][] {
                        { null, null},
                        { null, null}
                },
                new String[] {
                        "Device", "Summary"
                }
        ) {
            Class[] types = new Class[] {
                    String.class, String.class
            };
            boolean[] canEdit = new boolean[] {
                    false, false
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // These minimum widths belong to the table's current column model. setModel rebuilds the
        // columns in loadDeviceTable, so the widths may not carry over to the new model.
        deviceTable.getColumnModel().getColumn(0).setMinWidth(45);
        deviceTable.getColumnModel().getColumn(1).setMinWidth(70);
        deviceTable.setShowHorizontalLines(false);
        deviceTable.setShowVerticalLines(false);
        deviceTable.getTableHeader().setReorderingAllowed(false);
        deviceTableScrollPane.setViewportView(deviceTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(2,2,2)
                                .addComponent(deviceTableScrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
        );
        // The scroll pane is fixed at a preferred height of 274. Horizontally it starts at 400 and
        // can grow without limit.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(deviceTableScrollPane, GroupLayout.PREFERRED_SIZE, 274, GroupLayout.PREFERRED_SIZE))
        );
    }

    private class DeviceTableModel extends AbstractTableModel {

        private List<DeviceModel> validatedDeviceList = new ArrayList<>();

        public DeviceTableModel(List<DeviceModel> validatedDeviceList) {
            this.validatedDeviceList = validatedDeviceList;
            // No listener is registered at this point, so this event has no visible effect.
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return this.validatedDeviceList.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return "Device";
                case 1:
                    return "Summary";
                default:
                    return null;
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            // The row index maps directly to the list position, so table row 0 is the first device
            // passed to loadDeviceTable.
            DeviceModel deviceModel = validatedDeviceList.get(row);
            DeviceInfoModel deviceInfoModel = deviceModel.getDeviceInfoModel();

            switch (col) {
                case 0:
                    return deviceInfoModel.getSystemName();
                case 1:
                    // Summary column
                    return buildCiscoDeviceSummary(deviceModel);
                default:
                    return null;
            }
        }
    }

    private String buildCiscoDeviceSummary(DeviceModel deviceModel) {
        DeviceSettingsModel deviceSettingsModel = deviceModel.getDeviceSettingsModel();
        StringBuilder stringBuilder = new StringBuilder();

        QosProperties qosProp = deviceModel.getConfigProperties().getQosProperties();
        boolean hasCEF = qosProp.isEnableCef();
        // NBAR is listed only after CEF, so a device with NBAR interfaces but CEF off shows no
        // NBAR.
        if (hasCEF) {
            stringBuilder.append("CEF");
            if (!qosProp.getNbarEnabledInterfaces().isEmpty()) {
                stringBuilder.append(", NBAR");
            }
        }

        if (deviceSettingsModel.isEnableQosPoll()) {
            if (hasCEF) {
                stringBuilder.append(", QOS");
            } else {
                // A leading space stands in for a missing separator when QOS comes first, and trim
                // removes it at the end.
                stringBuilder.append(" QOS");
            }
        }

        if (deviceSettingsModel.isEnableIpslaPoll()) {
            // IP SLA takes a comma only when CEF or QOS is already written; NBAR implies CEF, so
            // it needs no separate check.
            if (!deviceSettingsModel.isEnableQosPoll() && !hasCEF) {
                stringBuilder.append(" IP SLA");
            } else {
                stringBuilder.append(", IP SLA");
            }
        }

        NetflowPollingType pollType = deviceSettingsModel.getNetflowPollingType();
        if (pollType != NetflowPollingType.NONE) {
            // Decides whether a comma is needed before the netflow items, based on whether any
            // earlier feature was written.
            boolean notFirst = deviceSettingsModel.isEnableQosPoll() || hasCEF || deviceSettingsModel.isEnableIpslaPoll();
            if (deviceSettingsModel.isEnableNetflowPoll()) {
                if (notFirst) {
                    stringBuilder.append(", Flows");
                } else {
                    stringBuilder.append(" Flows");
                }
                // With CEF, NBAR, QoS and flow polling all on, the result reads "CEF, NBAR, QOS,
                // Flows, <type>, <interval> poll".
                stringBuilder.append(", ").append(pollType.toString());

            } else {
                // When the polling type is set but flow polling is off, only the type is listed,
                // for example "QOS, <type>, <interval> poll".
                stringBuilder.append(notFirst ? ", " : " ").append(pollType.toString());
            }

            stringBuilder.append(", ").append(TIME_FORMAT.format(deviceSettingsModel.getPollInterval())).append(" poll");

        } else if (deviceSettingsModel.isEnableQosPoll() || hasCEF || deviceSettingsModel.isEnableIpslaPoll()) {
            // With no netflow type, the interval still follows the earlier features after a comma,
            // so IP SLA alone gives "IP SLA, <interval> poll" once trimmed.
            stringBuilder.append(", ").append(TIME_FORMAT.format(deviceSettingsModel.getPollInterval())).append(" poll");

        } else {
            // With no features and no netflow type, the summary is just "<interval> poll".
            stringBuilder.append(TIME_FORMAT.format(deviceSettingsModel.getPollInterval())).append(" poll");
        }

        // trim removes the leading space left when the first feature was written as " QOS", " IP
        // SLA" or " Flows".
        return(stringBuilder.toString().trim());

    }

    private String buildNonCiscoDeviceSummary(DeviceModel deviceModel) {
        DeviceSettingsModel deviceSettingModel = deviceModel.getDeviceSettingsModel();
        StringBuilder stringBuilder = new StringBuilder();

        // The output always names COLLECTOR and the poll interval, and adds "Flows" in front only
        // when flow polling is enabled.
        if (deviceSettingModel.isEnableNetflowPoll()) {
            stringBuilder.append("Flows, COLLECTOR, ");
            stringBuilder.append(TIME_FORMAT.format(deviceSettingModel.getPollInterval())).append(" poll");
        }
        else {
            stringBuilder.append("COLLECTOR, ");
            stringBuilder.append(TIME_FORMAT.format(deviceSettingModel.getPollInterval())).append(" poll");
        }


        return(stringBuilder.toString().trim());

    }


}
