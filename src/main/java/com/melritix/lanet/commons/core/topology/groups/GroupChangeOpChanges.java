/*
 * Records the outcome of applying a batch of group change operations: which groups were added,
 * updated or removed, the group data before and after, lookups by group name and by member, the
 * devices added to or removed from each group, deleted devices, and the succeeded and failed
 * operations. The nested Builder starts from a GroupState and indexes its groups by id, name and
 * member. Callers fill the Builder's exposed collection builders while processing operations, then
 * call build(), which builds each group, updates the member index and passes everything to the
 * constructor. The constructor copies every input into immutable collections, turning nulls into
 * empty ones. It then sorts each device whose membership changed by whether it became a collapsed
 * member, became an individual member, or kept its collapsed state.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Equality, hashing and toString cover every field, including the three derived member sets and
 * the flag, so two instances built from equal inputs compare equal and hash alike.
 */
@Immutable
public class GroupChangeOpChanges implements Serializable {

  /**
   * Immutable and shared empty instance.
   */
  private static final GroupChangeOpChanges EMPTY_INSTANCE = new GroupChangeOpChanges(null, null, null, null, null, null, null, null, null, null, null, null);
  /**
   * The list of Group UIDs that have been requested to be added.
   */
  private final ImmutableSet<GroupIdentifier> addedGroupIds;
  /**
   * The list of Group UIDs that have been requested to be modified in any way.
   */
  private final ImmutableSet<GroupIdentifier> updatedGroupIds;
  /**
   * The list of Group UIDs that have been requested to be removed.
   */
  private final ImmutableSet<GroupIdentifier> removedGroupIds;
  /**
   * The map of original Group data from before any of the processed operations were applied.
   * <p/>
   * TODO: Currently, the map is not limited to the updated and removed Groups.
   */
  private final ImmutableMap<GroupIdentifier, Group2> originalGroupsMap;
  /**
   * The map of new Group data resulted from applying all processed operations.
   * <p/>
   * Note that all Groups requested to be added or modified in any way are registered, even if their group membership
   * weren't affected.
   */
  private final ImmutableMap<GroupIdentifier, Group2> addedAndUpdatedGroupsMap;
  /**
   * Map of Group names to Group UIDs, for easier/faster retrieval.
   */
  private final ImmutableMap<String, GroupIdentifier> groupNameToIdsMap;
  /**
   * Map of Group member to Group UIDs, for easier/faster retrieval.
   * <p/>
   * Note that this map refers to Groups that exist or are considered to exist (given the processed changes)
   */
  private final ImmutableMap<DeviceSerial, GroupIdentifier> memberToGroupIdsMap;
  /**
   * Will not contain empty sets, thus only non-empty sets of added members will be found here.
   */
  private final ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> addedMembersMap;
  /**
   * Will not contain empty sets, thus only non-empty sets of removed members will be found here.
   */
  private final ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> removedMembersMap;
  /**
   * The set of deleted devices.
   */
  private final ImmutableSet<DeviceSerial> deletedDevices;
  /**
   * A set of all device serials affected as members by any of the changes in any state - either counting them as
   * affected members, collapsed members or expanded members.
   */
  private final ImmutableSet<DeviceSerial> allAffectedDeviceMembers;
  /**
   * Devices added to, removed from or moved between Groups whose Collapsed state remains the same before and after the
   * modification.
   */
  private final ImmutableSet<DeviceSerial> affectedDeviceMembers;
  /**
   * Devices that were not collapsed before being affected by the change operations and are collapsed as a result of
   * the modified Group(s).
   */
  private final ImmutableSet<DeviceSerial> collapsedDeviceMembers;
  /**
   * Devices that were collapsed before being affected by the change operations and are individual (expanded) members
   * as a result of the modified Group(s).
   */
  private final ImmutableSet<DeviceSerial> expandedDeviceMembers;
  /**
   * Flags there are devices affected as members, collapsed members or expanded members.
   */
  private final boolean anyDevicesChangedCollapsedState;
  /**
   * The list of the successful operations.
   */
  private final ImmutableList<GroupChangeOp> successfulChanges;
  /**
   * The list of the failed operations.
   */
  private final ImmutableList<FailedGroupChangeOp> failedChanges;

