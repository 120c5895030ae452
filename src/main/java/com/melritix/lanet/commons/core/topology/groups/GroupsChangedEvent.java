/*
 * Holds an immutable snapshot of one change to a set of groups, taken from a GroupChangeOpChanges
 * when the event is built, together with the user who made it. Group ids are split into added,
 * updated and removed sets. Two maps hold group objects: originalGroupsMap has the state before
 * the change and addedAndUpdatedGroupsMap the state after it, and the lookup methods choose
 * between them by the kind of change. Member and device sets describe which devices were added,
 * removed, deleted or changed collapsed state. The distinct operation types are computed lazily
 * from groupChangeOps and cached, and equals and hashCode compare every field except that cache.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Details about a change to one or more {@link Group2}s
 */
@Immutable
public class GroupsChangedEvent {

    /**
     * Required; the constructor rejects null through ValidationUtils.
     */
    private final String username;
    /**
     * Together with the next two sets, this decides hasGroupChanges.
     */
    private final ImmutableSet<GroupIdentifier> addedGroupIds;
    private final ImmutableSet<GroupIdentifier> updatedGroupIds;
    private final ImmutableSet<GroupIdentifier> removedGroupIds;
    /**
     * State of groups before the change; removed groups and the old form of updated groups are
     * read from here.
     */
    private final ImmutableMap<GroupIdentifier, Group2> originalGroupsMap;
    /**
     * State of groups after the change; both added and updated groups are read from here, so
     * removed groups are looked up elsewhere.
     */
    private final ImmutableMap<GroupIdentifier, Group2> addedAndUpdatedGroupsMap;
    private final ImmutableMap<String, GroupIdentifier> groupNameToIdsMap;
    private final ImmutableMap<DeviceSerial, GroupIdentifier> memberToGroupIdsMap;
    /**
     * Per group id, the device serials that joined that group.
     */
    private final ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> addedMembersMap;
    /**
     * Per group id, the device serials that left that group; the group may itself have been
     * removed.
     */
    private final ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> removedMembersMap;
    private final ImmutableSet<DeviceSerial> deletedDevices;
    private final ImmutableSet<DeviceSerial> allAffectedDeviceMembers;
    private final ImmutableSet<DeviceSerial> affectedDeviceMembers;
    private final ImmutableSet<DeviceSerial> collapsedDeviceMembers;
    private final ImmutableSet<DeviceSerial> expandedDeviceMembers;
    private final boolean anyDevicesChangedCollapsedState;
    /**
     * Only the operations that succeeded, as reported by getSuccessfulChanges; getUpdateTypes
     * derives its set from this list.
     */
    private final ImmutableList<GroupChangeOp> groupChangeOps;

    /**
     * Cache derived from groupChangeOps, null until the first getUpdateTypes call. It stays out of
     * equals and hashCode because it adds no information beyond that list.
     */
    private volatile Set<GroupChangeOp.Type> updateTypes;

    /**
     * Each field takes whatever the matching getter of groupOpChanges returns; only username and
     * groupOpChanges themselves are checked for null.
     */
    public GroupsChangedEvent(String username,
                              GroupChangeOpChanges groupOpChanges) {

        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(groupOpChanges);

        this.username = username;

        this.addedGroupIds = groupOpChanges.getAddedGroupIds();
        this.updatedGroupIds = groupOpChanges.getUpdatedGroupIds();
        this.removedGroupIds = groupOpChanges.getRemovedGroupIds();
        this.originalGroupsMap = groupOpChanges.getOriginalGroupsMap();
        this.addedAndUpdatedGroupsMap = groupOpChanges.getAddedAndUpdatedGroupsMap();
        this.groupNameToIdsMap = groupOpChanges.getGroupNameToIdsMap();
        this.memberToGroupIdsMap = groupOpChanges.getMemberToGroupIdsMap();
        this.addedMembersMap = groupOpChanges.getAddedMembersMap();
        this.removedMembersMap = groupOpChanges.getRemovedMembersMap();
        this.deletedDevices = groupOpChanges.getDeletedDevices();
        this.allAffectedDeviceMembers = groupOpChanges.getAllAffectedDeviceMembers();
        this.affectedDeviceMembers = groupOpChanges.getAffectedDeviceMembers();
        this.collapsedDeviceMembers = groupOpChanges.getCollapsedDeviceMembers();
        this.expandedDeviceMembers = groupOpChanges.getExpandedDeviceMembers();
        this.anyDevicesChangedCollapsedState = groupOpChanges.haveAnyDevicesChangedCollapsedState();

        this.groupChangeOps = groupOpChanges.getSuccessfulChanges();
    }

