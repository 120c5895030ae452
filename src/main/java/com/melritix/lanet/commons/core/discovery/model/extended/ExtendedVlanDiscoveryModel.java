/*
 * Represents one discovered VLAN as a selectable entry, identified by its index, with a display
 * name built from that index. Like a group, it has no address, so both address getters return
 * null.
 */
package com.melritix.lanet.commons.core.discovery.model.extended;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Objects;

public class ExtendedVlanDiscoveryModel extends ExtendedDiscoveryObjectModel {

    private final String vlanName;
    private final Integer vlanIndex;
    private final String description;

    /**
     * The index is checked first because the name is derived from it: index 12 gives the name
     * "Vlan12". stringTags is not assigned by this constructor.
     */
    public ExtendedVlanDiscoveryModel(final Integer vlanIndex, final String description, final boolean isSelected) {
        ValidationUtils.checkNull(vlanIndex);
        this.vlanIndex = vlanIndex;
        this.vlanName = "Vlan" + vlanIndex;
        this.description = description;
        this.isSelected = isSelected;
    }

    @Override
    public String getName() {
        return this.vlanName;
    }

    @Override
    public IpAddress getIpAddress() {
        return null;
    }

    @Override
    public String getIpAddressString() {
        // Returns null rather than an empty string, so callers that format it must check for null.
        return null;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public Integer getVlanIndex() {
        return this.vlanIndex;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[vlanName='" + this.vlanName + '\'' +
                ", vlanIndex=" + this.vlanIndex +
                ", description='" + description + '\'' +
                ", stringTags='" + this.stringTags + '\'' +
                ", isSelected=" + this.isSelected + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExtendedVlanDiscoveryModel)) {
            return false;
        }
        ExtendedVlanDiscoveryModel that = (ExtendedVlanDiscoveryModel) o;
        // vlanName follows from vlanIndex, so comparing it adds no case beyond the index check;
        // equality rests on the index, description, tags and selection flag.
        return isSelected == that.isSelected &&
                Objects.equals(stringTags, that.stringTags) &&
                Objects.equals(vlanName, that.vlanName) &&
                Objects.equals(vlanIndex, that.vlanIndex) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(stringTags, isSelected, vlanName, vlanIndex, description);
    }
}
