/*
 * Holds a named group of device serials as a discovery entry, with a description plus the optional
 * tag string and selection flag inherited from ExtendedDiscoveryObjectModel. Name, description and
 * members are fixed at construction. The same fields drive equals, hashCode and toString. A group
 * carries no address, so both address getters return null.
 */
package com.melritix.lanet.commons.core.discovery.model.extended;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class ExtendedGroupModel extends ExtendedDiscoveryObjectModel {

    /**
     * The name of the group.
     */
    private final String name;
    /**
     * Description of the group.
     */
    private final String description;

    private final Set<DeviceSerial> members;


    /**
     * Runs the three ValidationUtils checks before any field is assigned; stringTags is stored
     * without a check, and the members set is kept exactly as passed.
     */
    public ExtendedGroupModel(final String name, final String description, final String stringTags,
                              final Set<DeviceSerial> members) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(description);
        ValidationUtils.checkNull(members);
        this.name = name;
        this.description = description;
        this.stringTags = stringTags;
        this.members = members;
    }

    public ExtendedGroupModel(final String name, final String description, final Set<DeviceSerial> members) {
        // Passes null for stringTags, so a group built this way compares equal only to groups
        // whose tags are also null.
        this(name, description, null, members);
    }

    /**
     * Returns the stored set itself, so adding or removing serials through it changes later equals
     * and hashCode results.
     */
    public Set<DeviceSerial> getGroupMembers() {
        return members;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public IpAddress getIpAddress() {
        return null;
    }

    /**
     * Returns null rather than the empty string that the interface model gives, so callers that
     * format this value must handle null.
     */
    @Override
    public String getIpAddressString() {
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ExtendedGroupModel{[name=" + name + ", description=" + description + ", members=" + members +
                ", stringTags=" + stringTags + ", isSelected=" + isSelected + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ExtendedGroupModel)) {
            return false;
        }
        ExtendedGroupModel that = (ExtendedGroupModel) o;
        return isSelected == that.isSelected &&
                Objects.equals(stringTags, that.stringTags) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(members, that.members);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal groups always share a hash code.
        return Objects.hash(stringTags, isSelected, name, description, members);
    }
}
