/*
 * Wizard page where the user picks the devices and IP addresses that act as end points of an IP
 * SLA system test. Each device table holds rows of a DeviceId in column 0 and a
 * DefaultComboBoxModel of InterfaceInfo entries in column 1; the selected entry is the chosen
 * address. On one page event, initSettings fills the hub and spoke tables from the shared wizard
 * model and rebuilds the panel layout for the test type and topology. On another event,
 * updateModel writes the table selections back into the model's end point lists, but only when
 * areSettingsValid accepts the row counts. lastSelectedIps remembers one address per device
 * serial, so combo models that are rebuilt later reselect it, and setupWizardButtons recomputes
 * button state after each edit that can change validity.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.device.IpInterfaceInfo;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.IpSlaDeviceUtils;
import com.melritix.lanet.client.ui.ipsla.system.test.DeviceIdListCellRenderer;
import com.melritix.lanet.client.ui.ipsla.system.test.DeviceIdTableCellRenderer;
import com.melritix.lanet.client.ui.ipsla.system.test.IpAddressComboBoxCellEditor;
import com.melritix.lanet.client.ui.ipsla.system.test.IpInterfaceListCellRenderer;
import com.melritix.lanet.client.ui.ipsla.system.test.IpInterfaceTableComboCellRenderer;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestUiUtils;
import com.melritix.lanet.client.ui.netflow.dialog.GenericSideBySideListSelectionDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ex.DeviceNotFoundException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wizard page used to select the hub and spoke device end points of an IP SLA system test.
 * Each end point table uses two columns: the DeviceId and a combo model of its IP interfaces.
 */
public class IpSlaSystemTestDevicesSelectionPage extends AbstractWizardPage {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Titles for the bordered panels; the hub, mesh and applications panels all use the hub table,
     * but each gets its own wording.
     */
    private static final String HUB_DEVICE_LABEL = "Hub Device";
    private static final String HUB_DEVICES_LABEL = "Hub Devices";
    private static final String DEVICE_LABEL = "Device";
    /**
     * Header of the second column in both device tables and, with a colon appended, the label
     * above the hub IP combo box.
     */
    private static final String HUB_IP_ADDRESS_LABEL = "IP Address (Interface Name)";
    private static final String SPOKE_DEVICES_LABEL = "Spoke Devices";
    private static final String MESH_DEVICES_LABEL = "Devices";
    /**
     * Text of the toolbar button on every device table panel, including the hub-side mesh and
     * applications panels, not only the spoke panel.
     */
    private static final String ADD_REMOVE_SPOKE_DEVICES_BUTTON = "Add/Remove Devices";

    /**
     * Mask put into every InterfaceInfo that getDeviceIpComboModel builds; this class reads only
     * the IP address back from those entries.
     */
    private static final IpAddress SUBNET_MASK_PLACEHOLDER = new Ipv4Address(0);

    /**
     * Holds the hub end points, or every end point for mesh and applications tests, in the
     * two-column layout that initDeviceTableModel creates.
     */
    private final JTable hubEndPointsTable = new JTable();
    /**
     * Spoke end points in the same two-column layout; for mesh and applications tests
     * areSettingsValid requires it to have no row with an address.
     */
    private final JTable spokeEndPointsTable = new JTable();

    /**
     * Single content component returned by createWizardContent; initSettings empties and refills
     * it on each run, so its children are rebuilt rather than reused.
     */
    private final JPanel pagePanel = new JPanel(new GridBagLayout());

    /**
     * Created only in getHubDeviceSelectionPanel, so it stays null until a hub-and-spoke layout
     * has been built; the device panel's button checks for null before refreshing it.
     */
    private JComboBox hubDeviceComboBox;
    private JButton openFilterDeviceDialogButton;

    /**
     * Shared wizard state: initSettings reads its end point lists and updateModel clears and
     * refills those same list objects in place.
     */
    private final IpSlaSystemTestWizardModel model;
    /**
     * When null, the device and interface lookups call IpSlaDeviceUtils with null arguments and
     * populateTableWithEndPoints adds no rows.
     */
    private final ClientServices services;

    // last selected IP address for each device
    private final Map<DeviceSerial, IpAddress> lastSelectedIps = new HashMap<>();

    /**
     * Owner window for FilterDeviceDialog, opened from the hub panel's filter button; the device
     * panel's selection dialog uses the top-level ancestor instead.
     */
    private Window parent;

