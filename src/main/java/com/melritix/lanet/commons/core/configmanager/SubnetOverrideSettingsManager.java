package com.melritix.lanet.commons.core.configmanager;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.Map;
import java.util.Set;

/**
 * SdfConfigManager extends this interface, so subnet overrides are changed through the config
 * manager.
 */
public interface SubnetOverrideSettingsManager {

    /**
     * Enable or disable the subnet override globally.
     *
     * @param enabled true to enable, false, to disable global subnet override action
     *
     * @return true if the {@link SdfConfig} was successfully updated, false otherwise
     */
    boolean setGlobalSubnetOverride(boolean enabled);

    /**
     * Set subnet override interfaces
     *
     * @param subnetOverrideInterfacesMap a map of device serial and interfaces id
     * @return devices where override subnet has been set (for a refresh)
     */
    Set<DeviceSerial> setSubnetOverrideInterfacesMap(Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfacesMap);

    /**
     * Set subnet override interfaces for a device
     *
     * @param deviceSerial the device to update
     * @param interfaceNames the interface to update
     * @return true if the device has been updated
     */
    boolean setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> interfaceNames);

    /**
     * Add one interface to the subnet override map
     *
     * @param interfaceId the interface Id
     * @return true if subnet override has been added
     */
    boolean addSubnetOverrideInterface(InterfaceId interfaceId);

    /**
     * remove one interface from the subnet override map
     *
     * @param interfaceId the interface Id
     * @return true if subnet override has been removed
     */
    boolean removeSubnetOverrideInterface(InterfaceId interfaceId);

    /**
     * Get subnet override settings
     *
     * @return the subnet override settings
     */
    SubnetOverrideSettings getSubnetOverrideSettings();

}
