/*
 * Holds the state of one discovery run: the mode it was opened in, three lists of device models
 * (all, validated, selected), the global SNMP and CLI connection settings, seed and bulk IP input,
 * and a DiscoveryModelState of flags. Devices enter through the add methods. These check the
 * mode's one-device limit and that an SNMP spec of a type other than UNSPECIFIED is set, then copy
 * the current global settings onto the device. Changing a global setting later pushes it onto
 * every device in the all list, but not onto the other two lists. Sorted getters return sorted
 * copies and leave the stored order alone.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class DiscoveryModel implements Serializable {

    /**
     * Shared comparator used by all three sorted getters to order devices by system name.
     */
    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    /**
     * Fixed at construction; it decides the one-device limit in addToAllDeviceModels and
     * addToValidatedDeviceModels, and whether addToSelectedDeviceModels is allowed at all.
     */
    private final DiscoveryModelEditMode discoveryModelEditMode;

    private final DiscoveryModelState discoveryModelState = new DiscoveryModelState();
    /**
     * The only list read by the global settings setters, getDeviceByUID, getSingleDevice,
     * isSingleDevice and resetConfigProperties.
     */
    private final List<DeviceModel> allDeviceModels = new ArrayList<>();
    private final List<DeviceModel> validatedDeviceModels = new ArrayList<>();
    private final List<DeviceModel> selectedDeviceModels = new ArrayList<>();

    /**
     * Starts as UnspecifiedSnmpConnectionSettingsSpec's instance; every add method throws while
     * the current spec's type is UNSPECIFIED.
     */
    private SnmpConnectionSettingsSpec globalSnmpConnectionSettingsSpec = UnspecifiedSnmpConnectionSettingsSpec.getInstance();
    /**
     * Both CLI settings start null, so devices added before their setters run get null copied onto
     * them.
     */
    private CliConnectionSettings globalCliMonitorConnectionSettings;
    private CliConnectionSettings globalCliConfigureConnectionSettings;

    private NodeId nodeId = null;
    /**
     * Default port, also restored when setNetflowExportPort receives null.
     */
    private int netflowExportPort = 2055;

    private final List<SiteIpRangesResource> bulkIdentifyList = new ArrayList<>();
    private Ipv4Address seedIpAddress = null;
    /**
     * Stays zero, with a null seed, until setSeededDiscovery is called.
     */
    private int maxHops = 0;

    /**
     * Writes false to every state flag explicitly; boolean fields of a new DiscoveryModelState are
     * already false, so these calls only spell out the starting state.
     */
    public DiscoveryModel(DiscoveryModelEditMode discoveryModelEditMode) {
        ValidationUtils.checkNull(discoveryModelEditMode);
        this.discoveryModelEditMode = discoveryModelEditMode;

        discoveryModelState.setCancelled(false);
        discoveryModelState.setFinished(false);
        discoveryModelState.setDeviceManagerOpen(false);
        discoveryModelState.setSeededSerach(false);
        discoveryModelState.setUseDefaultCliConfigSettings(false);
        discoveryModelState.setUseDefaultCliMonitorSettings(false);
        discoveryModelState.setUseDefaultSnmpSettings(false);

    }

    /**
     * Returns the live list, so devices added through it skip the mode check, the SNMP check and
     * the settings copy done by addToAllDeviceModels.
     */
    public List<DeviceModel> getAllDeviceModels() {
        return allDeviceModels;
    }

    /**
     * Sorts a copy by each device's system name using PRIMARY_COLLATOR, keeping the stored order
     * intact; Collections.sort is stable, so devices with equal names stay in insertion order.
     */
    public List<DeviceModel> getAllDeviceModelsSorted() {
        List<DeviceModel> copy = new ArrayList<>(allDeviceModels);
        Collections.sort(copy, new Comparator<DeviceModel>() {

            @Override
            public int compare(DeviceModel o1, DeviceModel o2) {
                return PRIMARY_COLLATOR.compare(o1.getDeviceInfoModel().getSystemName(), o2.getDeviceInfoModel().getSystemName());
            }
        });
        return copy;
    }

    /**
     * Passed through CollectionUtils.toImmutableList instead of being returned raw as
     * getAllDeviceModels is.
     */
    public List<DeviceModel> getSelectedDeviceModels() {
        return CollectionUtils.toImmutableList(selectedDeviceModels);
    }

    public List<DeviceModel> getSelectedDeviceModelsSorted() {
        List<DeviceModel> copy = new ArrayList<>(selectedDeviceModels);
        Collections.sort(copy, new Comparator<DeviceModel>() {

            @Override
            public int compare(DeviceModel o1, DeviceModel o2) {
                return PRIMARY_COLLATOR.compare(o1.getDeviceInfoModel().getSystemName(), o2.getDeviceInfoModel().getSystemName());
            }
        });
        return copy;
    }

    public List<DeviceModel> getValidatedDeviceModels() {
        return CollectionUtils.toImmutableList(validatedDeviceModels);
    }

    /**
     * Same ordering as getAllDeviceModelsSorted, applied to a copy of the validated list.
     */
    public List<DeviceModel> getValidatedDeviceModelsSorted() {
        List<DeviceModel> copyValidatedDeviceModels = new ArrayList<>(validatedDeviceModels);
        Collections.sort(copyValidatedDeviceModels, new Comparator<DeviceModel>() {

            @Override
            public int compare(DeviceModel o1, DeviceModel o2) {
                return PRIMARY_COLLATOR.compare(o1.getDeviceInfoModel().getSystemName(), o2.getDeviceInfoModel().getSystemName());
            }
        });
        return copyValidatedDeviceModels;
    }

    /**
     * Empties only the all list; the selected and validated lists keep their devices.
     */
    public void clearAllDeviceModels() {
        allDeviceModels.clear();

    }

    public void clearVaildatedDeviceModels() {
        validatedDeviceModels.clear();
    }

    public void clearSelectedDeviceModels() {
        selectedDeviceModels.clear();
    }

    public List<SiteIpRangesResource> getBulkIdentifyList() {
        return bulkIdentifyList;
    }

    /**
     * Refills the existing list in place, so a list obtained earlier from getBulkIdentifyList sees
     * the new entries; a null argument makes addAll throw after the clear, leaving the list empty.
     */
    public void setBulkiIdentifyIpDeviceList(List<SiteIpRangesResource> ipList) {
        bulkIdentifyList.clear();
        bulkIdentifyList.addAll(ipList);
    }

    /**
     * Records the seed and hop limit and marks the state as seeded; only DiscoveryModelState's
     * setter can clear that flag again.
     */
    public void setSeededDiscovery(Ipv4Address seed, int maxHops) {
        this.seedIpAddress = seed;
        this.maxHops = maxHops;
        this.discoveryModelState.setSeededSerach(true);
    }

    /**
     * Scans the all list only and returns the first match, or null; devices held only in the
     * selected or validated lists are not found.
     */
    public DeviceModel getDeviceByUID(UUID uid) {
        for (DeviceModel device : allDeviceModels) {
            if (device.getUniqueId().equals(uid)) {
                return device;
            }
        }
        return null;
    }

    public SnmpConnectionSettingsSpec getGlobalSnmpConnectionSettingsSpec() {
        return globalSnmpConnectionSettingsSpec;
    }

    /**
     * Replaces the global spec and overwrites the spec of every device already in the all list, so
     * existing and later devices share it; selected and validated devices are not updated here.
     */
    public void setGlobalSnmpConnectionSettingsSpec(SnmpConnectionSettingsSpec globalSnmpConnectionSettingsSpec) {
        ValidationUtils.checkNull(globalSnmpConnectionSettingsSpec);
        this.globalSnmpConnectionSettingsSpec = globalSnmpConnectionSettingsSpec;
        for (DeviceModel deviceModel : allDeviceModels) {
            deviceModel.setSnmpConnectionSettingsSpec(globalSnmpConnectionSettingsSpec);
        }
    }

    public CliConnectionSettings getGlobalCliMonitorConnectionSettings() {
        return globalCliMonitorConnectionSettings;
    }

    public void setGlobalCliMonitorConnectionSettings(CliConnectionSettings globalCliMonitorConnectionSettings) {
        ValidationUtils.checkNull(globalCliMonitorConnectionSettings);
        this.globalCliMonitorConnectionSettings = globalCliMonitorConnectionSettings;
        for (DeviceModel deviceModel : allDeviceModels) {
            deviceModel.setCliMonitorConnectionSettings(globalCliMonitorConnectionSettings);
        }
    }

    public CliConnectionSettings getGlobalCliConfigureConnectionSettings() {
        return globalCliConfigureConnectionSettings;
    }

    public void setGlobalCliConfigureConnectionSettings(CliConnectionSettings globalCliConfigureConnectionSettings) {
        ValidationUtils.checkNull(globalCliConfigureConnectionSettings);
        this.globalCliConfigureConnectionSettings = globalCliConfigureConnectionSettings;
        for (DeviceModel deviceModel : allDeviceModels) {
            deviceModel.setCliConfigureConnectionSettings(globalCliConfigureConnectionSettings);
        }
    }

    /**
     * Example: in EDIT mode with one device already stored, a second call throws, while ADD mode
     * has no limit. The mode check runs before the SNMP check. After both pass, the three global
     * settings overwrite the device's own before it is stored.
     */
    public void addToAllDeviceModels(DeviceModel deviceModel) throws IllegalStateException {
        ValidationUtils.checkNull(deviceModel);
        if ((isAddConfigureMode() || isEditMode()) && allDeviceModels.size() == 1) {
            throw new IllegalStateException("we already have one device for the add configure or edit mode");
        }
        if (globalSnmpConnectionSettingsSpec.getType() == SnmpCredentialType.UNSPECIFIED) {
            throw new IllegalStateException("Before calling this method ensure that globalSnmpConnectionSettingsSpec is assigned something other than \"unspecified\"");
        }
        deviceModel.setSnmpConnectionSettingsSpec(globalSnmpConnectionSettingsSpec);
        deviceModel.setCliMonitorConnectionSettings(globalCliMonitorConnectionSettings);
        deviceModel.setCliConfigureConnectionSettings(globalCliConfigureConnectionSettings);
        allDeviceModels.add(deviceModel);
    }

    /**
     * Allowed only in CONFIGURE mode and with no count limit; otherwise it checks, copies settings
     * and stores like addToAllDeviceModels.
     */
    public void addToSelectedDeviceModels(DeviceModel deviceModel) throws IllegalStateException {
        ValidationUtils.checkNull(deviceModel);
        if (!isConfigureMode()) {
            throw new IllegalStateException("should only be called in configure mode");
        }
        if (globalSnmpConnectionSettingsSpec.getType() == SnmpCredentialType.UNSPECIFIED) {
            throw new IllegalStateException("Before calling this method ensure that globalSnmpConnectionSettingsSpec is assigned something other than \"unspecified\"");
        }
        deviceModel.setSnmpConnectionSettingsSpec(globalSnmpConnectionSettingsSpec);
        deviceModel.setCliMonitorConnectionSettings(globalCliMonitorConnectionSettings);
        deviceModel.setCliConfigureConnectionSettings(globalCliConfigureConnectionSettings);
        selectedDeviceModels.add(deviceModel);
    }

    /**
     * Same one-device rule as addToAllDeviceModels, but counted on the validated list alone.
     */
    public void addToValidatedDeviceModels(DeviceModel deviceModel) throws IllegalStateException {
        ValidationUtils.checkNull(deviceModel);
        if ((isAddConfigureMode() || isEditMode()) && validatedDeviceModels.size() == 1) {
            throw new IllegalStateException("we already have one device for the add configure or edit mode");
        }
        if (globalSnmpConnectionSettingsSpec.getType() == SnmpCredentialType.UNSPECIFIED) {
            throw new IllegalStateException("Before calling this method ensure that globalSnmpConnectionSettingsSpec is assigned something other than \"unspecified\"");
        }
        deviceModel.setSnmpConnectionSettingsSpec(globalSnmpConnectionSettingsSpec);
        deviceModel.setCliMonitorConnectionSettings(globalCliMonitorConnectionSettings);
        deviceModel.setCliConfigureConnectionSettings(globalCliConfigureConnectionSettings);
        validatedDeviceModels.add(deviceModel);
    }

    /**
     * Returns the first device even when the list holds several; pair it with isSingleDevice when
     * exactly one is required.
     */
    public DeviceModel getSingleDevice() {
        if (!allDeviceModels.isEmpty()) {
            return allDeviceModels.get(0);
        }
        return null;
    }

    public Ipv4Address getSeedIpAddress() {
        return seedIpAddress;
    }

    public int getMaxHops() {
        return maxHops;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public void setNodeId(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public int getNetflowExportPort() {
        return netflowExportPort;
    }

    /**
     * Takes a boxed Integer so a missing value can be passed as null, which falls back to 2055.
     */
    public void setNetflowExportPort(Integer netflowExportPort) {
        this.netflowExportPort = netflowExportPort != null ? netflowExportPort : 2055;
    }

    public DiscoveryModelState getDiscoveryModelState() {
        return discoveryModelState;
    }

    public boolean isSingleDevice() {
        return allDeviceModels.size() == 1;
    }

    /**
     * Replaces each device's config properties with the value returned by resetStatus(), for the
     * all list only.
     */
    public void resetConfigProperties() {
        for (DeviceModel device : allDeviceModels) {
            device.setConfigProperties(device.getConfigProperties().resetStatus());
        }
    }

    public boolean isAddMode() {
        return discoveryModelEditMode.equals(DiscoveryModelEditMode.ADD);
    }

    public boolean isEditMode() {
        return discoveryModelEditMode.equals(DiscoveryModelEditMode.EDIT);
    }

    public boolean isAddConfigureMode() {
        return discoveryModelEditMode.equals(DiscoveryModelEditMode.ADD_CONFIGURE);
    }

    public boolean isConfigureMode() {
        return discoveryModelEditMode.equals(DiscoveryModelEditMode.CONFIGURE);
    }

    /**
     * True for EDIT and CONFIGURE; ADD and ADD_CONFIGURE both give false.
     */
    public boolean isEditConfigMode() {
        return discoveryModelEditMode.equals(DiscoveryModelEditMode.EDIT) || discoveryModelEditMode.equals(DiscoveryModelEditMode.CONFIGURE);
    }
}
