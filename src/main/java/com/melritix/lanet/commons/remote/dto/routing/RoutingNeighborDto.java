/*
 * Abstract, serializable description of one routing neighbor as reported by a host device, for
 * concrete subclasses to extend. The constructor fixes the parts that arrive together (serial,
 * host address, id, protocol and time). The neighbor address, interface, group, host name and
 * status are filled in afterwards through setters. Equality, hashing and toString are defined once
 * here and shared by every subclass. All three are built from the same fields, leaving out time
 * and host address.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.Serializable;
import java.util.Objects;

public abstract class RoutingNeighborDto implements Serializable {

    private DeviceSerial deviceSerial;

    /**
     * The empty-string defaults for host name, interface name and group id mean toString and
     * equals see "" rather than null until a setter runs; neighborAddress and status start as
     * null.
     */
    private String hostDeviceName = "";

    private String hostDeviceAddress = "";

    private String neighborAddress;

    private String interfaceName = "";

    private String id = "";

    private String groupId = "";

    private RoutingProtocol protocol;

    private RoutingNeighborStatus status;

    /**
     * Set only by the constructor and read through getTime; no setter exists for it.
     */
    private long time;

    public RoutingNeighborDto(final DeviceSerial deviceSerial, final String hostDeviceAddress, final String id, final RoutingProtocol protocol, final long time) {
        // Only deviceSerial and protocol are passed to the null check. id and hostDeviceAddress
        // are stored as given, so a null argument replaces the empty-string default.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(protocol);
        this.id = id;
        this.protocol = protocol;
        this.deviceSerial = deviceSerial;
        this.hostDeviceAddress = hostDeviceAddress;
        this.time = time;

    }

    public long getTime() {
        return time;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setNeighborAddress(final String neighborAddress) {
        this.neighborAddress = neighborAddress;
    }

    public String getNeighborAddress() {
        return neighborAddress;
    }

    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public RoutingProtocol getRoutingProtocol() {
        return this.protocol;
    }

    public void setRoutingProtocol(final RoutingProtocol protocol) {
        this.protocol = protocol;
    }

    public DeviceSerial getDeviceSerial() {
        return this.deviceSerial;
    }

    public void setDeviceSerial(final DeviceSerial deviceSerial) {
        this.deviceSerial = deviceSerial;
    }
    public String getHostDeviceAddress() {
        return hostDeviceAddress;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getHostDeviceName() {
        return hostDeviceName;
    }

    public void setHostDeviceName(String hostDeviceName) {
        this.hostDeviceName = hostDeviceName;
    }

    public RoutingNeighborStatus getStatus() {
        return status;
    }

    public void setStatus(RoutingNeighborStatus status) {
        this.status = status;
    }

    @Override
    public boolean equals(final Object object) {

        // The instanceof test lets an instance of any subclass match another with the same field
        // values, and a null argument returns false.
        if (!(object instanceof RoutingNeighborDto)) {
            return false;
        }

        final RoutingNeighborDto m = (RoutingNeighborDto) object;
        return Objects.equals(this.deviceSerial, m.deviceSerial)
                && Objects.equals(this.hostDeviceName, m.hostDeviceName) && Objects.equals(this.neighborAddress, m.neighborAddress)
                && Objects.equals(this.interfaceName, m.interfaceName) && Objects.equals(this.id, m.id)
                && Objects.equals(this.groupId, m.groupId)
                && Objects.equals(this.protocol, m.protocol) && Objects.equals(this.status, m.status);
    }

    @Override
    public int hashCode() {
        // Sums the hashes of exactly the eight fields equals compares, so equal objects always
        // hash alike; a null field adds 0.
        return Objects.hashCode(this.deviceSerial)
                + Objects.hashCode(this.hostDeviceName) + Objects.hashCode(neighborAddress)
                + Objects.hashCode(this.interfaceName) + Objects.hashCode(this.id) + Objects.hashCode(this.groupId)
                + Objects.hashCode(this.protocol) + Objects.hashCode(this.status);
    }

    @Override
    public String toString() {
        // deviceSerial must be non-null when this runs, since getSerialString is called on it
        // directly.
        String msg = "RoutingNeighborDto=[deviceSerial=" + this.deviceSerial.getSerialString();
        msg += ", hostDeviceName=" + hostDeviceName + ", neighborAddress=" + neighborAddress;
        msg += ", interfaceName=" + this.interfaceName  + ", id=" + this.id;
        msg += ", groupId=" + this.groupId + ", protocol=" + this.protocol + ", status=" + this.status;

        msg += "]";
        return msg;
    }
}
