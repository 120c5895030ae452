package com.melritix.lanet.client.core.topology.groups.controller.command.result;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Holds the changes made to the layout by an edit groups operation.
 * </p>
 * The edit groups operation is generic and comprises the add/remove/update of groups
 * and the add/remove of members to groups.
 */
@Immutable
public class EditGroupsResult implements CommandResult {

    private final String source;
    private final boolean deviceRemove;

    private final Set<GroupIdentifier> addedGroupIds;
    private final Set<GroupIdentifier> removedGroupIds;
    private final Set<GroupIdentifier> updatedGroupIds;

    private final Map<GroupIdentifier, Group2> originalGroupsMap;
    private final Map<GroupIdentifier, Group2> updatedGroupsMap;

    private final Map<GroupIdentifier, Set<DeviceSerial>> addedMembersMap;
    private final Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap;

    private final Set<DeviceSerial> affectedDeviceMembers;
    private final Set<DeviceSerial> collapsedDeviceMembers;
    private final Set<DeviceSerial> expandedDeviceMembers;
    private final Set<DeviceSerial> allAffectedDeviceMembers;

    private final boolean anyDevicesChangedCollapsedState;

    /**
     * Creates a new edit groups result.
     * </p>
     * Parameters are defensively copied to ensure immutability.
     *
     * @param source the originator of the groups operation we want to apply
     * @param isDeviceRemove {@code true} if edit groups operation was triggered by a device removal, a flag to take into
     *        account the devices removed from groups, {@code false} otherwise
     * @param addedGroupIds new groups added by this operation, can be {@code null} or empty
     * @param removedGroupIds groups removed by this operation, can be {@code null} or empty
     * @param updatedGroupIds existing groups with updated properties by this operation, can be {@code null}
     *        or empty
     * @param originalGroupsMap the original groups before this operation, can be {@code null} or empty
     * @param updatedGroupsMap the updated groups after this operation, can be {@code null} or empty
     * @param addedMembersMap new members added to groups by this operation, they may be added to only existing groups
     *        or both existing and newly added groups, can be {@code null} or empty
     * @param removedMembersMap members removed from groups by this operation, can be {@code null} or empty
     */
    public EditGroupsResult(final String source, final boolean isDeviceRemove,
            final Collection<GroupIdentifier> addedGroupIds, final Collection<GroupIdentifier> removedGroupIds,
            final Collection<GroupIdentifier> updatedGroupIds,
            final Map<GroupIdentifier, Group2> originalGroupsMap,
            final Map<GroupIdentifier, Group2> updatedGroupsMap,
            final Map<GroupIdentifier, Set<DeviceSerial>> addedMembersMap,
            final Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap) {
        // Source is checked for null before any state is copied.
        ValidationUtils.checkNull(source);
        this.source = source;
        this.deviceRemove = isDeviceRemove;

        // Group Ids operations

        if ((addedGroupIds != null) && !addedGroupIds.isEmpty()) {
            // The LinkedHashSet copy keeps the caller's order, drops duplicates, and stops later
            // changes to the argument from reaching this result. Null and empty input both become
            // the shared empty set, so the getters never return null.
            this.addedGroupIds = Collections.unmodifiableSet(new LinkedHashSet<GroupIdentifier>(addedGroupIds));
        } else {
            // Raw EMPTY_SET is assigned unchecked. It is the shared immutable empty set, so it is
            // not a per-instance copy.
            this.addedGroupIds = Collections.EMPTY_SET;
        }

        if ((removedGroupIds != null) && !removedGroupIds.isEmpty()) {
            this.removedGroupIds = Collections.unmodifiableSet(new LinkedHashSet<GroupIdentifier>(removedGroupIds));
        } else {
            this.removedGroupIds = Collections.EMPTY_SET;
        }

        if ((updatedGroupIds != null) && !updatedGroupIds.isEmpty()) {
            this.updatedGroupIds = Collections.unmodifiableSet(new LinkedHashSet<GroupIdentifier>(updatedGroupIds));
        } else {
            this.updatedGroupIds = Collections.EMPTY_SET;
        }

        // Groups maps

        if ((originalGroupsMap != null) && !originalGroupsMap.isEmpty()) {
            // This is a shallow copy: the map is new, but the Group2 values are the caller's own
            // instances.
            this.originalGroupsMap = Collections.unmodifiableMap(new LinkedHashMap<GroupIdentifier, Group2>(originalGroupsMap));
        } else {
            this.originalGroupsMap = Collections.EMPTY_MAP;
        }

        if ((updatedGroupsMap != null) && !updatedGroupsMap.isEmpty()) {
            // Same shallow copy as the original map. These entries are what getUpdatedGroup reads
            // during the member computation below.
            Map<GroupIdentifier, Group2> immutableUpdatedGroupsMap = new LinkedHashMap<GroupIdentifier, Group2>(updatedGroupsMap);
            this.updatedGroupsMap = Collections.unmodifiableMap(immutableUpdatedGroupsMap);
        } else {
            this.updatedGroupsMap = Collections.EMPTY_MAP;
        }

        // Members operations

        if ((addedMembersMap != null) && !addedMembersMap.isEmpty()) {
            // Each member set is copied as well as the outer map. A null member set for a group
            // throws NullPointerException in the LinkedHashSet constructor.
            final Map<GroupIdentifier, Set<DeviceSerial>> addedMembersMapCopy = new LinkedHashMap<>(addedMembersMap.size());
            for (Map.Entry<GroupIdentifier, Set<DeviceSerial>> entry : addedMembersMap.entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                Collection<DeviceSerial> addedMembersSet = entry.getValue();
                addedMembersMapCopy.put(groupId, new LinkedHashSet<>(addedMembersSet));
            }
            // Only the outer map is wrapped. The inner sets stay the LinkedHashSet copies made
            // above.
            this.addedMembersMap = Collections.unmodifiableMap(addedMembersMapCopy);
        } else {
            this.addedMembersMap = Collections.EMPTY_MAP;
        }

        if ((removedMembersMap != null) && !removedMembersMap.isEmpty()) {
            final Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMapCopy = new LinkedHashMap<>(removedMembersMap.size());
            for (Map.Entry<GroupIdentifier, Set<DeviceSerial>> entry : removedMembersMap.entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                Collection<DeviceSerial> removedMembersSet = entry.getValue();
                removedMembersMapCopy.put(groupId, new LinkedHashSet<>(removedMembersSet));
            }
            this.removedMembersMap = Collections.unmodifiableMap(removedMembersMapCopy);
        } else {
            this.removedMembersMap = Collections.EMPTY_MAP;
        }

        // Compute collapsed, expanded and affected members

        final Set<DeviceSerial> collapsedDeviceMembers = new LinkedHashSet<>();
        final Set<DeviceSerial> expandedDeviceMembers = new LinkedHashSet<>();
        final Set<DeviceSerial> affectedDeviceMembers = new LinkedHashSet<>();

        // 1. Devices added to groups map
        Map<DeviceSerial, GroupIdentifier> devicesAddedToGroupsMap = new HashMap<>();
        // This reads the copied field, which is never null. If a device is added to several
        // groups, the last group in iteration order wins. For example, with added {A:[d1],
        // B:[d1]}, d1 maps to B.
        for (Map.Entry<GroupIdentifier, Set<DeviceSerial>> entry : this.addedMembersMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            Set<DeviceSerial> devices = entry.getValue();
            for (DeviceSerial device : devices) {
                devicesAddedToGroupsMap.put(device, groupId);
            }
        }

        // 2. Devices removed from groups map
        Map<DeviceSerial, GroupIdentifier> devicesRemovedFromGroupsMap = new HashMap<>();
        // Same rule for removals: with several source groups, the last one iterated is kept.
        for (Map.Entry<GroupIdentifier, Set<DeviceSerial>> entry : this.removedMembersMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            Set<DeviceSerial> devices = entry.getValue();
            for (DeviceSerial device : devices) {
                devicesRemovedFromGroupsMap.put(device, groupId);
            }
        }

        // 3. Compute non-group devices added to groups (new devices from a group point of view)
        Set<DeviceSerial> nonGroupDevicesAddedToGroups =
                CollectionUtils.setDifference(devicesAddedToGroupsMap.keySet(), devicesRemovedFromGroupsMap.keySet());

        // Every target group here must be in updatedGroupsMap. Otherwise groupBean is null and
        // isCollapsed() throws.
        for (DeviceSerial nonGroupDeviceAddedToGroups : nonGroupDevicesAddedToGroups) {
            GroupIdentifier groupId = devicesAddedToGroupsMap.get(nonGroupDeviceAddedToGroups);
            // The group maps are assigned above, so this lookup sees them. getUpdatedGroup is
            // final, so no subclass override runs on a half-built instance.
            Group2 groupBean = getUpdatedGroup(groupId);
            boolean isOriginallyCollapsed = false;
            boolean isNowCollapsed = groupBean.isCollapsed();
            // A collapsed target group puts the device in collapsed; an expanded one puts it in
            // affected. The expanded branch cannot be taken here.
            if (!isOriginallyCollapsed && isNowCollapsed) {
                collapsedDeviceMembers.add(nonGroupDeviceAddedToGroups);
            } else if (isOriginallyCollapsed && !isNowCollapsed) {
                expandedDeviceMembers.add(nonGroupDeviceAddedToGroups);
            } else {
                affectedDeviceMembers.add(nonGroupDeviceAddedToGroups);
            }
        }

        // 4. Compute removed devices not moved to another group
        Set<DeviceSerial> devicesRemovedFromGroupsAndNotMovedToAnotherGroup =
                CollectionUtils.setDifference(devicesRemovedFromGroupsMap.keySet(), devicesAddedToGroupsMap.keySet());

        for (DeviceSerial deviceRemovedFromGroupsAndNotMovedToAnotherGroup : devicesRemovedFromGroupsAndNotMovedToAnotherGroup) {
            GroupIdentifier groupId = devicesRemovedFromGroupsMap.get(deviceRemovedFromGroupsAndNotMovedToAnotherGroup);
            Group2 groupBean = getOriginalUpdatedGroup(groupId);
            boolean isOriginallyCollapsed = groupBean.isCollapsed();
            boolean isNowCollapsed = false;
            // A device leaving a collapsed group lands in expanded; otherwise it lands in
            // affected. The collapsed branch cannot be taken here.
            if (!isOriginallyCollapsed && isNowCollapsed) {
                collapsedDeviceMembers.add(deviceRemovedFromGroupsAndNotMovedToAnotherGroup);
            } else if (isOriginallyCollapsed && !isNowCollapsed) {
                expandedDeviceMembers.add(deviceRemovedFromGroupsAndNotMovedToAnotherGroup);
            } else {
                affectedDeviceMembers.add(deviceRemovedFromGroupsAndNotMovedToAnotherGroup);
            }
        }

        // 5. Devices moved between groups
        @SuppressWarnings({"unchecked", "rawtypes"})
        Set<DeviceSerial> devicesMovedBetweenGroups =
                CollectionUtils.setIntersection(devicesAddedToGroupsMap.keySet(), devicesRemovedFromGroupsMap.keySet());
        for (DeviceSerial deviceMovedBetweenGroups : devicesMovedBetweenGroups) {
            GroupIdentifier groupId = devicesRemovedFromGroupsMap.get(deviceMovedBetweenGroups);
            Group2 groupBean = getOriginalUpdatedGroup(groupId);
            boolean isOriginallyCollapsed = groupBean.isCollapsed();

            groupId = devicesAddedToGroupsMap.get(deviceMovedBetweenGroups);
            groupBean = getUpdatedGroup(groupId);
            boolean isNowCollapsed = groupBean.isCollapsed();
            // A move from collapsed A to expanded B gives expanded. Expanded to collapsed gives
            // collapsed. Two groups in the same state give affected.
            if (!isOriginallyCollapsed && isNowCollapsed) {
                collapsedDeviceMembers.add(deviceMovedBetweenGroups);
            } else if (isOriginallyCollapsed && !isNowCollapsed) {
                expandedDeviceMembers.add(deviceMovedBetweenGroups);
            } else {
                affectedDeviceMembers.add(deviceMovedBetweenGroups);
            }
        }

        // An empty result falls back to the shared empty set.
        if (!affectedDeviceMembers.isEmpty()) {
            this.affectedDeviceMembers = CollectionUtils.toOrderedImmutableSet(affectedDeviceMembers);
        } else {
            this.affectedDeviceMembers = Collections.EMPTY_SET;
        }

        if (!collapsedDeviceMembers.isEmpty()) {
            this.collapsedDeviceMembers = CollectionUtils.toOrderedImmutableSet(collapsedDeviceMembers);
        } else {
            this.collapsedDeviceMembers = Collections.EMPTY_SET;
        }

        if (!expandedDeviceMembers.isEmpty()) {
            this.expandedDeviceMembers = CollectionUtils.toOrderedImmutableSet(expandedDeviceMembers);
        } else {
            this.expandedDeviceMembers = Collections.EMPTY_SET;
        }

        // Compute all members
        final Set<DeviceSerial> allAffectedDeviceMembers = new LinkedHashSet<>();
        allAffectedDeviceMembers.addAll(this.affectedDeviceMembers);
        allAffectedDeviceMembers.addAll(this.collapsedDeviceMembers);
        allAffectedDeviceMembers.addAll(this.expandedDeviceMembers);
        this.allAffectedDeviceMembers = CollectionUtils.toOrderedImmutableSet(allAffectedDeviceMembers);

        // Any device member affected, collapsed or expanded by this operation
        anyDevicesChangedCollapsedState = !affectedDeviceMembers.isEmpty() || !collapsedDeviceMembers.isEmpty() || !expandedDeviceMembers.isEmpty();
    }