    /**
     * Constructs a new IpSlaSystemTestDevicesSelectionPage
     */
    public IpSlaSystemTestDevicesSelectionPage(String title, String description, IpSlaSystemTestWizardModel model,
                                               ClientServices services, Window parentWindow) {
        super(title, description);
        ValidationUtils.checkNull(model);
        this.model = model;
        this.services = services;
        this.parent = parentWindow;

        // Wires the page lifecycle: one event id rebuilds the layout from the model through
        // initSettings, another copies table selections back through updateModel, and every other
        // id is ignored.
        this.addPageListener(new PageListener() {
            @Override
            public void pageEventFired(final PageEvent pe) {
                switch (pe.getID()) {
                    case 3199 -> initSettings();
                    case 3200 -> updateModel();
                    default -> {
                    }
                }
            }
        });
    }

    /**
     * Fills a device table with the given end points
     */
    private void populateTableWithEndPoints(JTable table, List<IpSlaSystemTestEndPoint> endPoints) {
        // A fresh model replaces the table's old one, so rows left from an earlier call are
        // dropped rather than merged.
        DefaultTableModel tableModel = new DefaultTableModel();
        initDeviceTableModel(tableModel);

        // With no services the table keeps its two columns but gets no rows.
        if (services != null) {
            UserDeviceAccess userDeviceAccess = services.getCurrentUserManager().getDeviceAccess();
            for (IpSlaSystemTestEndPoint endPoint : endPoints) {
                // End points that are not of DEVICE type, or whose device the current user cannot
                // configure, get no row, so they are missing from the list when updateModel writes
                // it back.
                if ((endPoint.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) && userDeviceAccess.hasConfigureAccess(endPoint.getDeviceSerial())) {
                    try {
                        String deviceName = IpSlaSystemTestUiUtils.getDeviceSystemName(services, endPoint.getDeviceSerial());

                        DeviceId deviceId = new DeviceId(endPoint.getDeviceSerial(), deviceName);

                        // The saved address is recorded before the combo model is built, so
                        // getDeviceIpComboModel preselects it instead of a loopback or the first
                        // interface.
                        lastSelectedIps.put(endPoint.getDeviceSerial(), endPoint.getIpAddress());

                        // If the device has no interface with an address the combo model is empty,
                        // and getValidRowCount does not count this row.
                        DefaultComboBoxModel ipComboModel = getDeviceIpComboModel(endPoint.getDeviceSerial());
                        Object[] rowValues = new Object[]{deviceId, ipComboModel};
                        tableModel.addRow(rowValues);
                    } catch (DeviceNotFoundException dnfe) {
                        LOGGER.warn(dnfe.getMessage());
                    }
                }
            }
        }

        table.setModel(tableModel);

        // Set cell editors and renderers
        initColumnModel(table);
    }

