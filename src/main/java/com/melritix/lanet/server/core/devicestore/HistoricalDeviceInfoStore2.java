package com.melritix.lanet.server.core.devicestore;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangeResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persists {@link HistoricalDeviceInfo2}.
 */
public interface HistoricalDeviceInfoStore2 {

    /**
     * Adds a listener.
     * @param listener to be added
     */
    void addListener(HistoricalDeviceInfoStoreListener listener);

    /**
     * Removes a listener.
     * @param listener to be removed
     */
    void removeListener(HistoricalDeviceInfoStoreListener listener);

    /**
     * Stores {@link HistoricalDeviceInfo2} into the store.
     *
     * @param deviceSerialsMap - {@link DeviceSerial}'s to persist
     * @param devicesIfIndexInfoMap - {@link HistoricalInterfaceInfo} to persist
     * @param stateChangeResult - result on how the storage of the data effected the current state
     */
    void storeHistoricalDeviceInfo(Map<DeviceSerial, HistoricalDeviceInfo2> deviceSerialsMap, Map<DeviceSerial, List<HistoricalInterfaceInfo>> devicesIfIndexInfoMap,
            HistoricalDeviceInfoStateChangeResult stateChangeResult);

    /**
     * Stores {@link HistoricalDeviceInfo2} into the store.
     *
     * @param deviceSerialsMap    - {@link DeviceSerial}'s to persist
     * @param devicesIfIndexInfoMap - {@link HistoricalInterfaceInfo} to persist
     * @param stateChangeResult   - result on how the storage of the data effected the current state
     */
    void storeHistoricalDeviceInfo2(Map<DeviceSerial, HistoricalDeviceInfo2> deviceSerialsMap, Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> devicesIfIndexInfoMap,
            HistoricalDeviceInfoStateChangeResult stateChangeResult);

    /**
     * Returns every device serial known to the store. The carry-over task uses this list to pick
     * which IP SLA options records to read.
     */
    List<DeviceSerial> getAllDeviceSerials();

    /**
     * Returns the {@link HistoricalDeviceInfo2} stored for the given serial.
     *
     * @param deviceSerial - the serial
     * @return the {@link HistoricalDeviceInfo2} stored for the given serial
     */
    HistoricalDeviceInfo2 getHistoricalDeviceInfo(DeviceSerial deviceSerial);

    /**
     * Returns the historical device info of all devices.
     *
     * @return map of device serial to historical device info
     */
    Map<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap();

    /**
     * Returns the historical device info of all devices from the given stores.
     *
     * @param storeIds the store IDs to be used with the retrieval
     * @return map of device serial to historical device info
     */
    Map<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap(Set<DbStoreId> storeIds);

    /**
     * Returns the {@link HistoricalInterfaceInfo}s persisted for a device.
     *
     * @param deviceSerial
     *          the device
     * @return historical interface info for the device
     */
    List<HistoricalInterfaceInfo> getHistoricalDeviceInterfaces(DeviceSerial deviceSerial);

    /**
     * Returns the historical interface info of all devices.
     *
     * @return map of device serial to interface info by index
     */
    Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllHistoricalDeviceInterfacesMap();

    /**
     * Returns the historical interface info of all devices from the given stores.
     *
     * @param storeIds the store IDs to be used with the retrieval
     * @return map of device serial to interface info by index
     */
    Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllHistoricalDeviceInterfacesMap(Set<DbStoreId> storeIds);

    /**
     * Returns the interface info selected for a device.
     *
     * @param deviceSerial
     *            the device
     * @return selected interfaces for the device
     */
    List<HistoricalInterfaceInfo> getSelectedInterfaces(DeviceSerial deviceSerial);

    /**
     * Gets the selected interfaces for all devices.
     *
     * @return map of device serial to selected interface info by index
     */
    Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceInfoMap();
}
