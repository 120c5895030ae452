/*
 * Keeps a device's name, serial and interfaces, stored by interface name, and is where those
 * interfaces are created, linked and detached. addInterface builds an unlinked Interface,
 * linkInterfaceToNetwork attaches it to a Network through Interface.linkToNetwork, and replacing,
 * removing or deviceRemoved each call Interface.removedFromDevice. That call drops the interface's
 * NetworkLink from its network.
 */
package com.melritix.lanet.commons.core.networktopology;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Device implements Serializable {

    private final String name;

    private final DeviceSerial serial;

    /**
     * Interface name to interface, so a device never holds two interfaces with the same name.
     */
    private final Map<String, Interface> interfaceMap;

    public Device(final String name, final DeviceSerial serial) {
        interfaceMap = new HashMap<String, Interface>();
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(serial);
        this.name = name;
        this.serial = serial;
    }

    public void addInterface(final String name, final IpAddress address, final boolean statusUp) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(address);
        // The new interface has no network or link yet; attaching it needs a later call to
        // linkInterfaceToNetwork.
        final Interface inter = new Interface(this, name, address, statusUp);
        // Keyed by name, so a later add with the same name replaces the earlier entry in the map,
        // and the earlier interface is detached from its network.
        final Interface previous = interfaceMap.put(name, inter);
        if (previous != null) {
            previous.removedFromDevice();
        }
    }

    public void removeInterface(final String name) {
        ValidationUtils.checkNull(name);
        // The entry leaves the map before the interface is detached; an unknown name throws
        // NoSuchObjectException and changes nothing.
        final Interface inter = interfaceMap.remove(name);
        if (inter == null) {
            throw new NoSuchObjectException("no interface with the name: " + name);
        }
        inter.removedFromDevice();
    }

    public void linkInterfaceToNetwork(final String name, final Network network) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(network);
        final Interface inter = interfaceMap.get(name);
        if (inter == null) {
            throw new NoSuchObjectException("no interface with the name: " + name);
        }
        // Interface.linkToNetwork throws IllegalArgumentException if the interface already has a
        // network, or if the network rejects the link, as EthernetBroadcastNetwork does for an
        // address it already holds.
        inter.linkToNetwork(network);
    }

    public Collection<Interface> getInterfaces() {
        // A live view of the map's values rather than a copy, so it reflects later adds and
        // removes.
        return interfaceMap.values();
    }

    public Interface getInterface(final String name) {
        ValidationUtils.checkNull(name);
        // Returns null for an unknown name, unlike removeInterface and linkInterfaceToNetwork,
        // which throw.
        return interfaceMap.get(name);
    }

    public void deviceRemoved() {
        // removedFromDevice changes only the interface's own link and network fields and never
        // this map, so the loop can detach while iterating; the map is emptied afterwards.
        for (final Interface inter : interfaceMap.values()) {
            inter.removedFromDevice();
        }
        interfaceMap.clear();
    }

    public String getName() {
        return name;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("[Device ");
        string.append("serial=").append(serial);
        // Each interface prints only the device serial, so printing the interfaces here does not
        // loop back into this method.
        string.append(", interfaceMap=").append(interfaceMap.entrySet());
        string.append("]");
        return string.toString();
    }

}
