/*
 * Shows a table of devices being validated, with one row per device giving its name, a status icon
 * and a text description of its test progress, and lets the user save a text report or open result
 * details. Callers pass a device list to setupDeviceTable, which wraps each DeviceModel in a
 * DeviceStatus and installs DeviceTableModel on the table. Progress updates then arrive through
 * setDeviceStatus, setTestCompleteWaitingForResults and cancel, and each matches a row by serial
 * or IP address. Every cell the renderer and mouse listener read comes from the DeviceModel held
 * in that row's DeviceStatus.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.wizard.dialog.TestResultDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tests.Test;
import com.melritix.lanet.commons.core.tests.TestStatus;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.server.core.tests.Tests;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiDeviceValidationPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Owner dialog, rejected if null; it is the parent for the message and result dialogs opened
     * from the description column.
     */
    private final Dialog parent;
    /**
     * Built empty in the constructor and attached to the table only by setupDeviceTable, so the
     * table shows other rows until then.
     */
    private final DeviceTableModel deviceTableModel;
    private JScrollPane deviceScrollPane;
    private JTable deviceTable;

    public MultiDeviceValidationPanel(Dialog parent) {
        ValidationUtils.checkNull(parent);
        this.parent = parent;
        initComponents();
        // Gives the viewport the table's background so the area below the last row looks like part
        // of the table.
        deviceScrollPane.getViewport().setBackground(deviceTable.getBackground());
        deviceTableModel = new DeviceTableModel(new ArrayList<>());
        // The listener keeps its own reference to the table and checks the table's current model
        // on every click.
        deviceTable.addMouseListener(new TableMouseListener(deviceTable));
    }

    private void initComponents() {
        deviceScrollPane = new JScrollPane();
        deviceTable = new JTable();

        // The plain JTable made just above is discarded; the table actually used is a JideTable.
        deviceTable = new JideTable();

        // Four empty rows under the three column headers are what the table shows until
        // setupDeviceTable installs deviceTableModel.
        deviceTable.setModel(new DefaultTableModel(new Object[][]{{null, null, null}, {null, null, null}, {null, null, null}, {null, null, null},}, new String[]{"Device", "Status", "Description"}));
        deviceTable.setShowHorizontalLines(false);
        deviceTable.setShowVerticalLines(false);
        deviceScrollPane.setViewportView(deviceTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane spans the full width, starting at 405 pixels and growing without limit,
        // while its height is fixed at 274 pixels.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap(2, 2, 2)).addComponent(deviceScrollPane, GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(deviceScrollPane, GroupLayout.PREFERRED_SIZE, 274, GroupLayout.PREFERRED_SIZE)));
    }

    public void setDeviceStatus(DeviceModel model) {
        // The row is located by device serial, not by IP address.
        deviceTableModel.setDeviceStatus(model);
    }

    public void cancel() {
        // Rows are changed in place and no table event is fired here, so the new states appear on
        // the next repaint.
        deviceTableModel.cancelRemainingDevice();
    }

    public void resetPanel() {
        deviceTableModel.setDevices(new ArrayList<DeviceModel>());
    }

    /**
     * Replaces all rows and then switches the table to deviceTableModel; column sizes and the
     * status renderer must be set again after that switch, so they follow it.
     */
    public void setupDeviceTable(List<DeviceModel> deviceList) {
        deviceTableModel.setDevices(deviceList);
        deviceTable.setModel(deviceTableModel);

        TableColumn statusColumn = deviceTable.getColumnModel().getColumn(1);
        statusColumn.setCellRenderer(new StatusCellRenderer());

        // Jide sizes the columns to their content first, and the preferred and minimum widths that
        // follow then override it for each column.
        TableUtils.autoResizeAllColumns(deviceTable);
        deviceTable.getTableHeader().setReorderingAllowed(false);
        deviceTable.getColumnModel().getColumn(0).setPreferredWidth(200);
        deviceTable.getColumnModel().getColumn(0).setMinWidth(50);
        deviceTable.getColumnModel().getColumn(1).setPreferredWidth(25);
        deviceTable.getColumnModel().getColumn(1).setMinWidth(50);
        deviceTable.getColumnModel().getColumn(2).setPreferredWidth(160);
        deviceTable.getColumnModel().getColumn(2).setMinWidth(70);
        deviceTable.getTableHeader().setReorderingAllowed(false);

        deviceTable.setShowGrid(false);

        deviceTable.setRowSelectionAllowed(false);
    }

    /**
     * Returns the position of the first row whose device has the given IP address, or -1 when no
     * row matches or the list is empty.
     */
    int getDeviceIndex(IpAddress ipAddress) {

        for (DeviceStatus status : deviceTableModel.deviceStatusList) {
            if (status.getModel().getIpAddress().equals(ipAddress)) {
                return deviceTableModel.deviceStatusList.indexOf(status);
            }
        }

        return -1;
    }

    public void scrollToIndex(int index) {
        deviceTable.scrollRectToVisible(deviceTable.getCellRect(index, 0, false));
    }

    /**
     * Moves the first device with a matching IP address into the waiting-for-results state,
     * scrolls it into view and refreshes the table; an unmatched address changes nothing.
     */
    public void setTestCompleteWaitingForResults(IpAddress ipAddress) {
        for (DeviceStatus status : deviceTableModel.deviceStatusList) {
            if (status.getModel().getIpAddress().equals(ipAddress)) {
                ConfigProperties configProps = status.getModel().getConfigProperties();
                // ConfigProperties and TestProperties are replaced with changed copies through
                // their with methods, and the result is stored back on the model.
                configProps = configProps.withTestProperties(configProps.getTestProperties().withTestStatus(TestProperties.TestProcessState.TESTS_COMPLETE_WAIT_FOR_RESULES));
                status.getModel().setConfigProperties(configProps);
                // The row was just found in the loop, so this search by the same address returns
                // its index and never -1.
                int index = getDeviceIndex(ipAddress);
                scrollToIndex(index);
                deviceTableModel.setDeviceStatus(status.getModel());
                return;
            }
        }
    }

    /**
     * Writes one block per device in row order, giving a header line with the host name, IP
     * address and overall result, then one indented line per test. Any IOException, including a
     * missing file or unsupported encoding, is only logged, so a failed save is not reported to
     * the caller. The table must already hold DeviceTableModel, because its model is cast to that
     * type.
     */
    public void saveData(File file) {
        String lf = System.getProperty("line.separator");
        try (OutputStream out = new FileOutputStream(file);
             Writer writer = new OutputStreamWriter(out, "utf-8")) {

            for (DeviceStatus deviceStatus : ((DeviceTableModel) deviceTable.getModel()).deviceStatusList) {
                DeviceModel model = deviceStatus.getModel();

                TestProperties testProp = model.getConfigProperties().getTestProperties();
                Map<Test, TestStatus> testMap = testProp.getTestMap();

                boolean failed = false;

                // Tests are matched by id against the known tests from Tests.getTests(), so a map
                // entry whose id is not in that list has no effect here.
                for (Test test : Tests.getTests()) {
                    for (Test test2 : testMap.keySet()) {
                        if (test.getId() == test2.getId()) {
                            TestStatus status = testMap.get(test2);
                            // One FAILED test marks the whole device as failed; for example, with
                            // three matched tests of which one is FAILED, the header ends in "--
                            // FAILED".
                            if (status.equals(TestStatus.FAILED))
                                failed = true;
                        }
                    }
                }

                if (failed)
                    writer.write("Validation details for device: " + deviceStatus.deviceModel.getDeviceInfoModel().getHostName() + " (" + deviceStatus.deviceModel.getIpAddress().format() + ") -- FAILED" + lf);
                else
                    writer.write("Validation details for device: " + deviceStatus.deviceModel.getDeviceInfoModel().getHostName() + " (" + deviceStatus.deviceModel.getIpAddress().format() + ") -- SUCCEEDED" + lf);


                // Test lines follow the order of Tests.getTests() rather than the map's own
                // iteration order.
                for (Test test : Tests.getTests()) {
                    for (Test test2 : testMap.keySet()) {
                        if (test.getId() == test2.getId()) {
                            TestStatus status = testMap.get(test2);
                            writer.write("\t" + test2.getName() + ": " + status.getDisplayName() + lf);
                        }
                    }
                }
                // A blank line separates the blocks of consecutive devices.
                writer.write(lf);
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("", e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
        } catch (IOException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Holds one DeviceStatus per row; column 0 is the system name, column 1 is the DeviceModel
     * itself for the renderer, and column 2 is a description derived from the test state.
     */
    class DeviceTableModel extends AbstractTableModel {

        /**
         * Row order is the order of the list given to setDevices; the panel and the mouse listener
         * read this list directly by row index.
         */
        private List<DeviceStatus> deviceStatusList = new ArrayList<>();

        DeviceTableModel(List<DeviceModel> deviceModels) {
            setDevices(deviceModels);
        }

        /**
         * Wraps each model in a new DeviceStatus, so every row's last message is reset to
         * "Waiting".
         */
        private void setDevices(List<DeviceModel> deviceList) {
            deviceStatusList.clear();
            for (DeviceModel model : deviceList) {
                deviceStatusList.add(new DeviceStatus(model));
            }
            this.fireTableDataChanged();
        }

        public int getRowCount() {
            return deviceStatusList.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public void cancelRemainingDevice() {
            for (DeviceStatus deviceStatus : deviceStatusList) {
                TestProperties testProp;
                testProp = deviceStatus.getModel().getConfigProperties().getTestProperties();
                if (!testProp.isTestProcessState(TestProperties.TestProcessState.TESTS_COMPLETE)) {
                    deviceStatus.getModel().setConfigProperties(deviceStatus.getModel().getConfigProperties().withTestProperties(testProp.withTestStatus(TestProperties.TestProcessState.TESTS_CANCELLED)));
                }
            }
        }

        /**
         * Finds the row by serial and passes the argument as a column-1 value; setValueAt keeps
         * nothing for that column and only schedules a refresh, so what is displayed comes from
         * the DeviceModel already held in the row.
         */
        public void setDeviceStatus(DeviceModel model) {
            int row = getDeviceIndex(model);
            if (row >= 0)
                setValueAt(model, row, 1);
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return "Device";
                case 1:
                    return "Status";
                case 2:
                    return "Description";
                default:
                    return null;
            }

        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // rowIndex must be within the list, or get throws IndexOutOfBoundsException.
            DeviceStatus deviceStatus = deviceStatusList.get(rowIndex);
            DeviceModel deviceModel = deviceStatus.getModel();

            switch (columnIndex) {
                case 0:
                    DeviceInfoModel deviceInfo = deviceStatus.getModel().getDeviceInfoModel();
                    return deviceInfo.getSystemName();
                case 1:
                    return deviceModel;
                case 2:
                    TestProperties testProperties = deviceModel.getConfigProperties().getTestProperties();
                    // Only a finished run looks further at the critical test state; for example,
                    // TESTS_COMPLETE with CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS shows "Failed:
                    // click for details...".
                    switch (testProperties.getTestStatus()) {
                        case TESTS_COMPLETE:
                            TestProperties.CriticalTestsState state = testProperties.getCriticalTestState();
                            switch (state) {

                                case CRITICAL_TESTS_NOT_COMPLETED:
                                    return "Error:";
                                case CRITICAL_TESTS_SUCCESSFUL:
                                    return "Succeeded.";
                                case CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS:
                                    return "Failed:  click for details...";
                                case CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS:
                                    return "Succeeded: click for details...";
                                default:
                                    return "";
                            }
                        case TESTS_COMPLETE_WAIT_FOR_RESULES:

                            return "Completed: waiting for results...";

                        case TESTS_CANCELLED:
                            return "Canceled.";
                        case TESTS_NOT_STARTED:
                            return "Processing...";
                        case TESTS_STARTED:
                            // While tests run, the text is whatever was last stored for column 2
                            // through setValueAt, starting as "Waiting".
                            return deviceStatus.getLastMessage();
                        default:
                            return "";
                    }
            }
            return null;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Updates can come from outside the event thread, so the table event is posted with
            // invokeLater instead of being fired at once.
            if (columnIndex == 1) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        fireTableDataChanged();
                    }
                });
            }
            if (columnIndex == 2) {
                // A value for column 2 must be a String or null; anything else throws
                // ClassCastException.
                String message = (String) aValue;
                deviceStatusList.get(rowIndex).setLastMessage(message);

                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        fireTableDataChanged();
                    }
                });
            }

        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public void updateTableModel() {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    fireTableDataChanged();
                }
            });
        }

        /**
         * Returns the first row whose device serial equals the given model's serial, or -1 if none
         * does.
         */
        private int getDeviceIndex(DeviceModel deviceModel) {

            DeviceSerial testSerial = deviceModel.getDeviceInfoModel().getSerial();

            for (DeviceStatus status : deviceStatusList) {
                DeviceSerial serial = status.getModel().getDeviceInfoModel().getSerial();
                if (testSerial.equals(serial)) {
                    return deviceStatusList.indexOf(status);
                }
            }

            return -1;
        }

    }

    /**
     * Picks only an icon from the DeviceModel in the status column; any state not handled below,
     * and any value that is not a DeviceModel, keeps or falls back to the blue LED icon.
     */
    class StatusCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            if (value instanceof DeviceModel) {

                DeviceModel deviceModel = (DeviceModel) value;
                TestProperties testProperties = deviceModel.getConfigProperties().getTestProperties();
                TestProperties.TestProcessState testProcessState = testProperties.getTestStatus();
                // Cancelled runs get the warning icon, while started and waiting runs share the
                // hourglass.
                if (testProcessState == TestProperties.TestProcessState.TESTS_CANCELLED) {
                    setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_warning.png"));
                } else if (testProcessState == TestProperties.TestProcessState.TESTS_STARTED
                        || testProcessState == TestProperties.TestProcessState.TESTS_COMPLETE_WAIT_FOR_RESULES) {
                    setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png"));
                } else if (testProcessState == TestProperties.TestProcessState.TESTS_NOT_STARTED) {
                    setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png"));
                } else if (testProcessState == TestProperties.TestProcessState.TESTS_COMPLETE) {
                    // Success with warnings shows the same success icon as full success; only the
                    // description text tells them apart.
                    if (testProperties.isCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL)) {
                        setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png"));
                    } else if (testProperties.isCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS)) {
                        setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png"));
                    } else if (testProperties.isCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS)) {
                        setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png"));
                    } else {
                        setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png"));
                    }
                }
            } else {
                setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png"));
            }

            return this;
        }
    }

    class TableMouseListener implements MouseListener {
        JTable _myTable;

        TableMouseListener(JTable table) {
            this._myTable = table;
        }

        /**
         * Only clicks in the description column of a finished device do anything; they open the
         * test result dialog for runs with warnings, errors or incomplete critical tests, and show
         * an extra message first for incomplete runs.
         */
        public void mouseClicked(MouseEvent e) {
            TableColumnModel columnModel = _myTable.getColumnModel();
            // Returns -1 when the click is beyond the last column, and the range check below then
            // ignores the click.
            int column = columnModel.getColumnIndexAtX(e.getX());
            //Row is calculated from y pixel of click
            int row = e.getY() / _myTable.getRowHeight();

            //Detect if row and column does exist
            if ((row >= _myTable.getRowCount()) || row < 0 || column >= _myTable.getColumnCount() || column < 0) {
                return;
            }

            if (column == 2 && _myTable.getModel() instanceof DeviceTableModel) {
                DeviceStatus status = ((DeviceTableModel) _myTable.getModel()).deviceStatusList.get(row);
                DeviceModel model = status.getModel();
                TestProperties testProp = model.getConfigProperties().getTestProperties();
                if (testProp.isTestProcessState(TestProperties.TestProcessState.TESTS_COMPLETE)) {
                    TestProperties.CriticalTestsState state = testProp.getCriticalTestState();
                    if (state.equals(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS)) {
                        TestResultDialog.showResultDlg(testProp.getTestMap(), parent);
                    } else if (state.equals(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS)) {
                        TestResultDialog.showResultDlg(testProp.getTestMap(), parent);
                    } else if (state.equals(TestProperties.CriticalTestsState.CRITICAL_TESTS_NOT_COMPLETED)) {
                        JOptionPane.showMessageDialog(parent, "There was a connection error while testing the device.");
                        TestResultDialog.showResultDlg(testProp.getTestMap(), parent);
                    }
                }

            }
        }

        public void mousePressed(MouseEvent e) {

        }

        public void mouseReleased(MouseEvent e) {

        }

        public void mouseEntered(MouseEvent e) {

        }

        public void mouseExited(MouseEvent e) {

        }

    }

    /**
     * Pairs a device with the last progress message shown for it while tests are running.
     */
    class DeviceStatus {

        private DeviceModel deviceModel;
        private String lastMessage;

        DeviceStatus(DeviceModel model) {
            this.deviceModel = model;
            // Initial text shown in the description column until a column-2 update arrives.
            lastMessage = "Waiting";
        }

        public String getLastMessage() {
            return lastMessage;
        }

        public void setLastMessage(String lastMessage) {
            this.lastMessage = lastMessage;
        }

        public DeviceModel getModel() {
            return deviceModel;
        }
    }

}
