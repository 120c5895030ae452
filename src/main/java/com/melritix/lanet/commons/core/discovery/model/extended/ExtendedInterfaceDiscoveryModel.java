/*
 * Describes one discovered network interface offered for selection: its name, addresses, index,
 * description and speed, plus a WAN type, provider, capacities and label that setters can change
 * later. Instances are built from explicit values or from an InterfaceInfoV3 or
 * ImmutableInterfaceNode. The two source-object constructors fill only the six discovery fields
 * and the selection flag. Every field, including the inherited stringTags and isSelected, takes
 * part in equals and hashCode, so calling a setter on an instance already held in a hash-based
 * collection can leave it unreachable there. The string getters turn a null address into an empty
 * string.
 */
package com.melritix.lanet.commons.core.discovery.model.extended;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;

import java.util.Objects;

public class ExtendedInterfaceDiscoveryModel extends ExtendedDiscoveryObjectModel {

    private final String interfaceName;
    private final IpAddress ip;
    private final Integer ifIndex;
    private final IpAddress subnetMask;
    private final String description;
    private final Long speed;
    /**
     * Instances built from InterfaceInfoV3 or ImmutableInterfaceNode keep this NONE value, because
     * those constructors never assign wanType; the full constructor overwrites it with its
     * argument.
     */
    private WanType wanType = WanType.NONE;
    private String serviceProvider;
    private Long inputCapacity;
    private Long outputCapacity;
    private String label;

    public ExtendedInterfaceDiscoveryModel(final String interfaceName, final IpAddress ip, final Integer ifIndex,
                                           final IpAddress subnetMask, final String description, final Long speed,
                                           final boolean isSelected) {
        // Fills the WAN details with defaults: WanType.NONE, an empty provider and empty tags,
        // null capacities, and a label equal to the description, so description "uplink" also
        // gives label "uplink".
        this(interfaceName, ip, ifIndex, subnetMask, description, speed, isSelected, WanType.NONE, "", "", null, null, description);
    }

    public ExtendedInterfaceDiscoveryModel(final String interfaceName, final IpAddress ip, final Integer ifIndex,
                                           final IpAddress subnetMask, final String description, final Long speed,
                                           final boolean isSelected, final WanType wanType, final String serviceProvider,
                                           final String stringTags, final Long inputCapacity, final Long outputCapacity,
                                           final String label) {
        // Only the interface name is checked here; every other argument, wanType included, is
        // stored as passed.
        ValidationUtils.checkEmptyString(interfaceName);
        this.interfaceName = interfaceName;
        this.ip = ip;
        this.ifIndex = ifIndex;
        this.subnetMask = subnetMask;
        this.description = description;
        this.speed = speed;
        this.isSelected = isSelected;
        this.wanType = wanType;
        this.serviceProvider = serviceProvider;
        this.stringTags = stringTags;
        this.inputCapacity = inputCapacity;
        this.outputCapacity = outputCapacity;
        this.label = label;
    }

    /**
     * Copies the six discovery fields from ifInfo; serviceProvider, both capacities and label stay
     * null, and stringTags is not assigned by this constructor.
     */
    public ExtendedInterfaceDiscoveryModel(final InterfaceInfoV3 ifInfo, final boolean isSelected) {
        ValidationUtils.checkNull(ifInfo);

        this.interfaceName = ifInfo.getInterfaceName();
        this.ip = ifInfo.getIpAddress();
        this.ifIndex = ifInfo.getIfIndex();
        this.subnetMask = ifInfo.getSubnetMask();
        this.description = ifInfo.getDescription();
        this.speed = ifInfo.getSpeed();
        this.isSelected = isSelected;
    }

    public ExtendedInterfaceDiscoveryModel(final ImmutableInterfaceNode interfaceNode, final boolean isSelected) {
        ValidationUtils.checkNull(interfaceNode);
        // The name is checked on the node before it is read again for assignment, so a node with
        // an unusable name stops construction before any field is set.
        ValidationUtils.checkEmptyString(interfaceNode.getName());
        this.interfaceName = interfaceNode.getName();
        this.ip = interfaceNode.getIpAddress();
        this.ifIndex = interfaceNode.getIfIndex();
        this.subnetMask = interfaceNode.getSubnetMask();
        this.description = interfaceNode.getDescription();
        this.speed = interfaceNode.getSpeed();
        this.isSelected = isSelected;
    }

    @Override
    public String getName() {
        return this.interfaceName;
    }

    @Override
    public IpAddress getIpAddress() {
        return this.ip;
    }

    public Integer getIfIndex() {
        return this.ifIndex;
    }

    @Override
    public String getIpAddressString() {
        // An absent address gives "" instead of null; otherwise the text comes from the address's
        // own format().
        return (this.ip == null) ? "" : this.ip.format();
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public IpAddress getSubnetMask() {
        return this.subnetMask;
    }

    public String getSubnetMaskString() {
        return (this.subnetMask == null) ? "" : this.subnetMask.format();
    }

    public Long getSpeed() {
        return this.speed;
    }

    public WanType getWanType() {
        return wanType;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public Long getInputCapacity() {
        return inputCapacity;
    }

    public Long getOutputCapacity() {
        return outputCapacity;
    }

    public String getLabel() {
        return label;
    }

    public void setWanType(final WanType wanType) {
        // Unlike the full constructor, this setter checks the new value before replacing the NONE
        // default or an earlier type.
        ValidationUtils.checkNull(wanType);
        this.wanType = wanType;
    }

    public void setServiceProvider(final String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public void setInputCapacity(final Long capacity) {
        this.inputCapacity = capacity;
    }

    public void setOutputCapacity(final Long capacity) {
        this.outputCapacity = capacity;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "interfaceName=" + this.interfaceName + ", ip=" + this.ip + ", ifIndex=" + this.ifIndex +
                ", subnetMask=" + this.subnetMask + ", description=" + this.description + ", speed=" + this.speed +
                ", wanType=" + this.wanType + ", serviceProvider=" + this.serviceProvider + ", inputCapacity=" + this.inputCapacity +
                ", outputCapacity=" + this.outputCapacity + ", label=" + this.label + ", stringTags=" +
                this.stringTags + ", isSelected=" + this.isSelected + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExtendedInterfaceDiscoveryModel)) {
            return false;
        }
        ExtendedInterfaceDiscoveryModel that = (ExtendedInterfaceDiscoveryModel) o;
        // wanType is compared with ==, while the other object fields use Objects.equals, which
        // also counts two nulls as equal.
        return isSelected == that.isSelected &&
                Objects.equals(stringTags, that.stringTags) &&
                wanType == that.wanType &&
                Objects.equals(interfaceName, that.interfaceName) &&
                Objects.equals(ip, that.ip) &&
                Objects.equals(ifIndex, that.ifIndex) &&
                Objects.equals(subnetMask, that.subnetMask) &&
                Objects.equals(description, that.description) &&
                Objects.equals(speed, that.speed) &&
                Objects.equals(serviceProvider, that.serviceProvider) &&
                Objects.equals(inputCapacity, that.inputCapacity) &&
                Objects.equals(outputCapacity, that.outputCapacity) &&
                Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen values that equals compares, so equal interfaces share a hash
        // code.
        return Objects.hash(stringTags, isSelected, interfaceName, ip, ifIndex, subnetMask, description, speed, wanType,
                serviceProvider, inputCapacity, outputCapacity, label);
    }
}