  /**
   * Every argument may be null and is then replaced by an empty collection. Each group id with
   * added members must have an entry in addedAndUpdatedGroupsMap, and each group id with removed
   * members must have one in originalGroupsMap. The classification loops below call isCollapsed()
   * directly on those lookups, so a missing entry stops construction with a NullPointerException.
   * Values in the two member maps must be non-null, because isEmpty() is called on each.
   */
  public GroupChangeOpChanges(Collection<GroupIdentifier> addedGroupIds,
                              Collection<GroupIdentifier> updatedGroupIds,
                              Collection<GroupIdentifier> removedGroupIds,
                              Map<GroupIdentifier, Group2> originalGroupsMap,
                              Map<GroupIdentifier, Group2> addedAndUpdatedGroupsMap,
                              Map<String, GroupIdentifier> groupNameToIdsMap,
                              Map<DeviceSerial, GroupIdentifier> memberToGroupIdsMap,
                              Map<GroupIdentifier, Set<DeviceSerial>> addedMembersMap,
                              Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap,
                              Set<DeviceSerial> deletedDevices,
                              List<GroupChangeOp> successfulChanges,
                              List<FailedGroupChangeOp> failedChanges) {
    // The three id sets follow the same pattern: non-null input goes through
    // toOrderedImmutableSet, so duplicates in the input collection collapse to one entry, and null
    // becomes an empty set built from a zero-length array.
    if (addedGroupIds != null) {
      this.addedGroupIds = CollectionUtils.toOrderedImmutableSet(addedGroupIds);
    } else {
      this.addedGroupIds = CollectionUtils.toImmutableSet(new GroupIdentifier[0]);
    }
    if (updatedGroupIds != null) {
      this.updatedGroupIds = CollectionUtils.toOrderedImmutableSet(updatedGroupIds);
    } else {
      this.updatedGroupIds = CollectionUtils.toImmutableSet(new GroupIdentifier[0]);
    }
    if (removedGroupIds != null) {
      this.removedGroupIds = CollectionUtils.toOrderedImmutableSet(removedGroupIds);
    } else {
      this.removedGroupIds = CollectionUtils.toImmutableSet(new GroupIdentifier[0]);
    }
    // Both group maps are copied through a builder with putAll and freeze. Null or empty input
    // gets the empty map made from a zero-length pair array instead, which skips creating a
    // builder.
    if ((originalGroupsMap != null) && !originalGroupsMap.isEmpty()) {
      final ImmutableMapBuilder<GroupIdentifier, Group2> originalGroupsMapBuilder = new ImmutableMapBuilder<>(true);
      originalGroupsMapBuilder.putAll(originalGroupsMap);
      this.originalGroupsMap = originalGroupsMapBuilder.freeze();
    } else {
      this.originalGroupsMap = CollectionUtils.toImmutableMap(new ImmutablePair[0]);
    }
    if ((addedAndUpdatedGroupsMap != null) && !addedAndUpdatedGroupsMap.isEmpty()) {
      final ImmutableMapBuilder<GroupIdentifier, Group2> addedAndUpdatedGroupsMappBuilder = new ImmutableMapBuilder<>(true);
      addedAndUpdatedGroupsMappBuilder.putAll(addedAndUpdatedGroupsMap);
      this.addedAndUpdatedGroupsMap = addedAndUpdatedGroupsMappBuilder.freeze();
    } else {
      this.addedAndUpdatedGroupsMap = CollectionUtils.toImmutableMap(new ImmutablePair[0]);
    }
    // The name and member indexes are converted directly with toImmutableMap, so an empty but
    // non-null map is converted rather than swapped for the zero-length form.
    if (groupNameToIdsMap != null) {
      this.groupNameToIdsMap = CollectionUtils.toImmutableMap(groupNameToIdsMap);
    } else {
      this.groupNameToIdsMap = CollectionUtils.toImmutableMap(new ImmutablePair[0]);
    }
    if (memberToGroupIdsMap != null) {
      this.memberToGroupIdsMap = CollectionUtils.toImmutableMap(memberToGroupIdsMap);
    } else {
      this.memberToGroupIdsMap = CollectionUtils.toImmutableMap(new ImmutablePair[0]);
    }
    // Entries with an empty member set are dropped, so a group appears here only if at least one
    // device was added to it. For example, {g1:{d1,d2}, g2:{}} is stored as {g1:{d1,d2}}. The
    // classification below therefore never visits a group with no added members.
    if ((addedMembersMap != null) && !addedMembersMap.isEmpty()) {
      final ImmutableMapBuilder<GroupIdentifier, ImmutableSet<DeviceSerial>> addedMembersMapCopy = new ImmutableMapBuilder<>(true);
      for (Entry<GroupIdentifier, Set<DeviceSerial>> entry : addedMembersMap.entrySet()) {
        final GroupIdentifier groupId = entry.getKey();
        final Set<DeviceSerial> addedMembersSet = entry.getValue();
        if (!addedMembersSet.isEmpty()) {
          addedMembersMapCopy.put(groupId, CollectionUtils.toImmutableSet(addedMembersSet));
        }
      }
      this.addedMembersMap = addedMembersMapCopy.freeze();
    } else {
      this.addedMembersMap = CollectionUtils.toImmutableMap(new ImmutablePair[0]);
    }
    // Same filtering as for added members: {g3:{}, g4:{d5}} is stored as {g4:{d5}}.
    if ((removedMembersMap != null) && !removedMembersMap.isEmpty()) {
      final ImmutableMapBuilder<GroupIdentifier, ImmutableSet<DeviceSerial>> removedMembersMapCopy = new ImmutableMapBuilder<>(true);
      for (Entry<GroupIdentifier, Set<DeviceSerial>> entry : removedMembersMap.entrySet()) {
        final GroupIdentifier groupId = entry.getKey();
        final Set<DeviceSerial> removedMembersSet = entry.getValue();
        if (!removedMembersSet.isEmpty()) {
          removedMembersMapCopy.put(groupId, CollectionUtils.toImmutableSet(removedMembersSet));
        }
      }
      this.removedMembersMap = removedMembersMapCopy.freeze();
    } else {
      this.removedMembersMap = CollectionUtils.toImmutableMap(new ImmutablePair[0]);
    }
    // An empty input set is handled like null here, and both give the shared empty set.
    if ((deletedDevices != null) && !deletedDevices.isEmpty()) {
      this.deletedDevices = CollectionUtils.toOrderedImmutableSet(deletedDevices);
    } else {
      this.deletedDevices = CollectionUtils.emptyImmutableSet();
    }
    // Classify added, removed and moved members by how their Collapsed state changes
    final ImmutableSetBuilder<DeviceSerial> collapsedDeviceMembers = new ImmutableSetBuilder<>(true);
    // The three builders hold disjoint sets, because the three loops below walk devices that were
    // only added, only removed, or both added and removed. Within a loop, the if/else chain puts
    // each device in exactly one set.
    final ImmutableSetBuilder<DeviceSerial> expandedDeviceMembers = new ImmutableSetBuilder<>(true);
    final ImmutableSetBuilder<DeviceSerial> affectedDeviceMembers = new ImmutableSetBuilder<>(true);
    // Create map of devices added to Groups
    final Map<DeviceSerial, GroupIdentifier> devicesAddedToGroupsMap = new HashMap<>();
    // Reverse index from device to the group it joined. If a device appears in the added sets of
    // two groups, put keeps whichever entry the iteration reaches last.
    for (Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : this.addedMembersMap.entrySet()) {
      final GroupIdentifier groupId = entry.getKey();
      final Set<DeviceSerial> devices = entry.getValue();
      for (DeviceSerial device : devices) {
        devicesAddedToGroupsMap.put(device, groupId);
      }
    }
    // Create map of devices removed from Groups
    final Map<DeviceSerial, GroupIdentifier> devicesRemovedFromGroupsMap = new HashMap<>();
    // Reverse index from device to the group it left, with the same last-wins rule for a device
    // listed under several groups.
    for (Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : this.removedMembersMap.entrySet()) {
      final GroupIdentifier groupId = entry.getKey();
      final Set<DeviceSerial> devices = entry.getValue();
      for (DeviceSerial device : devices) {
        devicesRemovedFromGroupsMap.put(device, groupId);
      }
    }
    // Calculate and handle devices that were newly added to Groups
    final Set<DeviceSerial> nonGroupDevicesAddedToGroups = CollectionUtils.setDifference(devicesAddedToGroupsMap.keySet(), devicesRemovedFromGroupsMap.keySet());
    // Devices that joined a group without leaving one count as previously individual, so
    // isOriginallyCollapsed is fixed false and the expanded branch cannot be taken here. For
    // example, d1 added to collapsed g1 goes to collapsedDeviceMembers, and d1 added to
    // non-collapsed g2 goes to affectedDeviceMembers.
    for (DeviceSerial nonGroupDeviceAddedToGroups : nonGroupDevicesAddedToGroups) {
      final GroupIdentifier groupId = devicesAddedToGroupsMap.get(nonGroupDeviceAddedToGroups);
      // The target group's post-change data decides the new state, which is why it is looked up in
      // addedAndUpdatedGroupsMap.
      final Group2 group = this.addedAndUpdatedGroupsMap.get(groupId);
      final boolean isOriginallyCollapsed = false;
      final boolean isNowCollapsed = group.isCollapsed();
      if ((!isOriginallyCollapsed) && isNowCollapsed) {
        collapsedDeviceMembers.add(nonGroupDeviceAddedToGroups);
      } else if (isOriginallyCollapsed && (!isNowCollapsed)) {
        expandedDeviceMembers.add(nonGroupDeviceAddedToGroups);
      } else {
        // initially individual-member and is still individual-member
        affectedDeviceMembers.add(nonGroupDeviceAddedToGroups);
      }
    }
    // Calculate and handle devices that were removed from Groups
    //     AND calculate and handle devices that were moved from a Group to another Group
    //     First determine the case when the device is not being moved to another Group
    //       i.e. the device was removed from a Group and not added to other new Groups
    final Set<DeviceSerial> devicesRemovedFromGroupsAndNotMovedToAnotherGroup = CollectionUtils.setDifference(devicesRemovedFromGroupsMap.keySet(), devicesAddedToGroupsMap.keySet());
    // Devices that left a group without joining another count as individual afterwards, so
    // isNowCollapsed is fixed false and only the expanded or affected branch can be taken. For
    // example, d2 removed from collapsed g1 goes to expandedDeviceMembers.
    for (DeviceSerial deviceRemovedFromGroupsAndNotMovedToAnotherGroup : devicesRemovedFromGroupsAndNotMovedToAnotherGroup) {
      final GroupIdentifier groupId = devicesRemovedFromGroupsMap.get(deviceRemovedFromGroupsAndNotMovedToAnotherGroup);
      // The state before the change comes from the group as it was before any operation applied,
      // held in originalGroupsMap.
      final Group2 group = this.originalGroupsMap.get(groupId);
      final boolean isOriginallyCollapsed = group.isCollapsed();
      final boolean isNowCollapsed = false;
      if ((!isOriginallyCollapsed) && isNowCollapsed) {
        collapsedDeviceMembers.add(deviceRemovedFromGroupsAndNotMovedToAnotherGroup);
      } else if (isOriginallyCollapsed && (!isNowCollapsed)) {
        expandedDeviceMembers.add(deviceRemovedFromGroupsAndNotMovedToAnotherGroup);
      } else {
        // individual-member and still individual-member
        affectedDeviceMembers.add(deviceRemovedFromGroupsAndNotMovedToAnotherGroup);
      }
    }
    // Then determine the case when the device is being moved to another Group
    final Set<DeviceSerial> devicesMovedBetweenGroups = CollectionUtils.setIntersection(devicesAddedToGroupsMap.keySet(), devicesRemovedFromGroupsMap.keySet());
    // A device counts as moved whenever it is in both reverse indexes. This includes a device
    // removed from and re-added to the same group id, whose before and after states then come from
    // the original and updated versions of that one group. For example, d3 moving from collapsed
    // g1 to non-collapsed g2 is expanded, moving the other way it is collapsed, and moving between
    // two collapsed groups it is affected.
    for (DeviceSerial deviceMovedBetweenGroups : devicesMovedBetweenGroups) {
      final GroupIdentifier groupId = devicesRemovedFromGroupsMap.get(deviceMovedBetweenGroups);
      final Group2 group = this.originalGroupsMap.get(groupId);
      final boolean isOriginallyCollapsed = group.isCollapsed();
      final boolean isNowCollapsed;
      {
        // The target group is found through the added index and read from the post-change map,
        // while the source group came from the removed index and the original map.
        final GroupIdentifier groupId2 = devicesAddedToGroupsMap.get(deviceMovedBetweenGroups);
        final Group2 group2 = this.addedAndUpdatedGroupsMap.get(groupId2);
        isNowCollapsed = group2.isCollapsed();
      }
      if ((!isOriginallyCollapsed) && isNowCollapsed) {
        collapsedDeviceMembers.add(deviceMovedBetweenGroups);
      } else if (isOriginallyCollapsed && (!isNowCollapsed)) {
        expandedDeviceMembers.add(deviceMovedBetweenGroups);
      } else {
        // Collapsed state unchanged
        affectedDeviceMembers.add(deviceMovedBetweenGroups);
      }
    }
    // The fields must be assigned here, before the union below reads them.
    this.affectedDeviceMembers = affectedDeviceMembers.freeze();
    this.collapsedDeviceMembers = collapsedDeviceMembers.freeze();
    this.expandedDeviceMembers = expandedDeviceMembers.freeze();
    // Union of the three disjoint sets, so its size is the sum of their sizes. For example, 2
    // affected, 1 collapsed and 1 expanded give 4.
    final ImmutableSetBuilder<DeviceSerial> allAffectedDeviceMembers = new ImmutableSetBuilder<>(true);
    allAffectedDeviceMembers.addAll(this.affectedDeviceMembers);
    allAffectedDeviceMembers.addAll(this.collapsedDeviceMembers);
    allAffectedDeviceMembers.addAll(this.expandedDeviceMembers);
    this.allAffectedDeviceMembers = allAffectedDeviceMembers.freeze();
    // The locals shadow the fields, so these isEmpty() calls read the frozen builders. The flag is
    // true when any of the three sets has an element, including devices whose collapsed state
    // stayed the same, which makes it equal to allAffectedDeviceMembers being non-empty.
    this.anyDevicesChangedCollapsedState = (!affectedDeviceMembers.isEmpty()) || (!collapsedDeviceMembers.isEmpty()) || (!expandedDeviceMembers.isEmpty());
    // Operation lists keep their order and any repeated entries, unlike the id sets above.
    if (successfulChanges != null) {
      this.successfulChanges = CollectionUtils.toImmutableList(successfulChanges);
    } else {
      this.successfulChanges = CollectionUtils.toImmutableList(new GroupChangeOp[0]);
    }
    if (failedChanges != null) {
      this.failedChanges = CollectionUtils.toImmutableList(failedChanges);
    } else {
      this.failedChanges = CollectionUtils.toImmutableList(new FailedGroupChangeOp[0]);
    }
  }