    /**
     * Returns the originator of the edit group operation.
     *
     * @return the originator source
     */
    public String getSource() {
        return source;
    }

    /**
     * Returns {@code true} if edit groups operation was triggered by a device removal, a flag to take into
     * account the devices removed from groups.
     *
     * @return whether device remove was involved or not
     */
    public boolean isDeviceRemove() {
        return deviceRemove;
    }

    /**
     * Returns the group Ids of newly added groups.
     *
     * @return the added group Ids, can be empty
     */
    public Set<GroupIdentifier> getAddedGroupIds() {
        return addedGroupIds;
    }

    /**
     * Returns the newly added group corresponding to the provided added group id or {@code null} if no group is found
     * for this Id.
     *
     * @param addedGroupId the group id of the added group
     *
     * @return the newly added group if found, {@code null} otherwise
     */
    public Group2 getAddedGroup(final GroupIdentifier addedGroupId) {
        // Looks only in updatedGroupsMap and does not check addedGroupIds, so any updated group
        // with this id is returned.
        return updatedGroupsMap.get(addedGroupId);
    }

    /**
     * Returns the group Ids of newly removed groups.
     *
     * @return the removed group Ids, can be empty
     */
    public Set<GroupIdentifier> getRemovedGroupIds() {
        return removedGroupIds;
    }

