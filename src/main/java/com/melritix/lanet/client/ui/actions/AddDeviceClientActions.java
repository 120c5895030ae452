/*
 * Handles the client's device actions: adding, managing, discovering, editing, importing from CSV
 * and exporting devices. Most public handlers first check two capabilities, then acquire
 * capability access and release it in a finally block, and only then open a wizard or dialog. CSV
 * import reads rows from top to bottom. The most recent Group row and the most recent accepted
 * device row set the context for the rows that follow, and the collected maps become one
 * ExtendedDiscoveryModel. Export builds the same model shape from the live config, group, tag and
 * monitor services. Edit handlers load connection settings inside progress windows before they
 * show a wizard.
 */
package com.melritix.lanet.client.ui.actions;

import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.CsvReader;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.client.ui.devicemanager.DeviceManagerDialog;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.status.MainStatusBarProxy;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardBuilder;
import com.melritix.lanet.client.ui.wizard.AddEditVtapDialog;
import com.melritix.lanet.client.ui.wizard.DeviceDiscoveryWizardBuilder;
import com.melritix.lanet.client.ui.wizard.dialog.DeviceCliSettingsDialog;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryResultsDialog;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModelEditMode;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryObjectModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.snmp.DefaultSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.ExplicitSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.DeviceType;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.server.model.DevicesCsvImportUtils;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Relies on inherited fields such as services, sdfConfigManager, connectionSettingsManager,
 * currentUserConnectionSettingsManager, remotePropertiesService and wizardUtils. Methods that take
 * a services parameter use that parameter instead of the field.
 */
public class AddDeviceClientActions extends AbstractClientActions {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Fixed explicit v2 SNMP spec that getTranslatedSnmpConnectionSettingsSpec returns as-is for
     * unspecified and credentials-store specs. It is also the template passed in when a profile's
     * effective settings are converted back into a spec.
     */
    private static final SnmpConnectionSettingsSpec EMPTY_EXPLICIT_SNMP_CONNECTION_SETTINGS_SPEC = new ExplicitSnmpConnectionSettingsSpec(new Snmp2ConnectionSettings(161, ""));

