package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NetFlow interface and NetFlow-flow filter- and filter-resolution package-specific view model wrapper object.
 *
 */
@Immutable
public class ResolvedFlowInterfaceFilter implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final DeviceSerial deviceSerial;
    private final String deviceName;
    private final String interfaceName;
    private final int interfaceIndex;
    private final NFFlowInterface interfaceFilterDirection;

    /**
     * All reference arguments must be non-null, or IllegalArgumentException is thrown.
     * interfaceIndex is taken as is, with no range check.
     */
    private ResolvedFlowInterfaceFilter(DeviceSerial deviceSerial, String deviceName, String interfaceName, int interfaceIndex,
                                       NFFlowInterface interfaceFilterDirection) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        if (deviceName == null) {
            throw new IllegalArgumentException("deviceName is null");
        }

        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        if (interfaceFilterDirection == null) {
            throw new IllegalArgumentException("interfaceFilterDirection is null");
        }

        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.interfaceName = interfaceName;
        this.interfaceIndex = interfaceIndex;
        this.interfaceFilterDirection = interfaceFilterDirection;
    }

    /**
     * Creates and returns a new instance from the supplied device serial value, device name value,
     * interface name value, interface index value, and flow-interface filter-direction value.
     *
     * @param deviceSerial              the device serial value
     * @param deviceName                the device name value
     * @param interfaceName             the interface name value
     * @param interfaceIndex            the interface index value
     * @param interfaceFilterDirection  the flow-interface filter-direction value
     * @return  a new instance from the supplied device serial value, device name value, interface name value,
     * interface index value, and flow-interface filter-direction value
     */
    public static ResolvedFlowInterfaceFilter newInstance(DeviceSerial deviceSerial, String deviceName, String interfaceName,
                                                          int interfaceIndex, NFFlowInterface interfaceFilterDirection) {
        return new ResolvedFlowInterfaceFilter(deviceSerial, deviceName, interfaceName, interfaceIndex, interfaceFilterDirection);
    }

    /**
     * Creates a placeholder instance for an unresolved flow-interface filter, using the device serial string
     * as the device name and 1 as the interface index.
     *
     * @param interfaceFilter the flow interface filter object
     * @return the placeholder instance
     */
    public static ResolvedFlowInterfaceFilter newPlaceholderInstance(FlowInterfaceFilter interfaceFilter) {
        // The placeholder stands in for a filter that cannot be resolved against device data: the
        // device name is the serial string and the interface index is 1.
        ValidationUtils.checkNull(interfaceFilter);

        // The filter's device serial must be non-null: getSerialString is called here, before the
        // constructor's own null check would run.
        ResolvedFlowInterfaceFilter result = ResolvedFlowInterfaceFilter.newInstance(
                interfaceFilter.getDeviceSerial(),
                interfaceFilter.getDeviceSerial().getSerialString(),
                interfaceFilter.getInterfaceName(),
                1,
                interfaceFilter.getInterfaceFilterDirection());

        return result;
    }

    /**
     * Creates and returns a new instance from a flow-interface filter model object, a historical device info service, a device info object,
     * and an interface info map.
     *
     * @param historicalDeviceInfoService the historical device info service
     * @param deviceInfo the device info object
     * @param interfaceInfoMap the interface info map object
     * @param interfaceFilter the flow interface filter object
     * @param date the date for which data is requested
     * @throws InterfaceFilterResolutionException if there is no device for the device serial value, or
     * if there is no device-interface entry for the interface name.
     *
     * @return a new instance  from a flow-interface filter model object, a historical device info service, a device info object,
     * and an interface info map
     */
    public static ResolvedFlowInterfaceFilter newInstance(HistoricalDeviceInfoService historicalDeviceInfoService, DeviceInfo deviceInfo,
                                                          InterfaceInfoMap interfaceInfoMap, FlowInterfaceFilter interfaceFilter, long date)
            throws InterfaceFilterResolutionException {
        ValidationUtils.checkNull(interfaceFilter);
        ResolvedFlowInterfaceFilter result = null;

        // Look up the filtering info for the device serial value.
        NFFilteringDeviceInfo nfFilteringDeviceInfo =
                NFFilteringDeviceInfo.getFilteringDeviceInfo(interfaceFilter.getDeviceSerial(), deviceInfo, interfaceInfoMap,
                        historicalDeviceInfoService);
        // A null result means no device is known for the serial, which is reported as a
        // device-missing exception.
        if (nfFilteringDeviceInfo != null) {
            try {
                // Resolve the interface entry for the interface name.
                DeviceInterfaceEntry interfaceEntry = null;
                // Exact, case-sensitive name checks. "Local" gets index Integer.MAX_VALUE and
                // "Null0" gets index 0, without consulting the device's interface map.
                if ("Local".equals(interfaceFilter.getInterfaceName())) {
                    // If the interface is a local interface, provide a fake interface map entry and index.
                    interfaceEntry =
                            DeviceInterfaceEntry.newInstance(interfaceFilter.getInterfaceName(), Integer.MAX_VALUE, null, false);
                } else if ("Null0".equals(interfaceFilter.getInterfaceName())) {
                    // If the interface is simply the common Null0 interface, provide a fake interface map entry and index.
                    interfaceEntry = DeviceInterfaceEntry.newInstance(interfaceFilter.getInterfaceName(), 0, null, false);
                } else {
                    // Otherwise, look up the interface, allowing for a possible EntryDoesNotExistException.
                    interfaceEntry = nfFilteringDeviceInfo.getInterfaces().getEntry(interfaceFilter.getInterfaceName());
                }
                // The resulting device serial and device name come from the filtering info, and
                // the interface name comes from the entry, not from the filter.
                result = ResolvedFlowInterfaceFilter.newInstance(nfFilteringDeviceInfo.getAlternateId(), nfFilteringDeviceInfo.getName(),
                        interfaceEntry.getName(), interfaceEntry.getAlternateId().intValue(), interfaceFilter.getInterfaceFilterDirection());
            } catch (EntryDoesNotExistException ednee) {
                // Only a missing interface entry is translated here. It becomes an
                // interface-missing exception naming the filter's serial and interface name.
                throw InterfaceFilterResolutionException.newInterfaceMissingInstance(interfaceFilter.getDeviceSerial(),
                        interfaceFilter.getInterfaceName());
            }
        } else {
            throw InterfaceFilterResolutionException.newDeviceMissingInstance(interfaceFilter.getDeviceSerial());
        }

        return result;
    }

    /**
     * Returns the device name.
     *
     * @return the device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns the device serial.
     *
     * @return the device serial
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Returns the flow-interface filter direction.
     *
     * @return the flow-interface filter direction
     */
    public NFFlowInterface getInterfaceFilterDirection() {
        return interfaceFilterDirection;
    }

    /**
     * Returns the interface index.
     *
     * @return the interface index
     */
    public int getInterfaceIndex() {
        return interfaceIndex;
    }

    /**
     * Returns the interface name.
     *
     * @return the interface name
     */
    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof and compares serials by string. interfaceIndex takes no part in
        // equality.
        if (obj instanceof ResolvedFlowInterfaceFilter) {
            ResolvedFlowInterfaceFilter flowInterfaceFilter = (ResolvedFlowInterfaceFilter) obj;

            return (deviceSerial.getSerialString().equals(flowInterfaceFilter.getDeviceSerial().getSerialString()) &&
                    deviceName.equals(flowInterfaceFilter.getDeviceName()) &&
                    interfaceName.equals(flowInterfaceFilter.getInterfaceName()) &&
                    interfaceFilterDirection.equals(flowInterfaceFilter.getInterfaceFilterDirection()));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 61 * hash + (this.deviceSerial != null ? this.deviceSerial.hashCode() : 0);
        hash = 61 * hash + (this.deviceName != null ? this.deviceName.hashCode() : 0);
        hash = 61 * hash + (this.interfaceName != null ? this.interfaceName.hashCode() : 0);
        hash = 61 * hash + (this.interfaceFilterDirection != null ? this.interfaceFilterDirection.hashCode() : 0);
        return hash;
    }
}
