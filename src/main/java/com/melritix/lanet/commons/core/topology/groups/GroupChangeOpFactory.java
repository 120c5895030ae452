/*
 * Builds GroupChangeOp values that describe edits to device groups: one at a time, from requested
 * member changes checked against a GroupService, or by diffing two GroupState snapshots. The
 * member helpers ask the service which group holds each device, and use that to choose between
 * add, reassign and remove ops. generateGroupChangeOps collects removed, added and updated groups
 * into a GroupChangeOpChanges.Builder. It also tracks which devices left and joined groups in two
 * ordered maps, and pairs those entries into reassign ops. It then appends every op to the
 * builder's successful changes in a fixed category order before building the result.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static factory only; the private constructor prevents instances, and no method keeps state
 * between calls.
 */
public class GroupChangeOpFactory {
  private GroupChangeOpFactory() {
  }

  public static AddGroupChangeOp createAddGroupChangeOp(Group2 group) {
    return new AddGroupChangeOp(group);
  }

  public static RemoveGroupChangeOp createRemoveGroupChangeOp(GroupIdentifier groupId) {
    return new RemoveGroupChangeOp(groupId);
  }

  public static RenameGroupChangeOp createRenameGroupChangeOp(GroupIdentifier groupId, String oldName, String newName) {
    return new RenameGroupChangeOp(groupId, oldName, newName);
  }

  public static DescriptionGroupChangeOp createDescriptionGroupChangeOp(GroupIdentifier groupId, String oldDescription, String newDescription) {
    return new DescriptionGroupChangeOp(groupId, oldDescription, newDescription);
  }

  public static CollapsedStateGroupChangeOp createCollapsedStateGroupChangeOp(Set<GroupIdentifier> groupIds, boolean newIsCollapsed, GroupCollapseStateMode collapseStateMode) {
    return new CollapsedStateGroupChangeOp(groupIds, newIsCollapsed, collapseStateMode);
  }

  /**
   * Differs from createAutoExpandAllGroupChangeOp only in the collapsed flag; both pass an empty
   * id set with AUTO mode instead of naming groups.
   */
  public static CollapsedStateGroupChangeOp createAutoCollapseAllGroupChangeOp() {
    return new CollapsedStateGroupChangeOp(Collections.emptySet(), true, GroupCollapseStateMode.AUTO);
  }

  public static CollapsedStateGroupChangeOp createAutoExpandAllGroupChangeOp() {
    return new CollapsedStateGroupChangeOp(Collections.emptySet(), false, GroupCollapseStateMode.AUTO);
  }


  public static StatusGroupChangeOp createStatusGroupChangeOp(GroupIdentifier groupId, QosNodeStatus status) {
    return new StatusGroupChangeOp(groupId, status);
  }

  /**
   * Emits one status op per map entry, in the map's iteration order; an empty map yields an empty
   * list.
   */
  public static List<GroupChangeOp> createGroupStatusChangeOps(Map<GroupIdentifier, QosNodeStatus> groupStatusMap) {
    List<GroupChangeOp> statusChangeOps = new ArrayList<>();

    for (Map.Entry<GroupIdentifier, QosNodeStatus> entry : groupStatusMap.entrySet()) {
      GroupIdentifier groupId = entry.getKey();
      QosNodeStatus groupStatus = entry.getValue();
      statusChangeOps.add(GroupChangeOpFactory.createStatusGroupChangeOp(groupId, groupStatus));
    }
    return statusChangeOps;
  }


  public static AddMemberGroupChangeOp createAddGroupMemberChangeOp(GroupIdentifier groupId, DeviceSerial deviceSerial) {
    return new AddMemberGroupChangeOp(groupId, deviceSerial);
  }

  public static RemoveMemberGroupChangeOp createRemoveGroupMemberChangeOp(GroupIdentifier groupId, DeviceSerial deviceSerial) {
    return new RemoveMemberGroupChangeOp(groupId, deviceSerial);
  }