  /**
   * One shared instance serves every caller because all its fields are immutable. It was built
   * from all-null arguments, so every collection is empty and the flag is false.
   */
  public static GroupChangeOpChanges getEmptyInstance() {
    return GroupChangeOpChanges.EMPTY_INSTANCE;
  }

  public ImmutableSet<GroupIdentifier> getAddedGroupIds() {
    return addedGroupIds;
  }

  /**
   * Reads the same post-change map as getUpdatedGroup, since added and updated groups share one
   * map.
   */
  public Group2 getAddedGroup(GroupIdentifier addedGroupId) {
    return addedAndUpdatedGroupsMap.get(addedGroupId);
  }

  public ImmutableSet<GroupIdentifier> getRemovedGroupIds() {
    return removedGroupIds;
  }

  /**
   * Returns the group's data from before the operations, the last known form of a removed group.
   */
  public Group2 getRemovedGroup(GroupIdentifier removedGroupId) {
    return originalGroupsMap.get(removedGroupId);
  }

  public ImmutableSet<GroupIdentifier> getUpdatedGroupIds() {
    return updatedGroupIds;
  }

  public final Group2 getOriginalGroup(GroupIdentifier groupId) {
    return originalGroupsMap.get(groupId);
  }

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

  public ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> getAddedMembersMap() {
    return addedMembersMap;
  }