    /**
     * Initializes the settings for this page.
     */
    private void initSettings() {

        // Only the applications test type changes the page description; other types keep the
        // description passed to the constructor.
        if (model.getType() == IpSlaSystemTestType.APPLICATIONS) {
            this.setDescription("Select the hub devices that will be used as sources in the system test");
        }

        // Removes the panels from any earlier run before the tables and panels are rebuilt.
        pagePanel.removeAll();

        // Tables are filled before the panels are built, because getHubDeviceSelectionPanel and
        // getDevicesComboModel read rows from both tables.
        populateTableWithEndPoints(hubEndPointsTable, model.getHubEndPoints());
        populateTableWithEndPoints(spokeEndPointsTable, model.getSpokeEndPoints());

        // Realtime tests choose the layout by topology: hub and spoke shows a single-hub selector
        // above a spoke table, and mesh shows one table of peer devices kept in the hub table.
        if (model.getType() == IpSlaSystemTestType.REALTIME) {
            switch (model.getTopologyType()) {
                case HUB_AND_SPOKE -> {
                    // Add Hub device selection panel
                    GridBagConstraints hubConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0);
                    // Row 0 has weighty 0, so the spoke panel below takes all remaining height.
                    pagePanel.add(this.getHubDeviceSelectionPanel(), hubConstraints);

                    // Add Spoke devices selection panel
                    GridBagConstraints spokeConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(8, 0, 0, 0), 0, 0);
                    // isHub false binds the panel to the spoke table and keeps devices already in
                    // the hub table out of its selection dialog.
                    pagePanel.add(this.getDevicesSelectionPanel(SPOKE_DEVICES_LABEL, "Select Spoke Devices",
                            "Select the devices to be used as spoke end points:", false), spokeConstraints);
                }
                case MESH -> {
                    // Add Mesh devices selection panel
                    GridBagConstraints deviceConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0);
                    // Mesh devices are stored in the hub table (isHub true); the spoke table is
                    // only checked by areSettingsValid for having no addressed rows.
                    pagePanel.add(this.getDevicesSelectionPanel(MESH_DEVICES_LABEL, "Select Mesh Devices",
                            "Select the devices to be used as end points in a mesh:", true), deviceConstraints);
                }
                default ->
                        throw new UnsupportedOperationException(model.getTopologyType() + " is not a currently supported topology option");
            }
        } else if (model.getType() == IpSlaSystemTestType.APPLICATIONS) {
            // Applications tests use the same single-table layout as mesh and also store their
            // devices in the hub table.
            GridBagConstraints deviceConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0);
            pagePanel.add(this.getDevicesSelectionPanel(HUB_DEVICES_LABEL, "Select Hub Devices",
                    "Select the devices to be used as source end points:", true), deviceConstraints);
        } else {
            throw new UnsupportedOperationException(model.getType() + " is not a currently supported system test type");
        }

        // Lays out the new children, then sets the minimum size to the preferred size so layouts
        // that honor minimum sizes cannot squeeze the rebuilt content.
        pagePanel.validate();
        pagePanel.setMinimumSize(pagePanel.getPreferredSize());

        this.invalidate();
    }

    /**
     * Counts the rows of a table model having at least one IP address
     */
    private int getValidRowCount(TableModel tableModel) {
        // A row counts only when column 1 holds a DefaultComboBoxModel with at least one entry;
        // rows whose combos hold 2, 0 and 1 interfaces give a count of 2.
        int validRows = 0;
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            Object ipComboModel = tableModel.getValueAt(row, 1);
            if ((ipComboModel instanceof DefaultComboBoxModel) && ((DefaultComboBoxModel) ipComboModel).getSize() > 0) {
                validRows++;
            }
        }

        return validRows;
    }

    /**
     * Check that the selected system test settings are valid.
     */
    private boolean areSettingsValid() {

        // Checks count only rows that have an address, so a device without any IP interface counts
        // toward neither a minimum nor an exact count.
        if (model.getType() == IpSlaSystemTestType.REALTIME) {
            switch (model.getTopologyType()) {
                // Example: one hub row with addresses and three spoke rows, one of them with no
                // interfaces, gives counts 1 and 2, so the check passes.
                case HUB_AND_SPOKE -> {
                    // Check for exactly one hub device and at least one spoke device
                    return getValidRowCount(hubEndPointsTable.getModel()) == 1
                            && getValidRowCount(spokeEndPointsTable.getModel()) > 0;
                }
                // Example: a single addressed row in the hub table gives 1, which is not greater
                // than 1, so the page stays invalid until a second device is added.
                case MESH -> {
                    // Check for at least two hosts and that no spoke hosts have been defined
                    return getValidRowCount(hubEndPointsTable.getModel()) > 1
                            && getValidRowCount(spokeEndPointsTable.getModel()) == 0;
                }
                default ->
                        throw new UnsupportedOperationException(model.getTopologyType() + " is not a currently supported topology option");
            }
        } else if (model.getType() == IpSlaSystemTestType.APPLICATIONS) {
            // Check for at least one hub device and that no spoke devices have been defined
            return getValidRowCount(hubEndPointsTable.getModel()) > 0
                    && getValidRowCount(spokeEndPointsTable.getModel()) == 0;
        }

        // Any test type other than realtime or applications is reported invalid here, whereas
        // initSettings throws for it.
        return false;
    }

    /**
     * Updates the system test model endpoint list
     * from a JTable model.
     *
     * @param list       list to populate
     * @param tableModel table model to read the end points from
     */
    private void populateDeviceEndPointListFromTable(List<IpSlaSystemTestEndPoint> list, TableModel tableModel) {
        // Clears the model's list in place, so the caller's list object stays the same and holds
        // only the rows that pass the checks below.
        list.clear();

        for (int row = 0; row < tableModel.getRowCount(); row++) {
            // Column 0 is cast straight to DeviceId; a null cell is logged and skipped instead of
            // stopping the write-back.
            DeviceId deviceId = (DeviceId) tableModel.getValueAt(row, 0);
            if (deviceId == null) {
                LOGGER.warn("IP SLA system test end point device is null");
                continue;
            }

            ComboBoxModel ipComboModel = (ComboBoxModel) tableModel.getValueAt(row, 1);

            // getDeviceIpComboModel preselects an entry whenever the device has any interface, so
            // a null selection here normally means an empty combo, and the row is skipped.
            InterfaceInfo interfaceInfo = (InterfaceInfo) ipComboModel.getSelectedItem();
            if (interfaceInfo == null) {
                LOGGER.warn("IP SLA system test IP address for device " + deviceId.getSystemName() + " is null");
                continue;
            }

            // Each kept row becomes a DEVICE end point made from the device serial and the
            // selected interface's IP address, in table order.
            list.add(IpSlaSystemTestEndPoint.newDeviceInstance(deviceId.getDeviceSerial(), interfaceInfo.getIpAddress()));
        }
    }

    /**
     * Updates the model given the selected values in the UI.
     */
    private void updateModel() {
        // Nothing is written while the selection is invalid, so the model keeps the lists it
        // already held.
        if (areSettingsValid()) {
            populateDeviceEndPointListFromTable(model.getHubEndPoints(), hubEndPointsTable.getModel());
            // Applications tests leave the spoke list untouched; for realtime mesh, validity means
            // no spoke row has an address, so the copy empties the spoke list.
            if (model.getType() != IpSlaSystemTestType.APPLICATIONS) {
                populateDeviceEndPointListFromTable(model.getSpokeEndPoints(), spokeEndPointsTable.getModel());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent createWizardContent() {
        // Returns the same panel instance every time; initSettings repopulates it on each rebuild.
        return pagePanel;
    }

    /**
     * Adds columns to device table model
     */
    private void initDeviceTableModel(DefaultTableModel model) {
        // Column order matters: every reader of these models takes the DeviceId from column 0 and
        // the interface combo model from column 1.
        model.addColumn(DEVICE_LABEL);
        model.addColumn(HUB_IP_ADDRESS_LABEL);
    }

    /**
     * Sets cell editors and renderers for device tables
     */
    private void initColumnModel(JTable table) {
        // Call this after each setModel, because with default JTable settings a new model
        // recreates the columns and drops the editors and renderers set here.
        TableColumn columnModel = table.getColumnModel().getColumn(0);
        columnModel.setCellEditor(new DeviceIdTableCellRenderer(services.getClientPreferences()));
        columnModel.setCellRenderer(new DeviceIdTableCellRenderer(services.getClientPreferences()));

        columnModel = table.getColumnModel().getColumn(1);
        // Column 1 cells hold a whole combo model rather than a single address, and the editor and
        // renderer receive that model as the cell value.
        columnModel.setCellEditor(new IpAddressComboBoxCellEditor());
        columnModel.setCellRenderer(new IpInterfaceTableComboCellRenderer());
    }

    /**
     * Gets the combo model for a device selection combo box
     */
    private DefaultComboBoxModel getDevicesComboModel() {
        // Builds the hub choices: IP SLA devices the user can configure, minus those already in
        // the spoke table, with the current hub preselected.
        DefaultComboBoxModel hubDeviceComboModel = new DefaultComboBoxModel<>();

        List<RouterMonitorModel> devicesList;
        if (services == null) {
            devicesList = IpSlaDeviceUtils.getIpSlaDevices(null, null);
        } else {
            devicesList = IpSlaDeviceUtils.getIpSlaDevices(services.getSdfConfigManager(),
                    services.getHierarchyMonitorModel());
        }

        // Preselect the current hub device
        DeviceSerial hubDeviceSerial = null;
        // Only the first hub row is used to pick the preselected device.
        if (hubEndPointsTable.getModel().getRowCount() > 0) {
            DeviceId deviceId = (DeviceId) hubEndPointsTable.getModel().getValueAt(0, 0);
            hubDeviceSerial = deviceId.getDeviceSerial();
        }

        // Exclude selected spoke devices from this list
        Set<DeviceId> unselectableDevices = getDeviceIdSetFromTable(spokeEndPointsTable);
        UserDeviceAccess userDeviceAccess = services.getCurrentUserManager().getDeviceAccess();

        for (RouterMonitorModel rmm : devicesList) {
            if (userDeviceAccess.hasConfigureAccess(rmm.getSerial())) {
                try {
                    DeviceId deviceId = new DeviceId(rmm.getSerial(), IpSlaSystemTestUiUtils.getDeviceSystemName(services, rmm.getSerial()));
                    if (!unselectableDevices.contains(deviceId)) {
                        hubDeviceComboModel.addElement(deviceId);
                        // The current hub is matched by serial rather than by the whole DeviceId.
                        if (hubDeviceSerial != null && rmm.getSerial().equals(hubDeviceSerial)) {
                            hubDeviceComboModel.setSelectedItem(deviceId);
                        }
                    }
                } catch (DeviceNotFoundException dnfe) {
                    LOGGER.warn(dnfe.getMessage());
                }
            }
        }

        // Falls back to the first device when no hub matched; an empty list leaves no selection.
        if ((hubDeviceComboModel.getSelectedItem() == null) && (hubDeviceComboModel.getSize() > 0)) {
            hubDeviceComboModel.setSelectedItem(hubDeviceComboModel.getElementAt(0));
        }

        return hubDeviceComboModel;
    }

    /**
     * Gets the combo model for the IP interface selection of a device
     */
    private DefaultComboBoxModel getDeviceIpComboModel(DeviceSerial deviceSerial) {
        // Builds one InterfaceInfo entry for each interface that has an address, then selects the
        // address remembered in lastSelectedIps for this device, else the first loopback
        // interface, else the first entry.
        DefaultComboBoxModel deviceIpComboModel = new DefaultComboBoxModel<>();

        List<IpInterfaceInfo> deviceIpList;
        if (services == null) {
            deviceIpList = IpSlaDeviceUtils.getDeviceIpInterfaceList(null, null);
        } else {
            deviceIpList = IpSlaDeviceUtils.getDeviceIpInterfaceList(services.getHierarchyMonitorModel(), deviceSerial);
        }

        // Try to select last selected IP interface address
        IpAddress selectedIp = lastSelectedIps.get(deviceSerial);
        boolean loopbackSelected = false;

        if (!deviceIpList.isEmpty()) {

            for (IpInterfaceInfo ipInfo : deviceIpList) {
                // Interfaces without an address are left out, so a device with none yields an
                // empty model.
                if (ipInfo.getIpAddress() != null) {
                    InterfaceInfo interfaceInfo = new InterfaceInfo(ipInfo.getInterfaceName(),
                            ipInfo.getIpAddress(), SUBNET_MASK_PLACEHOLDER);
                    deviceIpComboModel.addElement(interfaceInfo);

                    if (selectedIp == null && !loopbackSelected && ipInfo.getInterfaceName().toLowerCase().startsWith("loopback")) {
                        deviceIpComboModel.setSelectedItem(interfaceInfo);
                        loopbackSelected = true;
                    } else if (ipInfo.getIpAddress().equals(selectedIp)) {
                        deviceIpComboModel.setSelectedItem(interfaceInfo);
                    }
                }
            }
        }

        // Makes sure a non-empty model always ends with a selection.
        if ((deviceIpComboModel.getSelectedItem() == null) && (deviceIpComboModel.getSize() > 0)) {
            deviceIpComboModel.setSelectedItem(deviceIpComboModel.getElementAt(0));
        }

        return deviceIpComboModel;
    }

    /**
     * Creates the hub device selection panel
     */
    private JPanel getHubDeviceSelectionPanel() {
        // A new combo is created on each call and stored in the field, so the device panel's
        // button and the listeners below reach the current instance.
        hubDeviceComboBox = new JComboBox<>();
        JLabel hubDeviceLabel = new JLabel();

        hubDeviceLabel.setText("Device:");
        hubDeviceComboBox.setModel(getDevicesComboModel());
        hubDeviceComboBox.setRenderer(new DeviceIdListCellRenderer(services.getClientPreferences()));

        openFilterDeviceDialogButton = new JButton("...");
        openFilterDeviceDialogButton.setOpaque(false);
        openFilterDeviceDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<HistoricalDeviceInfo2> devices = FilterDeviceDialog.extractDevicesFromComboBox(hubDeviceComboBox, services);
                FilterDeviceDialog.showDialog(parent, true, devices, hubDeviceComboBox, null, services);
            }
        });

        Object selectedItem = hubDeviceComboBox.getSelectedItem();

        DeviceSerial hubDeviceSerial = null;
        // A missing selection, or one that is not a DeviceId, leaves the serial null for the
        // interface lookup below.
        if (selectedItem != null && selectedItem instanceof DeviceId) {
            hubDeviceSerial = ((DeviceId) selectedItem).getDeviceSerial();
        }
        ComboBoxModel ipComboBoxModel = getDeviceIpComboModel(hubDeviceSerial);

        // Initialize hub endpoints table if necessary
        if ((hubEndPointsTable.getModel().getRowCount() == 0) && ipComboBoxModel.getSelectedItem() != null) {
            List<IpSlaSystemTestEndPoint> hubEndPoints = new ArrayList<>();

            InterfaceInfo interfaceInfo = (InterfaceInfo) ipComboBoxModel.getSelectedItem();
            hubEndPoints.add(IpSlaSystemTestEndPoint.newDeviceInstance(hubDeviceSerial, interfaceInfo.getIpAddress()));
            populateTableWithEndPoints(hubEndPointsTable, hubEndPoints);
        }

        JLabel hubIfLabel = new JLabel();
        hubIfLabel.setText(HUB_IP_ADDRESS_LABEL + ":");

        final JComboBox hubIpComboBox = new JComboBox<>();
        hubIpComboBox.setRenderer(new IpInterfaceListCellRenderer());

        // The IP combo shares the same model object stored in the hub table's row, so picking an
        // address here changes the selection that updateModel later reads.
        if (hubEndPointsTable.getModel().getRowCount() > 0) {
            DefaultComboBoxModel hubIpComboModel = (DefaultComboBoxModel) hubEndPointsTable.getModel().getValueAt(0, 1);
            hubIpComboBox.setModel(hubIpComboModel);
        }

        hubDeviceComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Item listeners also get a DESELECTED event for the previous device; only the
                // newly selected device rebuilds the table.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    DeviceId deviceId = (DeviceId) e.getItem();

                    // Replaces the hub table with a single fresh row for the new device, then
                    // points the IP combo at that row's model so the two keep sharing it, and
                    // refreshes buttons because validity may have changed.
                    DefaultTableModel newModel = new DefaultTableModel();
                    initDeviceTableModel(newModel);

                    ComboBoxModel hubIpComboBoxModel = getDeviceIpComboModel(deviceId.getDeviceSerial());
                    Object[] row = {deviceId, hubIpComboBoxModel};
                    newModel.addRow(row);

                    hubEndPointsTable.setModel(newModel);
                    hubIpComboBox.setModel(hubIpComboBoxModel);

                    setupWizardButtons();
                }
            }
        });

        hubIpComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Remembers the address for each device serial, so a combo model rebuilt later
                    // for this device, for example after switching back to it, reselects it.
                    InterfaceInfo interfaceInfo = (InterfaceInfo) e.getItem();

                    DeviceId deviceId = (DeviceId) hubDeviceComboBox.getSelectedItem();
                    if (deviceId != null) {
                        lastSelectedIps.put(deviceId.getDeviceSerial(), interfaceInfo.getIpAddress());
                    }
                }
            }
        });

        // Grid of two rows and three columns: labels on row 0; device combo, filter button and IP
        // combo on row 1. The device label spans columns 0 and 1 so it sits above both the combo
        // and the button.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        TitledBorder hubBorder = BorderFactory.createTitledBorder(HUB_DEVICE_LABEL);
        hubBorder.setTitleFont(mainPanel.getFont().deriveFont(Font.BOLD));
        mainPanel.setBorder(BorderFactory.createCompoundBorder(hubBorder, BorderFactory.createEmptyBorder(4, 4, 4, 4)));

        GridBagConstraints hubDeviceLabelConstraints = new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(hubDeviceLabel, hubDeviceLabelConstraints);

        GridBagConstraints hubDeviceComboConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(4, 0, 0, 0), 0, 0);
        mainPanel.add(hubDeviceComboBox, hubDeviceComboConstraints);

        GridBagConstraints filterButtonConstraints = new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 8, 0, 0), 0, 0);
        mainPanel.add(openFilterDeviceDialogButton, filterButtonConstraints);

        GridBagConstraints hubIfLabelConstraints = new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 8, 0, 0), 0, 0);
        mainPanel.add(hubIfLabel, hubIfLabelConstraints);

        GridBagConstraints hubIpComboConstraints = new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(4, 8, 0, 0), 0, 0);
        mainPanel.add(hubIpComboBox, hubIpComboConstraints);

        return mainPanel;
    }


    /**
     * Returns the set of device IDs contained in a device table
     */
    private Set<DeviceId> getDeviceIdSetFromTable(JTable table) {
        // An empty table gives an empty set; any row whose column 0 is not a DeviceId, null
        // included, throws IllegalArgumentException instead.
        TableModel tableModel = table.getModel();
        Set<DeviceId> results = new HashSet<>();

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Object value = tableModel.getValueAt(i, 0);
            if (!(value instanceof DeviceId)) {
                throw new IllegalArgumentException("table contains an invalid device ID");
            }
            results.add((DeviceId) value);
        }

        return results;
    }

    /**
     * Creates a device selection panel for the hub or spoke devices
     */
    private JPanel getDevicesSelectionPanel(String label, final String selectionDialogTitle,
                                            final String selectionDialogInstructions, final boolean isHub) {
        // The panel edits one table and excludes devices already in the other, so this dialog
        // cannot put a device in both tables.
        final JTable selectedDevicesTable = isHub ? hubEndPointsTable : spokeEndPointsTable;
        final JTable unselectableDevicesTable = isHub ? spokeEndPointsTable : hubEndPointsTable;

        // Spoke device toolbar
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        // Add spoke button.
        JButton addRemoveSpokeDevicesButton = new JButton();
        addRemoveSpokeDevicesButton.setHorizontalTextPosition(SwingConstants.TRAILING);
        addRemoveSpokeDevicesButton.setVerticalTextPosition(SwingConstants.CENTER);
        addRemoveSpokeDevicesButton.setText(ADD_REMOVE_SPOKE_DEVICES_BUTTON);
        addRemoveSpokeDevicesButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_add.png"));

        addRemoveSpokeDevicesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                List<RouterMonitorModel> ipSlaDevices;
                if (services != null) {
                    ipSlaDevices = IpSlaDeviceUtils.getIpSlaDevices(services.getSdfConfigManager(),
                            services.getHierarchyMonitorModel());
                } else {
                    ipSlaDevices = IpSlaDeviceUtils.getIpSlaDevices(null, null);
                }

                // Computed when the button is pressed, so it reflects the other table's rows at
                // that moment.
                Set<DeviceId> unselectableDevices = getDeviceIdSetFromTable(unselectableDevicesTable);

                ClientPreferences preferences = services.getClientPreferences();
                // Both maps are keyed by the display name the preferences choose (system name or
                // host name), which is the text the dialog lists; devices with the same name share
                // one key.
                Map<String, Object> selectedDevices = new HashMap<>();

                TableModel tableModel = selectedDevicesTable.getModel();
                for (int i = 0; i < tableModel.getRowCount(); i++) {
                    DeviceId deviceId = (DeviceId) tableModel.getValueAt(i, 0);

                    String deviceName = preferences.getUseDeviceNamePreference() ? deviceId.getSystemName() : deviceId.getHostName();
                    selectedDevices.put(deviceName, deviceId);
                }

                Map<String, Object> availableDevices = new HashMap<>();
                UserDeviceAccess userDeviceAccess = services.getCurrentUserManager().getDeviceAccess();

                for (RouterMonitorModel rmm : ipSlaDevices) {
                    if (userDeviceAccess.hasConfigureAccess(rmm.getSerial())) {
                        // Devices already in this table are matched by name, so they appear only
                        // on the selected side of the dialog.
                        String deviceName = preferences.getUseDeviceNamePreference() ? rmm.getDeviceInfo().getSystemName() : rmm.getDeviceInfo().getHostName();

                        // Exclude device from available devices list if it has been already selected
                        if (!selectedDevices.containsKey(deviceName)) {
                            DeviceId deviceId = new DeviceId(rmm.getSerial(), deviceName);

                            // Only add devices which are not explicitly NOT selectable
                            if (!unselectableDevices.contains(deviceId)) {
                                availableDevices.put(deviceName, deviceId);
                            }
                        }
                    }
                }

                // The dialog's owner is the page's top-level window when that is a Window,
                // otherwise null.
                Container parent = getTopLevelAncestor();
                if (!(parent instanceof Window)) {
                    parent = null;
                }

                GenericSideBySideListSelectionDialog dialog = new GenericSideBySideListSelectionDialog(
                        (Window) parent, /* parent from topLevelAncestor */
                        selectionDialogTitle,
                        600,
                        selectionDialogInstructions,
                        "Available Devices",
                        availableDevices,
                        true,
                        JList.VERTICAL,
                        SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/arrow_left.png"),
                        "Remove Device(s)",
                        "Selected Devices",
                        selectedDevices,
                        true,
                        JList.VERTICAL,
                        SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/arrow_right.png"),
                        "Add Device(s)");

                try {
                    // If the selection was NOT canceled
                    if (dialog.isSelectionChanged()) {
                        selectedDevices = dialog.getRightListMap();

                        // Rows are ordered with the collator from Utils rather than by raw string
                        // order; names the collator ranks as equal collapse into one TreeMap
                        // entry.
                        Map<String, Object> sortedSelectedDevices = new TreeMap<>(new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return Utils.getPrimaryCollator().compare(o1, o2);
                            }
                        });
                        sortedSelectedDevices.putAll(selectedDevices);

                        DefaultTableModel newTableModel = new DefaultTableModel();
                        initDeviceTableModel(newTableModel);

                        int row = 0;

                        for (Map.Entry<String, Object> entry : sortedSelectedDevices.entrySet()) {
                            DeviceId deviceId = (DeviceId) entry.getValue();

                            // Each row gets a fresh combo model, so a device kept from before is
                            // reselected only through lastSelectedIps, not from its old row's
                            // selection.
                            Object[] rowValues = new Object[]{deviceId, getDeviceIpComboModel(deviceId.getDeviceSerial())};
                            newTableModel.addRow(rowValues);

                            row++;
                        }

                        // initColumnModel has to follow setModel here, because the new model
                        // replaces the table's columns.
                        selectedDevicesTable.setModel(newTableModel);

                        // Set cell editors and renderers
                        initColumnModel(selectedDevicesTable);
                    }
                } finally {
                    // Freeing allocated resources
                    dialog.dispose();
                    // Runs even if rebuilding the table throws, so the dialog is always disposed
                    // and the buttons match the table's current rows.
                    setupWizardButtons();
                }

                // Refreshes the hub choices after this table changes, so devices now in the spoke
                // table drop out of the hub combo; skipped when no hub-and-spoke panel has been
                // built.
                if (hubDeviceComboBox != null) {
                    hubDeviceComboBox.setModel(getDevicesComboModel());
                }
            }
        });

        toolbar.add(addRemoveSpokeDevicesButton);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setViewportView(selectedDevicesTable);

        JPanel mainPanel = new JPanel(new GridBagLayout());
        TitledBorder spokeBorder = BorderFactory.createTitledBorder(label);
        spokeBorder.setTitleFont(mainPanel.getFont().deriveFont(Font.BOLD));
        mainPanel.setBorder(spokeBorder);

        // The toolbar sits on row 0 at its natural size, and the scroll pane on row 1 takes all
        // extra space.
        GridBagConstraints toolbarConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 4, 0), 0, 0);
        mainPanel.add(toolbar, toolbarConstraints);

        GridBagConstraints scrollPaneConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(scrollPane, scrollPaneConstraints);

        return mainPanel;
    }

    /**
     * Handles button disable/enable.
     */
    @Override
    public void setupWizardButtons() {
        // Step position decides Back; step position and validity together decide Next and Finish.
        final boolean first = this.getSelectedStepIndex() == 0;
        final boolean last = this.getSelectedStepIndex() == this.getSteps().size() - 1;
        boolean settingsValid = areSettingsValid();

        fireButtonEvent(!first ? 3301 : 3302, "BACK");

        // Next needs valid settings and a step that is not the last, and Finish needs valid
        // settings on the last step.
        fireButtonEvent(!last && settingsValid ? 3301 : 3302, "NEXT");

        fireButtonEvent(last && settingsValid ? 3301 : 3302, "FINISH");

        // A final event with its own id names NEXT when the settings are valid and BACK otherwise.
        fireButtonEvent(3307, settingsValid ? "NEXT" : "BACK");
    }
}