  public static ReassignMemberGroupChangeOp createReassignGroupMemberChangeOp(GroupIdentifier fromGroupId, GroupIdentifier toGroupId, DeviceSerial deviceSerial) {
    return new ReassignMemberGroupChangeOp(fromGroupId, toGroupId, deviceSerial);
  }

  public static DeleteDeviceGroupChangeOp createDeleteDeviceChangeOp(DeviceSerial deviceSerial) {
    return new DeleteDeviceGroupChangeOp(deviceSerial);
  }

  /**
   * For each device, if the service reports it in some group, a reassign op is made from that
   * group to toGroupId, or no op at all if it is already there; otherwise an add op is made.
   * Example: D1 in G1, D2 ungrouped, target G1 gives nothing for D1 and add(G1, D2). Nothing here
   * tracks which devices were already handled, so a device repeated in groupMembers gets one op
   * per occurrence.
   */
  public static List<GroupChangeOp> createAddMembersToGroupChangeOps(GroupService groupService, GroupIdentifier toGroupId, Collection<DeviceSerial> groupMembers) {
    List<GroupChangeOp> groupMemberChangeOps = new ArrayList<>();

    for (DeviceSerial addedGroupMember : groupMembers) {
      if (groupService.hasGroupWithMember(addedGroupMember)) {
        GroupIdentifier fromGroupId = groupService.getGroupIdWithMember(addedGroupMember);

        // If the group member is already part of the target group, then don't fire a change op...
        if (!fromGroupId.equals(toGroupId)) {
          groupMemberChangeOps.add(GroupChangeOpFactory.createReassignGroupMemberChangeOp(fromGroupId, toGroupId, addedGroupMember));
        }
      } else {
        // Not part of any other groups
        groupMemberChangeOps.add(GroupChangeOpFactory.createAddGroupMemberChangeOp(toGroupId, addedGroupMember));
      }
    }
    return groupMemberChangeOps;
  }

  /**
   * Works like createAddMembersToGroupChangeOps, but first emits removal ops for current members
   * of toGroupId that are absent from groupMembers, so removals come before adds and reassigns in
   * the list. Example: G1 holds {D1, D2}, the new list is {D2, D3}, and D3 is ungrouped; the
   * result is remove(G1, D1), then add(G1, D3), and D2 gets no op.
   */
  public static List<GroupChangeOp> createSetMembersToGroupChangeOps(GroupService groupService, GroupIdentifier toGroupId, Collection<DeviceSerial> groupMembers) {
    List<GroupChangeOp> groupMemberChangeOps = new ArrayList<>();

    // Special behavior if we are setting the members of a group (vs adding to it), we must remove members
    // that exist in the original group but no longer exist in the new list of group members
    Set<DeviceSerial> removedMembers = CollectionUtils.setDifference(groupService.getGroupDeviceSerials(toGroupId), groupMembers);
    // The removal helper resolves each device's group through the service again, rather than
    // assuming toGroupId.
    groupMemberChangeOps.addAll(createRemoveMembersFromGroupChangeOps(groupService, removedMembers));

    for (DeviceSerial addedGroupMember : groupMembers) {
      if (groupService.hasGroupWithMember(addedGroupMember)) {
        GroupIdentifier fromGroupId = groupService.getGroupIdWithMember(addedGroupMember);

        // If the group member is already part of the target group, then don't fire a change op...
        if (!fromGroupId.equals(toGroupId)) {
          groupMemberChangeOps.add(GroupChangeOpFactory.createReassignGroupMemberChangeOp(fromGroupId, toGroupId, addedGroupMember));
        }
      } else {
        // Not part of any other groups
        groupMemberChangeOps.add(GroupChangeOpFactory.createAddGroupMemberChangeOp(toGroupId, addedGroupMember));
      }
    }

    return groupMemberChangeOps;
  }

