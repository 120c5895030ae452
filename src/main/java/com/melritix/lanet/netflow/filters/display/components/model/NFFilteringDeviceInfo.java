/*
 * Holds a snapshot of one device for netflow filtering: its serial, name, management address,
 * interface repository and the set of interface addresses. The constructor rebuilds each interface
 * entry and collects the start address of every interface range into that set.
 * getFilteringDeviceInfo assembles an instance from one of two sources. It uses the given device
 * info and interface map when both are present, and the historical device info service otherwise.
 * It then parses each interface map entry into a DeviceInterfaceEntry.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.netflow.filters.display.AlternateIdRepositoryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFFilteringDeviceInfo implements AlternateIdRepositoryEntry<DeviceSerial> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final InterfaceInfo NULL_INTERFACE_INFO = new InterfaceInfo("Null0", null, null);
    private static final InterfaceInfo LOCAL_INTERFACE_INFO = new InterfaceInfo("Local", null, null);

    private final DeviceSerial deviceSerial;
    private final String deviceName;
    /**
     * Not null-checked in the constructor, unlike the serial, name and interface list.
     */
    private final Ipv4Address managementIp;
    private final DeviceInterfaceRepository interfaces;
    /**
     * Start address of each interface range that has one; interfaces without an address add
     * nothing, and equal addresses collapse to one element.
     */
    private final Set<IpAddress> localIpSet;
    private final boolean current;

    private NFFilteringDeviceInfo(DeviceSerial deviceSerial, String deviceName, Ipv4Address managementIp, List<DeviceInterfaceEntry> interfaceList, boolean isCurrent) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (deviceName == null) {
            throw new IllegalArgumentException("deviceName is null");
        }
        if (interfaceList == null) {
            throw new IllegalArgumentException("interfaceList is null");
        }
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.managementIp = managementIp;
        this.current = isCurrent;
        // Initial capacity equals the interface count and the load factor is 1.0, so the set holds
        // one address per interface without resizing.
        Set<IpAddress> ipSet = new HashSet<>(interfaceList.size(), 1.0f);
        List<DeviceInterfaceEntry> interfaceEntries = new ArrayList<>();
        for (DeviceInterfaceEntry entry : interfaceList) {
            // Each entry is rebuilt from its name, alternate id, interface address and current
            // flag before it goes into this object's repository.
            DeviceInterfaceEntry copy = DeviceInterfaceEntry.newInstance(entry.getName(), entry.getAlternateId(), entry.getInterfaceIp(), entry.isCurrent());
            if (copy.getInterfaceIp() != null) {
                ipSet.add(copy.getInterfaceIp().getStart());
            }
            interfaceEntries.add(copy);
        }
        DeviceInterfaceRepository deviceInterfaces
                = DeviceInterfaceRepository.newInstance(interfaceEntries);
        this.interfaces = deviceInterfaces;
        this.localIpSet = ipSet;
    }

    public static NFFilteringDeviceInfo newInstance(DeviceSerial deviceSerial, String deviceName, Ipv4Address managementIp, List<DeviceInterfaceEntry> interfaceList, boolean isCurrent) {
        return new NFFilteringDeviceInfo(deviceSerial, deviceName, managementIp, interfaceList, isCurrent);
    }

    public static NFFilteringDeviceInfo newInstance(NFFilteringDeviceInfo netflowFilteringDeviceInfo) throws DuplicateNameException, DuplicateAlternateIdException {
        if (netflowFilteringDeviceInfo == null) {
            throw new IllegalArgumentException("netflowFilteringDeviceInfo is null");
        }
        // Passes the repository's entry list copy and the original's current flag, so the result
        // mirrors the source object field for field.
        return new NFFilteringDeviceInfo(netflowFilteringDeviceInfo.getAlternateId(), netflowFilteringDeviceInfo.getName(), netflowFilteringDeviceInfo.getManagementIp(), netflowFilteringDeviceInfo.getInterfaces().getEntryListCopy(), netflowFilteringDeviceInfo.isCurrent());
    }

    @Override
    public String getName() {
        return this.deviceName;
    }

    @Override
    public void setName(String name) {
        // The device name is fixed at construction, so every call throws.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public DeviceSerial getAlternateId() {
        return this.deviceSerial;
    }

    public Ipv4Address getManagementIp() {
        return this.managementIp;
    }

    public DeviceInterfaceRepository getInterfaces() {
        return this.interfaces;
    }

    public Set<IpAddress> getLocalIpSet() {
        return this.localIpSet;
    }

    public boolean isCurrent() {
        return this.current;
    }

    /**
     * Create the filtering info for a device. The given device info and interface map are used when both are
     * present, otherwise the data comes from the historical device info service.
     *
     * @param deviceSerial the device serial
     * @return the filtering info, or null if no device address is known
     */
    public static NFFilteringDeviceInfo getFilteringDeviceInfo(DeviceSerial deviceSerial, DeviceInfo deviceInfo, InterfaceInfoMap interfaceInfoMap, HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(deviceSerial);
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        List<DeviceInterfaceEntry> interfaceList = new ArrayList<>();

        String deviceInfoSystemName = null;
        Ipv4Address deviceInfoAddress = null;

        // The direct path is used only when both the device info and the map are given; if either
        // is missing, the name, address and map all come from the historical service and a given
        // deviceInfo is ignored.
        if (deviceInfo != null && interfaceInfoMap != null) {
            LOGGER.debug("Using direct info to create interface filter for {}", () -> {
                return deviceSerial.getSerialString();
            });
            deviceInfoSystemName = deviceInfo.getSystemName();
            deviceInfoAddress = deviceInfo.getAddress();
        } else {
            LOGGER.debug("Using device info store to create interface filter for {}", () -> {
                return deviceSerial.getSerialString();
            });
            HistoricalDeviceInfo2 historicalDeviceInfo
                    = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
            deviceInfoSystemName = historicalDeviceInfo.getDeviceSystemName();
            deviceInfoAddress = historicalDeviceInfo.getDeviceAddress().getIpv4Address();
            // This replaces any interface map the caller passed in, including a non-null map that
            // came without device info.
            interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(deviceSerial);
        }

        // A null or empty map is logged as an error, but processing continues, so a device with a
        // known address still yields an instance with no interfaces.
        if (interfaceInfoMap != null && interfaceInfoMap.size() > 0) {

            for (Map.Entry<String, ? extends InterfaceInfo> entry : interfaceInfoMap.entrySetString()) {
                DeviceInterfaceEntry deviceInterfaceEntry
                        = DeviceInterfaceEntry.parseInterfaceInfoMapEntry(entry, false);
                if (deviceInterfaceEntry != null) {
                    interfaceList.add(deviceInterfaceEntry);
                }
            }
        } else {
            LOGGER.error("Could not retrieve interface info map for device " + deviceSerial.getSerialString() + " " + deviceInfoSystemName + " " + deviceInfoAddress);
        }
        NFFilteringDeviceInfo result = null;

        if (deviceInfoAddress != null) {
            // Instances built here are always marked not current.
            result = NFFilteringDeviceInfo.newInstance(deviceSerial, deviceInfoSystemName, deviceInfoAddress, interfaceList, false);
        }

        return result;
    }

}