  /**
   * The group that gained members is read from the post-change map, the same one the constructor
   * uses for added-only devices.
   */
  public Group2 getAddedMembershipGroup(GroupIdentifier groupIdWithAddedMembers) {
    return this.getUpdatedGroup(groupIdWithAddedMembers);
  }

  public ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> getRemovedMembersMap() {
    return removedMembersMap;
  }

  /**
   * A group that was removed outright is returned in its original form, and any other group that
   * lost members in its updated form. For example, a removed g1 gives original g1, while g2 that
   * merely shrank gives updated g2. The constructor's classification instead always reads the
   * original map for removed members.
   */
  public Group2 getRemovedMembershipGroup(GroupIdentifier groupIdWithRemovedMembers) {
    if (this.getRemovedGroupIds().contains(groupIdWithRemovedMembers)) {
      return this.getRemovedGroup(groupIdWithRemovedMembers);
    } else {
      return this.getUpdatedGroup(groupIdWithRemovedMembers);
    }
  }

  public ImmutableSet<DeviceSerial> getDeletedDevices() {
    return deletedDevices;
  }

  /**
   * Computed once in the constructor from the three classification sets.
   */
  public boolean haveAnyDevicesChangedCollapsedState() {
    return anyDevicesChangedCollapsedState;
  }

  /**
   * Union of the affected, collapsed and expanded sets, with no device in more than one of them.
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

  public ImmutableList<GroupChangeOp> getSuccessfulChanges() {
    return successfulChanges;
  }

  public ImmutableList<FailedGroupChangeOp> getFailedChanges() {
    return failedChanges;
  }

  /**
   * Starts at 7 and, for each field in the same order equals compares them, multiplies by 11 and
   * adds that field's hash. The first step gives 77 plus the hash of addedGroupIds. int overflow
   * simply wraps. The boolean flag adds 1 or 0.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 11 * hash + Objects.hashCode(this.addedGroupIds);
    hash = 11 * hash + Objects.hashCode(this.updatedGroupIds);
    hash = 11 * hash + Objects.hashCode(this.removedGroupIds);
    hash = 11 * hash + Objects.hashCode(this.originalGroupsMap);
    hash = 11 * hash + Objects.hashCode(this.addedAndUpdatedGroupsMap);
    hash = 11 * hash + Objects.hashCode(this.groupNameToIdsMap);
    hash = 11 * hash + Objects.hashCode(this.memberToGroupIdsMap);
    hash = 11 * hash + Objects.hashCode(this.addedMembersMap);
    hash = 11 * hash + Objects.hashCode(this.removedMembersMap);
    hash = 11 * hash + Objects.hashCode(this.deletedDevices);
    hash = 11 * hash + Objects.hashCode(this.affectedDeviceMembers);
    hash = 11 * hash + Objects.hashCode(this.collapsedDeviceMembers);
    hash = 11 * hash + Objects.hashCode(this.expandedDeviceMembers);
    hash = 11 * hash + Objects.hashCode(this.allAffectedDeviceMembers);
    // Uses the getter for the flag, while equals reads the field; both see the same value.
    hash = 11 * hash + (this.haveAnyDevicesChangedCollapsedState() ? 1 : 0);
    hash = 11 * hash + Objects.hashCode(this.successfulChanges);
    hash = 11 * hash + Objects.hashCode(this.failedChanges);
    return hash;
  }

  /**
   * Requires the exact same runtime class, so an instance of a subclass never equals an instance
   * of this class. Every field is then compared in turn, stopping at the first mismatch.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final GroupChangeOpChanges other = (GroupChangeOpChanges) obj;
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
    if (!Objects.equals(this.affectedDeviceMembers, other.affectedDeviceMembers)) {
      return false;
    }
    if (!Objects.equals(this.collapsedDeviceMembers, other.collapsedDeviceMembers)) {
      return false;
    }
    if (!Objects.equals(this.expandedDeviceMembers, other.expandedDeviceMembers)) {
      return false;
    }
    if (!Objects.equals(this.allAffectedDeviceMembers, other.allAffectedDeviceMembers)) {
      return false;
    }
    // The flag is a primitive, so it is compared with != rather than Objects.equals.
    if (this.anyDevicesChangedCollapsedState != other.anyDevicesChangedCollapsedState) {
      return false;
    }
    if (!Objects.equals(this.successfulChanges, other.successfulChanges)) {
      return false;
    }
    if (!Objects.equals(this.failedChanges, other.failedChanges)) {
      return false;
    }
    return true;
  }

  /**
   * Prints every map and set in full, so the output grows with the number of groups, members and
   * operations.
   */
  @Override
  public String toString() {
    return getClass().getSimpleName() + "["
        + "addedGroupIds=" + getAddedGroupIds()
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
        + ", anyDevicesChangedCollapsedState=" + anyDevicesChangedCollapsedState
        + ", successfulChanges=" + getSuccessfulChanges()
        + ", failedChanges=" + getFailedChanges()
        + "]";
  }

