/*
 * Holds an immutable snapshot of one device interface for the topology view, built only through
 * the nested TopologyInterfaceBuilder. The builder collects values with defaults (layer 3, type
 * UNKNOWN, no index, bandwidth or address), and build() hands them to the private constructor. The
 * constructor copies the VLAN and ifIndex sets into unmodifiable insertion-ordered sets. Derived
 * predicates classify the interface from its layer, trunking flag, VLAN count and type. Equality
 * and the lazily cached hash cover identity and network attributes but leave out the selected flag
 * and the subnet override flag.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.InterfaceType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class TopologyInterfaceModel {

    /**
     * Holds the device serial and interface name, so getDeviceSerial delegates here; the builder
     * always creates it from validated arguments, so it is never null.
     */
    private final InterfaceId interfaceId;
    /**
     * Null means no index was reported; hasIfIndex tests this, and the builder can set it but not
     * clear it.
     */
    private final Integer ifIndex;
    private final InterfaceType ifType;
    private final Long bandwidth;
    private final IpAddress ipAddress;
    private final Ipv4Subnet subnet;
    private final boolean isSubnetOverrideCandidate;
    private final int layer;
    private final boolean trunking;
    private final boolean selected;
    private final boolean subinterfaceParent;
    private final boolean subinterface;
    private final Set<Short> associatedVlanIndexes;
    private final Set<Integer> associatedIfIndexes;

    /**
     * Caches the hash; 0 means "not yet computed", so a hash that really works out to 0 is
     * recomputed on every call, which gives the same result each time.
     */
    private volatile int hashCode = 0;

    private TopologyInterfaceModel(InterfaceId interfaceId, Integer ifIndex, InterfaceType ifType,
                                   Long bandwidth, IpAddress ipAddress, Ipv4Subnet subnet, boolean isSubnetOverrideCandidate,
                                   int layer, boolean isTrunking, boolean isSelected, boolean subinterfaceParent,
                                   boolean subinterface,
                                   Set<Short> associatedVlanIndexes, Set<Integer> associatedIfIndexes) {

        this.interfaceId = interfaceId;
        this.ifIndex = ifIndex;
        // Maps null to UNKNOWN so that isNonSviVlan and equals can compare the type with ==
        // without a null check.
        this.ifType = ifType != null ? ifType : InterfaceType.UNKNOWN;
        this.bandwidth = bandwidth;
        this.ipAddress = ipAddress;
        this.subnet = subnet;
        this.isSubnetOverrideCandidate = isSubnetOverrideCandidate;
        this.layer = layer;
        this.trunking = isTrunking;
        this.selected = isSelected;
        this.subinterfaceParent = subinterfaceParent;
        this.subinterface = subinterface;

        // Copies the caller's set so later changes to the builder's set cannot reach this object;
        // null and empty both become the shared empty set, so getters never return null.
        if (associatedVlanIndexes != null && !associatedVlanIndexes.isEmpty()) {
            this.associatedVlanIndexes = Collections.unmodifiableSet(new LinkedHashSet<Short>(associatedVlanIndexes));
        } else {
            this.associatedVlanIndexes = Collections.EMPTY_SET;
        }

        if (associatedIfIndexes != null && !associatedIfIndexes.isEmpty()) {
            this.associatedIfIndexes = Collections.unmodifiableSet(new LinkedHashSet<Integer>(associatedIfIndexes));
        } else {
            this.associatedIfIndexes = Collections.EMPTY_SET;
        }
    }

    public DeviceSerial getDeviceSerial() {
        return interfaceId.getDeviceSerial();
    }

    public InterfaceId getInterfaceId() {
        return interfaceId;
    }

    public Integer getIfIndex() {
        return ifIndex;
    }

    public boolean hasIfIndex() {
        return ifIndex != null;
    }

    public InterfaceType getIfType() {
        return ifType;
    }

    public Long getBandwidth() {
        return bandwidth;
    }

    public boolean hasBandwidth() {
        return bandwidth != null;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public boolean hasIpAddress() {
        return ipAddress != null;
    }

    public Ipv4Subnet getSubnet() {
        return subnet;
    }

    public boolean hasSubnet() {
        return subnet != null;
    }

    public boolean isSubnetOverrideCandidate() {
        return isSubnetOverrideCandidate;
    }

    public int getLayer() {
        return layer;
    }

    public boolean isSelected() {
        return selected;
    }

    public Set<Short> getAssociatedVlanIndexes() {
        return associatedVlanIndexes;
    }

    public Set<Integer> getAssociatedIfIndexes() {
        return associatedIfIndexes;
    }

    /**
     * A plain access port: layer 2, not trunking, exactly one VLAN and Ethernet type; e.g. layer 2
     * with VLANs {10} gives true, but VLANs {10, 20} or layer 3 gives false.
     */
    public boolean isSwitchPort() {
        return layer == 2 && !trunking && (associatedVlanIndexes.size() == 1) && ifType == InterfaceType.ETHERNET_CSMACD;
    }

    /**
     * Matches layer-2 interfaces whose name starts with the case-sensitive prefix "Vlan" and that
     * are not trunking, have no associated VLANs, and are of type UNKNOWN or PROPVIRTUAL; "vlan5"
     * fails the prefix test.
     */
    public boolean isNonSviVlan() {
        return layer == 2 && interfaceId.getInterfaceName().startsWith("Vlan") && !trunking && associatedVlanIndexes
                .isEmpty() &&
                (ifType == InterfaceType.UNKNOWN || ifType == InterfaceType.PROPVIRTUAL);
    }

    public boolean isTrunkPort() {
        return trunking;
    }

    public boolean isSubInterfaceParent() {
        return subinterfaceParent;
    }

    public boolean isSubInterface() {
        return subinterface;
    }

    /**
     * Two models that differ only in selected or isSubnetOverrideCandidate are equal, which
     * matches hashCode, since it leaves out the same two fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final TopologyInterfaceModel other = (TopologyInterfaceModel) obj;
        // interfaceId is compared directly because it is never null, while nullable fields go
        // through Objects.equals; ifType can use == because it is never null.
        return this.getInterfaceId().equals(other.getInterfaceId())
                && Objects.equals(this.getIfIndex(), other.getIfIndex())
                && this.getIfType() == other.getIfType()
                && Objects.equals(this.getBandwidth(), other.getBandwidth())
                && Objects.equals(this.getIpAddress(), other.getIpAddress())
                && Objects.equals(this.getSubnet(), other.getSubnet())
                && this.getLayer() == other.getLayer()
                && this.isTrunkPort() == other.isTrunkPort()
                && this.isSubInterfaceParent() == other.isSubInterfaceParent()
                && this.isSubInterface() == other.isSubInterface()
                && this.getAssociatedVlanIndexes().equals(other.getAssociatedVlanIndexes())
                && this.getAssociatedIfIndexes().equals(other.getAssociatedIfIndexes());
    }

    @Override
    public int hashCode() {
        // The race between threads is harmless: every thread computes the same value from final
        // fields and writes it to a volatile field.
        if (hashCode == 0) {
            int hash = 5;
            hash = 41 * hash + Objects.hashCode(this.interfaceId);
            hash = 41 * hash + Objects.hashCode(this.ifIndex);
            hash = 41 * hash + Objects.hashCode(this.ifType);
            hash = 41 * hash + Objects.hashCode(this.bandwidth);
            hash = 41 * hash + Objects.hashCode(this.ipAddress);
            hash = 41 * hash + Objects.hashCode(this.subnet);
            hash = 41 * hash + this.layer;
            hash = 41 * hash + (this.trunking ? 1 : 0);
            hash = 41 * hash + (this.subinterfaceParent ? 1 : 0);
            hash = 41 * hash + (this.subinterface ? 1 : 0);
            hash = 41 * hash + Objects.hashCode(this.associatedVlanIndexes);
            hash = 41 * hash + Objects.hashCode(this.associatedIfIndexes);

            this.hashCode = hash;
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[interfaceId=" + getInterfaceId() +
                ", ifIndex=" + getIfIndex() +
                ", ifType=" + getIfType() +
                ", bandwidth=" + getBandwidth() +
                ", ipAddress=" + getIpAddress() +
                ", subnet=" + getSubnet() +
                ", isSubnetOverrideCandidate=" + isSubnetOverrideCandidate +
                ", layer=" + getLayer() +
                ", trunking=" + isTrunkPort() +
                ", selected=" + isSelected() +
                ", subinterfaceParent=" + isSubInterfaceParent() +
                ", subinterface=" + isSubInterface() +
                ", associatedVlanIndexes=" + getAssociatedVlanIndexes() +
                ", associatedIfIndexes=" + getAssociatedIfIndexes() +
                "]";
    }

    /**
     * Only the device serial, interface name and selection flag are required up front; every other
     * attribute is optional and keeps its default unless a setter is called.
     */
    public static class TopologyInterfaceBuilder {

        private final InterfaceId interfaceId;
        private final boolean selected;
        private Integer ifIndex;
        private InterfaceType ifType = InterfaceType.UNKNOWN;
        private Long bandwidth;
        private IpAddress ipAddress;
        private Ipv4Subnet subnet;
        /**
         * Starts false and can only be switched on, through setIsSubnetOverrideCandidate.
         */
        boolean isSubnetOverrideCandidate = false;
        /**
         * Interfaces count as layer 3 unless setLayer says otherwise, so isSwitchPort and
         * isNonSviVlan stay false by default.
         */
        private int layer = 3;
        private boolean trunking;
        private boolean subinterfaceParent;
        private boolean subinterface;
        private Set<Short> associatedVlanIndexes;
        private Set<Integer> associatedIfIndexes;

        /**
         * The serial and name pass through ValidationUtils checks before the InterfaceId is built.
         */
        public TopologyInterfaceBuilder(DeviceSerial deviceSerial, String interfaceName, boolean isSelected) {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkEmptyString(interfaceName);
            this.interfaceId = new InterfaceId(deviceSerial, interfaceName);
            this.selected = isSelected;
        }

        public InterfaceId getInterfaceId() {
            return interfaceId;
        }

        /**
         * Takes a primitive, so the stored Integer becomes non-null once this is called.
         */
        public TopologyInterfaceBuilder setIfIndex(int ifIndex) {
            this.ifIndex = ifIndex;
            return this;
        }

        public TopologyInterfaceBuilder setInterfaceType(InterfaceType ifType) {
            ValidationUtils.checkNull(ifType);
            this.ifType = ifType;
            return this;
        }

        public TopologyInterfaceBuilder setBandwidth(long bandwidth) {
            this.bandwidth = bandwidth;
            return this;
        }

        /**
         * Sets only the address and leaves any subnet already set in place.
         */
        public TopologyInterfaceBuilder setIpAddress(IpAddress ipAddress) {
            ValidationUtils.checkNull(ipAddress);
            this.ipAddress = ipAddress;
            return this;
        }

        /**
         * Sets the address and the subnet together; no setter takes a subnet alone.
         */
        public TopologyInterfaceBuilder setIpAddressAndSubnet(IpAddress ipAddress, Ipv4Subnet subnet) {
            ValidationUtils.checkNull(ipAddress);
            ValidationUtils.checkNull(subnet);
            this.ipAddress = ipAddress;
            this.subnet = subnet;
            return this;
        }

        public TopologyInterfaceBuilder setIsSubnetOverrideCandidate() {
            this.isSubnetOverrideCandidate = true;
            return this;
        }

        public TopologyInterfaceBuilder setLayer(int layer) {
            this.layer = layer;
            return this;
        }

        public TopologyInterfaceBuilder setIsTrunking(boolean isTrunking) {
            this.trunking = isTrunking;
            return this;
        }

        public TopologyInterfaceBuilder setIsSubinterfaceParent(boolean isSubinterfaceParent) {
            this.subinterfaceParent = isSubinterfaceParent;
            return this;
        }

        public TopologyInterfaceBuilder setIsSubinterface(boolean isSubinterface) {
            this.subinterface = isSubinterface;
            return this;
        }

        /**
         * Stores the caller's set by reference, so later changes to it still show at build() time;
         * the constructor makes the defensive copy.
         */
        public TopologyInterfaceBuilder setAssociatedVlanIndexes(Set<Short> associatedVlanIndexes) {
            this.associatedVlanIndexes = associatedVlanIndexes;
            return this;
        }

        public TopologyInterfaceBuilder setAssociatedIfIndexes(Set<Integer> associatedIfIndexes) {
            this.associatedIfIndexes = associatedIfIndexes;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new model from the builder's current
         * values.
         */
        public TopologyInterfaceModel build() {
            return new TopologyInterfaceModel(interfaceId, ifIndex, ifType, bandwidth, ipAddress, subnet,
                    isSubnetOverrideCandidate, layer, trunking, selected, subinterfaceParent, subinterface,
                    associatedVlanIndexes, associatedIfIndexes);
        }
    }
}// vim: set ts=8 sts=4 sw=4 expandtab softtabstop:
