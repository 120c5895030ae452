/*
 * Presents a modal checklist of configurable devices that a user cannot yet configure, and grants
 * configure access to the checked ones. Construction gathers every device serial that is not
 * monitor-only, then loads the user's UserDeviceAccess asynchronously. On success the table model
 * keeps only devices missing from the user's effective configure list, or every gathered device
 * when the user has all-configure access. The loaded access object is kept in a field, and the Add
 * button merges each checked row into its device map and sends it back with details of the current
 * client session. A failed load closes the dialog; a failed save shows an error dialog.
 */
package com.melritix.lanet.client.ui.user.manager;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.AbstractAsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.client.ui.devicemanager.IpAddressWrapper;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.UserAccountManagerAsync;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * This class provides a dialog for adding device-based access restrictions to
 * a particular user.  A device-based access restriction is an access-privilege
 * along with a device parameter, such as "allow configuring of device 1.2.3.4".
 */
public class AddDevicesDialog extends StandardDialog {
    /**
     * Replaced by a new scroll pane in init, and that replacement is the one createContentPanel
     * lays out.
     */
    private JScrollPane deviceScrollPane = new JScrollPane();

    /**
     * Replaced in init by a table bound to availDevicesTableModel.
     */
    private JTable availableDeviceTable = new JTable();

    /**
     * Shared by the table, its row sorter and saveAccessList, which reads the checked rows
     * straight from the model's list.
     */
    private final DevicesAvailableTableModel availDevicesTableModel =
            new DevicesAvailableTableModel();

    /**
     * Assigned in createButtonPanel, where they are also registered as the dialog's default and
     * cancel actions.
     */
    private Action addAction = null;
    private Action cancelAction = null;
    /**
     * Supplies the device serials, monitor-only flags and DeviceInfo objects used to build the
     * rows.
     */
    private SdfConfigManager configManager;
    private UserAccountManagerAsync userAccountManagerAsync;

    /**
     * Set only by the load callback in init; saveAccessList starts from this object, so saving
     * relies on that load having succeeded.
     */
    private UserDeviceAccess deviceAccess;
    private ClientServices clientServices;

    private String username;

    /**
     * Orders the view by the IP column; JTable maps view rows back to model rows, so checkbox
     * edits reach the right DeviceSelectionOption even when the view order differs from
     * availableList.
     */
    private TableRowSorter<DevicesAvailableTableModel> rowSorter;

    /**
     * A Frame parent uses the Frame constructor; any other parent goes to the Dialog constructor,
     * with a Dialog owner only when the parent is one and a null owner otherwise. The dialog is
     * modal, so setVisible returns only after it closes.
     */
    public static void showDialog(Window parent, String title, String user, ClientServices services) {
        AddDevicesDialog addDevicesDialog;
        if (parent instanceof Frame) {
            addDevicesDialog = new AddDevicesDialog((Frame) parent, title, user, services);
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            addDevicesDialog = new AddDevicesDialog(dialog, title, user, services);
        }
        addDevicesDialog.pack();
        // Resizing is off because the content panel has a fixed 375 by 275 size.
        addDevicesDialog.setResizable(false);
        UiUtils.centerWindow(addDevicesDialog);
        addDevicesDialog.setVisible(true);
    }


    /**
     * Constructor for the dialog
     *
     * @param parent the frame that owns the dialog
     * @param title  the dialog's title
     * @param username the user whose device access is edited
     * @param clientServices the client services
     */
    private AddDevicesDialog(Frame parent, String title, String username, ClientServices clientServices) {

        // The final true makes the dialog modal.
        super(parent, title, true);
        this.username = username;
        this.clientServices = clientServices;
        // init uses configManager and userAccountManagerAsync at once, so both must be assigned
        // before it is called.
        this.configManager = clientServices.getSdfConfigManager();
        this.userAccountManagerAsync = clientServices.getUserAccountManagerAsync();
        init();
    }


