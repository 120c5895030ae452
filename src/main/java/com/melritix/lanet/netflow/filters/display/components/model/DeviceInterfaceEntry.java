/*
 * Immutable record for one device interface: its name, a numeric index that serves as the
 * repository alternate id, an optional IPv4 address or subnet range, and a flag for whether the
 * interface is current. Instances come from newInstance or from parseInterfaceInfoMapEntry, which
 * takes the index from a map key and the name, address and mask from an InterfaceInfo value.
 * Renaming through setName is refused, so the fields never change after construction.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.IntegerSettingsRepositoryEntry;

import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class DeviceInterfaceEntry implements IntegerSettingsRepositoryEntry {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String interfaceName;
    private final Integer interfaceIndex;
    private final IpAddressRange interfaceIp;
    private final boolean current;

    /**
     * Only the name is checked, and a null name throws. The index is boxed into an Integer so
     * getAlternateId can return it directly. interfaceIp may be null when no IPv4 address is
     * known.
     */
    private DeviceInterfaceEntry(String interfaceName, int interfaceIndex, IpAddressRange interfaceIp, boolean isCurrent) {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        } else {
            this.interfaceName = interfaceName;
        }

        this.interfaceIndex = interfaceIndex;
        this.interfaceIp = interfaceIp;
        current = isCurrent;
    }

    public static DeviceInterfaceEntry newInstance(String interfaceName, int interfaceIndex, IpAddressRange interfaceIp, boolean isCurrent) {
        return new DeviceInterfaceEntry(interfaceName, interfaceIndex, interfaceIp, isCurrent);
    }

    @Override
    public Integer getAlternateId() {
        return interfaceIndex;
    }

    @Override
    public String getName() {
        return interfaceName;
    }

    /**
     * Always throws, which keeps instances immutable; to rename an interface, build a new entry
     * instead.
     */
    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public IpAddressRange getInterfaceIp() {
        return interfaceIp;
    }

    public boolean isCurrent() {
        return current;
    }

    /**
     * Returns null, after logging, when the map key is not a decimal integer, so callers must
     * handle a null result. The address range is built only when the address is an Ipv4Address;
     * any other address type leaves the range null.
     */
    public static DeviceInterfaceEntry parseInterfaceInfoMapEntry(Map.Entry<String, ? extends InterfaceInfo> entry, boolean isCurrent) {
        @SuppressWarnings("TypeMayBeWeakened")
        InterfaceInfo interfaceInfo = entry.getValue();
        IpAddress ip = interfaceInfo.getIpAddress();
        IpAddress mask = interfaceInfo.getSubnetMask();

        IpAddressRange ipAndMask = null;
        if (ip != null && ip instanceof Ipv4Address) {
            if (mask != null && mask instanceof Ipv4Address) {
                ipAndMask = IpAddressRange.newIpSubnetInstance(ip, (short) Integer.bitCount(((Ipv4Address) mask).getValue()));
            } else {
                // Without an IPv4 mask the range covers just the single address.
                ipAndMask = IpAddressRange.newIpAddressInstance(ip);
            }
        }

        try {
            int interfaceIndex = Integer.parseInt(entry.getKey());

            //HACK! Null0 interfaces always use interface index zero, whatever their map key.
            if (interfaceInfo.getInterfaceName().equals("Null0")) {
                interfaceIndex = 0;
            }

            return DeviceInterfaceEntry.newInstance(interfaceInfo.getInterfaceName(), interfaceIndex, ipAndMask, isCurrent);
        } catch (NumberFormatException nfe) {
            LOGGER.error("An error occurred while parsing the interface index", nfe);
            return null;
        }
    }
}