  /**
   * Mutable accumulator for one batch of operations. Each getter returns the internal builder
   * itself rather than a copy, so callers record changes by mutating what they get back.
   */
  @NotThreadSafe
  public static class Builder {

    /**
     * The id-set, group-builder, member-map and deleted-device builders are created with the true
     * flag, and the name and member indexes and the two operation lists are not.
     */
    private final ImmutableSetBuilder<GroupIdentifier> addedGroupIds = new ImmutableSetBuilder<>(true);
    private final ImmutableSetBuilder<GroupIdentifier> updatedGroupIds = new ImmutableSetBuilder<>(true);
    private final ImmutableSetBuilder<GroupIdentifier> removedGroupIds = new ImmutableSetBuilder<>(true);
    /**
     * Frozen once in the constructor and never changed afterwards. It holds the state before any
     * operation and is passed unchanged to the result.
     */
    private final ImmutableMap<GroupIdentifier, Group2> originalGroupsMap;
    private final ImmutableMapBuilder<GroupIdentifier, Group2.Builder> addedAndUpdatedGroupsBuilderMap = new ImmutableMapBuilder<>(true);
    private final ImmutableMapBuilder<String, GroupIdentifier> groupNameToIdsMap = new ImmutableMapBuilder<>();
    private final ImmutableMapBuilder<DeviceSerial, GroupIdentifier> memberToGroupIdsMap = new ImmutableMapBuilder<>();
    private final ImmutableMapBuilder<GroupIdentifier, ImmutableSetBuilder<DeviceSerial>> addedMembersMap = new ImmutableMapBuilder<>(true);
    private final ImmutableMapBuilder<GroupIdentifier, ImmutableSetBuilder<DeviceSerial>> removedMembersMap = new ImmutableMapBuilder<>(true);
    private final ImmutableSetBuilder<DeviceSerial> deletedDevices = new ImmutableSetBuilder<>(true);
    private final ImmutableListBuilder<GroupChangeOp> successfulChanges = new ImmutableListBuilder<>();
    private final ImmutableListBuilder<FailedGroupChangeOp> failedChanges = new ImmutableListBuilder<>();