    /**
     * Same as the Frame constructor but owned by a Dialog, which is null when showDialog receives
     * a parent that is neither a Frame nor a Dialog.
     */
    private AddDevicesDialog(Dialog parent, String title, String username, ClientServices clientServices) {

        super(parent, title, true);
        this.username = username;
        this.clientServices = clientServices;
        this.configManager = clientServices.getSdfConfigManager();
        this.userAccountManagerAsync = clientServices.getUserAccountManagerAsync();
        init();
    }

    /**
     * Gathers candidate devices, builds the sorted table, and starts the asynchronous load whose
     * callback fills the model.
     */
    private void init() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Monitor-only devices are skipped here, so they never appear as rows whatever access the
        // user has.
        ArrayList<DeviceSerial> allDeviceList = new ArrayList<>();
        for (DeviceSerial serial : configManager.getDeviceSerials()) {
            if (configManager.isMonitorOnlyDevice(serial)) {
                continue;
            }
            allDeviceList.add(serial);
        }

        availableDeviceTable = new JTable(availDevicesTableModel);
        // Column indexes 0 to 2 are the model's Select, IP and Device columns.
        TableColumnModel columnModel = availableDeviceTable.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(50);
        columnModel.getColumn(1).setPreferredWidth(100);
        columnModel.getColumn(2).setPreferredWidth(200);
        rowSorter = new TableRowSorter<>(availDevicesTableModel);
        // Column 1 holds IpAddressWrapper values, so it is given the wrapper's comparator.
        rowSorter.setComparator(1, IpAddressWrapper.IpAddressComparator);
        // A single toggle on an unsorted column sorts it ascending, so the table opens ordered by
        // IP.
        rowSorter.toggleSortOrder(1);
        availableDeviceTable.setRowSorter(rowSorter);

        deviceScrollPane = new JScrollPane();
        deviceScrollPane.setViewportView(availableDeviceTable);

