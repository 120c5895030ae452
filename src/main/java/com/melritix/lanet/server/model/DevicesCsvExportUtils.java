/*
 * Builds a CSV export of all known devices as a temporary file, with one row per group, device,
 * interface and VLAN, and every row laid out over the same DevicesCsvUtils.COLUMNS order as the
 * header. createAllDevicesCsv writes the header, then each group (sorted by name) followed by its
 * member devices, then the devices that belong to no group. For each device, writeDeviceRows
 * chains lookups of node id, device settings, router monitor model and interface configuration,
 * writing the device row and then its interface and VLAN rows. A missing step reports the serial
 * to one of four batched warning loggers and skips the rows that depended on it. Per-entity user
 * tags are grouped by type and turned into column text by the small create*String helpers.
 */
package com.melritix.lanet.server.model;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.CsvWriter;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DevicesCsvExportUtils {
    /**
     * Shared by the batched loggers below and by the direct warnings for missing sites and
     * undeletable temporary files.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Batching window for the four loggers below, converted to milliseconds when each is built; 1
     * second gives 1000 ms.
     */
    private static final int BATCHING_SECONDS = 1;

    /**
     * Receives serials of devices whose router model has no InterfaceConfiguration; those devices
     * still get rows built from their selected interface names and VLAN indexes.
     */
    private static final BatchingItemLogger BATCHED_MISSING_IF_CONFIG_LOGGER = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
                    LOGGER,
                    Level.WARN,
                    "Unable to export detailed interface information to CSV because InterfaceConfiguration is missing for devices {}",
                    Duration.ofSeconds(BATCHING_SECONDS).toMillis()).build());

    /**
     * Receives serials of devices that have settings but no RouterMonitorModel; such devices keep
     * their device row but get no interface or VLAN rows.
     */
    private static final BatchingItemLogger BATCHED_MISSING_ROUTER_MONITOR_MODEL_LOGGER = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
                    LOGGER,
                    Level.WARN,
                    "Unable to export interface information to CSV because RouterMonitorModel is missing for devices {}",
                    Duration.ofSeconds(BATCHING_SECONDS).toMillis()).build());

    /**
     * Receives serials of devices that have a node id but no DeviceSettings; no row at all is
     * written for them.
     */
    private static final BatchingItemLogger BATCHED_MISSING_DEVICE_SETTINGS_LOGGER = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
                    LOGGER,
                    Level.WARN,
                    "Unable to export device information to CSV because DeviceSettings is missing for devices {}",
                    Duration.ofSeconds(BATCHING_SECONDS).toMillis()).build());

    /**
     * Receives serials of devices with no node id; this is the first check in writeDeviceRows, so
     * these devices are skipped before their settings are read and get no rows.
     */
    private static final BatchingItemLogger BATCHED_MISSING_NODE_ID_LOGGER = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
                    LOGGER,
                    Level.WARN,
                    "Unable to export device information to CSV because the node ID is missing for devices {}",
                    Duration.ofSeconds(BATCHING_SECONDS).toMillis()).build());

    /**
     * Writes the full export into a new temporary file and returns it to the caller. On any
     * failure the partly written file is deleted and the exception propagates, so no file is
     * returned in that case.
     */
    public static File createAllDevicesCsv(SdfConfigManager configManager,
                                           NodeManager nodeManager,
                                           HierarchyMonitorModel monitorModel,
                                           GroupService groupService,
                                           UserDefinedEntityProperties userDefinedEntityProperties,
                                           SitesManager sitesManager) throws IOException {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sitesManager);

        // Created before the try so the catch block can delete it if writing fails.
        File csvFile = FileUtils.makeTempFile();
        try {
            // Resources close in reverse order, csvWriter first, so buffered output reaches the
            // file before the return below hands it out.
            try (FileWriter outputWriter = new FileWriter(csvFile);
                 BufferedWriter bufferedWriter = new BufferedWriter(outputWriter);
                 CsvWriter csvWriter = new CsvWriter(bufferedWriter)) {
                // The header row comes first and fixes the column order that every later row
                // follows.
                writeColumnTitleRow(csvWriter);
                // Devices are removed from this map as groups claim them; whatever is left
                // afterwards is the set of ungrouped devices.
                Map<DeviceSerial, DeviceInfo> allDeviceInfoMap = configManager.getDeviceInfoMap();
                List<Group2> groupList = new ArrayList<>(groupService.getGroupList());
                // Sorting the copied group list by name keeps the output order stable between
                // exports.
                groupList.sort(Comparator.comparing(Group2::getName));
                // Passed to writeDeviceRows so device rows under a group get a ":" prefix in their
                // TYPE column; switched to false for the ungrouped section.
                boolean isGroupMember = true;
                // Orders devices by system name, with the serial string breaking ties so two
                // devices with the same name still sort the same way every time.
                Comparator<DeviceInfo> deviceInfoComparator = Comparator.comparing(DeviceInfo::getSystemName)
                        .thenComparing(deviceInfo-> deviceInfo.getSerial().getSerialString());
                for (Group2 group : groupList) {
                    writeGroupRow(csvWriter, group, userDefinedEntityProperties, sitesManager);
                    List<DeviceInfo> groupDeviceInfos = new ArrayList<>();
                    for (DeviceSerial deviceSerial : group.getMembers()) {
                        // Removing rather than reading means a device listed in several groups is
                        // written only under the first of them in name order, and a serial with no
                        // DeviceInfo is dropped. Example: a device in groups "Core" and "Edge"
                        // appears only under "Core".
                        DeviceInfo deviceInfo = allDeviceInfoMap.remove(deviceSerial);
                        if (deviceInfo != null) {
                            groupDeviceInfos.add(deviceInfo);
                        }
                    }
                    // Members are sorted with the same comparator as ungrouped devices, so their
                    // output order does not depend on the order getMembers() returns.
                    groupDeviceInfos.sort(deviceInfoComparator);
                    for (DeviceInfo deviceInfo : groupDeviceInfos) {
                        writeDeviceRows(csvWriter, deviceInfo, isGroupMember, configManager, nodeManager, monitorModel, userDefinedEntityProperties, sitesManager);
                    }
                }
                isGroupMember = false;
                // Only devices that no group removed remain here, so each device appears at most
                // once in the whole file.
                List<DeviceInfo> remainingDeviceInfos = new ArrayList<>(allDeviceInfoMap.values());
                remainingDeviceInfos.sort(deviceInfoComparator);
                for (DeviceInfo deviceInfo : remainingDeviceInfos) {
                    writeDeviceRows(csvWriter, deviceInfo, isGroupMember, configManager, nodeManager, monitorModel, userDefinedEntityProperties, sitesManager);
                }
            }
            return csvFile;
        } catch (Exception e) {
            // The exists() check avoids deleting a file that is not there; a failed delete is only
            // logged, and the original exception is still thrown.
            if (csvFile.exists()) {
                if (!csvFile.delete()) {
                    LOGGER.warn("Unable to delete temporary file {}", csvFile.getAbsolutePath());
                }
            }
            throw e;
        }
    }

    /**
     * Writes one title per entry in DevicesCsvUtils.COLUMNS, in that order, and ends the record;
     * every other row writer walks the same list so fields line up under these titles.
     */
    private static void writeColumnTitleRow(CsvWriter csvWriter) throws IOException {
        ValidationUtils.checkNull(csvWriter);

        for (ExtendedDiscoveryTreeTableModel.ColumnTitle columnTitle : DevicesCsvUtils.COLUMNS) {
            String columnTitleString = DevicesCsvUtils.createColumnTitleString(columnTitle);
            csvWriter.writeField(columnTitleString);
        }
        csvWriter.endRecord();
    }

    /**
     * Writes one group row. Only name, type, description, site, site IPs, data-center flag and
     * tags have values; every other column gets an empty field so the row keeps the header's field
     * count.
     */
    private static void writeGroupRow(CsvWriter csvWriter, Group2 group, UserDefinedEntityProperties userDefinedEntityProperties, SitesManager sitesManager) throws IOException {
        ValidationUtils.checkNull(csvWriter);
        ValidationUtils.checkNull(group);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sitesManager);

        // Tags are looked up by the group's id and grouped by tag type; a type with no tags has no
        // key in the map, which is why the helpers below check for null.
        Set<EntityTag> groupTags = userDefinedEntityProperties.getTagsForEntityId(new GroupEntityId(group.getId()));
        Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap = groupTags.stream().collect(Collectors.groupingBy(EntityTag::getType));

        for (ExtendedDiscoveryTreeTableModel.ColumnTitle columnTitle : DevicesCsvUtils.COLUMNS) {
            switch (columnTitle) {
                case NAME:
                    csvWriter.writeField(group.getName());
                    break;
                case TYPE:
                    csvWriter.writeField("Group");
                    break;
                case DESCRIPTION:
                    csvWriter.writeField(group.getDescription());
                    break;
                case SITE:
                    csvWriter.writeField(createSiteNameString(entityTagsTypeMap, sitesManager));
                    break;
                case SITE_IP:
                    csvWriter.writeField(createSiteIpsString(entityTagsTypeMap, sitesManager));
                    break;
                case DATA_CENTER:
                    csvWriter.writeField(createDataCenterString(entityTagsTypeMap));
                    break;
                case TAGS:
                    csvWriter.writeField(createTagsString(entityTagsTypeMap));
                    break;
                default:
                    csvWriter.writeField("");
                    break;
            }
        }
        csvWriter.endRecord();
    }

    /**
     * Writes a device row followed by its interface and VLAN rows. Each lookup depends on the
     * previous one: node id, then settings, then router model, then interface configuration. A
     * missing node id or settings writes nothing, a missing router model writes only the device
     * row, and a missing interface configuration falls back to rows built from the settings alone.
     */
    private static void writeDeviceRows(CsvWriter csvWriter,
                                        DeviceInfo deviceInfo,
                                        boolean isGroupMember,
                                        SdfConfigManager configManager,
                                        NodeManager nodeManager,
                                        HierarchyMonitorModel monitorModel,
                                        UserDefinedEntityProperties userDefinedEntityProperties,
                                        SitesManager sitesManager) throws IOException {
        ValidationUtils.checkNull(csvWriter);
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sitesManager);

        DeviceSerial deviceSerial = deviceInfo.getSerial();
        NodeId nodeId = configManager.getNodeIdForDevice(deviceSerial);
        if (nodeId != null) {
            // nodeInfo is not checked here; writeDeviceRow validates it.
            NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings != null) {
                // The device row is written before the router model is fetched, so a device
                // without a model still appears with its own row.
                writeDeviceRow(csvWriter, nodeInfo, deviceInfo, deviceSettings, isGroupMember, userDefinedEntityProperties, sitesManager);
                RouterMonitorModel deviceModel = monitorModel.getRouter(deviceSerial);
                if (deviceModel != null) {
                    InterfaceConfiguration ifConfig = deviceModel.getInterfaceConfiguration();
                    // Read once here because both the VLAN loop and the fallback branch use it.
                    Set<Integer> selectedVlanIndexes = deviceSettings.getSelectedVlanIndexes();
                    if (ifConfig != null) {
                        // Interfaces are sorted by name ignoring case, so "eth1" and "Eth2" come
                        // out as eth1, Eth2 instead of uppercase names first.
                        List<InterfaceInfoV3> selectableInterfaces = ifConfig.getSelectableInterfaceSet().stream()
                                .sorted(Comparator.comparing(InterfaceInfo::getInterfaceName, String.CASE_INSENSITIVE_ORDER))
                                .collect(Collectors.toList());
                        for (InterfaceInfoV3 selectableInterface : selectableInterfaces) {
                            String interfaceName = selectableInterface.getInterfaceName();
                            // An interface is marked selected when its name is in the settings'
                            // selected interface names; unselected interfaces are still written,
                            // with "false" in SELECT.
                            boolean isSelected = deviceSettings.getSelectedInterfaceNames().contains(interfaceName);
                            writeInterfaceRow(csvWriter,
                                    deviceSerial,
                                    selectableInterface.getInterfaceName(),
                                    selectableInterface.getIpAddressString(),
                                    selectableInterface.getSubnetMaskString(),
                                    selectableInterface.getDescription(),
                                    selectableInterface.getSpeed(),
                                    selectableInterface.getIfIndex(),
                                    isSelected,
                                    userDefinedEntityProperties);
                        }

                        // VLANs are ordered by index before writing, so rows come out ascending,
                        // e.g. 1, 10, 20.
                        List<Vlan> vlans = ifConfig.getVlanAll();
                        vlans.sort(Comparator.comparing(Vlan::getVlanIndex));
                        for (Vlan vlan : vlans) {
                            if (ifConfig.hasSvi(vlan.getVlanIndex())) {
                                // VLANs that have an SVI get no separate VLAN row
                                continue;
                            }
                            // Selection is matched by VLAN index, not by name.
                            boolean isSelected = selectedVlanIndexes.contains(vlan.getVlanIndex());
                            writeVlanRow(csvWriter, vlan.getVlanIndex(), vlan.getName(), isSelected);
                        }
                    } else {
                        BATCHED_MISSING_IF_CONFIG_LOGGER.addItem(deviceSerial.getSerialString());
                        // Without an interface configuration only the selected interfaces are
                        // known, so each is written with empty IP, mask, description and index, a
                        // speed of 0, and marked selected.
                        List<String> sortedInterfaceNames = deviceSettings.getSelectedInterfaceNames().stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
                        for (String interfaceName : sortedInterfaceNames) {
                            writeInterfaceRow(csvWriter,
                                    deviceSerial,
                                    interfaceName,
                                    null,
                                    null,
                                    null,
                                    0,
                                    null,
                                    true,
                                    userDefinedEntityProperties);
                        }
                        // Selected VLAN indexes are sorted ascending and written as selected rows
                        // with an empty description, since no VLAN names are available on this
                        // path.
                        List<Integer> sortedSelectedVlanIndexes = selectedVlanIndexes.stream().sorted().collect(Collectors.toList());
                        for (int vlanIndex : sortedSelectedVlanIndexes) {
                            writeVlanRow(csvWriter, vlanIndex, null, true);
                        }
                    }
                } else {
                    BATCHED_MISSING_ROUTER_MONITOR_MODEL_LOGGER.addItem(deviceSerial.getSerialString());
                }
            } else {
                BATCHED_MISSING_DEVICE_SETTINGS_LOGGER.addItem(deviceSerial.getSerialString());
            }
        } else {
            BATCHED_MISSING_NODE_ID_LOGGER.addItem(deviceSerial.getSerialString());
        }
    }

    /**
     * Writes the single row for a device. Tag-derived columns come from the device's tags, SELECT
     * is always "true", poll flags are written as "true" or "false", and columns with no device
     * value, such as SPEED or WAN, get empty fields.
     */
    private static void writeDeviceRow(CsvWriter csvWriter,
                                       NodeInfo nodeInfo,
                                       DeviceInfo deviceInfo,
                                       DeviceSettings deviceSettings,
                                       boolean isGroupMember,
                                       UserDefinedEntityProperties userDefinedEntityProperties,
                                       SitesManager sitesManager) throws IOException
    {
        ValidationUtils.checkNull(csvWriter);
        ValidationUtils.checkNull(nodeInfo);
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);
        ValidationUtils.checkNull(isGroupMember);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sitesManager);

        // Device tags are keyed by serial and grouped by type in the same way as for groups and
        // interfaces.
        Set<EntityTag> deviceTags = userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(deviceInfo.getSerial()));
        Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap = deviceTags.stream().collect(Collectors.groupingBy(EntityTag::getType));

        for (ExtendedDiscoveryTreeTableModel.ColumnTitle columnTitle : DevicesCsvUtils.COLUMNS) {
            switch (columnTitle) {
                case NAME:
                    csvWriter.writeField(deviceInfo.getSystemName());
                    break;
                case TYPE:
                    // Example: a device type whose display name is "Router" is written as
                    // ":Router" inside a group and as "Router" in the ungrouped section.
                    csvWriter.writeField(createGroupMemberString(deviceInfo.getVendorProduct().getDeviceType().getDisplayName(), isGroupMember));
                    break;
                case DESCRIPTION:
                    // Carriage returns and line feeds become spaces so the description stays on
                    // one line; "a\r\nb" becomes "a  b" with two spaces.
                    csvWriter.writeField(deviceInfo.getSystemDescription().replace("\r", " ").replace("\n", " "));
                    break;
                case SITE:
                    csvWriter.writeField(createSiteNameString(entityTagsTypeMap, sitesManager));
                    break;
                case SITE_IP:
                    csvWriter.writeField(createSiteIpsString(entityTagsTypeMap, sitesManager));
                    break;
                case DATA_CENTER:
                    csvWriter.writeField(createDataCenterString(entityTagsTypeMap));
                    break;
                case TAGS:
                    csvWriter.writeField(createTagsString(entityTagsTypeMap));
                    break;
                case SELECT:
                    csvWriter.writeField(Boolean.TRUE.toString());
                    break;
                case SERIAL:
                    csvWriter.writeField(deviceInfo.getSerial().getSerialString());
                    break;
                case IP:
                    csvWriter.writeField(deviceInfo.getAddress().format());
                    break;
                case VENDOR:
                    csvWriter.writeField(deviceInfo.getVendorProduct().getVendor().getVendorName());
                    break;
                case MODEL:
                    csvWriter.writeField(deviceInfo.getVendorProduct().getModel());
                    break;
                case IOS:
                    String versionString = deviceInfo.getIosVersion().getVersionString();
                    // When the version object has no version string, its toString() is written
                    // instead, so the field is not taken from a null string.
                    if (versionString == null) {
                        versionString = deviceInfo.getIosVersion().toString();
                    }
                    csvWriter.writeField(versionString);
                    break;
                case NODE:
                    csvWriter.writeField(nodeInfo.getName());
                    break;
                case POLL:
                    csvWriter.writeField(createBooleanString(deviceSettings.isEnablePoll()));
                    break;
                case POLL_QOS:
                    csvWriter.writeField(createBooleanString(deviceSettings.isEnableQosPoll()));
                    break;
                case POLL_FLOW:
                    csvWriter.writeField(createBooleanString(deviceSettings.isEnableNetflowPoll()));
                    break;
                case POLL_IPSLA:
                    csvWriter.writeField(createBooleanString(deviceSettings.isEnableIpslaPoll()));
                    break;
                case POLL_ROUTING:
                    csvWriter.writeField(createBooleanString(deviceSettings.isEnabledRoutingPoll()));
                    break;
                case POLL_LAN:
                    csvWriter.writeField(createBooleanString(deviceSettings.isEnableLanPoll()));
                    break;
                case POLL_INTERVAL:
                    // Written with String.valueOf, so the raw number goes into the field with no
                    // unit.
                    csvWriter.writeField(String.valueOf(deviceSettings.getPollInterval()));
                    break;
                default:
                    csvWriter.writeField("");
                    break;
            }
        }
        csvWriter.endRecord();
    }

    /**
     * Used for interface and VLAN fields that can be null, such as the values passed by the
     * fallback path, so the CSV gets an empty field instead.
     */
    private static String getValueOrEmptyString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Writes one interface row from values supplied by the caller, so the same method serves
     * interfaces from the interface configuration and names taken only from settings. Columns for
     * device-level values, such as SERIAL or POLL, get empty fields.
     */
    private static void writeInterfaceRow(CsvWriter csvWriter,
                                          DeviceSerial deviceSerial,
                                          String interfaceName,
                                          String ipAddressString,
                                          String subnetMaskString,
                                          String interfaceDescription,
                                          long speed,
                                          Integer ifIndex,
                                          boolean isSelected,
                                          UserDefinedEntityProperties userDefinedEntityProperties) throws IOException
    {
        ValidationUtils.checkNull(csvWriter);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        // Interface tags are keyed by both device serial and interface name, so interfaces with
        // the same name on different devices keep separate tags.
        Set<EntityTag> interfaceTags = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(deviceSerial, interfaceName));
        Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap = interfaceTags.stream().collect(Collectors.groupingBy(EntityTag::getType));

        for (ExtendedDiscoveryTreeTableModel.ColumnTitle columnTitle : DevicesCsvUtils.COLUMNS) {
            switch (columnTitle) {
                case NAME:
                    csvWriter.writeField(interfaceName);
                    break;
                case TYPE:
                    csvWriter.writeField("Interface");
                    break;
                case DESCRIPTION:
                    csvWriter.writeField(getValueOrEmptyString(interfaceDescription));
                    break;
                case TAGS:
                    csvWriter.writeField(createTagsString(entityTagsTypeMap));
                    break;
                case SELECT:
                    csvWriter.writeField(createBooleanString(isSelected));
                    break;
                case IP:
                    csvWriter.writeField(getValueOrEmptyString(ipAddressString));
                    break;
                case SPEED:
                    // Integer division by 1000 truncates: 100000 becomes "100" and 999 becomes
                    // "0"; the fallback path passes 0, which is written as "0".
                    csvWriter.writeField(String.valueOf(speed/1000));
                    break;
                case WAN:
                    csvWriter.writeField(createWanString(entityTagsTypeMap));
                    break;
                case XCON:
                    csvWriter.writeField(createXConString(entityTagsTypeMap));
                    break;
                case SERVICE_PROVIDER:
                    csvWriter.writeField(createServiceProviderString(entityTagsTypeMap));
                    break;
                case INTERFACE_INDEX:
                    // A null index, as passed by the fallback path, gives an empty field.
                    csvWriter.writeField(ifIndex != null ? String.valueOf(ifIndex) : "");
                    break;
                case SUBNET_MASK:
                    csvWriter.writeField(getValueOrEmptyString(subnetMaskString));
                    break;
                case INPUT_CAPACITY:
                    csvWriter.writeField(createInputCapacityString(entityTagsTypeMap));
                    break;
                case OUTPUT_CAPACITY:
                    csvWriter.writeField(createOutputCapacityString(entityTagsTypeMap));
                    break;
                case LABEL:
                    csvWriter.writeField(createLabelString(entityTagsTypeMap));
                    break;
                default:
                    csvWriter.writeField("");
                    break;
            }
        }
        csvWriter.endRecord();
    }

    /**
     * Writes one VLAN row with only name, type, description and selection filled; every other
     * column is empty.
     */
    private static void writeVlanRow(CsvWriter csvWriter,
                                     int vlanIndex,
                                     String vlanName,
                                     boolean isSelected) throws IOException
    {
        ValidationUtils.checkNull(csvWriter);

        for (ExtendedDiscoveryTreeTableModel.ColumnTitle columnTitle : DevicesCsvUtils.COLUMNS) {
            switch (columnTitle) {
                case NAME:
                    // The name is built from the index, e.g. index 10 gives "Vlan10".
                    csvWriter.writeField("Vlan" + vlanIndex);
                    break;
                case TYPE:
                    csvWriter.writeField("L2VLAN");
                    break;
                case DESCRIPTION:
                    csvWriter.writeField(getValueOrEmptyString(vlanName));
                    break;
                case SELECT:
                    csvWriter.writeField(createBooleanString(isSelected));
                    break;
                default:
                    csvWriter.writeField("");
                    break;
            }
        }
        csvWriter.endRecord();
    }

    /**
     * Produces "true" or "false", the same text used for the SELECT column of device rows.
     */
    private static String createBooleanString(boolean b) {
        return Boolean.toString(b);
    }

    /**
     * Prefixes ":" only for group members; the type text is checked before use.
     */
    private static String createGroupMemberString(String string, boolean isGroupMember) {
        ValidationUtils.checkNull(string);

        return isGroupMember ? ":" + string : string;
    }

    /**
     * Uses only the first SITE tag: its display name is looked up in the sites manager and the
     * site's own name is returned. A tag naming an unknown site is logged at WARN and gives an
     * empty field, as does having no SITE tag.
     */
    private static String createSiteNameString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap, SitesManager sitesManager) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        ValidationUtils.checkNull(sitesManager);

        List<EntityTag> siteTags = entityTagsTypeMap.get(EntityTag.EntityTagType.SITE);
        if (siteTags != null && !siteTags.isEmpty()) {
            EntityTag siteTag = siteTags.get(0);
            String siteName = siteTag.getDisplayName();
            try {
                Site site = sitesManager.getSiteByName(siteName);
                return site.getSiteName();
            } catch (NoSuchObjectException e) {
                LOGGER.warn("Site \"{}\" not found", siteName);
                return "";
            }
        }
        return "";
    }

    /**
     * Same site lookup as createSiteNameString, but returns the site's IP ranges, sorted,
     * formatted with IPv6 zero compression and joined with ", "; a site with two ranges yields
     * "first, second" and one with none yields an empty string.
     */
    private static String createSiteIpsString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap, SitesManager sitesManager) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        ValidationUtils.checkNull(sitesManager);

        List<EntityTag> siteTags = entityTagsTypeMap.get(EntityTag.EntityTagType.SITE);
        if (siteTags != null && !siteTags.isEmpty()) {
            EntityTag siteTag = siteTags.get(0);
            String siteName = siteTag.getDisplayName();
            try {
                Site site = sitesManager.getSiteByName(siteName);
                Set<IpAddressRange> siteIpRanges = site.getIpRanges();
                return siteIpRanges.stream()
                        .sorted()
                        .map(ipAddressRange -> ipAddressRange.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS))
                        .collect(Collectors.joining(", "));
            } catch (NoSuchObjectException e) {
                LOGGER.warn("Site \"{}\" not found", siteName);
                return "";
            }
        }
        return "";
    }

    /**
     * Only presence matters: any DATA_CENTER tag gives "true", none gives "false", and tag values
     * are ignored.
     */
    private static String createDataCenterString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        List<EntityTag> dataCenterTags = entityTagsTypeMap.get(EntityTag.EntityTagType.DATA_CENTER);
        return createBooleanString(dataCenterTags != null && !dataCenterTags.isEmpty());
    }

    /**
     * Same presence test as the data-center column, applied to WAN tags.
     */
    private static String createWanString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        List<EntityTag> wanTags = entityTagsTypeMap.get(EntityTag.EntityTagType.WAN);
        return createBooleanString(wanTags != null && !wanTags.isEmpty());
    }

    /**
     * Presence test for XCON tags, written as "true" or "false".
     */
    private static String createXConString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        List<EntityTag> xConTags = entityTagsTypeMap.get(EntityTag.EntityTagType.XCON);
        return createBooleanString(xConTags != null && !xConTags.isEmpty());
    }

    /**
     * Takes the display name of a single SERVICE_PROVIDER tag through the shared helper below.
     */
    private static String createServiceProviderString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        return createStringForSingleTagTypeValue(EntityTag.EntityTagType.SERVICE_PROVIDER, entityTagsTypeMap);
    }

    /**
     * Unlike the single-value helpers, this joins every STR tag: tags are sorted, then their
     * display names are joined with ", ", e.g. two tags give "a, b". The null check covers
     * entities with no STR tags, since grouping never produces an empty list.
     */
    private static String createTagsString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagsTypeMap);

        List<EntityTag> tags = entityTagsTypeMap.get(EntityTag.EntityTagType.STR);
        if (tags != null) {
            return tags.stream().sorted().map(EntityTag::getDisplayName).collect(Collectors.joining(", "));
        } else {
            return "";
        }
    }

    /**
     * Input capacity is stored as a tag and exported as that tag's display name, unparsed.
     */
    private static String createInputCapacityString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        return createStringForSingleTagTypeValue(EntityTag.EntityTagType.INPUT_CAPACITY, entityTagsTypeMap);
    }

    /**
     * Same as input capacity, but for OUTPUT_CAPACITY tags.
     */
    private static String createOutputCapacityString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        return createStringForSingleTagTypeValue(EntityTag.EntityTagType.OUTPUT_CAPACITY, entityTagsTypeMap);
    }

    /**
     * The label column comes from the LABEL tag's display name.
     */
    private static String createLabelString(Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagsTypeMap);
        return createStringForSingleTagTypeValue(EntityTag.EntityTagType.LABEL, entityTagsTypeMap);
    }

    /**
     * Returns the display name of the first tag of the given type, or "" when there is none. Other
     * tags of the same type are ignored, and "first" follows the iteration order of the tag set
     * the map was built from.
     */
    private static String createStringForSingleTagTypeValue(EntityTag.EntityTagType entityTagType, Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsTypeMap) {
        ValidationUtils.checkNull(entityTagType);
        ValidationUtils.checkNull(entityTagsTypeMap);

        List<EntityTag> entityTypeTags = entityTagsTypeMap.get(entityTagType);
        if (entityTypeTags != null && !entityTypeTags.isEmpty()) {
            EntityTag entityTypeTag = entityTypeTags.get(0);
            return entityTypeTag.getDisplayName();
        }
        return "";
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private DevicesCsvExportUtils() {
        // Utility class
    }
}
