/*
 * Records which properties of one group an edit changes, with null meaning unchanged for the name,
 * description and collapsed state. Member additions and removals are held as sets that are empty
 * when nothing changed. This lets each has-change query test only nullity or emptiness, with no
 * separate flags, and hasChanges combines all four checks.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * This class encapsulates the properties of a group that someone chose to change when editing
 * the group.
 */
public class GroupEditSettings2 implements Serializable {
    private final GroupIdentifier groupId;
    private final String name;
    private final String description;
    /**
     * Boxed so that null can mean no change to the collapsed state, separately from true and
     * false.
     */
    private final Boolean isCollapsed;
    private final Set<DeviceSerial> addedMembers;
    private final Set<DeviceSerial> removedMembers;

    public GroupEditSettings2(
            GroupIdentifier groupId,
            String name,
            String description,
            Boolean isCollapsed,
            Collection<DeviceSerial> addedMembers,
            Collection<DeviceSerial> removedMembers) {

        // Only the group id is required; every other argument may be null.
        ValidationUtils.checkNull(groupId);
        this.groupId = groupId;
        this.name = name;
        this.description = description;
        this.isCollapsed = isCollapsed;
        // A null and an empty collection both become the shared empty set; anything else is
        // converted with CollectionUtils.toOrderedImmutableSet.
        if ((addedMembers != null) && (!addedMembers.isEmpty())) {
            this.addedMembers = CollectionUtils.toOrderedImmutableSet(addedMembers);
        } else {
            this.addedMembers = Collections.emptySet();
        }
        if ((removedMembers != null) && (!removedMembers.isEmpty())) {
            this.removedMembers = CollectionUtils.toOrderedImmutableSet(removedMembers);
        } else {
            this.removedMembers = Collections.emptySet();
        }
    }

    public GroupIdentifier getId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    /**
     * An empty string still counts as a name change; only null means the name is unchanged.
     */
    public boolean hasNameChange() {
        return name != null;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasDescriptionChange() {
        return description != null;
    }

    public boolean hasCollapsedStateChange() {
        return isCollapsed != null;
    }

    public Boolean isCollapsed() {
        return isCollapsed;
    }

    public Set<DeviceSerial> getAddedMembers() {
        return addedMembers;
    }

    public Set<DeviceSerial> getRemovedMembers() {
        return removedMembers;
    }

    public boolean hasMemberChanges() {
        return !addedMembers.isEmpty() || !removedMembers.isEmpty();
    }

    /**
     * True when any single property differs; for example, a non-empty removedMembers alone, with
     * everything else null or empty, gives true.
     */
    public boolean hasChanges() {
        return name != null
                || description != null
                || isCollapsed != null
                || hasMemberChanges();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[groupId=" + getId() + ","
                + " name=" + getName() + ","
                + " description=" + getDescription() + ","
                + " isCollapsed=" + isCollapsed() + ","
                + " addedMembers=" + getAddedMembers() + ","
                + " removedMembers=" + getRemovedMembers()
                + "]";
    }
}