        // The chained callbacks show a progress window while loading, log and report a failure,
        // and close this dialog on failure; only on success does the last callback fill the table.
        userAccountManagerAsync.getUserDeviceAccess(username,
                AsyncCallbacks.chainedCallback(
                        AsyncCallbacks.progressWindowCallback(this, "Loading..."),
                        AsyncCallbacks.logFailureCallback("failed to load user device access list"),
                        AsyncCallbacks.errorDialogCallback(this, "Load Failed",
                                "Failed to load user device access information."),
                        AsyncCallbacks.closeWindowOnFailureCallback(this),
                        new AbstractAsyncCallback<UserDeviceAccess>() {
                            @Override
                            public void onSuccess(UserDeviceAccess deviceAccess) {
                                // Stored for saveAccessList, which builds the saved access from
                                // this object.
                                AddDevicesDialog.this.deviceAccess = deviceAccess;
                                // With all-configure access an empty exclusion list is used, so
                                // every gathered device is offered; otherwise devices in the
                                // effective configure set are left out. For example, gathered
                                // devices A, B and C with an effective set of {B} give rows A and
                                // C.
                                final List<DeviceSerial> userCurrentList =
                                        deviceAccess.getEffectiveAllConfigureAccess() ?
                                                new ArrayList<>() :
                                                new ArrayList<>(deviceAccess
                                                        .getEffectiveConfigureDevices());
                                availDevicesTableModel.setDevices(userCurrentList, allDeviceList);
                            }
                        }));

    }

    /**
     * Merges every checked row into the loaded access's device map as
     * DeviceConfigureSettings(true, true) and starts the asynchronous save. Entries already in the
     * map stay unless a checked device replaces them, and unchecked rows add nothing.
     */
    private void saveAccessList() {
        UserDeviceAccess deviceAccess = this.deviceAccess;

        Map<DeviceSerial, UserDeviceAccess.DeviceConfigureSettings> deviceConfigureSettingsMap =
                deviceAccess
                .getDeviceAccessMap();
        
        // availableList is in model order; the view sort does not matter here because every row is
        // visited.
        for (DeviceSelectionOption device : availDevicesTableModel.availableList) {
            if (device.selected) {
                UserDeviceAccess.DeviceConfigureSettings deviceConfigureSettings = 
                    new UserDeviceAccess.DeviceConfigureSettings(true, true);
                deviceConfigureSettingsMap.put(device.getDeviceSerial(),
                        deviceConfigureSettings);
            }
        }

        // The access sent to the server is the object setDevices returns.
        deviceAccess = deviceAccess.setDevices(deviceConfigureSettingsMap);

        final ClientSessionInfo clientSessionInfo = clientServices.getClientSessionInfo();
        // Describes the acting client session: session id, signed-in username, current role, the
        // current time in epoch milliseconds, the JAVA_CLIENT type and the server address, with
        // the last two arguments null.
        final SessionInfo sessionInfo = new SessionInfo(
                new SessionId(clientSessionInfo.getSessionId()),
                clientSessionInfo.getUsername(),
                clientServices.getCurrentUserManager().getRole(),
                Instant.now().toEpochMilli(),
                SessionInfo.SessionType.JAVA_CLIENT,
                clientSessionInfo.getServerAddress(),
                null,
                null);
        
        // Only progress, failure logging and an error dialog are chained; nothing further runs on
        // success.
        userAccountManagerAsync.setUserDeviceAccess(deviceAccess, sessionInfo,
                new UserActivitySource("Java Client", "User device access set"), AsyncCallbacks.chainedCallback(
                AsyncCallbacks.progressWindowCallback(AddDevicesDialog.this, "Saving..."),
                AsyncCallbacks.logFailureCallback("failed to save user device access list"),
                AsyncCallbacks.errorDialogCallback(AddDevicesDialog.this, "Save Failed",
                        "Failed to save user device access information.")));
    }

    /**
     * The title banner of the dialog
     * Has to override standard dialog method
     *
     * @return The bannner
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }


    /**
     * Create content panel for the dialog
     * Has to override standard dialog method
     *
     * @return The dialog's content panel
     */
    @Override
    public JComponent createContentPanel() {

        JPanel contentPanel = new JPanel();
        GroupLayout layout = new GroupLayout(contentPanel);
        contentPanel.setLayout(layout);
        // PREFERRED_SIZE as both minimum and maximum pins the scroll pane at exactly 375 wide and
        // 275 high.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(deviceScrollPane, GroupLayout.PREFERRED_SIZE,
                                375, GroupLayout.PREFERRED_SIZE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(deviceScrollPane, GroupLayout.PREFERRED_SIZE,
                                275, GroupLayout.PREFERRED_SIZE));

        return contentPanel;
    }

    /**
     * Create panel for dialog buttons
     * Has to override standard dialog method
     *
     * @return The panel for the buttons
     */
    @Override
    public ButtonPanel createButtonPanel() {

        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Add saves before closing; the save is asynchronous, so the dialog is hidden and disposed
        // without waiting for its result.
        panel.add(new JButton(addAction = new ActionBean().setName("Add").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                saveAccessList();
                setVisible(false);
                dispose();
            }
        })), "AFFIRMATIVE");

        // Cancel closes without sending anything.
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        })), "CANCEL");

        addAction.setEnabled(true);
        setDefaultAction(addAction);
        setDefaultCancelAction(cancelAction);
        return panel;
    }



    /**
     * One table row: a device's DeviceInfo plus its checkbox state, which starts unchecked. The IP
     * wrapper is built once at construction from the device address.
     */
    private class DeviceSelectionOption {

        private Boolean selected = false;
        private DeviceInfo deviceInfo = null;
        private IpAddressWrapper ipAddress = null;

        DeviceSelectionOption(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
            this.selected = false;

            this.ipAddress = new IpAddressWrapper(deviceInfo.getAddress());
        }

        /**
         * Receives the Boolean that the table's checkbox editor passes through setValueAt.
         */
        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        public Boolean getSelected() {
            return selected;
        }

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }

        /**
         * The serial used as the key when saveAccessList fills the device map.
         */
        public DeviceSerial getDeviceSerial() {
            return deviceInfo.getSerial();
        }

        public IpAddressWrapper getIpAddress() {
            return ipAddress;
        }
    }



    /**
     * Backs the table with one DeviceSelectionOption per offered device. Only the Select column is
     * editable, and its edits are stored in the options that saveAccessList reads.
     */
    private class DevicesAvailableTableModel extends AbstractTableModel {

        private List<DeviceSelectionOption> availableList = new ArrayList<>();

        private String[] columnNames = {"Select", "IP", "Device"};
        /**
         * Boolean makes the Select column render and edit as a checkbox; the IP column is declared
         * Object because it holds IpAddressWrapper values.
         */
        private Class[] types = {Boolean.class, Object.class, String.class};


        /**
         * Rebuilds the rows from scratch: each serial in allDevicesList becomes a row unless its
         * serial string matches one in currentList. Matching compares getSerialString values
         * rather than DeviceSerial objects and scans currentList once per device; an empty
         * currentList keeps every device.
         */
        public void setDevices(List<DeviceSerial> currentList,
                               List<DeviceSerial> allDevicesList) {
            availableList.clear();
            for (DeviceSerial serial : allDevicesList) {
                boolean found = false;
                for (DeviceSerial currentSerial : currentList) {
                    if (currentSerial.getSerialString().equals(serial.getSerialString())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // The option constructor reads this DeviceInfo's address straight away.
                    DeviceInfo di = configManager.getDeviceInfo(serial);
                    availableList.add(new DeviceSelectionOption(di));
                }
            }
            // The model is sorted by address as well, so model order is already IP order before
            // the view sorter applies.
            sortDeviceList(availableList);
            // A full data-changed event is used because the whole list was replaced.
            fireTableDataChanged();
        }

        /**
         * Orders options by comparing their Ipv4Address values with compareTo; an empty list is
         * left untouched.
         */
        private void sortDeviceList(List<DeviceSelectionOption> deviceList) {
            if (!deviceList.isEmpty()) {
                Collections.sort(deviceList, new Comparator<DeviceSelectionOption>() {

                    @Override
                    public int compare(DeviceSelectionOption o1, DeviceSelectionOption o2) {
                        Ipv4Address addy1 = o1.deviceInfo.getAddress();
                        Ipv4Address addy2 = o2.deviceInfo.getAddress();
                        return addy1.compareTo(addy2);
                    }
                });
            }
        }

        /**
         * Takes a model index; a row index from the sorted view must be converted first.
         */
        public DeviceInfo getRow(int index) {
            return availableList.get(index).getDeviceInfo();
        }


        @Override
        public int getRowCount() {
            return availableList.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @SuppressWarnings("unused")
        public void deleteOption(DeviceSelectionOption device) {
            // The change event fires only when the option was actually in the list.
            if (availableList.contains(device)) {
                availableList.remove(device);
                fireTableDataChanged();
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            DeviceSelectionOption deviceOption = availableList.get(row);
            DeviceInfo deviceInfo = deviceOption.getDeviceInfo();

            // Column 0 gives the checkbox state, 1 the IP wrapper and 2 the device's system name;
            // any other column yields null.
            switch (col) {
                case 0:
                    return deviceOption.getSelected();
                case 1:
                    return deviceOption.getIpAddress();
                case 2:
                    return deviceInfo.getSystemName();
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // Only the Select column is stored, and its value is cast to Boolean to match the
            // column class; writes to other columns are ignored.
            if (col == 0) {
                DeviceSelectionOption deviceOption = availableList.get(row);
                deviceOption.setSelected((Boolean) value);
                // Only the one edited cell is reported as changed.
                fireTableCellUpdated(row, col);
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Matches setValueAt, which stores only column 0.
            if (col == 0) {
                return true;
            } else
                return false;
        }

        @Override
        public Class getColumnClass(int col) {
            return types[col];
        }

    }
}