    /**
     * Each group of the starting state is registered under its id, its name and each of its
     * members. A null state or one with no groups leaves all three indexes empty. Group data in
     * later steps is compared against this snapshot.
     */
    public Builder(GroupState state) {
      final ImmutableMapBuilder<GroupIdentifier, Group2> groupsMap = new ImmutableMapBuilder<>(true);
      if ((state != null) && !state.getGroups().isEmpty()) {
        for (Group2 group : state.getGroups()) {
          // group by id
          groupsMap.put(group.getId(), group);
          // group by name
          groupNameToIdsMap.put(group.getName(), group.getId());
          // group id by group members
          for (DeviceSerial groupMember : group.getMembers()) {
            // The member index starts as the pre-change membership. build() later rewrites it with
            // the recorded removals and additions.
            memberToGroupIdsMap.put(groupMember, group.getId());
          }
        }
      }
      this.originalGroupsMap = groupsMap.freeze();
    }

    public ImmutableSetBuilder<GroupIdentifier> getAddedGroupIds() {
      return addedGroupIds;
    }

    public ImmutableSetBuilder<GroupIdentifier> getUpdatedGroupIds() {
      return updatedGroupIds;
    }

    public ImmutableSetBuilder<GroupIdentifier> getRemovedGroupIds() {
      return removedGroupIds;
    }

    public ImmutableMap<GroupIdentifier, Group2> getOriginalGroupsMap() {
      return originalGroupsMap;
    }

    public ImmutableMapBuilder<GroupIdentifier, Group2.Builder> getAddedAndUpdatedGroupsBuilderMap() {
      return addedAndUpdatedGroupsBuilderMap;
    }

    public ImmutableMapBuilder<String, GroupIdentifier> getGroupNameToIdsMap() {
      return groupNameToIdsMap;
    }

    public ImmutableMapBuilder<DeviceSerial, GroupIdentifier> getMemberToGroupIdsMap() {
      return memberToGroupIdsMap;
    }

    public ImmutableMapBuilder<GroupIdentifier, ImmutableSetBuilder<DeviceSerial>> getAddedMembersMap() {
      return addedMembersMap;
    }

    public ImmutableMapBuilder<GroupIdentifier, ImmutableSetBuilder<DeviceSerial>> getRemovedMembersMap() {
      return removedMembersMap;
    }