    /**
     * Returns the removed group corresponding to the provided removed group id or {@code null} if no group is found
     * for this Id.
     *
     * @param removedGroupId the group id of the removed group
     *
     * @return the removed group if found, {@code null} otherwise
     */
    public Group2 getRemovedGroup(final GroupIdentifier removedGroupId) {
        // Reads the pre-operation group from originalGroupsMap.
        return originalGroupsMap.get(removedGroupId);
    }

    /**
     * Returns the group Ids of newly updated groups.
     *
     * @return the updated group Ids, can be empty
     */
    public Set<GroupIdentifier> getUpdatedGroupIds() {
        return updatedGroupIds;
    }

    /**
     * Returns the original group before update corresponding to the provided updated group id or {@code null} if no
     * group is found for this Id.
     *
     * @param updatedGroupId the group id of the updated group
     *
     * @return the original group if found, {@code null} otherwise
     */
    public final Group2 getOriginalUpdatedGroup(final GroupIdentifier updatedGroupId) {
        return originalGroupsMap.get(updatedGroupId);
    }

    /**
     * Returns the updated group corresponding to the provided updated group id or {@code null} if no group is found
     * for this Id.
     *
     * @param updatedGroupId the group id of the updated group
     *
     * @return the updated group if found, {@code null} otherwise
     */
    public final Group2 getUpdatedGroup(final GroupIdentifier updatedGroupId) {
        return updatedGroupsMap.get(updatedGroupId);
    }

