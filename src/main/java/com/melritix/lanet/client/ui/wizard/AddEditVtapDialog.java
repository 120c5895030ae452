/*
 * Shows a modal dialog for adding a virtual device, or editing an existing one. The user enters a
 * system name, an IP address, a description and a table that maps interface names to ifindexes,
 * with an optional IP address, subnet mask and description per interface. The public static
 * launchers check the device limit and, when adding, a duplicate address; they then build the
 * dialog, whose constructor fills the form through setCurrentSettingsInUi. Finish reads the table
 * into parallel lists, validates them in verifyInfoOkAndNotifyUser, and then either rewrites the
 * existing device's info and settings or adds a new device on the given node. The serial field
 * decides the mode: null means add, non-null means edit.
 */
package com.melritix.lanet.client.ui.wizard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.AddDeviceClientActions;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances come only from the static launchers at the bottom, because the constructor is private.
 */
public class AddEditVtapDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();
    private final JPanel contentPanel = new JPanel();

    /**
     * Owns the success message shown after adding, and is the reference point for the dialog's
     * placement in the launcher.
     */
    private Window parent;
    private final ClientServices services;

    private JFormattedTextField ipAddressTextField;
    private JTextField systemNameTextField;
    private JTextField systemDescriptionTextField;

    private JButton finishButton;

    /**
     * Null in add mode and non-null in edit mode. It also selects the branch Finish takes and
     * whether the IP field can be edited.
     */
    private final DeviceSerial serial;

    private JTable vmToIfindexTable;
    private VmToIfindexTableModel tableModel;
    /**
     * Number of empty rows pre-filled when adding. Rows left incomplete are skipped on Finish, so
     * they do no harm.
     */
    private static int NUM_BLANK_ROWS = 9;

    /**
     * Node used for duplicate-address lookups and as the target of addDevice. The edit path does
     * not use it for saving.
     */
    private final NodeId nodeId;

    /**
     * Create the dialog.
     *
     * @param services ClientServices
     * @param serial DeviceSerial (the vtap device to edit or null if adding
     * a vtap device)
     */
    private AddEditVtapDialog(Window parent, ClientServices services, DeviceSerial serial,
                              NodeId nodeId) {
        this.services = services;
        this.parent = parent;
        setIconImage(SDFIconsFactory.getImageIcon(null).getImage());

        this.serial = serial;
        this.nodeId = nodeId;

        boolean isEditing = serial != null;

        // Being modal, setVisible(true) in the launcher blocks until the dialog is disposed or
        // hidden.
        setModal(true);
        setResizable(true);

        String title = !isEditing ? "Add a Virtual Device" : "Edit Virtual Device";
        setTitle(title);

        // The position given here is replaced by setLocationRelativeTo in the launcher, which also
        // sets minimum and preferred sizes.
        setBounds(100, 100, 445, 416);
        getContentPane().setLayout(new BorderLayout(0, 0));
        contentPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        // Rows 1 to 4 hold the name, IP address, description and table; row 0 gets no component.
        contentPanel.setLayout(new MigLayout("", "[][grow]", "[][][][grow][grow][]"));
        {
            JLabel systemNameLabel = new JLabel("*System Name:");
            contentPanel.add(systemNameLabel, "cell 0 1,alignx trailing");
        }
        {
            systemNameTextField = new JTextField();
            systemNameTextField.setColumns(10);
            contentPanel.add(systemNameTextField, "cell 1 1,grow");
        }
        {
            JPanel tablePanel = new JPanel();
            tablePanel.setLayout(new MigLayout("", "[][grow]", "[grow][][]"));
            {
                tablePanel.setBorder(BorderFactory.createTitledBorder("*Map Interfaces to Ifindexes:"));
            }
            // The column order in this model, read through VmToIfindexTableModel.ColId ordinals,
            // is what executeFinishCommand uses to pull each cell.
            tableModel = new VmToIfindexTableModel();
            vmToIfindexTable = new JTable(tableModel);
            vmToIfindexTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

            JScrollPane scrollPane = new JScrollPane(vmToIfindexTable);
            tablePanel.add(scrollPane, "cell 0 0 2 1, grow");
            {
                JButton removeButton = new JButton("Remove");
                removeButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        executeRemoveRow();
                    }
                });

                tablePanel.add(removeButton, "cell 0 2");
            }
            {
                JButton addRowButton = new JButton("Add row");
                addRowButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        executeAddRow();
                    }
                });

                {
                    // The regex validator admits only digits and dots, and the document set just
                    // below is built with a limit of 25.
                    ipAddressTextField = new JFormattedTextField(Formatters.getStringFormatter(new RegexValidator("[0-9\\.]*")));
                    ipAddressTextField.setColumns(20);
                    ipAddressTextField.setDocument(new LimitDocument(25));

                    // Gives visual feedback only, turning the text red while it is not in IPv4
                    // form. Nothing is blocked here; the real check is repeated in
                    // verifyInfoOkAndNotifyUser on Finish.
                    ipAddressTextField.addPropertyChangeListener(new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            String destinationTextString = ipAddressTextField.getText();
                            Color textColor = stringIsIpv4Formatted(destinationTextString) ? AddEditVtapDialog.this.getForeground() : Color.red;
                            ipAddressTextField.setForeground(textColor);
                        }

                        private boolean stringIsIpv4Formatted(String s) {
                            return s != null && Ipv4Address.checkIsFormatted(s);
                        }
                    });

                    // An existing device's address cannot be changed here, which is why the
                    // duplicate-address check in verification runs only in add mode.
                    ipAddressTextField.setEditable(!isEditing);

                    JLabel ipAddressLabel = new JLabel("*IP Address:");
                    contentPanel.add(ipAddressLabel, "cell 0 2,alignx trailing");

                    contentPanel.add(ipAddressTextField, "cell 1 2");
                }
                {
                    JLabel descriptionLabel = new JLabel("Description:");
                    contentPanel.add(descriptionLabel, "cell 0 3,alignx trailing");

                    systemDescriptionTextField = new JTextField(50);

                    contentPanel.add(systemDescriptionTextField, "cell 1 3, grow");
                }

                tablePanel.add(addRowButton, "flowx,cell 1 2");
            }

            // Spans both columns of row 4 so the table panel uses the full width.
            contentPanel.add(tablePanel, "flowx,cell 0 4 2 1, grow");
            {
                JLabel ifidxToVmNoteLabel = new JLabel("    Note - Interfaces and ifindexes must be unique.");
                tablePanel.add(ifidxToVmNoteLabel, "cell 1 2 2 1");
            }
        }
        {
            JPanel buttonPane = new JPanel(new MigLayout());
            buttonPane.setBorder(null);
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            // The push gap places Finish and Cancel in the two rightmost cells, 4 and 5.
            buttonPane.setLayout(new MigLayout("", "[65px][67px][65px][53px]push[][]", "[grow]"));
            {
                JButton cancelButton = new JButton("Cancel");
                cancelButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        executeCancel();
                    }
                });

                finishButton = new JButton("Finish");
                finishButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        executeFinishCommand();
                    }
                });

                buttonPane.add(finishButton, "cell 4 0,alignx right,aligny center");
                // Pressing Enter anywhere in the dialog triggers Finish, and so runs full
                // validation.
                getRootPane().setDefaultButton(finishButton);
                buttonPane.add(cancelButton, "cell 5 0,alignx right,aligny center");
            }
        }
        // Must run after every field and the table model exist, because it writes into all of
        // them.
        setCurrentSettingsInUi(this.serial);
    }

    /**
     * Called by the launcher only in add mode, after construction. A null address leaves the field
     * as it is.
     */
    private void setInitialIpAddressField(Ipv4Address address) {
        if (address == null)
            return;
        if (ipAddressTextField != null) {
            ipAddressTextField.setText(address.getDisplayName());
        }
    }

    /**
     * Builds the interface rows for an existing device, keyed by interface name. A device already
     * stored as virtual returns its saved manual map directly. Otherwise rows come from the live
     * hierarchy monitor model or, if that has none, from historical interface info. Both lookups
     * use the serial field, not the settings argument. With HashMap.put, a repeated interface name
     * keeps only the last entry.
     */
    private Map<String, IfNodeForVirtualDeviceDto> getIfDtoMap(DeviceSettings settings) {
        Map<String, IfNodeForVirtualDeviceDto> ifDtoMap = new HashMap<String, IfNodeForVirtualDeviceDto>();

        if (!settings.isVirtualDevice()) {
            IfNodeForVirtualDeviceDto ifdto;
            // Not a virtual device yet: import its interface info.
            List<InterfaceMonitorModel> interfacesForRouter = services.getHierarchyMonitorModel().getInterfacesForRouter(serial);
            // An empty live interface list is the switch to the historical source below.
            if (interfacesForRouter.isEmpty() == false) {
                // Get device info from hierarchy monitor model.
                for (InterfaceMonitorModel imm : interfacesForRouter) {
                    String ifName = imm.getName();
                    String abbreviatedName = ifName;

                    String temp = imm.getIfIndexString();
                    // Parses the ifindex text, for example "12" becomes 12. Text that is not a
                    // decimal integer throws NumberFormatException and aborts filling the form.
                    Integer ifIndex = new Integer(temp);
                    String ipAddress = imm.getIpAddressString();
                    String subnetMask = imm.getSubnetMaskString();
                    String description = imm.getDescription();

                    ifdto = new IfNodeForVirtualDeviceDto(ifName, abbreviatedName, ifIndex, ipAddress, subnetMask, description);

                    ifDtoMap.put(ifName, ifdto);
                }
            } else {
                // Get device info from historical data.
                HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
                InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getSelectedInterfaceInfoMap(serial);

                for (Map.Entry<Integer, ? extends InterfaceInfo> entry : interfaceInfoMap.entrySet()) {
                    InterfaceInfo ifInfo = entry.getValue();

                    String ifName = ifInfo.getInterfaceName();
                    // No separate short name exists in either source, so the full name is used for
                    // both.
                    String abbreviatedName = ifName;

                    Integer ifIndex = entry.getKey();

                    String ipAddress = ifInfo.getIpAddressString();
                    String subnetMask = ifInfo.getSubnetMaskString();
                    // The historical path stores an empty description, unlike the live path.
                    String description = "";

                    ifdto = new IfNodeForVirtualDeviceDto(ifName, abbreviatedName, ifIndex, ipAddress, subnetMask, description);

                    ifDtoMap.put(ifName, ifdto);
                }
            }
        } else {
            return settings.getManualIfNodeDtoMap();
        }

        return ifDtoMap;
    }

    /**
     * Add mode, with a null serial, only appends NUM_BLANK_ROWS empty rows. Edit mode loads the
     * device's settings and info from the config manager. If either is missing, the error is
     * logged and the form stays empty with no table rows, so Finish would report missing
     * interfaces.
     */
    private void setCurrentSettingsInUi(DeviceSerial serial) {
        ValidationUtils.checkNull(tableModel);
        ValidationUtils.checkNull(services);

        if (serial == null) {
            for (int i = 0; i < NUM_BLANK_ROWS; i++) {
                tableModel.addEmptyVmToIfindexMapping();
            }
            return;
        }

        DeviceSettings currentSettings = services.getSdfConfigManager().getDeviceSettings(serial);
        DeviceInfo currentInfo = services.getSdfConfigManager().getDeviceInfo(serial);

        if (currentSettings == null) {
            LOGGER.error(String.format("Could not find device settings for serial [%s]", serial.toString()));
            return;
        }
        if (currentInfo == null) {
            LOGGER.error(String.format("Could not find device info for serial [%s]", serial.toString()));
            return;
        }

        systemNameTextField.setText(currentInfo.getSystemName());
        systemDescriptionTextField.setText(currentInfo.getSystemDescription());
        // In edit mode this field is read-only, so the address shown here is the one saved back on
        // Finish.
        ipAddressTextField.setText(currentInfo.getAddress().getDisplayName());

        Map<String, IfNodeForVirtualDeviceDto> ifDtoMap = getIfDtoMap(currentSettings);
        // The rows come from HashMap values, so their order in the table follows no particular
        // sequence.
        tableModel.addInterfaceToIfindexMappings(ifDtoMap.values());
    }

    /**
     * Stops any cell edit in progress so the typed value reaches the model before rows are read,
     * added or removed. Without it, the last typed cell would be lost. If the editor rejects its
     * value, stopCellEditing returns false and editing continues.
     */
    private void commitTableEditing() {
        if (vmToIfindexTable.getCellEditor() != null) vmToIfindexTable.getCellEditor().stopCellEditing();
    }

    /**
     * Closes without saving anything.
     */
    private void executeCancel() {
        LOGGER.debug("User cancelled dialog...");
        this.setVisible(false);
        this.dispose();
    }


    private void executeRemoveRow() {
        LOGGER.debug("remove row");

        commitTableEditing();

        // The user must confirm before the highlighted rows are removed.
        int result = JOptionPane.showConfirmDialog(this,
                "Removed highlighted rows?", "Remove Rows", JOptionPane.YES_NO_OPTION);
        // 0 is JOptionPane.YES_OPTION; choosing No or closing the prompt leaves the rows
        // untouched.
        if (0 == result) {
            // No row sorter is set on the table, so view indices equal model indices here.
            int[] selectedRows = vmToIfindexTable.getSelectedRows();
            tableModel.removeRows(selectedRows);
        }
    }

    private void executeAddRow() {
        LOGGER.debug("add row");

        commitTableEditing();

        tableModel.addEmptyVmToIfindexMapping();
    }

    /**
     * Adds or edits Vtap depends on serial number is NULL or specified
     */
    private void executeFinishCommand() {
        LOGGER.info("Attempting to add/edit a vTap device...");
        commitTableEditing();

        // The address text is not trimmed, unlike the name and description, so surrounding spaces
        // reach the format check as they are.
        String virtualDeviceIpAddressString = ipAddressTextField.getText();
        String vtapSystemName = systemNameTextField.getText().trim();
        String vtapDescription = systemDescriptionTextField.getText().trim();

        List<Integer> ifidxList = new ArrayList<>();
        List<String> interfaceNameList = new ArrayList<>();
        List<String> abbrInterfaceNameList = new ArrayList<>();
        List<String> interfaceIpAddrList = new ArrayList<>();
        List<String> interfaceSubnetList = new ArrayList<>();
        List<String> interfaceDescriptionList = new ArrayList<>();

        // Builds six parallel lists. Each accepted row adds exactly one entry to each list, so
        // index i across all six lists describes the same interface.
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            String interfaceName = (String) tableModel.getValueAt(row, VmToIfindexTableModel.ColId.IF_NAME.ordinal());
            // The ifindex column must yield Integer values, or this cast throws.
            Integer ifindex = (Integer) tableModel.getValueAt(row, VmToIfindexTableModel.ColId.IF_IDX.ordinal());

            //Interface name and index must be present.
            if (interfaceName == null || interfaceName.isEmpty() || ifindex == null) {
                continue;
            }

            // Trimming comes after the emptiness test, so a name of only spaces passes it, becomes
            // "" here, and is then reported as a blank interface by verification.
            interfaceName = (interfaceName == null) ? "" : interfaceName.trim();

            interfaceNameList.add(interfaceName);
            ifidxList.add(ifindex);
            // The abbreviated name is the same trimmed name.
            abbrInterfaceNameList.add(interfaceName);

            String description = (String) tableModel.getValueAt(row, VmToIfindexTableModel.ColId.IF_DESCR.ordinal());
            description = (description == null) ? "" : description;
            interfaceDescriptionList.add(description.trim());

            String ipAddrString = (String) tableModel.getValueAt(row, VmToIfindexTableModel.ColId.IF_IP_ADDR.ordinal());
            // An interface IP not in IPv4 form is replaced by "", meaning no address for that row,
            // rather than being reported.
            ipAddrString = (ipAddrString == null || !Ipv4Address.checkIsFormatted(ipAddrString)) ? "" : ipAddrString;
            interfaceIpAddrList.add(ipAddrString);

            String subnetString = (String) tableModel.getValueAt(row, VmToIfindexTableModel.ColId.IF_SUBNET.ordinal());

            // A dotted value that isValidSubnetMask rejects becomes "". Text that is not in dotted
            // form is kept as typed, so subnetMasksFormatIsOk rejects it later; for example "abc"
            // stays and then fails verification.
            if (Ipv4Address.checkIsFormatted(subnetString)) {
                Ipv4Address subnetMask = new Ipv4Address(subnetString);
                subnetString = (subnetString == null || !Ipv4SubnetAddress.isValidSubnetMask(subnetMask)) ? "" : subnetString;
            }
            interfaceSubnetList.add(subnetString);
        }

        // Nothing is saved unless every check passes. Each failing check has already shown its own
        // message.
        if (verifyInfoOkAndNotifyUser(vtapSystemName, virtualDeviceIpAddressString, interfaceNameList,
                ifidxList, interfaceDescriptionList, interfaceIpAddrList, interfaceSubnetList)) {
            // This string has passed Ipv4Address.checkIsFormatted in verification.
            Ipv4Address virtualDeviceIpAddress = new Ipv4Address(virtualDeviceIpAddressString);

            // The edit path closes the dialog without a confirmation message. An exception from
            // editVtapDevice propagates out and leaves the dialog open.
            if (serial != null) {
                //Edit an existing device.
                editVtapDevice(serial, virtualDeviceIpAddress, vtapSystemName, vtapDescription, ifidxList,
                        interfaceNameList, abbrInterfaceNameList, interfaceDescriptionList, interfaceIpAddrList, interfaceSubnetList);

                dispose();
            } else {
                //Add a new device.
                if (!addVtapDevice(nodeId, virtualDeviceIpAddress, vtapSystemName, vtapDescription, ifidxList,
                        interfaceNameList, abbrInterfaceNameList, interfaceDescriptionList, interfaceIpAddrList, interfaceSubnetList)) {
                    JOptionPane.showMessageDialog(this,
                            String.format("Sorry, could not create a virtual device with the entered information.\n" +
                                    "Please verify your settings and try again."), "Error Creating Virtual Device",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The parent owns this message because the dialog is disposed right after.
                JOptionPane.showMessageDialog(parent,
                        "Virtual device has been successfully added", "Virtual Device Added", JOptionPane.INFORMATION_MESSAGE);
                dispose();
            }
        }
    }

    /**
     * Replaces the stored info and settings of the existing device. Lookups and writes use the
     * serial field, while the deviceSerial parameter goes only into DeviceInfo; the caller passes
     * the same value for both. Only the poll interval is carried over from the old settings;
     * everything else is rebuilt from the form. The method returns true when it completes, and any
     * exception is logged and rethrown.
     */
    private boolean editVtapDevice(DeviceSerial deviceSerial, Ipv4Address virtualDeviceIpAddress,
                                   String virtualDeviceSystemName, String virtualDeviceDescription, List<Integer> ifindexList,
                                   List<String> interfaceNameList, List<String> interfaceAbbrNameList,
                                   List<String> interfaceDescriptionList,
                                   List<String> ipAddrList, List<String> subnetMaskList) {

        ValidationUtils.checkNull(serial);

        boolean deviceAddedSuccessfully = false;
        try {
            DeviceSettings oldDeviceSettings = services.getSdfConfigManager().getDeviceSettings(serial);
            DeviceSettings deviceSettings = buildVtapDeviceSettings(ifindexList, interfaceNameList,
                    interfaceAbbrNameList, interfaceDescriptionList, ipAddrList, subnetMaskList);
            // The DeviceSettings setters return the settings to use, so each result is reassigned.
            // A missing old settings object would throw here and go to the catch.
            deviceSettings = deviceSettings.setPollInterval(oldDeviceSettings.getPollInterval());

            DeviceInfo deviceInfo = buildVtapDeviceInfo(deviceSerial, virtualDeviceIpAddress, virtualDeviceSystemName, virtualDeviceDescription);

            // Info is written before settings, and the device is refreshed only after both writes
            // succeed.
            services.getSdfConfigManager().setDeviceInfo(serial, deviceInfo);
            services.getSdfConfigManager().setDeviceSettings(serial, deviceSettings);
            services.getClientActions().handleRefreshDevice(serial);

            deviceAddedSuccessfully = true;
        } catch (Exception e) {
            LOGGER.error("Unable to edit virtual device with serial: " + serial.toString(), e);
            // Rethrowing a caught Exception compiles here without a throws clause, because the try
            // block can raise only unchecked exceptions.
            throw e;
        }
        return deviceAddedSuccessfully;
    }

    /**
     * Builds the new device's settings and info, then requires a non-null node that is in STARTED
     * state. The address is checked again just before adding; if it is already taken, false is
     * returned without a message from this method. Otherwise the result of addDevice is returned.
     */
    private boolean addVtapDevice(NodeId nodeId, Ipv4Address virtualDeviceIpAddress, String virtualDeviceSystemName,
                                  String virtualDeviceDescription,
                                  List<Integer> ifindexList, List<String> interfaceNameList,
                                  List<String> interfaceAbbrNameList, List<String> interfaceDescriptionList,
                                  List<String> ipAddrList, List<String> subnetMaskList) {

        boolean deviceAddedSuccessfully = false;
        DeviceSettings deviceSettings = buildVtapDeviceSettings(ifindexList, interfaceNameList,
                interfaceAbbrNameList, interfaceDescriptionList, ipAddrList, subnetMaskList);
        DeviceInfo deviceInfo = buildVtapDeviceInfo(null, virtualDeviceIpAddress, virtualDeviceSystemName, virtualDeviceDescription);

        if (deviceSettings != null && deviceInfo != null) {

            if (nodeId == null) {
                LOGGER.error("NodeId for virtual device is null. Could not add device.");
                return false;
            }
            final NodeInfo nodeInfo = services.getNodeManager().getNodeInfo(nodeId);
            final NodeState state = nodeInfo != null ? nodeInfo.getState() : null;
            if (nodeInfo == null || !NodeState.STARTED.equals(state)) {
                /* Show a warning message on Event Dispatch Thread */
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        final String title = "Selected Node Unavailable";
                        // Distinguishes a node that exists but is not started, whose name and
                        // state are shown, from one that no longer exists.
                        final String msg = (nodeInfo != null) ? String.format("The node '%s' is unavailable.\nState: %s", nodeInfo.getName(), state) : "The selected node does not exist anymore.";
                        JOptionPane.showMessageDialog(AddEditVtapDialog.this, msg, title, JOptionPane.WARNING_MESSAGE);
                    }
                });
                return false;
            }

            LOGGER.debug("Creating vtap device with the following device info: {}", deviceInfo);
            LOGGER.debug("Creating vtap device with the following device settings: {}", deviceSettings);

            // No device may already use this address on the node.
            if (services.getSdfConfigManager().getDeviceSerialForAddress(nodeId, virtualDeviceIpAddress) == null) {
                deviceAddedSuccessfully = services.getSdfConfigManager().addDevice(nodeId, deviceInfo, deviceSettings, null, UnspecifiedSnmpConnectionSettingsSpec.getInstance());
            }
        } else {
            LOGGER.error("Virtual device settings or info is null. Could not add device.");
            deviceAddedSuccessfully = false;
        }
        return deviceAddedSuccessfully;
    }

    /**
     * Turns the parallel lists into one DTO per interface, keyed by name, and marks every entered
     * interface as selected. Every list must be at least as long as ifindexList, or get(i) throws.
     * Example: rows (eth0, 1) and (eth1, 2) give a map eth0 to ifIndex 1 and eth1 to ifIndex 2,
     * with selected names {eth0, eth1}. Verification rejects duplicate names before this point, so
     * no entry overwrites another.
     */
    private DeviceSettings buildVtapDeviceSettings(List<Integer> ifindexList,
                                                   List<String> interfaceNameList,
                                                   List<String> abbrInterfaceNameList,
                                                   List<String> interfaceDescrList,
                                                   List<String> interfaceIpAddrList,
                                                   List<String> interfaceSubnetList) {

        Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = new HashMap<String, IfNodeForVirtualDeviceDto>();
        for (int i = 0; i < ifindexList.size(); i++) {
            IfNodeForVirtualDeviceDto ifDto;

            Integer ifIndex = ifindexList.get(i);
            String name = interfaceNameList.get(i);
            String abbreviatedName = abbrInterfaceNameList.get(i);
            String description = interfaceDescrList.get(i);
            String ipAddress = interfaceIpAddrList.get(i);
            String subnetMask = interfaceSubnetList.get(i);

            ifDto = new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);

            manualIfNodeDtoMap.put(name, ifDto);
        }

        DeviceSettings settings = new DeviceSettings();
        settings = settings.setSelectedInterfaceNames(new HashSet<String>(interfaceNameList));
        // These flags mark the device as virtual, not a live sensor, with both polling and netflow
        // polling enabled.
        settings = settings.setIsVirtualDevice(true);
        settings = settings.setIsLiveSensorDevice(false);
        settings = settings.setEnablePoll(true);
        settings = settings.setEnableNetflowPoll(true);
        settings = settings.setManualIfNodeDtoMap(manualIfNodeDtoMap);

        return settings;
    }

    /**
     * Edit mode keeps the given serial. Add mode builds the serial from the system name, so the
     * name entered decides the new device's serial. The capabilities are fixed: only netflow
     * collection is enabled. The vendor is the non-SNMP one, there is no OS or client IP, the
     * location is empty, IP SLA is unsupported and the FNF config type is standard.
     */
    private DeviceInfo buildVtapDeviceInfo(DeviceSerial deviceSerial, Ipv4Address vtapIpAddress, String vtapSystemName,
                                           String vtapDescription) {
        DeviceSerial vtapSerial;
        if (deviceSerial != null) {
            vtapSerial = deviceSerial;
        } else {
            vtapSerial = new DeviceSerial(vtapSystemName);
        }

        final Ipv4Address address = vtapIpAddress;
        final String systemName = vtapSystemName;
        final String systemLocation = "";
        final String systemDescription = vtapDescription;
        final IpSlaCommandType ipSlaType = IpSlaCommandType.UNSUPPORTED;
        final boolean nbarCapable = false;
        final boolean netflowCollectorCapable = true; //VTAP Devices can collect netflow.
        final boolean mediatraceCapable = false;
        final Ipv4Address clientIp = null;
        final boolean extendedTraceRouteCapable = false;
        final OS osVersion = null;
        final VendorProduct vendorProduct = VendorProduct.NON_SNMP_VENDOR;
        final boolean hqfSupportDetected = false;
        final boolean nbar2Capable = false;
        final boolean flexibleNetflowCapable = false;
        final boolean perfmonCapable = false;
        final boolean avcCapable = false;
        final boolean isUnifiedPerfmonCapable = false;
        final FnfConfigType fnfConfigType = FnfConfigType.STANDARD;
        // The DeviceInfo constructor takes positional arguments, and the local names label each
        // slot. Reordering them would silently change which flag lands where.
        final DeviceInfo info = new DeviceInfo(vtapSerial, address, clientIp, systemName, systemLocation,
                systemDescription, osVersion, vendorProduct, nbarCapable, netflowCollectorCapable, mediatraceCapable,
                extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable, flexibleNetflowCapable,
                perfmonCapable, avcCapable, isUnifiedPerfmonCapable, fnfConfigType);

        return info;
    }

    /**
     * Verify information was entered correctly by the user.  In order for the virtual device information
     * to be saved, the following must be true:
     * <p>
     * ifindex list size == interface name list size
     * no duplicate interface names
     * no duplicate ifindexes
     * no missing interfaces/ifindexes
     * e.g. (ifindex 1 - eth1) and (ifindex 2 - blank) would fail since
     * need to associate each ifindex with an interface name.
     * length of ipAddress == length of subnetMasks
     * ipAddress and subnetMasks are valid ip addresses/subnet masks, respectively
     * <p>
     * If a violation is found, a pop up appears notifying the user of the invalid
     * item(s), and that it needs to be corrected.
     */
    private boolean verifyInfoOkAndNotifyUser(String systemName, String virtualIpAddress, List<String> interfaceNameList,
                                              List<Integer> ifindexList, List<String> descriptionList,
                                              List<String> interfaceIpAddressList, List<String> interfaceSubnetMaskList) {
        LOGGER.debug("System Name: {}", systemName);
        LOGGER.debug("ifindexList: {}", ifindexList);
        LOGGER.debug("interfaceNameList: {}", interfaceNameList);
        LOGGER.debug("descriptionList: {}", descriptionList);
        LOGGER.debug("interfaceIpAddressList: {}", interfaceIpAddressList);
        LOGGER.debug("interfaceSubnetMaskList: {}", interfaceSubnetMaskList);

        // Checks run in groups. Within a group, every failing check shows its own message; the
        // method then returns at the group boundary. For example, duplicate ifindexes and
        // duplicate names are both reported together, but subnets are not examined until those are
        // fixed.
        boolean isOk = true;

        //Verify system name entered.
        if (systemName == null || systemName.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, please add a System Name for your virtual device."),
                    "System Name Missing", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        //Check that the virtual device's IP address is properly formatted.
        if (virtualIpAddress == null || virtualIpAddress.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    String.format("Please enter an IP address for your virtual device.", virtualIpAddress),
                    "Missing IP Address for Virtual Device", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        } else if (!Ipv4Address.checkIsFormatted(virtualIpAddress)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry,\"%s\" is not a valid IP address.\nPlease enter a valid IP address for your virtual device.",
                            virtualIpAddress),
                    "Invalid Virtual Device IP Address", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        } else if (serial == null) {
            Ipv4Address tempVirtualIpAddress = new Ipv4Address(virtualIpAddress);
            if (services.getSdfConfigManager().getDeviceSerialForAddress(nodeId, tempVirtualIpAddress) != null) {
                JOptionPane.showMessageDialog(this,
                        String.format("Sorry, a device with the IP address %s already exists.", tempVirtualIpAddress.getDisplayName()),
                        "Device at IP address already exists", JOptionPane.ERROR_MESSAGE);
                isOk = false;
            }
        }

        //Stop here if IP is not formatted correctly.
        if (!isOk) return isOk;

        // Because Finish drops incomplete rows, both lists are empty when no row has both a name
        // and an ifindex.
        if (ifindexList.isEmpty() && interfaceNameList.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, you must specify at least one interface and corresponding ifindex..."),
                    "Missing Ifindex and Interface", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        //Verify entered ifindexes and interface names.
        if (!isOk) return isOk;

        if (!listValuesAreNotBlank(ifindexList)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, please fill in the missing ifindex field(s) and try again."),
                    "Ifindex Column Contains Blank Fields", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        // This catches names that were only spaces before trimming.
        if (!listValuesAreNotBlank(interfaceNameList)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, please fill in the missing interface field(s) and try again."),
                    "Interface Column Contains Blank Fields", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        //need to fill out the columns before anything else can be verified.
        if (!isOk) return isOk;

        // Requires both lists to be non-empty and the same size.
        if (!vmInfoListSizesAreOk(ifindexList, interfaceNameList)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, the ifindex and interface lists are not the same size..."),
                    "Ifindex and Interface Lists Not Same Size", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        // Uniqueness uses equals, so ifindexes compare by value.
        if (!listValuesAreUnique(ifindexList)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, please remove any duplicate ifindexes and try again."),
                    "Duplicate Ifindexes Found", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        if (!listValuesAreUnique(interfaceNameList)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, please remove any duplicate interfaces and try again."),
                    "Duplicate Interfaces Found", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        //verify ifindex list size and interface list size are matched up.
        if (!isOk) return isOk;

        //verify ip addresses and subnets are properly formatted and there is an ip/subnet pair for each entry.
        if (!ipAddressesFormatIsOk(interfaceIpAddressList)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, invalid interface IP address(es) were found. " +
                            "Please make sure IP addresses are valid and try again."),
                    "Invalid Interface IP Addresses Found", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        if (!subnetMasksFormatIsOk(interfaceSubnetMaskList)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, invalid subnet mask(s) were found. " +
                            "Please make sure that the entered subnets are valid and try again."),
                    "Invalid Interface Subnets Found", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        // The subnet pairing check below builds Ipv4Address objects from the masks, so it must run
        // only after subnetMasksFormatIsOk has passed.
        if (!isOk) return isOk;

        if (!ipAddressesHaveCorrespondingSubnets(interfaceIpAddressList, interfaceSubnetMaskList)) {
            JOptionPane.showMessageDialog(this,
                    String.format("Sorry, you must have a corresponding interface subnet for each IP address."),
                    "Subnet Missing for Corresponding IP Address", JOptionPane.ERROR_MESSAGE);
            isOk = false;
        }

        return isOk;
    }

    /**
     * Pairs lists by index. Two empty lists pass and lists of different sizes fail. A row without
     * an IP needs no mask, and a row with an IP needs a non-empty mask that isValidSubnetMask
     * accepts.
     */
    private boolean ipAddressesHaveCorrespondingSubnets(List<String> ipAddressList, List<String> subnetMasksList) {
        if (ipAddressList.isEmpty() && subnetMasksList.isEmpty()) {
            return true;
        } else if (ipAddressList.size() != subnetMasksList.size()) {
            return false;
        }

        boolean isOk = true;
        for (int i = 0; i < ipAddressList.size(); i++) {
            String ipAddr = ipAddressList.get(i);
            if (ipAddr == null || ipAddr.isEmpty()) {
                continue; //No IP address, so no subnet is required.
            }

            String subnetMask = subnetMasksList.get(i);
            if (subnetMask == null || subnetMask.isEmpty()) {
                isOk = false;
            } else {
                // Parses the mask without its own format check, relying on the earlier
                // subnetMasksFormatIsOk step in verification.
                if (!Ipv4SubnetAddress.isValidSubnetMask(new Ipv4Address(subnetMask))) {
                    isOk = false;
                }
            }
        }
        return isOk;
    }

    /**
     * A null list fails. Empty and null entries are skipped, and the scan stops at the first entry
     * not in IPv4 form.
     */
    private boolean ipAddressesFormatIsOk(List<String> ipAddressList) {
        if (ipAddressList == null) {
            return false;
        }

        boolean isOk = true;
        for (String ipAddr : ipAddressList) {
            if (ipAddr != null && !ipAddr.isEmpty()) {
                if (!Ipv4Address.checkIsFormatted(ipAddr)) {
                    isOk = false;
                    break;
                }
            }
        }

        return isOk;
    }

    /**
     * Two passes: every non-empty entry must first be in IPv4 form, which the Ipv4Address
     * constructor below needs. Then each one must be accepted by isValidSubnetMask. A null list
     * fails.
     */
    private boolean subnetMasksFormatIsOk(List<String> subnetMasksList) {
        if (subnetMasksList == null) {
            return false;
        } else if (!ipAddressesFormatIsOk(subnetMasksList)) {
            return false;
        }

        boolean isOk = true;
        for (String subnet : subnetMasksList) {

            if (subnet != null && !subnet.isEmpty()) {
                if (!Ipv4SubnetAddress.isValidSubnetMask(new Ipv4Address(subnet))) {
                    isOk = false;
                    break;
                }
            }
        }

        return isOk;
    }

    /**
     * Fails when either list is null or empty, or when their sizes differ. Each violation is
     * logged separately.
     */
    private boolean vmInfoListSizesAreOk(List<Integer> ifindexList, List<String> interfaceNameList) {
        if (ifindexList == null || interfaceNameList == null) {
            return false;
        }

        boolean isOk = true;

        if (ifindexList.size() <= 0) {
            LOGGER.error(String.format("ifidxList <= 0 [%d].", ifindexList.size()));
            isOk = false;
        }
        if (interfaceNameList.size() <= 0) {
            LOGGER.error(String.format("vmNameList <= 0 [%d].", interfaceNameList.size()));
            isOk = false;
        }
        if (ifindexList.size() != interfaceNameList.size()) {
            LOGGER.error(String.format("ifidxList != vmNameList ([%d]!=[%d].",
                    ifindexList.size(), interfaceNameList.size()));
            isOk = false;
        }

        return isOk;
    }

    /**
     * An empty or null list counts as blank and returns false. So do null elements and empty
     * strings. Only isEmpty is tested, so a string of spaces passes.
     */
    private <E> boolean listValuesAreNotBlank(List<E> checkList) {

        if (checkList == null || checkList.isEmpty()) {
            return false;
        }

        boolean isOk = true;
        for (E check : checkList) {
            if (check == null) {
                isOk = false;
            } else {
                if (check instanceof String) {
                    if (((String) check).isEmpty()) {
                        isOk = false;
                    }
                }
            }
        }
        return isOk;
    }

    /**
     * Counts, for each value, its matches in the whole list including itself, and requires exactly
     * one. For [3, 5, 3], each 3 finds two matches and is logged, once per occurrence. The cost
     * grows with the square of the size. A null element would throw at value.equals; the lists
     * passed from executeFinishCommand contain no nulls.
     */
    private <E> boolean listValuesAreUnique(List<E> valueList) {
        if (valueList == null) {
            return false;
        }

        boolean isOk = true;
        // This is the same list, not a copy; nothing is modified while iterating.
        List<E> compreValueList = valueList;
        for (E value : valueList) {
            int found = 0;
            for (E compareValue : compreValueList) {
                if (value.equals(compareValue)) {
                    found++;
                }
            }

            if (found != 1) {
                LOGGER.error(String.format("Duplicate values found [%s]...", value.toString()));
                isOk = false;
            }
        }

        return isOk;
    }

    /**
     * Goes straight to the private launcher with no duplicate-address check, because the device
     * already exists. It is still subject to the device-limit check there.
     */
    public static void showEditVtapDialog(Window parent, ClientServices services, DeviceSerial serial, NodeId nodeId) {
        ValidationUtils.checkNull(services);
        showAddVtapDialog(parent, services, serial, null, nodeId);
    }

    /**
     * Rejects an address already in use on the node before the dialog is built. A null address
     * skips the check and opens an empty form.
     */
    public static void showAddVtapDialog(Window parent, ClientServices services, Ipv4Address initialIpToShow, NodeId nodeId) {
        ValidationUtils.checkNull(services);
        if (initialIpToShow != null) {
            if (services.getSdfConfigManager().getDeviceSerialForAddress(nodeId, initialIpToShow) != null) {
                JOptionPane.showMessageDialog(parent,
                        String.format("Sorry, a device with the IP address %s already exists.", initialIpToShow.getDisplayName()),
                        "Device at IP address already exists", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        showAddVtapDialog(parent, services, null, initialIpToShow, nodeId);
    }

    private static void showAddVtapDialog(Window parent, ClientServices services, DeviceSerial serial,
                                          Ipv4Address initialIpToShow, NodeId nodeId) {

        // Both adding and editing stop here once the device limit is reached.
        if (AddDeviceClientActions.reachedMaxDeviceRestriction(parent, services)){
            return;
        }

        AddEditVtapDialog dialog = new AddEditVtapDialog(parent, services, serial, nodeId);

        // The initial address is applied only in add mode; in edit mode the field already holds
        // the stored address.
        if (serial == null && initialIpToShow != null) {
            dialog.setInitialIpAddressField(initialIpToShow);
        }

        dialog.setMinimumSize(new Dimension(475, 300));
        dialog.setPreferredSize(new Dimension(475, 410));
        dialog.setLocationRelativeTo(parent);
        // Closing the window disposes the dialog, as Cancel does, and saves nothing.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Blocks here until the dialog closes, because it is modal.
        dialog.setVisible(true);
    }
}