    public String getUsername() {
        return username;
    }

    public boolean hasGroupChanges() {
        // Counts only group-level changes: an event whose only change is in member sets returns
        // false here; use hasAddedMembers or hasRemovedMembers for those.
        return !addedGroupIds.isEmpty()
                || !updatedGroupIds.isEmpty()
                || !removedGroupIds.isEmpty();
    }

    public boolean hasAddedGroups() {
        return !addedGroupIds.isEmpty();
    }

    public ImmutableSet<GroupIdentifier> getAddedGroupIds() {
        return addedGroupIds;
    }

    /**
     * @param addedGroupId to fetch from this event
     * @return The added group as found on this event or null if not found
     * @see #getAddedGroupIds()
     */
    public Group2 getAddedGroup(GroupIdentifier addedGroupId) {
        // Reads the after-change map, which also holds updated groups, so the id of an updated
        // group returns its new form too.
        return addedAndUpdatedGroupsMap.get(addedGroupId);
    }

    public boolean hasRemovedGroups() {
        return !removedGroupIds.isEmpty();
    }

    public ImmutableSet<GroupIdentifier> getRemovedGroupIds() {
        return removedGroupIds;
    }

    /**
     * @param removedGroupId to fetch from this event
     * @return The removed group as found on the original group or null if not found
     * @see #getRemovedGroupIds()
     */
    public Group2 getRemovedGroup(GroupIdentifier removedGroupId) {
        // Reads the before-change map, so the id of an updated group returns its old form, the
        // same as getOriginalUpdatedGroup.
        return originalGroupsMap.get(removedGroupId);
    }

    public boolean hasUpdatedGroups() {
        return !updatedGroupIds.isEmpty();
    }

    public ImmutableSet<GroupIdentifier> getUpdatedGroupIds() {
        return updatedGroupIds;
    }

    /**
     * @param updatedGroupId to fetch from this event
     * @return The updated group as it was before the change or null if not found
     * @see #getUpdatedGroupIds()
     */
    public final Group2 getOriginalUpdatedGroup(GroupIdentifier updatedGroupId) {
        return originalGroupsMap.get(updatedGroupId);
    }

    /**
     * @param updatedGroupId to fetch from this event
     * @return The updated group as it is after the change or null if not found
     * @see #getUpdatedGroupIds()
     */
    public final Group2 getUpdatedGroup(GroupIdentifier updatedGroupId) {
        return addedAndUpdatedGroupsMap.get(updatedGroupId);
    }

    public ImmutableMap<GroupIdentifier, Group2> getOriginalGroupsMap() {
        return originalGroupsMap;
    }

    public ImmutableMap<String, GroupIdentifier> getGroupNameToIdsMap() {
        return groupNameToIdsMap;
    }

    public ImmutableMap<DeviceSerial, GroupIdentifier> getMemberToGroupIdsMap() {
        return memberToGroupIdsMap;
    }

    public ImmutableMap<GroupIdentifier, Group2> getAddedAndUpdatedGroupsMap() {
        return addedAndUpdatedGroupsMap;
    }

    public boolean hasAddedMembers() {
        return !addedMembersMap.isEmpty();
    }

    public ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> getAddedMembersMap() {
        return addedMembersMap;
    }

    /**
     * @param groupIdWithAddedMembers ID of the group to which the members were added
     * @return The updated group or null if not found
     */
    public Group2 getAddedMembershipGroup(GroupIdentifier groupIdWithAddedMembers) {
        // Members were added to a group that still exists, so the after-change state comes from
        // the same map as getUpdatedGroup.
        return getUpdatedGroup(groupIdWithAddedMembers);
    }

