/*
 * Holds one legacy interface filter: a traffic direction, the device serial, device name,
 * interface name and index, and a list of device IPv4 addresses. The serial is kept both as a
 * string and as a DeviceSerial built in setDeviceSerial, so the two match only when the string is
 * set through that method. Equality and hash use direction, serial string, device name and
 * interface name, and leave out the index and the IPs.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Deprecated
public class InterfaceFilter {
    private FilterSettings.Direction direction = FilterSettings.Direction.SOURCE;
    private String deviceSerial = "";
    private String deviceName = "";
    private String interfaceName = "";
    private String interfaceIndex = "";
    /**
     * Stays null until setDeviceSerial receives a non-null string; the "" default for deviceSerial
     * does not create one.
     */
    private DeviceSerial serial;
    private List<Ipv4Address> deviceIps = new ArrayList<>();

    public InterfaceFilter() {
    }

    /**
     * Copies field by field. Null strings in the source are skipped, so this object keeps its ""
     * defaults for them. The serial goes through setDeviceSerial so the DeviceSerial is rebuilt
     * from the copied string.
     */
    public InterfaceFilter(InterfaceFilter iff) {
        direction = iff.getDirection();
        if (iff.getDeviceSerial() != null) {
            setDeviceSerial(new String(iff.getDeviceSerial()));
        }
        if (iff.getDeviceName() != null) {
            deviceName = new String(iff.getDeviceName());
        }
        if (iff.getInterfaceName() != null) {
            interfaceName = new String(iff.getInterfaceName());
        }
        if (iff.getInterfaceIndex() != null) {
            interfaceIndex = iff.getInterfaceIndex();
        }
        // getDeviceIps already returns a fresh list, so the two filters have separate lists
        // holding the same address objects.
        deviceIps.addAll(iff.getDeviceIps());
    }

    public synchronized FilterSettings.Direction getDirection() {
        return direction;
    }

    public synchronized void setDirection(FilterSettings.Direction direction) {
        this.direction = direction;
    }

    public String getInterfaceIndex() {
        return interfaceIndex;
    }

    public void setInterfaceIndex(String interfaceIndex) {
        this.interfaceIndex = interfaceIndex;
    }

    /**
     * Example: interface "eth0" on device "r1" gives the direction's text followed by "=r1
     * (eth0)"; a null direction would throw here.
     */
    public String getDescription() {
        return getDirection().toString()
                + "=" + getDeviceName()
                + " (" + getInterfaceName() + ")";
    }

    public synchronized String getDeviceSerial() {
        return deviceSerial;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    /**
     * A null argument stores null but keeps the previous DeviceSerial object, so getSerial and
     * getDeviceSerial can then differ.
     */
    public synchronized void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
        if (this.deviceSerial != null) {
            serial = new DeviceSerial(this.deviceSerial);
        }
    }

    public synchronized String getInterfaceName() {
        return interfaceName;
    }

    public synchronized void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    public synchronized void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void addDeviceIp(Ipv4Address ip) {
        deviceIps.add(ip);
    }

    /**
     * Returns a new list on each call, so changes by the caller do not reach this filter; only
     * addDeviceIp and clearDeviceIpList change the stored list.
     */
    public List<Ipv4Address> getDeviceIps() {
        List<Ipv4Address> deviceIpsCopy = new ArrayList<>();
        deviceIpsCopy.addAll(deviceIps);
        return deviceIpsCopy;
    }

    public void clearDeviceIpList() {
        deviceIps.clear();
    }

    /**
     * interfaceIndex and deviceIps are not compared, so two filters that differ only there are
     * equal; hashCode uses the same four fields so equal filters hash alike.
     */
    @Override
    public synchronized boolean equals(Object obj) {
        if (obj instanceof InterfaceFilter) {
            InterfaceFilter intFilter = (InterfaceFilter) obj;
            return direction == intFilter.direction
                    && Objects.equals(deviceSerial, intFilter.deviceSerial)
                    && Objects.equals(deviceName, intFilter.deviceName)
                    && Objects.equals(interfaceName, intFilter.interfaceName);
        }
        return false;
    }

    /**
     * Starts at 7 and folds in the four fields with multiplier 97, a null field adding 0; if all
     * four were null the result would be 7 times 97 to the fourth, 619704967.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + (direction != null ? direction.hashCode() : 0);
        hash = 97 * hash + (deviceSerial != null ? deviceSerial.hashCode() : 0);
        hash = 97 * hash + (deviceName != null ? deviceName.hashCode() : 0);
        hash = 97 * hash + (interfaceName != null ? interfaceName.hashCode() : 0);
        return hash;
    }
}