    public ImmutableSetBuilder<DeviceSerial> getDeletedDevices() {
      return deletedDevices;
    }

    public ImmutableListBuilder<GroupChangeOp> getSuccessfulChanges() {
      return successfulChanges;
    }

    public ImmutableListBuilder<FailedGroupChangeOp> getFailedChanges() {
      return failedChanges;
    }

    /**
     * Turns every recorded change into the immutable result. It also edits this builder's
     * memberToGroupIdsMap in place, so the index passed on reflects membership after the
     * operations.
     */
    public GroupChangeOpChanges build() {
      final ImmutableMapBuilder<GroupIdentifier, Group2> addedAndUpdatedGroupsMap = new ImmutableMapBuilder<>(true);
      // Each Group2.Builder becomes the group's post-change data, under the same id.
      for (Entry<GroupIdentifier, Group2.Builder> entry : this.getAddedAndUpdatedGroupsBuilderMap().entrySet()) {
        final GroupIdentifier groupId = entry.getKey();
        final Group2.Builder updatedGroup = entry.getValue();
        addedAndUpdatedGroupsMap.put(groupId, updatedGroup.build());
      }
      // Removals must be applied to the member index before additions. A device moved from g1 to
      // g2 is first dropped and then mapped to g2. In the reverse order, the removal would delete
      // the new g2 mapping and leave the device with no group.
      final ImmutableMapBuilder<GroupIdentifier, Set<DeviceSerial>> removedMembersMap = new ImmutableMapBuilder<>(true);
      for (Entry<GroupIdentifier, ImmutableSetBuilder<DeviceSerial>> entry : this.removedMembersMap.entrySet()) {
        removedMembersMap.put(entry.getKey(), entry.getValue().freeze());
        // Iterates the same set builder that was just frozen for the map, so the removed devices
        // match what the result reports.
        for (DeviceSerial removedMember : entry.getValue()) {
          this.memberToGroupIdsMap.remove(removedMember);
        }
      }
      // Each added device is mapped to the group it joined, replacing any entry the starting state
      // gave it.
      final ImmutableMapBuilder<GroupIdentifier, Set<DeviceSerial>> addedMembersMap = new ImmutableMapBuilder<>(true);
      for (Entry<GroupIdentifier, ImmutableSetBuilder<DeviceSerial>> entry : this.addedMembersMap.entrySet()) {
        addedMembersMap.put(entry.getKey(), entry.getValue().freeze());
        for (DeviceSerial addedMember : entry.getValue()) {
          this.memberToGroupIdsMap.put(addedMember, entry.getKey());
        }
      }
      // Passes every frozen collection to the constructor, which copies them again, drops empty
      // member sets and derives the member classifications.
      return new GroupChangeOpChanges(
          getAddedGroupIds().freeze(),
          getUpdatedGroupIds().freeze(),
          getRemovedGroupIds().freeze(),
          getOriginalGroupsMap(),
          addedAndUpdatedGroupsMap.freeze(),
          getGroupNameToIdsMap().freeze(),
          getMemberToGroupIdsMap().freeze(),
          addedMembersMap.freeze(),
          removedMembersMap.freeze(),
          getDeletedDevices().freeze(),
          getSuccessfulChanges().freeze(),
          getFailedChanges().freeze()
      );
    }

    /**
     * Shows the group builders rather than built groups, and no derived sets, because those only
     * exist after build().
     */
    @Override
    public String toString() {
      return getClass().getSimpleName() + "["
          + "addedGroupIds=" + getAddedGroupIds()
          + ", updatedGroupIds=" + getUpdatedGroupIds()
          + ", removedGroupIds=" + getRemovedGroupIds()
          + ", originalGroupsMap=" + getOriginalGroupsMap()
          + ", addedAndUpdatedGroupsBuilderMap=" + getAddedAndUpdatedGroupsBuilderMap()
          + ", groupNameToIdsMap=" + getGroupNameToIdsMap()
          + ", memberToGroupIdsMap=" + getMemberToGroupIdsMap()
          + ", addedMembersMap=" + getAddedMembersMap()
          + ", removedMembersMap=" + getRemovedMembersMap()
          + ", deletedDevices=" + getDeletedDevices()
          + ", successfulChanges=" + getSuccessfulChanges()
          + ", failedChanges=" + getFailedChanges()
          + "]";
    }

  }

}