    public boolean hasRemovedMembers() {
        return !removedMembersMap.isEmpty();
    }

    public ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> getRemovedMembersMap() {
        return removedMembersMap;
    }

    /**
     * @param groupIdWithRemovedMembers ID of the group from which the members were removed
     * @return The removed group if the group itself was removed, otherwise the updated group
     */
    public Group2 getRemovedMembershipGroup(GroupIdentifier groupIdWithRemovedMembers) {
        // A removed group is taken from the before-change map, where its last state is kept; any
        // other group is taken from the after-change map.
        if (getRemovedGroupIds().contains(groupIdWithRemovedMembers)) {
            return getRemovedGroup(groupIdWithRemovedMembers);
        } else {
            return getUpdatedGroup(groupIdWithRemovedMembers);
        }
    }

    /**
     * @return devices in the tree that are gone
     */
    public ImmutableSet<DeviceSerial> getDeletedDevices() {
        return deletedDevices;
    }

    public boolean devicesChangedCollapsedState() {
        // Returns the same flag as haveAnyDevicesChangedCollapsedState.
        return anyDevicesChangedCollapsedState;
    }

    /**
     * @return Every device member affected by the changes
     */
    public ImmutableSet<DeviceSerial> getAllAffectedDeviceMembers() {
        return allAffectedDeviceMembers;
    }

    public ImmutableSet<DeviceSerial> getAffectedDeviceMembers() {
        return affectedDeviceMembers;
    }

    public ImmutableSet<DeviceSerial> getCollapsedDeviceMembers() {
        return collapsedDeviceMembers;
    }

    public ImmutableSet<DeviceSerial> getExpandedDeviceMembers() {
        return expandedDeviceMembers;
    }

    public boolean haveAnyDevicesChangedCollapsedState() {
        return anyDevicesChangedCollapsedState;
    }

    public ImmutableList<GroupChangeOp> getGroupChangeOps() {
        return groupChangeOps;
    }

    public Set<GroupChangeOp.Type> getUpdateTypes() {
        // Built on first use: each operation adds its type to an EnumSet, so duplicates collapse.
        // For example, two operations of one type and one of another give a set of two. Threads
        // that race here each build an equal set, and the last write stays.
        if (this.updateTypes == null) {
            EnumSet<GroupChangeOp.Type> updateTypes = EnumSet.noneOf(GroupChangeOp.Type.class);
            for (GroupChangeOp update : groupChangeOps) {
                updateTypes.add(update.getType());
            }
            this.updateTypes = Collections.unmodifiableSet(updateTypes);
        }
        return this.updateTypes;
    }

