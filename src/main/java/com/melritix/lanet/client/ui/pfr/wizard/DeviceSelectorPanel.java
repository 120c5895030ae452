package com.melritix.lanet.client.ui.pfr.wizard;

import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableScrollPane;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * A common panel class for device management. User can choose devices in the left list(which is a table) and move
 * the selected devices to the right list(which is an actual Java JList). The left table has a filter text field
 * so that the user can search for specific devices. The right list has a default vertical scroll bar.
 */
@SuppressWarnings("serial")
public class DeviceSelectorPanel extends JPanel implements ListSelectionListener {

    private final List<DeviceInfo> allDevices = new ArrayList<DeviceInfo>();
    private final SdfConfigManager configManager;
    private final ClientServices services;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ClientPreferences clientPreferences;
    private final GroupService groupService;
    private DeviceTableModel tableModel;
    private TableScrollPane table;
    private QuickTableFilterField filterField;

    private final JButton btnAddToSelected;
    private final JButton btnRemoveFromSelected;
    private final DefaultListModel<DeviceInfo> listModel;
    private final JList<DeviceInfo> list;

    /**
     * Class constructor for DeviceSelectorPanel.
     *
     * @param services              the LANet client services instance. Must not be null
     * @param devices               the list of devices to include in the device selection. Must not be null or empty
     *                              otherwise no devices will be on the left table
     */
    public DeviceSelectorPanel(ClientServices services, List<DeviceInfo> devices) {
        // The caller's list is copied, so later changes to it do not alter this selector.
        allDevices.addAll(devices);
        this.services = services;
        configManager = services.getSdfConfigManager();
        historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        clientPreferences = services.getClientPreferences();
        groupService = services.getGroupService();
        setLayout(new MigLayout("", "[grow][][150px:n,grow]", "[][grow]"));

        JLabel lblAvailableDevices = new JLabel("Available Devices");
        add(lblAvailableDevices, "cell 0 0");

        JLabel lblSelectedDevices = new JLabel("Selected Devices");
        add(lblSelectedDevices, "cell 2 0");

        // Left table panel
        add(createFilterTablePanel(allDevices), "cell 0 1,grow");

        // Right list panel
        listModel = new DefaultListModel<DeviceInfo>();
        list = createSelectedList(listModel);
        JScrollPane scrollPane = new JScrollPane(list);
        add(scrollPane, "cell 2 1,grow");

        // Add and Remove buttons
        btnAddToSelected = createAddButton(table, tableModel, listModel);
        btnRemoveFromSelected = createRemoveButton(list, listModel, tableModel);

        Component topButtonGlue = Box.createVerticalGlue();
        add(topButtonGlue, "flowy,cell 1 1");
        add(btnAddToSelected, "cell 1 1");
        add(btnRemoveFromSelected, "cell 1 1");

        Component bottomButtonGlue = Box.createVerticalGlue();
        add(bottomButtonGlue, "cell 1 1");
    }

    /**
     * Add a list data listener to the right list.
     *
     * @param listener list data listener. Must not be null
     */
    public void addSelectedListListener(ListDataListener listener) {
        listModel.addListDataListener(listener);
    }

    /**
     * Remove a list data listener from the right list.
     *
     * @param listener list data listener. Must not be null
     */
    public void removeSelectedListListener(ListDataListener listener) {
        listModel.removeListDataListener(listener);
    }

    /**
     * Gets the list of devices considered in this device selector instance. This list has no specific order.
     *
     * @return a copy of the list of devices. This list is often the same as the list passed to the method
     * setAllDevices
     */
    public List<DeviceInfo> getAllDevices() {
        return new ArrayList<DeviceInfo>(allDevices);
    }

    /**
     * Update the original list of devices considered in this device selector instance with a new list.
     * The new list becomes the new device list in the left table. The left table calls its data
     * changed method right away while the right list does not change its state. If the input list is null or empty, then
     * nothing happens.
     *
     * @param devices the new list of devices. Must not be null or empty
     */
    public void setAllDevices(List<DeviceInfo> devices) {
        // A null or empty list is ignored. The right list is left as it is either way.
        if (devices != null && !devices.isEmpty()) {
            allDevices.clear();
            allDevices.addAll(devices);
            tableModel.updateWithNewList(devices);
        }
    }