    /**
     * A non-empty map comes back as a new mutable LinkedHashMap in the same order, with the same
     * Group2 instances. An empty map comes back as the shared immutable empty map.
     */
    private Map<GroupIdentifier, Group2> getGroupMapCopy(Map<GroupIdentifier, Group2> groupsMap) {
        if (!groupsMap.isEmpty()) {
            Map<GroupIdentifier, Group2> getGroupMapCopy = new LinkedHashMap<>(groupsMap.size());
            for (Map.Entry<GroupIdentifier, Group2> entry : groupsMap.entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                Group2 group = entry.getValue();
                getGroupMapCopy.put(groupId, group);
            }
            return getGroupMapCopy;
        } else {
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Returns a copy of the map of the original groups before the group operation, keyed by groups' Id.
     *
     * @return map of original groups (can be empty)
     */
    public Map<GroupIdentifier, Group2> getOriginalGroupsMap() {
        return getGroupMapCopy(originalGroupsMap);
    }

    /**
     * Returns a copy of the map of the updated groups after the group operation, keyed by groups' Id.
     *
     * @return map of updated groups (can be empty)
     */
    public Map<GroupIdentifier, Group2> getUpdatedGroupsMap() {
        return getGroupMapCopy(updatedGroupsMap);
    }

    /**
     * Returns the map containing group existing and new members added to groups by this operation.
     *
     * @return map of added members (can be empty)
     */
    public Map<GroupIdentifier, Set<DeviceSerial>> getAddedMembersMap() {
        return addedMembersMap;
    }

    /**
     * Convenience method returning for the given group Id the group bean containing the added members, avoiding to use
     * the {@link #getAddedMembersMap() } and {@link #getUpdatedGroup(com.melritix.lanet.commons.core.topology.groups.GroupIdentifier)
     * } methods.
     *
     * @param groupIdWithAddedMembers the group Id with added members
     *
     * @return the updated group if found, {@code null} otherwise
     */
    public Group2 getAddedMembershipGroup(final GroupIdentifier groupIdWithAddedMembers) {
        // Same lookup as getUpdatedGroup. It does not check that the group is a key in
        // addedMembersMap.
        return getUpdatedGroup(groupIdWithAddedMembers);
    }

    /**
     * Returns the map containing existing members removed from groups by this operation.
     *
     * @return map of removed members (can be empty)
     */
    public Map<GroupIdentifier, Set<DeviceSerial>> getRemovedMembersMap() {
        return removedMembersMap;
    }

    /**
     * Convenience method returning for the given group Id the group bean containing the removed members, avoiding to use
     * the {@link #getRemovedMembersMap()} and {@link #getUpdatedGroup(com.melritix.lanet.commons.core.topology.groups.GroupIdentifier)}
     * methods.
     * </p>
     * It takes into account groups that have been removed and operate the same way to
     * {@link #getRemovedGroup(com.melritix.lanet.commons.core.topology.groups.GroupIdentifier)}
     * method if the group is found in the "removed" list.
     *
     * @param groupIdWithRemovedMembers the group Id with removed members
     * @return the removed group if the group was removed, the updated group otherwise, {@code null} if not found
     */
    public Group2 getRemovedMembershipGroup(final GroupIdentifier groupIdWithRemovedMembers) {
        // A removed group is absent from updatedGroupsMap, so its pre-operation version is read
        // from originalGroupsMap instead.
        if (getRemovedGroupIds().contains(groupIdWithRemovedMembers)) {
            return getRemovedGroup(groupIdWithRemovedMembers);
        } else {
            return getUpdatedGroup(groupIdWithRemovedMembers);
        }
    }

    /**
     * Convenience method to check that the edit group operation may have changed some devices visibility (collapsed/expanded).
     * </p>
     * This means that at least one device member was affected, collapsed or expanded by the operation.
     *
     * @return {@code true} if the edit group result may have changed some devices visibility (collapsed/expanded)
     */
    public boolean devicesChangedCollapsedState() {
        return anyDevicesChangedCollapsedState;
    }

    /**
     * Returns the set of devices members affected by the edit group operation, because they were added to a
     * group or removed from a group, whether collapsed, expanded or otherwise affected.
     *
     * @return the set of affected members
     */
    public Set<DeviceSerial> getAllAffectedDeviceMembers() {
        return allAffectedDeviceMembers;
    }

    /**
     * Returns the set of devices members affected by the edit group operation whose collapsed state did not change.
     *
     * @return the set of affected members, can be empty
     *
     * @see #getAllAffectedDeviceMembers()
     */
    public Set<DeviceSerial> getAffectedDeviceMembers() {
        return affectedDeviceMembers;
    }

    /**
     * Returns the set of devices members collapsed by the edit group operation.
     *
     * @return the set of collapsed members, can be empty
     */
    public Set<DeviceSerial> getCollapsedDeviceMembers() {
        return collapsedDeviceMembers;
    }

    /**
     * Returns the set of devices members expanded by the edit group operation.
     *
     * @return the set of expanded members, can be empty
     */
    public Set<DeviceSerial> getExpandedDeviceMembers() {
        return expandedDeviceMembers;
    }

    @Override
    public String toString() {
        // The two group-map getters build a fresh copy on each call.
        return getClass().getSimpleName() + "[source=" + getSource()
                + ", isDeviceRemove=" + isDeviceRemove()
                + ", addedGroupIds=" + getAddedGroupIds()
                + ", removedGroupIds=" + getRemovedGroupIds()
                + ", updatedGroupIds=" + getUpdatedGroupIds()
                + ", originalGroupsMap=" + getOriginalGroupsMap()
                + ", updatedGroupsMap=" + getUpdatedGroupsMap()
                + ", addedMembersMap=" + getAddedMembersMap()
                + ", removedMembersMap=" + getRemovedMembersMap()
                + ", affectedDeviceMembers=" + getAffectedDeviceMembers()
                + ", collapsedDeviceMembers=" + getCollapsedDeviceMembers()
                + ", expandedDeviceMembers=" + getExpandedDeviceMembers()
                + ", allAffectedDeviceMembers=" + getAllAffectedDeviceMembers()
                + ", anyDevicesChangedCollapsedState=" + devicesChangedCollapsedState()
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final EditGroupsResult other = (EditGroupsResult) obj;
        // Source is not part of equality. The derived member sets and the flag are not compared
        // either, but they are computed only from the maps compared here. Set and map equality
        // ignore iteration order.
        return this.isDeviceRemove() == other.isDeviceRemove()
                && this.getAddedGroupIds().equals(other.getAddedGroupIds())
                && this.getRemovedGroupIds().equals(other.getRemovedGroupIds())
                && this.getUpdatedGroupIds().equals(other.getUpdatedGroupIds())
                && this.getOriginalGroupsMap().equals(other.getOriginalGroupsMap())
                && this.getUpdatedGroupsMap().equals(other.getUpdatedGroupsMap())
                && this.getAddedMembersMap().equals(other.getAddedMembersMap())
                && this.getRemovedMembersMap().equals(other.getRemovedMembersMap());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes the same fields that equals compares, so equal results share a hash.
        hash = 97 * hash + (this.deviceRemove ? 1 : 0);
        hash = 97 * hash + Objects.hashCode(this.addedGroupIds);
        hash = 97 * hash + Objects.hashCode(this.removedGroupIds);
        hash = 97 * hash + Objects.hashCode(this.updatedGroupIds);
        hash = 97 * hash + Objects.hashCode(this.originalGroupsMap);
        hash = 97 * hash + Objects.hashCode(this.updatedGroupsMap);
        hash = 97 * hash + Objects.hashCode(this.addedMembersMap);
        hash = 97 * hash + Objects.hashCode(this.removedMembersMap);
        return hash;
    }
}
