/*
 * Lookup contract for historical device and interface data keyed by DeviceSerial, plus listener
 * registration and shutdown. Most lookups come in a single-device form and an all-devices map
 * form. Most interface views also have a selected-only variant. Interfaces can be addressed by
 * numeric index or by name, and getInterfaceName and getInterfaceIndex convert between the two for
 * one device. Listeners receive HistoricalDeviceInfoStateChangedEvent objects whose result
 * describes what was added, updated or removed.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.DeviceId;

public interface HistoricalDeviceInfoService {
    void addListener(HistoricalDeviceInfoListener listener);

    void removeListener(HistoricalDeviceInfoListener listener);

    boolean isEmpty();

    boolean hasHistoricalDeviceInfo(DeviceSerial deviceSerial);

    HistoricalDeviceInfo2 getHistoricalDeviceInfo(DeviceSerial deviceSerial);

    String getHistoricalDeviceSystemName(DeviceSerial deviceSerial);

    DeviceSerial getLatestDeviceSerial(String systemName);

    /**
     * Returns one entry per known device, and getAllHistoricalDeviceSerials returns the same set
     * of serials without the info objects.
     */
    ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap();

    ImmutableSet<DeviceSerial> getAllHistoricalDeviceSerials();

    boolean hasHistoricalInterfaces(DeviceSerial deviceSerial);

    boolean hasHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex);

    HistoricalInterfaceInfo getHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex);

    ImmutableSet<String> getHistoricalInterfaceNames(DeviceSerial deviceSerial);

    ImmutableSet<String> getHistoricalSelectedInterfaceNames(DeviceSerial deviceSerial);

    ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceInterfaceNamesMap();

    ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceSelectedInterfaceNamesMap();

    ImmutableMap<Long, HistoricalInterfaceInfo> getDeviceInterfaceIndexMap(DeviceSerial deviceSerial);

    ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllDeviceInterfaceIndexMap();

    ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceIndexMap();

    InterfaceInfoMap getInterfaceInfoMap(DeviceSerial deviceSerial);

    String getInterfaceName(DeviceSerial deviceSerial, long interfaceIndex);

    /**
     * The boxed Long return type allows null, unlike the primitive index this interface takes
     * elsewhere, so a caller should check before unboxing.
     */
    Long getInterfaceIndex(DeviceSerial deviceSerial, String interfaceName);

    ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllDevicesInterfaceInfoMaps();

    InterfaceInfoMap getSelectedInterfaceInfoMap(DeviceSerial deviceSerial);

    ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllSelectedDevicesInterfaceInfoMaps();

    ImmutableList<HistoricalDeviceInfo2> getSortedDevicesList();

    ImmutableList<DeviceId> getSortedDeviceIdList();

    ImmutableMap<String, Integer> getDeviceNameCountsMap();

    DeviceId getModifiedDeviceId(DeviceSerial deviceSerial);

    /**
     * Lets an implementation release anything it holds; the cache-only implementation has an empty
     * body.
     */
    void shutdown();
}