    /**
     * Gets a copy of the list of devices used to create the left table of this device selector instance. This list will
     * no longer include any device that is currently selected in the right list. Each device will still maintain the
     * same order it was given when creation this device selector instance.
     *
     * @return a copy of the list of devices currently in the left table
     */
    public List<DeviceInfo> getAvailableTableDevices() {
        return tableModel.getDevicesCopy();
    }

    /**
     * Gets a copy of the list of devices currently available in the right list. The order matches the order in which
     * they were added to the right list.
     *
     * @return a copy of the list of devices currently in the right list
     */
    public List<DeviceInfo> getSelectedListDevices() {
        // toArray gives a snapshot. Later changes to the list model do not affect the returned
        // list.
        Object[] objectArray = listModel.toArray();
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (Object object : objectArray) {
            if (object instanceof DeviceInfo) {
                devices.add((DeviceInfo) object);
            }
        }
        return devices;
    }

    /**
     * Moves the devices to the right list. The devices are removed from the left table if they exist in the table.
     * The order of the devices inside the passed list is preserved when inserting them into the right list.
     * If a device appears twice in the devices array, the first occurrence is added to the right list but the check
     * against the right list prevents the second entry from being added again.
     *
     * @param devices the list of devices to be moved into the right list. Must not be null.
     */
    public void moveDevicesToSelectedList(List<DeviceInfo> devices) {
        for (DeviceInfo device : devices) {
            // Only devices known to this selector (equal to an entry in allDevices) and not
            // already in the right list are moved. A repeated device is skipped.
            if (allDevices.contains(device) && !listModel.contains(device)) {
                listModel.addElement(device);
                tableModel.removeDevice(device);
            }
        }
    }

    /**
     * Creates the left table panel with the search text field. The table accepts multiple selections.
     *
     * @param devices the list of devices to be included in the device table model.
     * @return a panel containing the filter text field and the left table.
     */
    public JPanel createFilterTablePanel(List<DeviceInfo> devices) {
        JPanel contentPanel = new JPanel();
        tableModel = new DeviceTableModel(devices);
        filterField = new QuickTableFilterField();
        filterField.setHintText("Type to search devices");
        filterField.setTableModel(tableModel);
        // The cast works because the filter field's display model is a filterable wrapper around
        // tableModel. The table therefore shows filtered rows, whose indices differ from
        // tableModel's.
        table = new TableScrollPane((FilterableTableModel) filterField.getDisplayTableModel());
        table.getMainTable().getColumnModel().getColumn(0).setPreferredWidth(200);
        table.getMainTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Both the table and the right list report to valueChanged, which sets both buttons
        // whatever the event's source.
        table.getMainTable().getSelectionModel().addListSelectionListener(this);

        contentPanel.setLayout(new MigLayout("", "[]", "[][]"));
        contentPanel.add(filterField, "width 300, span 2, grow, wrap");
        contentPanel.add(table, "gaptop 10, grow, push, span, wrap");

        return contentPanel;
    }

    /**
     * Creates the right list for the selected devices. This list supports multiple selection.
     *
     * @param listModel the list model used to construct the Java JList object. Must not be null.
     * @return the Java JList object for the right list.
     */
    public JList<DeviceInfo> createSelectedList(DefaultListModel<DeviceInfo> listModel) {
        JList<DeviceInfo> list = new JList<DeviceInfo>(listModel);
        list.setCellRenderer(new DeviceInfoComboBoxRenderer(historicalDeviceInfoService, clientPreferences));
        list.getSelectionModel().addListSelectionListener(this);
        return list;
    }