  /**
   * Devices the service places in no group are skipped silently, so the list can be shorter than
   * groupMembers. Each remaining device is removed from whichever group the service says holds it.
   */
  public static List<GroupChangeOp> createRemoveMembersFromGroupChangeOps(GroupService groupService, Collection<DeviceSerial> groupMembers) {
    List<GroupChangeOp> groupMemberChangeOps = new ArrayList<>();

    for (DeviceSerial removedGroupMember : groupMembers) {
      if (groupService.hasGroupWithMember(removedGroupMember)) {
        GroupIdentifier groupId = groupService.getGroupIdWithMember(removedGroupMember);
        groupMemberChangeOps.add(GroupChangeOpFactory.createRemoveGroupMemberChangeOp(groupId, removedGroupMember));
      }
    }

    return groupMemberChangeOps;
  }

  /**
   * Diffs two group snapshots by group id. Groups only in the original become removals, groups
   * only in the new state become additions, and groups in both are compared field by field. Two
   * device-to-group maps record the last group each device joined and the last group it left; a
   * device found in both maps is treated as moved.
   */
  public static GroupChangeOpChanges generateGroupChangeOps(GroupState originalState, GroupState newState) {
    ValidationUtils.checkNull(originalState);
    ValidationUtils.checkNull(newState);

    GroupChangeOpChanges.Builder groupChangeOpsBuilder = new GroupChangeOpChanges.Builder(originalState);

    // Keyed by group id and in snapshot order; createGroupsMap accepts null or empty group
    // collections.
    Map<GroupIdentifier, Group2> originalGroupsMap = GroupChangeOpFactory.createGroupsMap(originalState.getGroups());
    Map<GroupIdentifier, Group2> updatedGroupsMap = GroupChangeOpFactory.createGroupsMap(newState.getGroups());

    // Set the group name to id map and the member to group id map from the new state
    for (Group2 group : newState.getGroups()) {
      groupChangeOpsBuilder.getGroupNameToIdsMap().put(group.getName(), group.getId());

      for (DeviceSerial groupMember : group.getMembers()) {
        groupChangeOpsBuilder.getMemberToGroupIdsMap().put(groupMember, group.getId());
      }
    }

    // Insertion-ordered, so the member ops emitted later follow the order in which devices were
    // first seen. A later put for the same device replaces its group but keeps its position.
    Map<DeviceSerial, GroupIdentifier> addedMembersToGroupIdsMap = new LinkedHashMap<>();
    Map<DeviceSerial, GroupIdentifier> removedMembersToGroupIdsMap = new LinkedHashMap<>();

    // find removed group IDs
    groupChangeOpsBuilder.getRemovedGroupIds().addAll(CollectionUtils.setDifference(originalGroupsMap.keySet(), updatedGroupsMap.keySet()));
    List<GroupChangeOp> removedGroupsChangeOps = new ArrayList<>();
    for (GroupIdentifier removedGroupId : groupChangeOpsBuilder.getRemovedGroupIds()) {
      // Looked up in the builder's map of original groups; the builder was created from
      // originalState.
      Group2 removedGroup = groupChangeOpsBuilder.getOriginalGroupsMap().get(removedGroupId);

      // REMOVED MEMBERS
      ImmutableSetBuilder<DeviceSerial> removedMembersBuilder = new ImmutableSetBuilder<>(true);
      removedMembersBuilder.addAll(removedGroup.getMembers());
      groupChangeOpsBuilder.getRemovedMembersMap().put(removedGroupId, removedMembersBuilder);

      // Keep track of all members that may have been implicitly removed
      for (DeviceSerial removedMember : removedGroup.getMembers()) {
        // Recorded so that a member of a deleted group that shows up in another group counts as
        // moved; the add loop below still gives it an add op, as no reassign leaves a deleted group.
        removedMembersToGroupIdsMap.put(removedMember, removedGroupId);
      }

      // Members of a removed group get no per-member removal op later; this group removal op
      // stands for them.
      removedGroupsChangeOps.add(GroupChangeOpFactory.createRemoveGroupChangeOp(removedGroupId));
    }

    // find added group IDs
    groupChangeOpsBuilder.getAddedGroupIds().addAll(CollectionUtils.orderedSetDifference(updatedGroupsMap.keySet(), originalGroupsMap.keySet()));
    List<GroupChangeOp> addedGroupsChangeOps = new ArrayList<>();
    for (GroupIdentifier addedGroupId : groupChangeOpsBuilder.getAddedGroupIds()) {
      Group2 addedGroup = updatedGroupsMap.get(addedGroupId);

      // Added groups get a builder of their new form, in the same map that updated groups use.
      groupChangeOpsBuilder.getAddedAndUpdatedGroupsBuilderMap().put(addedGroupId, Group2.Builder.toBuilder(addedGroup));

      // ADDED MEMBERS
      ImmutableSetBuilder<DeviceSerial> addedGroupMembers = groupChangeOpsBuilder.getAddedMembersMap().get(addedGroupId);

      // Reuses a members builder if one is already stored for this id; otherwise creates one and
      // stores it.
      if (addedGroupMembers == null) {
        addedGroupMembers = new ImmutableSetBuilder<>(true);
        groupChangeOpsBuilder.getAddedMembersMap().put(addedGroupId, addedGroupMembers);
      }

      for (DeviceSerial addedMember : addedGroup.getMembers()) {
        addedMembersToGroupIdsMap.put(addedMember, addedGroupId);
        addedGroupMembers.add(addedMember);
      }

      // The add op carries the whole new group, members included, which is why the add loop below
      // emits no member add op into an added group.
      addedGroupsChangeOps.add(GroupChangeOpFactory.createAddGroupChangeOp(addedGroup));
    }

    // Groups present in both snapshots. Each is checked separately for any change, rename,
    // description, collapsed state and membership, so one group can yield several ops.
    Set<GroupIdentifier> updatedGroupIds = CollectionUtils.setIntersection(originalGroupsMap.keySet(), updatedGroupsMap.keySet());
    List<GroupChangeOp> otherGroupChangeOps = new ArrayList<>();

    // Use a LinkedHashMap to guarantee insertion order
    Map<GroupCollapseStateMode, Map<Boolean, Set<GroupIdentifier>>> collapseModeToCollapseExpandedMap = new LinkedHashMap<>();

    // Find which groups have updated group members or properties
    for (GroupIdentifier updatedGroupId : updatedGroupIds) {
      Group2 originalGroup = originalGroupsMap.get(updatedGroupId);
      Group2 updatedGroup = updatedGroupsMap.get(updatedGroupId);

      // UPDATED GROUPS
      if (!originalGroup.equals(updatedGroup)) {
        // Any inequality marks the group as updated, including a membership-only change, and
        // stores a builder of its new form.
        groupChangeOpsBuilder.getUpdatedGroupIds().add(updatedGroupId);
        groupChangeOpsBuilder.getAddedAndUpdatedGroupsBuilderMap().put(updatedGroupId, Group2.Builder.toBuilder(updatedGroup));
      }

      // RENAME OPERATION
      if (!originalGroup.getName().equals(updatedGroup.getName())) {
        otherGroupChangeOps.add(GroupChangeOpFactory.createRenameGroupChangeOp(updatedGroupId, originalGroup.getName(), updatedGroup.getName()));
      }

      // DESCRIPTION OPERATION
      if (!originalGroup.getDescription().equals(updatedGroup.getDescription())) {
        otherGroupChangeOps.add(GroupChangeOpFactory.createDescriptionGroupChangeOp(updatedGroupId, originalGroup.getDescription(), updatedGroup.getDescription()));
      }

      // COLLAPSED STATE OPERATION
      if ((originalGroup.isCollapsed() != updatedGroup.isCollapsed())
          || originalGroup.isPersistentCollapsedState() != updatedGroup.isPersistentCollapsedState()) {
        // Add to the collapseExpandedMap
        GroupCollapseStateMode collapseStateMode = updatedGroup.isPersistentCollapsedState() ? GroupCollapseStateMode.PERSISTENT : GroupCollapseStateMode.NON_PERSISTENT;

        // A change in either the collapsed or the persistent flag lands here. Groups are bucketed
        // by mode, taken from the new persistent flag, and then by the new collapsed flag.
        // Example: A and B become collapsed and persistent, and C becomes expanded and
        // non-persistent; the buckets are PERSISTENT/true {A, B} and NON_PERSISTENT/false {C}.
        Map<Boolean, Set<GroupIdentifier>> collapsedStateToGroupIdMap = collapseModeToCollapseExpandedMap.get(collapseStateMode);

        if (collapsedStateToGroupIdMap == null) {
          collapsedStateToGroupIdMap = new LinkedHashMap<>();
          collapseModeToCollapseExpandedMap.put(collapseStateMode, collapsedStateToGroupIdMap);
        }

        // Both inner maps are created on first use; LinkedHashMap and LinkedHashSet keep the
        // groups in the order they were met.
        Set<GroupIdentifier> groupIds = collapsedStateToGroupIdMap.get(updatedGroup.isCollapsed());

        if (groupIds == null) {
          groupIds = new LinkedHashSet<>();
          collapsedStateToGroupIdMap.put(updatedGroup.isCollapsed(), groupIds);
        }

        groupIds.add(updatedGroupId);
      }

      // ADDED/REMOVED MEMBERS
      if (!originalGroup.getMembers().equals(updatedGroup.getMembers())) {
        // Determine added members
        Set<DeviceSerial> addedGroupMembers = CollectionUtils.orderedSetDifference(updatedGroup.getMembers(), originalGroup.getMembers());
        // Replaces any builder stored for this id with only the members that are new relative to
        // the original group.
        ImmutableSetBuilder<DeviceSerial> addedGroupMembersBuilder = new ImmutableSetBuilder<>(true);
        addedGroupMembersBuilder.addAll(addedGroupMembers);
        groupChangeOpsBuilder.getAddedMembersMap().put(updatedGroupId, addedGroupMembersBuilder);

        // Keep track of all members that may have been implicitly added
        for (DeviceSerial addedGroupMember : addedGroupMembers) {
          addedMembersToGroupIdsMap.put(addedGroupMember, updatedGroupId);
        }

        // Determine removed members
        Set<DeviceSerial> removedGroupMembers = CollectionUtils.orderedSetDifference(originalGroup.getMembers(), updatedGroup.getMembers());
        // Members present originally but not now, recorded both per group and in the device map
        // used for move detection.
        ImmutableSetBuilder<DeviceSerial> removedGroupMembersBuilder = new ImmutableSetBuilder<>(true);
        removedGroupMembersBuilder.addAll(removedGroupMembers);
        groupChangeOpsBuilder.getRemovedMembersMap().put(updatedGroupId, removedGroupMembersBuilder);

        // Keep track of all members that may have been implicitly removed
        for (DeviceSerial removedGroupMember : removedGroupMembers) {
          removedMembersToGroupIdsMap.put(removedGroupMember, updatedGroupId);
        }
      }

    }

    // Emits one CollapsedStateGroupChangeOp per mode and flag pair that occurred, in first-seen
    // order; since the mode comes only from the persistent flag, there are at most four such ops.
    for (Map.Entry<GroupCollapseStateMode, Map<Boolean, Set<GroupIdentifier>>> collapsedStateModeEntry : collapseModeToCollapseExpandedMap.entrySet()) {
      GroupCollapseStateMode collapseStateMode = collapsedStateModeEntry.getKey();
      Map<Boolean, Set<GroupIdentifier>> collapsedStateToGroupIdMap = collapsedStateModeEntry.getValue();

      for (Map.Entry<Boolean, Set<GroupIdentifier>> collapsedStateEntry : collapsedStateToGroupIdMap.entrySet()) {
        boolean isCollapsed = collapsedStateEntry.getKey();
        Set<GroupIdentifier> groupIds = collapsedStateEntry.getValue();

        otherGroupChangeOps.add(GroupChangeOpFactory.createCollapsedStateGroupChangeOp(groupIds, isCollapsed, collapseStateMode));
      }
    }

    List<GroupChangeOp> addedMembersChangeOps = new ArrayList<>();
    List<GroupChangeOp> removedMembersChangeOps = new ArrayList<>();
    List<GroupChangeOp> movedMembersChangeOps = new ArrayList<>();

    // A device that both left one group and joined another counts as moved; the set follows the
    // order of the added map.
    Set<DeviceSerial> movedMembers = CollectionUtils.orderedSetIntersection(addedMembersToGroupIdsMap.keySet(), removedMembersToGroupIdsMap.keySet());

    // REMOVED MEMBERS
    for (Map.Entry<DeviceSerial, GroupIdentifier> entry : removedMembersToGroupIdsMap.entrySet()) {
      DeviceSerial removedMember = entry.getKey();
      GroupIdentifier groupId = entry.getValue();

      // If the group has already been deleted, then don't add a member removal op
      if (!groupChangeOpsBuilder.getRemovedGroupIds().contains(groupId)) {
        // Removals from a deleted group are skipped because the group removal op covers them.
        // Example: D leaves kept group G1 for kept group G2; a reassign from G1 to G2 is made
        // here, and the add loop then skips D.
        if (movedMembers.contains(removedMember)) {
          // If the removed member was moved to a different group
          GroupIdentifier movedToGroupId = addedMembersToGroupIdsMap.get(removedMember);
          movedMembersChangeOps.add(GroupChangeOpFactory.createReassignGroupMemberChangeOp(groupId, movedToGroupId, removedMember));
        } else {
          removedMembersChangeOps.add(GroupChangeOpFactory.createRemoveGroupMemberChangeOp(groupId, removedMember));
        }
      }
    }

    // ADDED MEMBERS
    for (Map.Entry<DeviceSerial, GroupIdentifier> entry : addedMembersToGroupIdsMap.entrySet()) {
      // Example: D was in deleted group G1 and now sits in kept group G2. The removal loop skipped
      // D, and here it gets add(G2, D) because its old group is among the removed ids.
      DeviceSerial addedMember = entry.getKey();

      // Moved members get an add op here only when the group they left was deleted; otherwise
      // only the removal loop above can emit their reassign.
      if (!movedMembers.contains(addedMember)
          || groupChangeOpsBuilder.getRemovedGroupIds().contains(removedMembersToGroupIdsMap.get(addedMember))) {
        // If not a moved member, or moved out of a deleted group...
        GroupIdentifier groupId = entry.getValue();

        // If the group has already been added, then don't fire a member add op.
        if (!groupChangeOpsBuilder.getAddedGroupIds().contains(groupId)) {
          // A member joining a newly added group gets no op, since the group add op already lists
          // it.
          addedMembersChangeOps.add(GroupChangeOpFactory.createAddGroupMemberChangeOp(groupId, addedMember));
        }
      }
    }

    // Successful changes are appended in this order: member removals, group removals, group
    // additions, member additions, reassigns, then renames, descriptions and collapse changes.
    groupChangeOpsBuilder.getSuccessfulChanges().addAll(removedMembersChangeOps);
    groupChangeOpsBuilder.getSuccessfulChanges().addAll(removedGroupsChangeOps);
    groupChangeOpsBuilder.getSuccessfulChanges().addAll(addedGroupsChangeOps);
    groupChangeOpsBuilder.getSuccessfulChanges().addAll(addedMembersChangeOps);
    groupChangeOpsBuilder.getSuccessfulChanges().addAll(movedMembersChangeOps);
    groupChangeOpsBuilder.getSuccessfulChanges().addAll(otherGroupChangeOps);

    return groupChangeOpsBuilder.build();
  }

  /**
   * Maps groups by id in iteration order. Null or empty input gives an empty map, and a repeated
   * id keeps the last group at the first one's position.
   */
  public static Map<GroupIdentifier, Group2> createGroupsMap(Collection<Group2> groups) {
    Map<GroupIdentifier, Group2> groupsMap = new LinkedHashMap<>();

    if (groups != null && !groups.isEmpty()) {
      for (Group2 group : groups) {
        GroupIdentifier groupId = group.getId();

        groupsMap.put(groupId, group);
      }
    }

    return groupsMap;
  }
}