    /**
     * Add a new device through the Cisco add wizard.
     */
    public void handleAddNewDevice(Window parent, ClientServices services) {
        // The plain capability check runs before any access is taken, so a false result leaves
        // nothing to release.
        if (!requireCapabilities(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE)) {
            return;
        }

        // Access comes back as a set. The finally block releases whatever it holds, including when
        // only one of the two capabilities was granted and the method returns early.
        Set<Capability> access = requireCapabilityAccessWithErrorDialog(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE);
        try {
            if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE) || !access.contains(Capability.DISCOVER_DEVICE)) {
                return;
            }
            // check that the current devices do not exceed the license restriction
            if (reachedMaxDeviceRestriction(parent, services)) {
                return;
            }
            // A fresh ADD_CONFIGURE model is passed to the wizard, and nothing is read from it
            // after the wizard call returns.
            DiscoveryModel discoveryModel = new DiscoveryModel(DiscoveryModelEditMode.ADD_CONFIGURE);
            AddDeviceWizardBuilder.showCiscoAddWizard(discoveryModel, parent, services);
        } finally {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Manage devices through the device manager dialog.
     */
    public void handleManageDevices(Window parent) {
        if (!requireCapabilities(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE)) {
            return;
        }

        // Same capability gate as the add action. The dialog gets the inherited services field
        // because this method has no services parameter.
        Set<Capability> access = requireCapabilityAccessWithErrorDialog(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE);
        try {
            if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE) || !access.contains(Capability.DISCOVER_DEVICE)) {
                return;
            }

            DeviceManagerDialog.showDialog(parent, "Device Manager", services);
        } finally {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Static, so it can be called without an instance. Example: with a limit of 25 and 25 serials
     * in the config manager, 25 >= 25, so the warning dialog shows and the method returns true.
     * With 24 serials it returns false and shows nothing. The count is read fresh on every call.
     */
    public static boolean reachedMaxDeviceRestriction(Window parent, ClientServices services) {
        LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        SdfConfigManager configManager = services.getSdfConfigManager();
        int totalDevices = configManager.getDeviceSerials().size();

        // The supplier form builds the message only when debug logging is enabled.
        LOGGER.debug(() -> "Max Licenses :" + licenseFeatures.getMaxNumberOfDevices() + ":: Current Device Count " + totalDevices);
        // current device count is the same or greater than the number of licensed devices
        if (totalDevices >= licenseFeatures.getMaxNumberOfDevices()) {
            ClientDialogs.showMaxDevicesReachedWarningDialog(parent);
            return true;
        }
        return false;
    }

    public void handleImportDevices(Window parent) {
        if (!requireCapabilities(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE)) {
            return;
        }

        // The capability gate and the license check both run before the file chooser opens, so a
        // user already at the device limit never picks a file.
        Set<Capability> access = requireCapabilityAccessWithErrorDialog(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE);
        try {
            if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE) || !access.contains(Capability.DISCOVER_DEVICE)) {
                return;
            }

            // check that the current devices do not exceed the license restriction
            if (reachedMaxDeviceRestriction(parent, services)) {
                return;
            }
            // Anonymous subclass whose only change is the title of the dialog the chooser creates.
            JFileChooser chooser = new JFileChooser() {
                @Override
                protected JDialog createDialog(Component parent) throws HeadlessException {
                    final JDialog dialog = super.createDialog(parent);
                    dialog.setTitle("Import from a CSV file");
                    return dialog;
                }
            };
            chooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Directories are accepted so the user can navigate. Files are accepted only
                    // when the name ends with the lowercase .csv suffix, so a file named DATA.CSV
                    // is hidden by this filter.
                    if (f.isDirectory()) {
                        return true;
                    }
                    if (f.getName().endsWith(".csv")) {
                        return true;
                    }

                    return false;
                }

                @Override
                public String getDescription() {
                    return "CSV files (*.csv)";
                }
            });
            // Any result other than approve, such as cancel, ends the action with nothing
            // imported.
            int result = chooser.showDialog(parent, "Import");
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = chooser.getSelectedFile();
                ExtendedDiscoveryModel extDiscoveryModel = importFromCsv(parent, selectedFile);

                // A null model means no file, an empty file, or a failure that importFromCsv has
                // already reported; in each case the results dialog is skipped.
                if (extDiscoveryModel != null) {
                    // The chooser's current directory is handed to the results dialog together
                    // with the IMPORT mode.
                    StandardDialog dialog = new ExtendedDiscoveryResultsDialog(parent, services, extDiscoveryModel, ExtendedDiscoveryResultsDialog.IMPORT, chooser.getCurrentDirectory());
                    dialog.pack();
                    dialog.setLocationRelativeTo(parent);
                    dialog.setVisible(true);
                }
            }
        } finally {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Returns null with no message when the file is null or does not exist. Otherwise parsing runs
     * in a progress window. Any exception that escapes it, including an IOException from opening
     * the file, is shown as an error dialog with the exception's message, and the method returns
     * null.
     */
    public ExtendedDiscoveryModel importFromCsv(Window parent, File selectedFile) {
        ExtendedDiscoveryModel extendedDiscoveryModel = null;

        if ((selectedFile != null) && selectedFile.exists()) {
            try {
                extendedDiscoveryModel = UiUtils.runWithProgressWindow(new Callable<ExtendedDiscoveryModel>() {
                    @Override
                    public ExtendedDiscoveryModel call() throws IOException {
                        return constructExtendedDiscoveryModelFromFile(selectedFile);
                    }
                }, parent, "Importing from CSV...");
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parent, e.getMessage(), "Error Importing from CSV", JOptionPane.ERROR_MESSAGE);
            }
        }

        return extendedDiscoveryModel;
    }

    /**
     * Reads the CSV in a single pass. The first row is the header, and each later row is
     * classified by its TYPE cell and folded into temporary maps. After the loop those maps become
     * group and site models. Row order matters because Group rows and device rows set the context
     * for the rows below them. Returns null only for a file with no rows at all; a header-only
     * file gives a model with empty maps.
     */
    @Deprecated
    private ExtendedDiscoveryModel constructExtendedDiscoveryModelFromFile(File file) throws IOException {
        // Try-with-resources closes the stream on every path, including the early null return.
        try (InputStream inputStream = new FileInputStream(file)) {
            final CsvReader csvReader = new CsvReader(inputStream, false);
            if (!csvReader.hasNext()) {
                return null;
            }

            /* Declare a table for each node (tree node) */
            final Map<String, ExtendedGroupModel> groupModelMap = new HashMap<>();
            final Map<String, ExtendedSiteModel> siteModelMap = new HashMap<>();

            /* Declare various additional tables, for temporary aggregations of some data */
            final Map<String, String> groupNameDescriptionMap = new HashMap<>();
            // Membership is gathered by name and serial first and turned into models only after
            // every row has been read. A group's or site's members can come from many rows, and
            // some groups are named only in device rows.
            final Map<String, Set<DeviceSerial>> groupDevicesMap = new HashMap<>();
            final Map<String, Set<String>> siteGroupsMap = new HashMap<>();
            final Map<String, Set<DeviceSerial>> siteDevicesMap = new HashMap<>();

            // Keyed by serial, so the first row with a given serial is kept and later rows with
            // that serial are treated as duplicates.
            final Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels = new HashMap<>();
            final Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap = new HashMap<>();
            final Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap = new HashMap<>();

            /* Define current level of hierarchy we are dealing with */
            String parentGroup = null;
            // Context carried from row to row: parentGroup and parentGroupSite come from the last
            // Group row, and parentDevice from the last accepted device row. Interface and VLAN
            // rows attach to parentDevice and are dropped while it is null.
            String parentGroupSite = null;
            ExtendedDeviceDiscoveryModel parentDevice = null;

            /* first line is for headers */
            List<String> headers = csvReader.next();
            // The header row fixes the column positions for every later row.
            while (csvReader.hasNext()) {
                List<String> values = csvReader.next();
                // the headers should exactly tell what strings they map to in the enum
                List<ExtendedDiscoveryTreeTableModel.ColumnTitle> columns = new ArrayList<>();
                for (String key : headers) {
                    ExtendedDiscoveryTreeTableModel.ColumnTitle column = ExtendedDiscoveryTreeTableModel.ColumnTitle.getEnumForString(key);
                    columns.add(column);
                }

                /* Get values that are common to Group and device lines */
                int index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.NAME);
                String name = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

                /* Skip lines without a name */
                if ((name == null) || name.isEmpty()) {
                    continue;
                }

                // The TYPE values Group, Interface and L2VLAN are matched ignoring case. Anything
                // accepted by isDeviceType is handled as a device.
                index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.TYPE);
                String type = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

                index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SITE);
                String siteName = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

                /* Group handling */
                if ("Group".equalsIgnoreCase(type)) {
                    /* set the most recently created group as the parent group for devices */
                    parentGroup = name;

                    // keep the group's site if it exists
                    parentGroupSite = siteName;

                    index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.DESCRIPTION);
                    String description = DevicesCsvImportUtils.getStringValueAtIndex(index, values);
                    if (description == null) {
                        description = "";
                    }
                    // A repeated Group row with the same name replaces that group's description
                    // and resets its members to an empty set. Devices collected under the earlier
                    // row are discarded.
                    groupNameDescriptionMap.put(parentGroup, description);
                    groupDevicesMap.put(parentGroup, new HashSet<DeviceSerial>());

                    // A group is registered under a site only when its Group row has a non-empty
                    // SITE cell.
                    if ((siteName != null) && (!siteName.isEmpty())) {
                        Set<String> groupMembers = siteGroupsMap.get(siteName);

                        if (groupMembers == null) {
                            groupMembers = new HashSet<>();
                        }
                        groupMembers.add(name);  // Add the group to the site
                        siteGroupsMap.put(siteName, groupMembers);

                        // create site
                        if (siteModelMap.get(siteName) == null) {
                            // The first row that names a site fixes its IP ranges and data-center
                            // flag. SITE_IP and DATA_CENTER on later rows for the same site are
                            // ignored because the model already exists.
                            index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SITE_IP);
                            String ipRanges = DevicesCsvImportUtils.getStringValueAtIndex(index, values);
                            Set<IpAddressRange> ipAddressRanges = AutoSemanticUtils.parseIpRangeFromString(ipRanges);
                            index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.DATA_CENTER);
                            // A missing DATA_CENTER column, or a row too short to reach it, reads
                            // as false.
                            boolean isDataCenter = getBooleanValueAtIndex(index, values);
                            Site site = new Site(siteName).toBuilder()
                                .withIpRanges(ipAddressRanges)
                                .isDataCenter(isDataCenter)
                                .toSite();
                            ExtendedSiteModel siteModel = new ExtendedSiteModel(site);

                            siteModelMap.put(siteName, siteModel);
                        }
                    }
                }
                /* Device handling (Logical & Physical nodes) */
                else if (DevicesCsvImportUtils.isDeviceType(type)) {

                    /*
                     * Set the most recently created logical device model as the parent for device
                     * interfaces and vlans. Reset parentGroup for device if it is not a logical
                     * device
                     */
                    if (!type.startsWith(":")) {
                        // Example: rows Group G, then device :X, then device Y. Row :X keeps
                        // parentGroup G and joins it. Row Y clears parentGroup, so Y can only join
                        // a group named in its own GROUP cell, and a later :Z row also sees no
                        // parent group.
                        parentGroup = null;
                    }

                    // Construct device
                    ExtendedDiscoveryObjectModel discoveryObjectModel = constructExtendedDiscoveryObjectModel(headers, values, false);
                    // Rows whose device cannot be built (no parseable IP, or no serial) are
                    // skipped before parentDevice is updated. Interface and VLAN rows that follow
                    // them therefore attach to the previous accepted device.
                    if (discoveryObjectModel == null) {
                        continue;
                    }

                    ExtendedDeviceDiscoveryModel extDeviceModel = (ExtendedDeviceDiscoveryModel) discoveryObjectModel;
                    DeviceModel deviceModel = extDeviceModel.getDeviceModel();
                    DeviceSerial serial = deviceModel.getDeviceInfoModel().getSerial();
                    // parentDevice is set before the duplicate check and cleared again in the
                    // duplicate branch below.
                    parentDevice = extDeviceModel;

                    if ((extDeviceModel != null) && (extDeviceModels.get(serial) == null)) {
                        extDeviceModels.put(serial, extDeviceModel);

                        // A device under a Group row joins that group, and its own GROUP cell is
                        // ignored. Otherwise a non-empty GROUP cell creates a group of that name
                        // or adds to it.
                        if (parentGroup != null) {
                            Set<DeviceSerial> deviceMembers = groupDevicesMap.get(parentGroup);
                            if (deviceMembers == null) {
                                deviceMembers = new HashSet<>();
                            }
                            deviceMembers.add(serial);  // Add the device to the group
                            groupDevicesMap.put(parentGroup, deviceMembers);
                        } else {
                            /* If device is part of a group, add it to the group model */
                            String group = extDeviceModel.getGroup();
                            if ((group != null) && !group.isEmpty()) {
                                Set<DeviceSerial> deviceMembers = groupDevicesMap.get(group);
                                if (deviceMembers == null) {
                                    deviceMembers = new HashSet<>();
                                }
                                deviceMembers.add(serial);  // Add the device to the group
                                groupDevicesMap.put(group, deviceMembers);
                                // A group created only through a device's GROUP cell gets an empty
                                // description. This put also overwrites the description of any
                                // earlier Group row with the same name.
                                groupNameDescriptionMap.put(group, "");
                            }
                        }

                        /*
                         * Add the device to its own site unless it belongs to a parent group
                         * that already has a site
                         */
                        if (((parentGroup == null) || parentGroup.isEmpty()) || ((parentGroupSite == null) || parentGroupSite.isEmpty())) {
                            // Example: a device under Group G whose Group row had site S is not
                            // added to any site directly, since S already holds G. A device under
                            // a group without a site, or under no group, is added to the SITE
                            // named on its own row.
                            if ((siteName != null) && (!siteName.isEmpty())) {
                                Set<DeviceSerial> deviceMembers = siteDevicesMap.get(siteName);

                                if (deviceMembers == null) {
                                    deviceMembers = new HashSet<>();
                                }
                                deviceMembers.add(serial);  // Add the device to the site
                                siteDevicesMap.put(siteName, deviceMembers);

                                // create site
                                if (siteModelMap.get(siteName) == null) {
                                    // Same first-row-wins site creation as for Group rows, but
                                    // SITE_IP and DATA_CENTER are taken from this device row.
                                    index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SITE_IP);
                                    String ipRanges = DevicesCsvImportUtils.getStringValueAtIndex(index, values);
                                    Set<IpAddressRange> ipAddressRanges = AutoSemanticUtils.parseIpRangeFromString(ipRanges);
                                    index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.DATA_CENTER);
                                    boolean isDataCenter = getBooleanValueAtIndex(index, values);
                                    Site site = new Site(siteName).toBuilder()
                                        .withIpRanges(ipAddressRanges)
                                        .isDataCenter(isDataCenter)
                                        .toSite();
                                    ExtendedSiteModel siteModel = new ExtendedSiteModel(site);

                                    siteModelMap.put(siteName, siteModel);
                                }
                            }
                        }
                    } else {
                        // prevent further association of interfaces and vlans to this device
                        parentDevice = null;
                        // A second row with an already-seen serial is logged and dropped. Because
                        // parentDevice was cleared, the interface and VLAN rows after it are
                        // dropped too, instead of attaching to the first device.
                        LOGGER.warn("Duplicate device " + extDeviceModel.getHostName() + " is ignored");
                    }
                }
                /* Interface handling (for physical & logical nodes) */
                else if ("Interface".equalsIgnoreCase(type)) {
                    // INTERFACE_INDEX and SUBNET_MASK are read only when the enclosing device is
                    // NON_SNMP. For any other interface row both stay null.
                    boolean isParentDeviceNonSnmp = (parentDevice != null) && (parentDevice.getDeviceType() == DeviceType.NON_SNMP);
                    ExtendedDiscoveryObjectModel discoveryObjectModel = constructExtendedDiscoveryObjectModel(headers, values, isParentDeviceNonSnmp);
                    if (discoveryObjectModel == null) {
                        continue;
                    }

                    ExtendedInterfaceDiscoveryModel extInterfaceModel = (ExtendedInterfaceDiscoveryModel) discoveryObjectModel;
                    // Interface rows with no current device are parsed and then discarded.
                    if (parentDevice != null) {
                        DeviceModel deviceModel = parentDevice.getDeviceModel();
                        // For a virtual device, the interface is also written into the device
                        // settings' manual interface map under its name, with the name used for
                        // both of the DTO's first two fields. The settings model is replaced by
                        // copy through withManualIfNodeDtoMap and set back on the device model.
                        if (deviceModel.getDeviceSettingsModel().isVirtualDevice()) {
                            Map<String, IfNodeForVirtualDeviceDto> ifNameToInterfaceNodeDtoMap = deviceModel.getDeviceSettingsModel().getManualIfNodeDtoMap();
                            Map<String, IfNodeForVirtualDeviceDto> newIfNameToInterfaceNodeDtoMap = CollectionUtils.immutablePut(ifNameToInterfaceNodeDtoMap, extInterfaceModel.getName(),
                                new IfNodeForVirtualDeviceDto(extInterfaceModel.getName(), extInterfaceModel.getName(), extInterfaceModel.getIfIndex(), extInterfaceModel.getIpAddressString(), extInterfaceModel.getSubnetMaskString(),
                                    extInterfaceModel.getDescription()));
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withManualIfNodeDtoMap(newIfNameToInterfaceNodeDtoMap));
                        }

                        DeviceSerial serial = deviceModel.getDeviceInfoModel().getSerial();

                        // Within each device's list, interfaces keep the order of their rows in
                        // the file.
                        List<ExtendedInterfaceDiscoveryModel> list = deviceInterfaceModelsMap.get(serial);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(extInterfaceModel);
                        deviceInterfaceModelsMap.put(serial, list);
                    }
                }
                /* Vlan handling for a device. The name of the Vlan is its index. */
                else if ("L2VLAN".equalsIgnoreCase(type)) {

                    /* construct Vlan extended Model */
                    ExtendedDiscoveryObjectModel discoveryObjectModel = constructExtendedDiscoveryObjectModel(headers, values, false);
                    // VLAN rows whose name holds no parseable index come back null and are
                    // skipped.
                    if (discoveryObjectModel == null) {
                        continue;
                    }

                    ExtendedVlanDiscoveryModel extVlanModel = (ExtendedVlanDiscoveryModel) discoveryObjectModel;

                    // VLAN rows need a current device; without one they are dropped.
                    if (parentDevice != null) {
                        DeviceModel deviceModel = parentDevice.getDeviceModel();
                        DeviceSerial serial = deviceModel.getDeviceInfoModel().getSerial();

                        List<ExtendedVlanDiscoveryModel> list = deviceVlanModelsMap.get(serial);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(extVlanModel);
                        deviceVlanModelsMap.put(serial, list);
                    }
                }
            }

            // Generate group models
            for (String groupName : groupDevicesMap.keySet()) {
                // Every name in groupDevicesMap becomes a group model. This includes groups named
                // only in devices' GROUP cells, and a Group row with no devices still gives an
                // empty group.
                ExtendedGroupModel groupModel = new ExtendedGroupModel(groupName, groupNameDescriptionMap.get(groupName), groupDevicesMap.get(groupName));
                groupModelMap.put(groupName, groupModel);
            }

            // Update site models with members
            for (String siteName : siteModelMap.keySet()) {
                // Only sites created above are visited. A group registered under a site
                // contributes its full device set, which by this point holds every device
                // collected for that group.
                ExtendedSiteModel siteModel = siteModelMap.get(siteName);
                Set<String> groupMembers = siteGroupsMap.get(siteName);
                if (groupMembers != null) {
                    for (String groupName : groupMembers) {
                        Set<DeviceSerial> groupDevices = groupDevicesMap.get(groupName);
                        siteModel.addGroupMembers(groupName, groupDevices);
                    }
                }

                Set<DeviceSerial> deviceMembers = siteDevicesMap.get(siteName);
                if (deviceMembers != null) {
                    siteModel.setDeviceMembers(deviceMembers);
                }
            }

            // Devices with no interface or VLAN rows have no entry in those two maps.
            ExtendedDiscoveryModel extDiscoveryModel = new ExtendedDiscoveryModel(groupModelMap, extDeviceModels, deviceInterfaceModelsMap, deviceVlanModelsMap, siteModelMap);
            return extDiscoveryModel;
        }
    }

    /**
     * Turns one data row into an interface, VLAN or device model, chosen from the TYPE cell after
     * one leading colon is removed. Any type other than INTERFACE or L2VLAN, compared ignoring
     * case, is built as a device. SELECT, NAME, IP, DESCRIPTION and TAGS are read for every kind.
     * Returns null when a VLAN index, or a device's IP or serial, cannot be obtained.
     */
    private ExtendedDiscoveryObjectModel constructExtendedDiscoveryObjectModel(List<String> keys, List<String> values, boolean isParentDeviceNonSnmp) {
        // Only the header list is checked here; the value list is not.
        ValidationUtils.checkNull(keys);
        // the headers should exactly tell what strings they map to in the enum
        List<ExtendedDiscoveryTreeTableModel.ColumnTitle> columns = new ArrayList<>();
        for (String key : keys) {
            ExtendedDiscoveryTreeTableModel.ColumnTitle column = ExtendedDiscoveryTreeTableModel.ColumnTitle.getEnumForString(key);
            columns.add(column);
        }

        int index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.TYPE);
        String type = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        // Example: ":Router" and "Router" both give the type "Router". Only the first colon is
        // stripped.
        if (type.startsWith(":")) {
            type = type.substring(1);
        }

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SELECT);
        boolean isSelected = getBooleanValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.NAME);
        String name = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.IP);
        Ipv4Address ip = null;
        // An empty IP cell, or one that Ipv4Address.parse rejects, leaves ip null. For a device
        // this makes constructExtDeviceModel return null; an interface is still built without an
        // address.
        if (!values.get(index).isEmpty()) {
            try {
                ip = Ipv4Address.parse(values.get(index));
            } catch (ParseException e) {
                // Do nothing, ip stays null
            }
        }

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.DESCRIPTION);
        String description = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.TAGS);
        String tags = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        if ("INTERFACE".equalsIgnoreCase(type)) {
            index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SPEED);
            // SPEED is scaled by 1000, so a cell of 100 gives 100000. An empty or non-numeric
            // cell, or a missing column, gives null.
            Long speed = getLongValueAtIndex(index, values);
            if (speed != null) {
                speed *= 1000L;
            }

            // WAN takes precedence over XCON when both are true. If neither is true, or both
            // columns are missing, the type stays NONE.
            WanType wanType = WanType.NONE;
            if (getBooleanValueAtIndex(columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.WAN), values)) {
                wanType = WanType.STANDARD;
            } else if (getBooleanValueAtIndex(columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.XCON), values)) {
                wanType = WanType.XCON;
            }

            index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SERVICE_PROVIDER);
            String serviceProvider = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

            // CAPACITY fills both directions first. INPUT_CAPACITY and OUTPUT_CAPACITY then
            // replace their own direction whenever those columns exist, even if the cell is empty.
            // Example: CAPACITY 10, an empty INPUT_CAPACITY column and no OUTPUT_CAPACITY column
            // give input null and output 10000.
            Long inputCapacity = null;
            Long outputCapacity = null;
            index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.CAPACITY);
            if (index != -1) {
                Long capacity = getLongValueAtIndex(index, values);
                if (capacity != null) {
                    capacity *= 1000L;
                }
                inputCapacity = capacity;
                outputCapacity = capacity;
            }

            index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.INPUT_CAPACITY);
            if (index != -1) {
                Long capacity = getLongValueAtIndex(index, values);
                inputCapacity = (capacity == null) ? null : capacity * 1000L;
            }

            index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.OUTPUT_CAPACITY);
            if (index != -1) {
                Long capacity = getLongValueAtIndex(index, values);
                outputCapacity = (capacity == null) ? null : capacity * 1000L;
            }

            index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.LABEL);
            String label = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

            Integer interfaceIndex = null;
            Ipv4Address subnetMask = null;
            // The index and mask are kept only for interfaces of NON_SNMP devices. An unparseable
            // index or mask is left null rather than rejecting the row.
            if (isParentDeviceNonSnmp) {
                index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.INTERFACE_INDEX);
                if (index != -1) {
                    interfaceIndex = getIntValueAtIndex(index, values);
                }

                index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SUBNET_MASK);
                if (index != -1) {
                    String subnetMaskString = values.get(index);
                    if (!subnetMaskString.isEmpty()) {
                        try {
                            subnetMask = Ipv4Address.parse(subnetMaskString);
                        } catch (ParseException e) {
                            // Do nothing, subnetMask stays null
                        }
                    }
                }
            }

            return new ExtendedInterfaceDiscoveryModel(name, ip, interfaceIndex, subnetMask, description, speed, isSelected, wanType, serviceProvider, tags, inputCapacity, outputCapacity, label);
        } else if ("L2VLAN".equalsIgnoreCase(type)) {
            // Extract vlan index from vlan name
            Integer vlanIndex = DevicesCsvImportUtils.parseVlanIndexFromString(name);

            // A NAME with no index drops the row. DESCRIPTION fills the same constructor slot that
            // export fills with the VLAN's name.
            if (vlanIndex == null) {
                return null;
            } else {
                return new ExtendedVlanDiscoveryModel(vlanIndex, description, isSelected);
            }
        } else {
            // Every other type, including unknown text, goes to device construction, where the raw
            // type text selects the DeviceType.
            return constructExtDeviceModel(isSelected, type, name, description, ip, tags, columns, values);
        }

    }

    /**
     * Builds a device model from a row whose common fields were read by the caller. The IP and a
     * non-blank SERIAL are both required; if either is missing, a warning is logged and null is
     * returned, so the caller skips the row. Vendor, product, OS, polling flags and interval,
     * group, site and node come from their columns. Missing boolean columns read as false.
     */
    private ExtendedDeviceDiscoveryModel constructExtDeviceModel(boolean isSelected, String type, String name,
                                                                 String description, Ipv4Address ip, String tags,
                                                                 List<ExtendedDiscoveryTreeTableModel.ColumnTitle> columns,
                                                                 List<String> values) {

        if (ip == null) {
            LOGGER.warn("ip address is null");
            return null;
        }

        int index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SERIAL);
        String serialString = DevicesCsvImportUtils.getStringValueAtIndex(index, values);
        if (serialString == null) {
            // The method reference defers formatting the IP until the warning is actually logged.
            LOGGER.warn("serial is null for device with ip {}", ip::format);
            return null;
        } else if (serialString.trim().isEmpty()) {
            LOGGER.warn("serial is empty for device with ip {}", ip::format);
            return null;
        }
        // The serial is built from the untrimmed cell; only the blank check above trims it.
        DeviceSerial serial = new DeviceSerial(serialString);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.VENDOR);
        String vendorName = DevicesCsvImportUtils.getStringValueAtIndex(index, values);
        String enterprisesOid = ".1.3.6.1.4.1.";
        // The cut is at the last dot, which is the trailing one, so the OID keeps the prefix
        // without that final dot. The same Oid fills both OID slots of a Vendor built from the
        // VENDOR cell.
        String classOid = enterprisesOid.substring(0, enterprisesOid.lastIndexOf(".")).trim();
        Oid placeHolderOid = new Oid(classOid);
        Vendor vendor = new Vendor(vendorName, placeHolderOid, placeHolderOid);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.MODEL);
        String model = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.IOS);
        String versionString = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.NODE);
        String nodeName = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        // Type text that matches no display name gives the unknown DeviceType instead of an error.
        DeviceType deviceType = DeviceType.getEnumFromDisplayNameOrUnknown(type);
        // The base is a to-discover model for the IP with unspecified SNMP settings. The info and
        // settings fields below replace its values.
        DeviceModel deviceModel = DeviceModel.buildModelToDiscover(ip, UnspecifiedSnmpConnectionSettingsSpec.getInstance(), null, null);

        // DeviceInfoModel is updated by copy: each with call returns a model that must be
        // reassigned, and the final one is written back with setDeviceInfoModel.
        DeviceInfoModel deviceInfoModel = deviceModel.getDeviceInfoModel();
        deviceInfoModel = deviceInfoModel.withSystemName(name);
        deviceInfoModel = deviceInfoModel.withSerial(serial);
        deviceInfoModel = deviceInfoModel.withVendorProduct(new VendorProduct(vendor, model, deviceType));
        // The OS version is parsed from the IOS column text against the vendor built above.
        OS osVersion = BaseOS.parse(vendor, versionString);
        deviceInfoModel = deviceInfoModel.withOsVersion(osVersion);
        deviceInfoModel = deviceInfoModel.withSystemDescription(description);
        deviceModel.setDeviceInfoModel(deviceInfoModel);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL);
        boolean poll = getBooleanValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_QOS);
        boolean pollQos = getBooleanValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_FLOW);
        boolean pollFlow = getBooleanValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_IPSLA);
        boolean pollIpsla = getBooleanValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_ROUTING);
        boolean pollRouting = getBooleanValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_LAN);
        boolean pollLan = getBooleanValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_INTERVAL);
        Long pollInterval = getLongValueAtIndex(index, values);

        // Example: a POLL_INTERVAL of 12345 that is not in PollingInterval.getMillisList() is
        // replaced by the default interval, and so is an empty or missing cell. Only a listed
        // millisecond value is kept.
        if (pollInterval == null) {
            // if poll interval not found, set default poll value
            pollInterval = PollingInterval.getDefaultIntervalInMillis();
        } else {
            // if poll interval found but not one of the supported intervals then poll interval is set to default poll value
            List<Long> millisList = PollingInterval.getMillisList();
            if (!millisList.contains(pollInterval)) {
                pollInterval = PollingInterval.getDefaultIntervalInMillis();
            }
        }

        DeviceSettingsModel deviceSettingsModel = deviceModel.getDeviceSettingsModel();

        deviceSettingsModel = deviceSettingsModel.withPollInterval(pollInterval);
        deviceSettingsModel = deviceSettingsModel.withEnablePoll(poll);
        deviceSettingsModel = deviceSettingsModel.withEnableNetflowPoll(pollFlow);
        // NON_SNMP devices have QoS and IP SLA polling forced off and are marked virtual. That
        // flag later lets their interface rows be copied into the manual interface map. Routing
        // and LAN polling are not set for these devices.
        if (deviceType == DeviceType.NON_SNMP) {
            deviceSettingsModel = deviceSettingsModel.withEnableQosPoll(false);
            deviceSettingsModel = deviceSettingsModel.withEnableIpslaPoll(false);
            deviceSettingsModel = deviceSettingsModel.withIsVirtualDevice(true);
        } else {
            deviceSettingsModel = deviceSettingsModel.withEnableQosPoll(pollQos);
            deviceSettingsModel = deviceSettingsModel.withEnableIpslaPoll(pollIpsla);
            deviceSettingsModel = deviceSettingsModel.withEnableRoutingPoll(pollRouting);
            deviceSettingsModel = deviceSettingsModel.withEnableLanPoll(pollLan);
        }

        deviceModel.setDeviceSettingsModel(deviceSettingsModel);

        // GROUP, SITE, SITE_IP and DATA_CENTER are stored on the discovery model as text. The
        // caller builds the site and group models from its own maps.
        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.GROUP);
        String group = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SITE);
        String site = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.SITE_IP);
        String ipRanges = DevicesCsvImportUtils.getStringValueAtIndex(index, values);

        index = columns.indexOf(ExtendedDiscoveryTreeTableModel.ColumnTitle.DATA_CENTER);
        boolean isDataCenter = getBooleanValueAtIndex(index, values);

        // look up Node info by name
        NodeManager nodeManager = services.getNodeManager();
        // Starts from the local node and replaces it with any node whose name equals the NODE
        // cell. With several matches the last one in getNodeInfos order wins; an absent or
        // unmatched name keeps the local node. This uses the inherited services field.
        NodeInfo node = nodeManager.getNodeInfo(nodeManager.getLocalNodeId());
        List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
        for (NodeInfo nodeInfo : nodeInfos) {
            if (nodeInfo.getName().equals(nodeName)) {
                node = nodeInfo;
            }
        }

        // The selected state comes from the SELECT column, which reads as false when missing.
        ExtendedDeviceDiscoveryModel deviceDiscoveryModel = new ExtendedDeviceDiscoveryModel(deviceModel, node, isSelected);
        deviceDiscoveryModel.setGroup(group);
        deviceDiscoveryModel.setSite(site);
        deviceDiscoveryModel.setSiteIpRanges(ipRanges);
        deviceDiscoveryModel.setDataCenterSite(isDataCenter);
        deviceDiscoveryModel.setStringTags(tags);
        return deviceDiscoveryModel;
    }

    /**
     * A missing column (-1) or a row too short for the index gives false instead of an exception.
     * The text itself is interpreted by parseBooleanValue.
     */
    private static boolean getBooleanValueAtIndex(int index, List<String> values) {
        if ((index > -1) && (index < values.size())) {
            String value = values.get(index);
            return DevicesCsvImportUtils.parseBooleanValue(value);
        }
        return false;
    }

    /**
     * Same bounds rule. The text goes through getLongValueOrNull, so empty, non-numeric or
     * out-of-range text gives null.
     */
    private static Long getLongValueAtIndex(int index, List<String> values) {
        if ((index > -1) && (index < values.size())) {
            String value = values.get(index);
            return getLongValueOrNull(value);
        }
        return null;
    }

    /**
     * Same bounds rule. Empty or non-integer text, for example "12a", gives null.
     */
    private static Integer getIntValueAtIndex(int index, List<String> values) {
        if ((index > -1) && (index < values.size())) {
            String value = values.get(index);
            if (value.isEmpty()) {
                return null;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return null;
    }

    public void handleDeviceDiscovery(Window parent, ClientServices services, MainStatusBarProxy mainStatusProxy) {
        if (!requireCapabilities(parent, Capability.DISCOVER_DEVICE, Capability.ADD_EDIT_REMOVE_DEVICE)) {
            return;
        }

        // Obtain capabilities required to run the Autodiscovery wizard
        Set<Capability> access = requireCapabilityAccessWithErrorDialog(parent, Capability.DISCOVER_DEVICE);
        if (access.isEmpty()) {
            return;
        }

        // check that the current devices do not exceed the license restriction
        if (reachedMaxDeviceRestriction(parent, services)) {
            return;
        }

        // The try starts after the license check, so the finally releases access around the wizard
        // launch.
        try {
            DeviceDiscoveryWizardBuilder.startDeviceDiscoveryDialog(parent, services, mainStatusProxy);
        } finally {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Loads one device's SNMP, monitor CLI and config CLI settings in a progress window, records
     * in the discovery model's state whether each one uses defaults, and returns a DeviceConfig
     * bundling them with the given info and settings. The mutable holders carry results out of the
     * anonymous Runnable, which can only capture effectively final locals. They are read after
     * runWithProgressWindow returns.
     */
    private DeviceConfig setupDeviceConfig(DeviceSerial serial, DeviceInfo deviceInfo, DeviceSettings deviceSettings, DiscoveryModel discoveryModel, Window parent) {
        MutableSingleton<SnmpConnectionSettingsSpec> snmpSettingsSpec = new MutableSingleton<>(UnspecifiedSnmpConnectionSettingsSpec.getInstance());
        MutableSingleton<CliConnectionSettings> monitorCliSettings = new MutableSingleton<>();
        MutableSingleton<CliConnectionSettings> configCliSettings = new MutableSingleton<>();
        MutableBoolean useDefaultSnmpSettings = new MutableBoolean();
        MutableBoolean useDefaultMonitorCliSettings = new MutableBoolean();
        MutableBoolean useDefaultConfigCliSettings = new MutableBoolean();

        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                useDefaultSnmpSettings.set(connectionSettingsManager.isUsingDefaultSnmpConnectionSettings(serial));
                // The SNMP spec arrives translated, so a profile-based spec comes back as an
                // explicit spec.
                snmpSettingsSpec.set(getTranslatedSnmpConnectionSettingsSpec(serial, connectionSettingsManager));
                useDefaultMonitorCliSettings.set(connectionSettingsManager.isUsingDefaultCliConnectionSettings(serial));
                CliConnectionSettings effectiveMonitorCliSettings = null;
                // Monitor CLI settings come from connectionSettingsManager and config CLI settings
                // from currentUserConnectionSettingsManager. Each chooses default or explicit
                // settings by its own use-default flag. Callers such as
                // handleEditConfiguredInterfaceSettings check the config result for null.
                if (useDefaultMonitorCliSettings.get()) {
                    effectiveMonitorCliSettings = connectionSettingsManager.getDefaultCliConnectionSettings();
                } else {
                    effectiveMonitorCliSettings = connectionSettingsManager.getExplicitCliConnectionSettings(serial);
                }
                monitorCliSettings.set(effectiveMonitorCliSettings);

                useDefaultConfigCliSettings.set(currentUserConnectionSettingsManager.isUseDefaultCliConnectionSettings(serial));
                CliConnectionSettings effectiveConfigureCliSettings = null;
                if (useDefaultConfigCliSettings.get()) {
                    effectiveConfigureCliSettings = currentUserConnectionSettingsManager.getDefaultCliConnectionSettings();
                } else {
                    effectiveConfigureCliSettings = currentUserConnectionSettingsManager.getExplicitCliConnectionSettings(serial);
                }
                configCliSettings.set(effectiveConfigureCliSettings);
            }
        }, parent, "Loading connection settings...");

        LOGGER.debug("useDefaultConfigCliSettings.get(): {}", () -> useDefaultConfigCliSettings.get());
        // These flags are written to the model on the calling thread, after the progress window
        // has filled the holders.
        discoveryModel.getDiscoveryModelState().setUseDefaultSnmpSettings(useDefaultSnmpSettings.get());
        discoveryModel.getDiscoveryModelState().setUseDefaultCliMonitorSettings(useDefaultMonitorCliSettings.get());
        discoveryModel.getDiscoveryModelState().setUseDefaultCliConfigSettings(useDefaultConfigCliSettings.get());

        return new DeviceConfig(deviceInfo, deviceSettings, monitorCliSettings.get(), configCliSettings.get(), snmpSettingsSpec.get());
    }

    public void handleEditDeviceSettings(Window parent, DeviceSerial serial, String systemNameAndAddress) {
        if (!requireCapabilities(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE)) {
            return;
        }

        Set<Capability> access = requireCapabilityAccessWithErrorDialog(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE);
        try {
            if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE) || !access.contains(Capability.DISCOVER_DEVICE)) {
                return;
            }

            // Dispatch order: a virtual device goes to the vtap dialog even if it is also
            // monitor-only, then monitor-only devices go to their wizard, and everything else goes
            // to the configured-device wizard. Null settings skip the virtual branch.
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
            if ((deviceSettings != null) && deviceSettings.isVirtualDevice()) {
                /* A vtap is identified by its serial together with its node id */
                NodeId nodeId = sdfConfigManager.getNodeIdForDevice(serial);
                handleEditVtapSettings(parent, serial, nodeId);
            } else if (sdfConfigManager.isMonitorOnlyDevice(serial)) {
                handleEditMonitorOnlySettings(parent, serial, systemNameAndAddress);
            } else {
                handleEditConfiguredSettings(parent, serial, systemNameAndAddress);
            }
        } finally {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Returns quietly when the serial is null or when the config manager has no settings or info
     * for it. EDIT mode and the loaded settings feed the edit wizard, and the device's SNMP spec
     * becomes the model's global spec.
     */
    private void handleEditConfiguredSettings(Window parent, DeviceSerial deviceSerial, String routerName) {
        if (deviceSerial != null) {
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            if ((deviceSettings != null) && (deviceInfo != null)) {
                DiscoveryModel discoveryModel = new DiscoveryModel(DiscoveryModelEditMode.EDIT);
                DeviceConfig deviceConfig = setupDeviceConfig(deviceSerial, deviceInfo, deviceSettings, discoveryModel, parent);

                discoveryModel.setGlobalSnmpConnectionSettingsSpec(deviceConfig.getSnmpConnectionSettingsSpec());

                AddDeviceWizardBuilder.showCiscoEditWizard(deviceConfig, discoveryModel, routerName, parent, services);
            }
        }
    }

    /**
     * Uses CONFIGURE mode and leaves both CLI settings null. SNMP settings are loaded only when
     * the settings say monitor-only; otherwise the spec stays unspecified and the use-default SNMP
     * flag is not set. A non-null wizard result is pushed through wizardUtils.updateDevices, and a
     * null result updates nothing.
     */
    private void handleEditMonitorOnlySettings(Window parent, DeviceSerial serial, String routerName) {
        if (serial != null) {
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
            if ((deviceSettings != null) && (deviceInfo != null)) {
                DiscoveryModel discoveryModel = new DiscoveryModel(DiscoveryModelEditMode.CONFIGURE);

                CliConnectionSettings monitorCliSettings = null;
                CliConnectionSettings configCliSettings = null;
                MutableSingleton<SnmpConnectionSettingsSpec> snmpConnectionSettingsSpec = new MutableSingleton<>(UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                if (deviceSettings.isMonitorOnly()) {
                    UiUtils.runWithProgressWindow(new Runnable() {
                        @Override
                        public void run() {
                            SnmpConnectionSettingsSpec snmpSettingsSpec = getTranslatedSnmpConnectionSettingsSpec(serial, connectionSettingsManager);
                            snmpConnectionSettingsSpec.set(snmpSettingsSpec);
                        }
                    }, parent, "Loading default SNMP connection settings...");
                    // Example: a device on the default SNMP spec keeps the DEFAULT type through
                    // translation, so the flag is true. An explicit or profile-based spec gives
                    // false.
                    discoveryModel.getDiscoveryModelState().setUseDefaultSnmpSettings(SnmpCredentialType.DEFAULT == snmpConnectionSettingsSpec.get().getType());
                }
                DeviceConfig deviceConfig = new DeviceConfig(deviceInfo, deviceSettings, monitorCliSettings, configCliSettings, snmpConnectionSettingsSpec.get());
                discoveryModel.setGlobalSnmpConnectionSettingsSpec(snmpConnectionSettingsSpec.get());
                DeviceConfig newConfig = AddDeviceWizardBuilder.showNonCiscoEditWizard(deviceConfig, discoveryModel, routerName, parent, services);
                if (newConfig != null) {
                    // update data in the service for this non-cisco device
                    wizardUtils.updateDevices(parent, newConfig);
                }
            }
        }
    }

    public void handleAdvanceDeviceSettings(Window parent, DeviceSerial deviceSerial, String systemNameAndAddress) {
        if (!requireCapabilities(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE)) {
            return;
        }

        Set<Capability> access = requireCapabilityAccessWithErrorDialog(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE);
        try {
            if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE) || !access.contains(Capability.DISCOVER_DEVICE)) {
                return;
            }

            // The null serial is checked only after access is acquired, so the finally still
            // releases it.
            if (deviceSerial == null) {
                return;
            }
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            if ((deviceSettings != null) && (deviceInfo != null)) {
                DiscoveryModel discoveryModel = new DiscoveryModel(DiscoveryModelEditMode.CONFIGURE);
                /* The discovery model works against the node that owns the device */
                NodeId nodeId = sdfConfigManager.getNodeIdForDevice(deviceSerial);
                discoveryModel.setNodeId(nodeId);
                // The netflow export port is fetched from the owning node before the connection
                // settings load, so both are on the model when the wizard opens.
                UiUtils.runWithProgressWindow(new Runnable() {
                    @Override
                    public void run() {
                        Integer netflowExportPort = remotePropertiesService.getNetflowExportPort(nodeId);
                        discoveryModel.setNetflowExportPort(netflowExportPort);
                    }
                }, parent, "Loading netflow export port from node...");
                DeviceConfig deviceConfig = setupDeviceConfig(deviceSerial, deviceInfo, deviceSettings, discoveryModel, parent);

                discoveryModel.setGlobalSnmpConnectionSettingsSpec(deviceConfig.getSnmpConnectionSettingsSpec());

                // Monitor-only devices open the advanced wizard and all others open the edit
                // wizard, both with the same CONFIGURE model.
                if (deviceSettings.isMonitorOnly()) {
                    AddDeviceWizardBuilder.showCiscoAdvanceWizard(deviceConfig, discoveryModel, systemNameAndAddress, parent, services);
                } else {
                    AddDeviceWizardBuilder.showCiscoEditWizard(deviceConfig, discoveryModel, systemNameAndAddress, parent, services);
                }
            }
        } finally {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Prepares one CONFIGURE model for several devices. Every device gets the default SNMP spec
     * and the default monitor and config CLI settings; per-device explicit settings are not
     * loaded.
     */
    public void handleMultiDeviceAdvanceDeviceSettings(Window parent, List<DeviceSerial> deviceSerials) {
        if (!requireCapabilities(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE)) {
            return;
        }

        Set<Capability> access = requireCapabilityAccessWithErrorDialog(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE);
        try {
            if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE) || !access.contains(Capability.DISCOVER_DEVICE)) {
                return;
            }

            if ((deviceSerials == null) || deviceSerials.isEmpty()) {
                return;
            }

            DiscoveryModel discoveryModel = new DiscoveryModel(DiscoveryModelEditMode.CONFIGURE);
            MutableSingleton<SnmpConnectionSettings> defaultSnmpSettings = new MutableSingleton<>();
            MutableSingleton<CliConnectionSettings> defaultCliMonitorSettings = new MutableSingleton<>();
            MutableSingleton<CliConnectionSettings> defaultCliConfigSettings = new MutableSingleton<>();

            /* The discovery model works against the node that owns the first device */
            NodeId nodeId = sdfConfigManager.getNodeIdForDevice(deviceSerials.get(0));
            // If the first serial has no node, nodeId is null, and every later device that does
            // have a node fails the equality check below.
            discoveryModel.setNodeId(nodeId);

            // The default settings and the netflow port load together in one progress window.
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    defaultSnmpSettings.set(connectionSettingsManager.getDefaultSnmpConnectionSettings());
                    defaultCliMonitorSettings.set(connectionSettingsManager.getDefaultCliConnectionSettings());
                    defaultCliConfigSettings.set(currentUserConnectionSettingsManager.getDefaultCliConnectionSettings());

                    Integer netflowExportPort = remotePropertiesService.getNetflowExportPort(nodeId);
                    discoveryModel.setNetflowExportPort(netflowExportPort);
                }
            }, parent, "Loading default connection settings...");

            discoveryModel.setGlobalSnmpConnectionSettingsSpec(DefaultSnmpConnectionSettingsSpec.getInstance());

            // Devices without a node, info or settings are skipped without a message. A single
            // device on a different node from the first aborts the whole action with an error
            // dialog before the wizard opens, and the finally still releases access.
            for (DeviceSerial deviceSerial : deviceSerials) {
                NodeId nodeIdForDevice = sdfConfigManager.getNodeIdForDevice(deviceSerial);
                if (nodeIdForDevice == null) {
                    continue;
                }
                // Devices from different nodes cannot be configured together
                if (!nodeIdForDevice.equals(nodeId)) {
                    JOptionPane.showMessageDialog(parent, "Devices from multiple nodes cannot be configured at the same time.", "Error Configuring Devices", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
                DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
                if ((deviceInfo == null) || (deviceSettings == null)) {
                    continue;
                }
                // Each device is added to both the all-devices and the selected-devices lists, so
                // every device starts selected in the wizard.
                DeviceConfig deviceConfig = new DeviceConfig(deviceInfo, deviceSettings, defaultCliMonitorSettings.get(), defaultCliConfigSettings.get(), DefaultSnmpConnectionSettingsSpec.getInstance());
                DeviceModel deviceModel = DeviceModel.buildModelToEditOrConfigure(deviceConfig);
                discoveryModel.addToAllDeviceModels(deviceModel);
                discoveryModel.addToSelectedDeviceModels(deviceModel);
            }

            // A use-default flag is set only for a default that actually loaded; a null default
            // leaves its flag and global setting untouched.
            if (defaultCliMonitorSettings.get() != null) {
                discoveryModel.setGlobalCliMonitorConnectionSettings(defaultCliMonitorSettings.get());
                discoveryModel.getDiscoveryModelState().setUseDefaultCliMonitorSettings(true);
            }
            if (defaultCliConfigSettings.get() != null) {
                discoveryModel.setGlobalCliConfigureConnectionSettings(defaultCliConfigSettings.get());
                discoveryModel.getDiscoveryModelState().setUseDefaultCliConfigSettings(true);
            }
            if (defaultSnmpSettings.get() != null) {
                discoveryModel.setGlobalSnmpConnectionSettingsSpec(DefaultSnmpConnectionSettingsSpec.getInstance());
                discoveryModel.getDiscoveryModelState().setUseDefaultSnmpSettings(true);
            }

            // edit the bulk of devices
            List<DeviceConfig> processedConfigs = AddDeviceWizardBuilder.showMultiCiscoAdvanceWizard(services, parent, discoveryModel);

            // update data in the service for these devices
            wizardUtils.updateDevices(parent, processedConfigs);
        } finally {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Interface settings for CSP
     */
    public void handleEditDeviceInterfaceSettings(Window parent, DeviceSerial serial, String routerName) {
        if (!requireCapabilities(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE)) {
            return;
        }

        Set<Capability> access = requireCapabilityAccessWithErrorDialog(parent, Capability.ADD_EDIT_REMOVE_DEVICE, Capability.DISCOVER_DEVICE);
        try {
            if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE) || !access.contains(Capability.DISCOVER_DEVICE)) {
                return;
            }

            // Order of checks: LiveSensor devices only get an information dialog, virtual devices
            // go to the vtap dialog, monitor-only devices go to their interface wizard, and the
            // rest go to the configured interface wizard.
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
            if ((deviceSettings != null) && deviceSettings.isLiveSensor()) {
                // Interface settings of LiveSensor devices cannot be edited
                JOptionPane.showMessageDialog(parent, "Interfaces for LiveSensor devices are uneditable", "Editing LiveSensor Device Interfaces", JOptionPane.INFORMATION_MESSAGE);
            } else if ((deviceSettings != null) && deviceSettings.isVirtualDevice()) {
                /* A vtap is identified by its serial together with its node id */
                NodeId nodeId = sdfConfigManager.getNodeIdForDevice(serial);
                handleEditVtapSettings(parent, serial, nodeId);
            } else if (sdfConfigManager.isMonitorOnlyDevice(serial)) {
                handleEditMonitorOnlyInterfaceSettings(parent, serial, routerName);
            } else {
                handleEditConfiguredInterfaceSettings(parent, serial, routerName);
            }
        } finally {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Config-level CLI settings must exist before the interface wizard opens. If none are present,
     * the user is asked for them: a cancelled dialog ends the action, and a completed one triggers
     * a second setupDeviceConfig call to reload the settings. The same discovery model is reused,
     * so the second call overwrites the use-default flags set by the first.
     */
    private void handleEditConfiguredInterfaceSettings(Window parent, DeviceSerial deviceSerial, String routerName) {
        if (deviceSerial != null) {
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            if ((deviceSettings != null) && (deviceInfo != null)) {
                DiscoveryModel discoveryModel = new DiscoveryModel(DiscoveryModelEditMode.EDIT);
                DeviceConfig deviceConfig = setupDeviceConfig(deviceSerial, deviceInfo, deviceSettings, discoveryModel, parent);

                if (deviceConfig.getConfigCliConnectionSettings() == null) {
                    // user needs to select config level CLI connection settings before selecting
                    // interfaces
                    if (!configureConfigCliSettings(parent, deviceSerial)) {
                        return;
                    }

                    /* Reload the device config with the newly configured settings */
                    deviceConfig = setupDeviceConfig(deviceSerial, deviceInfo, deviceSettings, discoveryModel, parent);
                }

                discoveryModel.setGlobalSnmpConnectionSettingsSpec(deviceConfig.getSnmpConnectionSettingsSpec());

                DeviceConfig newConfig = AddDeviceWizardBuilder.showCiscoEditInterfaceWizard(deviceConfig, discoveryModel, routerName, parent, services);
                // A null wizard result means nothing is written back.
                if (newConfig != null) {
                    // update data in the service for this cisco device
                    wizardUtils.updateInterfaces(parent, newConfig);
                }
            }
        }
    }

    /**
     * Shows the CLI settings dialog on the event dispatch thread and waits for it without being
     * interrupted. Returns true when the dialog returns settings and false when it returns null. A
     * null serial is rejected up front, and any exception from the dialog or the thread hand-off
     * is rethrown unchecked.
     */
    private boolean configureConfigCliSettings(final Window parent, final DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            CliConnectionSettings settings = ThreadUtils.invokeOnEdtUninterruptibly(new Callable<CliConnectionSettings>() {
                @Override
                public CliConnectionSettings call() {
                    return DeviceCliSettingsDialog.showDialog(parent, serial, services);
                }

            });
            return settings != null;
        } catch (Exception e) {
            throw new RuntimeException("unexpected failure", e);
        }
    }

    /**
     * Decides defaults differently from setupDeviceConfig. SNMP use-default comes from the
     * translated spec's type, and monitor CLI falls back to the defaults only when no explicit
     * settings exist. Config CLI always takes the explicit settings as returned, with no fallback,
     * while its flag comes from the manager. Uses EDIT mode, unlike handleEditMonitorOnlySettings.
     */
    private void handleEditMonitorOnlyInterfaceSettings(Window parent, DeviceSerial serial, String routerName) {
        if (serial != null) {
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
            if ((deviceSettings != null) && (deviceInfo != null)) {
                DiscoveryModel model = new DiscoveryModel(DiscoveryModelEditMode.EDIT);
                MutableSingleton<SnmpConnectionSettingsSpec> snmpSettingsSpec = new MutableSingleton<>(UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                MutableSingleton<CliConnectionSettings> monitorCliSettings = new MutableSingleton<>();
                MutableSingleton<CliConnectionSettings> configCliSettings = new MutableSingleton<>();

                MutableBoolean useDefaultSnmpSettings = new MutableBoolean();
                MutableBoolean useDefaultMonitorCliSettings = new MutableBoolean();
                MutableBoolean useDefaultConfigCliSettings = new MutableBoolean();
                UiUtils.runWithProgressWindow(new Runnable() {
                    @Override
                    public void run() {
                        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = getTranslatedSnmpConnectionSettingsSpec(serial, connectionSettingsManager);
                        snmpSettingsSpec.set(snmpConnectionSettingsSpec);
                        useDefaultSnmpSettings.set(snmpConnectionSettingsSpec.getType() == SnmpCredentialType.DEFAULT);

                        CliConnectionSettings effectiveMonitorCliSettings = connectionSettingsManager.getExplicitCliConnectionSettings(serial);
                        if (effectiveMonitorCliSettings == null) {
                            effectiveMonitorCliSettings = connectionSettingsManager.getDefaultCliConnectionSettings();
                            useDefaultMonitorCliSettings.set(true);
                        }
                        monitorCliSettings.set(effectiveMonitorCliSettings);

                        configCliSettings.set(currentUserConnectionSettingsManager.getExplicitCliConnectionSettings(serial));
                        useDefaultConfigCliSettings.set(currentUserConnectionSettingsManager.isUseDefaultCliConnectionSettings(serial));
                    }
                }, parent, "Loading connection settings...");
                model.getDiscoveryModelState().setUseDefaultSnmpSettings(useDefaultSnmpSettings.get());
                model.getDiscoveryModelState().setUseDefaultCliMonitorSettings(useDefaultMonitorCliSettings.get());
                model.getDiscoveryModelState().setUseDefaultCliConfigSettings(useDefaultConfigCliSettings.get());

                final DeviceConfig deviceConfig = new DeviceConfig(deviceInfo, deviceSettings, monitorCliSettings.get(), configCliSettings.get(), snmpSettingsSpec.get());

                model.setGlobalSnmpConnectionSettingsSpec(snmpSettingsSpec.get());
                DeviceConfig newConfig = AddDeviceWizardBuilder.showNonCiscoEditInterfaceWizard(deviceConfig, model, routerName, parent, services);
                // A null wizard result means no interface settings are written.
                if (newConfig != null) {
                    // set interface settings in the service for this non-cisco device
                    wizardUtils.updateInterfaces(parent, newConfig);
                }
            }
        }
    }

    /**
     * Vtaps are edited in their own dialog, identified by serial and node id, rather than through
     * a wizard.
     */
    private void handleEditVtapSettings(Window parent, DeviceSerial serial, NodeId nodeId) {
        AddEditVtapDialog.showEditVtapDialog(parent, services, serial, nodeId);
    }

    /**
     * Only checks capabilities; no capability access is acquired or released here. Gathering runs
     * in a progress window, and any exception raised while gathering or showing the dialog is
     * caught and logged.
     */
    public void handleExportDevices(final LiveActionDockingFrame parent, final ClientServices services) {
        if (!requireCapabilities(parent, Capability.DISCOVER_DEVICE, Capability.ADD_EDIT_REMOVE_DEVICE)) {
            return;
        }

        try {
            ExtendedDiscoveryModel extDiscoveryModel = UiUtils.runWithProgressWindow(new Callable<ExtendedDiscoveryModel>() {
                @Override
                public ExtendedDiscoveryModel call() throws Exception {
                    return constructExtendedDiscoveryModel(services);
                }
            }, parent, "Gathering device information...");

            if (extDiscoveryModel != null) {
                // Opens the results dialog in EXPORT mode with no starting directory.
                StandardDialog dialog = new ExtendedDiscoveryResultsDialog(parent, services, extDiscoveryModel, ExtendedDiscoveryResultsDialog.EXPORT, null);
                dialog.pack();
                dialog.setLocationRelativeTo(parent);
                dialog.setVisible(true);
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Builds the export model from the live configuration. Group models come from the group
     * service and site models from SITE tags. For each device on a STARTED node it adds the device
     * model, group, site, string tags, interfaces and VLANs.
     */
    private ExtendedDiscoveryModel constructExtendedDiscoveryModel(ClientServices services) {
        UserDefinedEntityProperties userDefinedEntityProperties = services.getUserDefinedEntityProperties();
        GroupService groupService = services.getGroupService();

        Map<String, ExtendedGroupModel> extGroupModels = constructExtendedGroupModels(groupService);
        Map<String, ExtendedSiteModel> extSiteModels = constructExtendedSiteModels(userDefinedEntityProperties, groupService);
        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels = new HashMap<>();
        Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap = new HashMap<>();
        Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap = new HashMap<>();

        CSPSdfConfigManager sdfConfigManager = services.getSdfConfigManager();
        NodeManager nodeManager = services.getNodeManager();

        // Every serial is visited, but a device whose node is not STARTED is left out of every
        // map, so it has no device, interface or VLAN entry.
        for (DeviceSerial deviceSerial : sdfConfigManager.getDeviceSerials()) {
            NodeId nodeId = sdfConfigManager.getNodeIdForDevice(deviceSerial);
            NodeState state = nodeManager.getNodeInfo(nodeId).getState();

            // Only export info from nodes which are in the 'STARTED' state
            if (state != NodeState.STARTED) {
                continue;
            }

            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
            // Export needs no connection settings, so both CLI settings are null and the SNMP spec
            // is unspecified.
            DeviceConfig deviceConfig = new DeviceConfig(deviceInfo, deviceSettings, null, null, UnspecifiedSnmpConnectionSettingsSpec.getInstance());
            DeviceModel deviceModel = DeviceModel.buildModelToEditOrConfigure(deviceConfig);

            DeviceSerial serial = deviceModel.getDeviceInfoModel().getSerial();

            // Exported devices are always marked selected.
            ExtendedDeviceDiscoveryModel deviceDiscoveryModel = new ExtendedDeviceDiscoveryModel(deviceModel, nodeManager.getNodeInfo(nodeId), true);

            // Only the group returned by getGroupIdWithMember is recorded. A device with no group
            // gets no group set.
            GroupIdentifier groupId = services.getGroupService().getGroupIdWithMember(deviceSerial);

            if (groupId != null) {
                String group = services.getGroupService().getGroup(groupId).getName();
                deviceDiscoveryModel.setGroup(group);
            }

            DeviceEntityId deviceEntityId = new DeviceEntityId(deviceSerial);
            Set<EntityTag> deviceTags = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, true);
            // SITE tags set the site, and the last one seen wins. STR tags are concatenated, each
            // followed by ", ", so tags a and b give "a, b, " in the set's iteration order. The
            // string is set again after each tag once it is non-empty, so the last call holds the
            // whole list.
            String stringTags = "";
            for (EntityTag tag : deviceTags) {
                switch (tag.getType()) {
                    case SITE:
                        String siteName = tag.getName();
                        deviceDiscoveryModel.setSite(siteName);
                        break;
                    case STR:
                        stringTags += tag.getName() + ", ";
                        break;
                    default:
                        break;
                }
                if (!stringTags.isEmpty()) {
                    deviceDiscoveryModel.setStringTags(stringTags);
                }
            }

            extDeviceModels.put(serial, deviceDiscoveryModel);

            // create interfaces list
            Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();
            // Selection mirrors the device settings: an interface is selected when its name is in
            // the selected names, and a VLAN when its index is in the selected indexes.
            Set<Integer> selectedVlanIndexes = deviceSettings.getSelectedVlanIndexes();

            HierarchyMonitorModel hierarchyMonitorModel = services.getHierarchyMonitorModel();

            // The device's monitor model supplies the interface configuration. When that
            // configuration is null, the device gets no interface entry and an empty VLAN list.
            RouterMonitorModel routerMonitorModel = hierarchyMonitorModel.getRouter(deviceSerial);

            InterfaceConfiguration interfaceConfiguration = routerMonitorModel.getInterfaceConfiguration();
            List<ExtendedInterfaceDiscoveryModel> deviceInterfaceModels = new ArrayList<>();
            List<ExtendedVlanDiscoveryModel> deviceVlanModels = new ArrayList<>();

            if (interfaceConfiguration != null) {
                // Only selectable interfaces are exported.
                for (InterfaceInfoV3 ifInfo : interfaceConfiguration.getSelectableInterfaceSet()) {
                    String name = ifInfo.getInterfaceName();

                    boolean isSelected = selectedInterfaceNames.contains(name);

                    ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel = new ExtendedInterfaceDiscoveryModel(ifInfo, isSelected);

                    InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, name);
                    Set<EntityTag> interfaceTags = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId);
                    // stringTags is reset for each interface, so the device's tags do not carry
                    // into it.
                    stringTags = "";
                    // A WAN tag sets the STANDARD wan type. Tag types not listed in the switch are
                    // ignored.
                    for (EntityTag tag : interfaceTags) {
                        String tagString = tag.getName();
                        switch (tag.getType()) {
                            case STR:
                                stringTags += tagString + ", ";
                                break;
                            case WAN:
                                interfaceDiscoveryModel.setWanType(WanType.STANDARD);
                                break;
                            case SERVICE_PROVIDER:
                                interfaceDiscoveryModel.setServiceProvider(tag.getName());
                                break;
                            case INPUT_CAPACITY:
                                // Capacity tags are scaled by 1000, as in CSV import, so tag text
                                // 10 gives 10000. Non-numeric text leaves that capacity unset.
                                Long inputCapacityValue = getLongValueOrNull(tagString);
                                if (inputCapacityValue != null) {
                                    interfaceDiscoveryModel.setInputCapacity(inputCapacityValue * 1000L);
                                }
                                break;
                            case OUTPUT_CAPACITY:
                                Long outputCapacityValue = getLongValueOrNull(tagString);
                                if (outputCapacityValue != null) {
                                    interfaceDiscoveryModel.setOutputCapacity(outputCapacityValue * 1000L);
                                }
                                break;
                            case LABEL:
                                interfaceDiscoveryModel.setLabel(tagString);
                                break;
                        }
                    }
                    // Unlike the device tags, interface tags are set once, after the loop.
                    if (!stringTags.isEmpty()) {
                        interfaceDiscoveryModel.setStringTags(stringTags);
                    }

                    deviceInterfaceModels.add(interfaceDiscoveryModel);
                }
                deviceInterfaceModelsMap.put(serial, deviceInterfaceModels);

                List<Vlan> vlanAll = interfaceConfiguration.getVlanAll();
                for (Vlan vlan : vlanAll) {
                    // VLANs that have an SVI in the interface configuration are not exported as
                    // VLAN entries.
                    int vlanIndex = vlan.getVlanIndex();

                    // skip SVI
                    if (interfaceConfiguration.hasSvi(vlanIndex)) {
                        continue;
                    }

                    boolean isSelected = selectedVlanIndexes.contains(vlanIndex);

                    // The VLAN's name fills the same constructor slot that CSV import fills from
                    // the DESCRIPTION column.
                    ExtendedVlanDiscoveryModel vlanDiscoveryModel = new ExtendedVlanDiscoveryModel(vlanIndex, vlan.getName(), isSelected);

                    deviceVlanModels.add(vlanDiscoveryModel);
                }
            }
            // The VLAN list is stored even when empty, while the interface list is stored only
            // when an interface configuration exists.
            deviceVlanModelsMap.put(serial, deviceVlanModels);
        }

        return new ExtendedDiscoveryModel(extGroupModels, extDeviceModels, deviceInterfaceModelsMap, deviceVlanModelsMap, extSiteModels);
    }

    /**
     * Builds one group model per group in the service, keyed by name. If two groups share a name,
     * only the later one remains.
     */
    private Map<String, ExtendedGroupModel> constructExtendedGroupModels(GroupService groupService) {
        Map<String, ExtendedGroupModel> extendedGroupModels = new HashMap<>();
        List<Group2> groupList = groupService.getGroupList();

        for (Group2 group : groupList) {
            String name = group.getName();
            String description = group.getDescription();
            Set<DeviceSerial> members = group.getMembers();

            ExtendedGroupModel groupModel = new ExtendedGroupModel(name, description, members);
            extendedGroupModels.put(name, groupModel);
        }

        return extendedGroupModels;
    }

    /**
     * Builds one site model per SITE tag, keyed by the tag's name, with IP ranges and data-center
     * status taken from the tag. Members come from the entities carrying the tag. A device id adds
     * that device; a group id adds the group's name with its device serials. Groups the service
     * does not return are skipped, and other entity kinds are ignored.
     */
    private Map<String, ExtendedSiteModel> constructExtendedSiteModels(UserDefinedEntityProperties userDefinedEntityProperties, GroupService groupService) {
        Map<String, ExtendedSiteModel> extendedSiteModels = new HashMap<>();
        Set<EntityTag> dataCenterSites = userDefinedEntityProperties.getDataCenterSites();
        Set<EntityTag> siteTags = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);
        for (EntityTag siteTag : siteTags) {
            String siteName = siteTag.getName();

            Set<IpAddressRange> ipRangesForSite = userDefinedEntityProperties.getIpRangesForSite(siteTag);

            Site site = new Site(siteName).toBuilder()
                .withIpRanges(ipRangesForSite)
                .isDataCenter(dataCenterSites.contains(siteTag))
                .toSite();
            ExtendedSiteModel extendedSiteModel = new ExtendedSiteModel(site);

            Set<EntityId> entityIdsForSite = userDefinedEntityProperties.getEntityIdsForTag(siteTag, false);
            for (EntityId entityId : entityIdsForSite) {
                if (entityId instanceof DeviceEntityId) {
                    extendedSiteModel.addDeviceMembers(((DeviceEntityId) entityId).getDeviceSerial());
                } else if (entityId instanceof GroupEntityId) {
                    GroupIdentifier groupId = ((GroupEntityId) entityId).getGroupId();
                    Group2 group = groupService.getGroup(groupId);
                    if (group != null) {
                        extendedSiteModel.addGroupMembers(group.getName(), groupService.getGroupDeviceSerials(groupId));
                    }
                }
            }

            extendedSiteModels.put(siteName, extendedSiteModel);
        }

        return extendedSiteModels;
    }

    /**
     * Returns null for null, empty, non-numeric or out-of-range text, because Long.parseLong
     * throws NumberFormatException in each of these cases. Example: "42" gives 42 and "4.2" gives
     * null.
     */
    private static Long getLongValueOrNull(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the SNMP connection settings specification of a device, with
     * {@link SnmpCredentialType#SNMP_CREDENTIALS_STORE_PROFILE SNMP_CREDENTIALS_STORE_PROFILE} credentials translated
     * to {@link SnmpCredentialType#EXPLICIT EXPLICIT} credentials. Unspecified and credentials store specifications
     * are replaced by an empty explicit specification.
     *
     * @param deviceSerial             The device serial number specifying which set of SNMP connection settings to
     *                                 translate.
     * @param connectionSettingsManager The connection settings manager.
     * @return The ready-to-use SNMP connection settings specification.
     */
    private static SnmpConnectionSettingsSpec getTranslatedSnmpConnectionSettingsSpec(DeviceSerial deviceSerial, ConnectionSettingsManager connectionSettingsManager) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(connectionSettingsManager);

        SnmpConnectionSettingsSpec snmpSettingsSpec = connectionSettingsManager.getSnmpConnectionSettingsSpec(deviceSerial);
        switch (snmpSettingsSpec.getType()) {
            case DEFAULT:
            case EXPLICIT:
                return snmpSettingsSpec;
            case SNMP_CREDENTIALS_STORE_PROFILE:
                // The profile is resolved to effective settings through the same manager that
                // returned the spec.
                SnmpConnectionSettings snmpConnectionSettings = connectionSettingsManager.getEffectiveSnmpConnectionSettings(snmpSettingsSpec);
                return SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(snmpConnectionSettings, EMPTY_EXPLICIT_SNMP_CONNECTION_SETTINGS_SPEC);
            case UNSPECIFIED:
            case SNMP_CREDENTIALS_STORE:
                return EMPTY_EXPLICIT_SNMP_CONNECTION_SETTINGS_SPEC;
            default:
                // Any other type fails with an IllegalArgumentException naming it, which stops the
                // edit paths that call this method.
                throw new IllegalArgumentException("Unsupported SNMP connection settings specification type " + snmpSettingsSpec.getType().name());
        }
    }
}