    /**
     * Creates the button that moves the selected table devices to the right list.
     */
    private JButton createAddButton(final TableScrollPane table, final DeviceTableModel tableModel, final DefaultListModel<DeviceInfo> listModel) {
        JButton button = new JButton("");
        button.setEnabled(false);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] selectedIndices = table.getSelectedRows();
                // Clearing the selection fires valueChanged, which disables the Add button, and
                // leaves no selected rows while they are being removed.
                table.clearSelection();
                // add the devices to the selected list first
                for (int arrayIndex = 0; arrayIndex < selectedIndices.length; arrayIndex++) {
                    // The table shows the filter's view, so a view row is mapped back to the model
                    // row before reading from tableModel. Once text is typed in the filter field,
                    // view row 0 can be model row 5.
                    int actualRow = TableModelWrapperUtils.getActualRowAt(table.getTableModel(), selectedIndices[arrayIndex]);
                    DeviceInfo device = tableModel.getDevice(actualRow);
                    listModel.addElement(device);
                }
                // remove the devices in the table from the end by counting backwards
                for (int arrayIndex = selectedIndices.length-1; arrayIndex >= 0; arrayIndex--) {
                    int actualRow = TableModelWrapperUtils.getActualRowAt(table.getTableModel(), selectedIndices[arrayIndex]);
                    tableModel.removeDevice(actualRow);
                }
            }
        });
        button.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/arrow_right.png"));
        return button;
    }

    private JButton createRemoveButton(final JList<DeviceInfo> list, final DefaultListModel<DeviceInfo> listModel, final DeviceTableModel tableModel) {
        JButton button = new JButton("");
        button.setEnabled(false);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<DeviceInfo> selectedValues = list.getSelectedValuesList();
                for (DeviceInfo selectedValue : selectedValues) {
                    // Devices moved back are always appended to the end of the table, not returned
                    // to their earlier row.
                    tableModel.addDevice(selectedValue);
                }
                int[] selectedIndices = list.getSelectedIndices();
                // remove the selected devices from the list starting from the back
                for (int arrayIndex = selectedIndices.length-1; arrayIndex >= 0; arrayIndex--) {
                    // getSelectedIndices is ascending, so removing from the back keeps the lower
                    // indices valid. For [1, 3], removing 1 first would shift the old index 3 to
                    // 2, and then the wrong element would be removed.
                    listModel.remove(selectedIndices[arrayIndex]);
                }
            }
        });
        button.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/arrow_left.png"));
        return button;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // check the table selection model to see if any rows are selected
        btnAddToSelected.setEnabled(table.getSelectedRow() >= 0);
        btnRemoveFromSelected.setEnabled(list.getSelectedIndex() >= 0);
    }

    /**
     * The table model used for the left table. It is a list of devices and fires table events as each device is removed
     * or added into the table model.
     */
    private class DeviceTableModel extends AbstractTableModel {

        /**
         * The order of these names must match the case numbers in getValueAt. Column 0 is also the
         * column widened when the table is built.
         */
        private final String[] COLUMN_NAMES = {"Device Name", "Device Address", "Vendor", "Model", "Group", "Node", "Site", "Tags"};
        private List<DeviceInfo> devices;

        /**
         * Constructor for a Device Table Model.
         *
         * @param devices the list of devices to give to the table model
         */
        public DeviceTableModel(List<DeviceInfo> devices) {
            // The model keeps its own copy, so moving rows out of the table never removes them
            // from allDevices.
            this.devices = new ArrayList<DeviceInfo>(devices);
        }

        /**
         * Updates the table model with a new list of devices. The table model fires table data changed right after.
         *
         * @param devices the new list of devices to give to the table model. The list must not be null or empty
         */
        public void updateWithNewList(List<DeviceInfo> devices) {
            this.devices.clear();
            this.devices.addAll(devices);
            fireTableDataChanged();
        }

        /**
         * Removes the device at the index from the table model. Devices are shifted down. Tha table calls the system
         * event for row deletion just before returning the removed device.
         *
         * @param index the row index of the device to remove. Must be within the range of 0 to devices.size()
         * @return the removed device or null if the index is out of range.
         */
        public DeviceInfo removeDevice(int index) {
            // An index out of range returns null and fires no event.
            if (index < devices.size() && index >= 0) {
                DeviceInfo removed = devices.remove(index);
                this.fireTableRowsDeleted(index, index);
                return removed;
            }
            return null;
        }

        /**
         * Removes a specific device from the table model. The table calls the system event for row deletion if the device
         * is found in the table. The row index of the removed device is used.
         *
         * @param device the actual device to remove from the table model. Must not be null. If not found, no action
         *               will be taken.
         */
        public void removeDevice(DeviceInfo device) {
            if (devices.contains(device)) {
                // The index is read before removing because fireTableRowsDeleted needs the row the
                // device held. remove(Object) drops the first equal element, the same one indexOf
                // found.
                int index = devices.indexOf(device);
                if (devices.remove(device)) {
                    this.fireTableRowsDeleted(index, index);
                }
            }
        }

        /**
         * Adds a specific device from the table model. Note that each added device will always be added to the end of
         * the table. The table calls the system event for row insertion if the device was successfully added.
         *
         * @param device the actual device to add to the table model. Must not be null. If not added, no action will be taken.
         */
        public void addDevice(DeviceInfo device) {
            // ArrayList.add always returns true, so the insert event always fires, for the last
            // row.
            if (devices.add(device)) {
                int rowIndex = devices.size() - 1;
                this.fireTableRowsInserted(rowIndex, rowIndex);
            }
        }

        /**
         * Gets a specific device for the table model.
         *
         * @param row the row index for the device. Must be between 0 and devices.size()
         * @return the device object with the row index, or null if the row is out of range.
         */
        public DeviceInfo getDevice(int row) {
            if (row > -1 && row < devices.size()) {
                return devices.get(row);
            }
            return null;
        }

        /**
         * Gets a copy of the list of devices currently available in the left table. Each device will maintain the
         * same order it was given when creation this device selector instance.
         *
         * @return a copy of the list of devices in the table model.
         */
        public List<DeviceInfo> getDevicesCopy() {
            return new ArrayList<DeviceInfo>(devices);
        }

        @Override
        public int getRowCount() {
            return devices.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int col) {
            return COLUMN_NAMES [col];
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Rows out of range, and columns outside 0 to 7, return null.
            if ((row > -1) && (row < devices.size())) {
                DeviceInfo device = devices.get(row);
                // currentDevice comes from the config manager by serial and may be null. Vendor
                // and model then show as empty strings.
                DeviceInfo currentDevice = configManager.getDeviceInfo(device.getSerial());

                switch (column) {
                    case 0:
                        DeviceSerial deviceSerial = device.getSerial();
                        // A modified DeviceId from the history service takes precedence over the
                        // names stored in the device. The client preference chooses system name
                        // over host name.
                        DeviceId deviceId = historicalDeviceInfoService.getModifiedDeviceId(deviceSerial);
                        if (clientPreferences.getUseDeviceNamePreference()) {
                            return deviceId == null ? device.getSystemName() : deviceId.getSystemName();
                        }
                        return deviceId == null ? device.getHostName() : deviceId.getHostName();
                    case 1:
                        return device.getAddress().format();
                    case 2:
                        return currentDevice != null ? currentDevice.getVendorProduct().getVendor().getVendorName() : "";
                    case 3:
                        return currentDevice != null ? currentDevice.getVendorProduct().getModel() : "";
                    case 4:
                        Group2 group = getDeviceGroup(device.getSerial());
                        return group != null ? group.getName() : "";
                    case 5:
                        return getNode(device.getSerial());
                    case 6:
                        return getSiteTag(device.getSerial());
                    case 7:
                        return getStringTags(device.getSerial());
                }
            }

            return null;
        }

        private String getStringTags(DeviceSerial serial) {
            DeviceEntityId id = new DeviceEntityId(serial);
            UserDefinedEntityProperties props = services.getUserDefinedEntityProperties();
            Set<EntityTag> tags = props.getTagsForEntityId(id);
            // Only STR tags are joined, each with a leading ", " that is stripped at the end. For
            // tags a and b the string is ", a, b", giving "a, b". With none it stays "". The order
            // follows the set's iteration.
            String result = "";
            for (EntityTag tag : tags) {
                if (tag.getType() == EntityTag.EntityTagType.STR) {
                    result += ", " + tag.toString();
                }
            }
            if (!result.equals("")) {
                result = result.substring(2);
            }
            return result;
        }

        private String getSiteTag(DeviceSerial serial) {
            DeviceEntityId id = new DeviceEntityId(serial);
            UserDefinedEntityProperties props = services.getUserDefinedEntityProperties();
            Set<EntityTag> site = props.getTagsForEntityId(id, EntityTag.EntityTagType.SITE);
            String result = "";
            // When several SITE tags exist, the last one in iteration order is shown. With none
            // the result is "".
            for (EntityTag tag : site) {
                result = tag.getName();
            }
            return result;
        }

        private String getNode(DeviceSerial serial) {
            NodeId nodeId = configManager.getNodeIdForDevice(serial);
            // This is a linear scan of all nodes for each cell read. It gives "" when no node's id
            // equals the device's.
            for (NodeInfo nodeInfo : services.getNodeManager().getNodeInfos()) {
                if (nodeInfo.getNodeId().equals(nodeId)) {
                    return nodeInfo.getName();
                }
            }
            return "";
        }

        private Group2 getDeviceGroup(DeviceSerial serial) {
            return groupService.getGroupWithMember(serial);
        }
    }
}