    public boolean containsUpdateTypes(Set<GroupChangeOp.Type> updateTypes) {
        // The empty check must come first: EnumSet.copyOf throws IllegalArgumentException for an
        // empty collection that is not itself an EnumSet.
        if (updateTypes == null || updateTypes.isEmpty()) {
            return false;
        }

        // Working on a copy keeps retainAll from changing the caller's set; the intersection is
        // non-empty when at least one requested type occurs in this event.
        EnumSet<GroupChangeOp.Type> updateTypesCopy = EnumSet.copyOf(updateTypes);
        updateTypesCopy.retainAll(getUpdateTypes());
        return !updateTypesCopy.isEmpty();
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, in the same order, seeded with 7 and
        // multiplied by 37 at each step; the boolean adds 1 or 0.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.username);
        hash = 37 * hash + Objects.hashCode(this.addedGroupIds);
        hash = 37 * hash + Objects.hashCode(this.updatedGroupIds);
        hash = 37 * hash + Objects.hashCode(this.removedGroupIds);
        hash = 37 * hash + Objects.hashCode(this.originalGroupsMap);
        hash = 37 * hash + Objects.hashCode(this.addedAndUpdatedGroupsMap);
        hash = 37 * hash + Objects.hashCode(this.groupNameToIdsMap);
        hash = 37 * hash + Objects.hashCode(this.memberToGroupIdsMap);
        hash = 37 * hash + Objects.hashCode(this.addedMembersMap);
        hash = 37 * hash + Objects.hashCode(this.removedMembersMap);
        hash = 37 * hash + Objects.hashCode(this.deletedDevices);
        hash = 37 * hash + Objects.hashCode(this.allAffectedDeviceMembers);
        hash = 37 * hash + Objects.hashCode(this.affectedDeviceMembers);
        hash = 37 * hash + Objects.hashCode(this.collapsedDeviceMembers);
        hash = 37 * hash + Objects.hashCode(this.expandedDeviceMembers);
        hash = 37 * hash + (this.anyDevicesChangedCollapsedState ? 1 : 0);
        hash = 37 * hash + Objects.hashCode(this.groupChangeOps);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupsChangedEvent other = (GroupsChangedEvent) obj;
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.addedGroupIds, other.addedGroupIds)) {
            return false;
        }
        if (!Objects.equals(this.updatedGroupIds, other.updatedGroupIds)) {
            return false;
        }
        if (!Objects.equals(this.removedGroupIds, other.removedGroupIds)) {
            return false;
        }
        if (!Objects.equals(this.originalGroupsMap, other.originalGroupsMap)) {
            return false;
        }
        if (!Objects.equals(this.addedAndUpdatedGroupsMap, other.addedAndUpdatedGroupsMap)) {
            return false;
        }
        if (!Objects.equals(this.groupNameToIdsMap, other.groupNameToIdsMap)) {
            return false;
        }
        if (!Objects.equals(this.memberToGroupIdsMap, other.memberToGroupIdsMap)) {
            return false;
        }
        if (!Objects.equals(this.addedMembersMap, other.addedMembersMap)) {
            return false;
        }
        if (!Objects.equals(this.removedMembersMap, other.removedMembersMap)) {
            return false;
        }
        if (!Objects.equals(this.deletedDevices, other.deletedDevices)) {
            return false;
        }
        if (!Objects.equals(this.allAffectedDeviceMembers, other.allAffectedDeviceMembers)) {
            return false;
        }

        if (!Objects.equals(this.affectedDeviceMembers, other.affectedDeviceMembers)) {
            return false;
        }

        if (!Objects.equals(this.collapsedDeviceMembers, other.collapsedDeviceMembers)) {
            return false;
        }
        if (!Objects.equals(this.expandedDeviceMembers, other.expandedDeviceMembers)) {
            return false;
        }
        if (this.anyDevicesChangedCollapsedState != other.anyDevicesChangedCollapsedState) {
            return false;
        }
        if (!Objects.equals(this.groupChangeOps, other.groupChangeOps)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Built from the getters, so the output includes every group and member map in full.
        return getClass().getSimpleName() + "["
                + "username=" + getUsername()
                + ", addedGroupIds=" + getAddedGroupIds()
                + ", updatedGroupIds=" + getUpdatedGroupIds()
                + ", removedGroupIds=" + getRemovedGroupIds()
                + ", originalGroupsMap=" + getOriginalGroupsMap()
                + ", addedAndUpdatedGroupsMap=" + getAddedAndUpdatedGroupsMap()
                + ", groupNameToIdsMap=" + getGroupNameToIdsMap()
                + ", memberToGroupIdsMap=" + getMemberToGroupIdsMap()
                + ", addedMembersMap=" + getAddedMembersMap()
                + ", removedMembersMap=" + getRemovedMembersMap()
                + ", deletedDevices=" + getDeletedDevices()
                + ", allAffectedDeviceMembers=" + getAllAffectedDeviceMembers()
                + ", affectedDeviceMembers=" + getAffectedDeviceMembers()
                + ", collapsedDeviceMembers=" + getCollapsedDeviceMembers()
                + ", expandedDeviceMembers=" + getExpandedDeviceMembers()
                + ", anyDevicesChangedCollapsedState=" + haveAnyDevicesChangedCollapsedState()
                + ", groupChangeOps=" + getGroupChangeOps()
                + "]";
    }

}
