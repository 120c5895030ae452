/*
 * Applies group change operations one at a time to a shared GroupChangeOpChanges.Builder, which
 * acts as the working state for a batch of changes. Each static apply overload checks its
 * operation against the original groups and the shared name and member indexes. A rejected
 * operation is added to the failed changes and returned as a failure result. Otherwise the method
 * edits a Group2.Builder that is created on first touch from the original group and cached in the
 * added-and-updated map, so later operations on the same group build on earlier edits. It also
 * updates the name and member indexes and the per-group added and removed member sets, so the
 * order in which operations are applied matters.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A helper class to process group changes operations. Validate group related operations and return operation results.
 */
public class GroupChangeOpsProcessor {
    /**
     * Private constructor, because all behaviour is in static methods.
     */
    private GroupChangeOpsProcessor() {
        // Not to be instantiated
    }

    /**
     * Adds a new group. It is rejected when the id is already among the original groups or when
     * the group's name is already in the name index. On success the new group's members are
     * claimed from whatever groups held them before.
     */
    public static GroupChangeOpResult apply(
        final AddGroupChangeOp addGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(addGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        GroupIdentifier groupId = addGroupChangeOp.getGroup().getId();

        // Only the original groups are checked for the id, so the name check below is the only
        // guard against a name clash with a group added earlier in the same batch.
        if (groupChanges.getOriginalGroupsMap().containsKey(groupId)) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(addGroupChangeOp, GroupChangeOpFailureCause.GROUP_ALREADY_ADDED);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        if (groupChanges.getGroupNameToIdsMap().containsKey(addGroupChangeOp.getGroup().getName())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(addGroupChangeOp, GroupChangeOpFailureCause.GROUP_WITH_SAME_NAME_ALREADY_EXISTS);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        // The new group is stored as a builder so that later operations in the batch can change it
        // like any other group.
        groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(groupId, Group2.Builder.toBuilder(addGroupChangeOp.getGroup()));
        groupChanges.getAddedGroupIds().add(groupId);
        groupChanges.getGroupNameToIdsMap().put(addGroupChangeOp.getGroup().getName(), groupId);

        for (DeviceSerial groupMember : addGroupChangeOp.getGroup().getMembers()) {
            // Map.put returns the previous owner, which tells whether the device is being moved.
            // For example, if device D was in G1 and the new group G2 lists D, the index now maps
            // D to G2 and the returned G1 triggers the clean-up below.
            GroupIdentifier movedFromGroupId = groupChanges.getMemberToGroupIdsMap().put(groupMember, groupId);

            // A moved device is recorded as removed from its old group and taken out of that
            // group's builder, so it never ends up in two groups.
            if (movedFromGroupId != null) {
                ImmutableSetBuilder<DeviceSerial> removedMembersBuilder = groupChanges.getRemovedMembersMap().get(movedFromGroupId);
                if (removedMembersBuilder == null) {
                    removedMembersBuilder = new ImmutableSetBuilder<DeviceSerial>(true);
                    groupChanges.getRemovedMembersMap().put(movedFromGroupId, removedMembersBuilder);
                }
                removedMembersBuilder.add(groupMember);

                Group2.Builder updatedGroupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(movedFromGroupId);
                // When the old group has no builder yet, one is made from its original state and
                // the group is marked as updated. A group that already had a builder keeps its
                // existing added or updated status.
                if (updatedGroupBuilder == null) {
                    Group2 originalGroup = groupChanges.getOriginalGroupsMap().get(movedFromGroupId);
                    updatedGroupBuilder = Group2.Builder.toBuilder(originalGroup);
                    groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(movedFromGroupId, updatedGroupBuilder);
                    groupChanges.getUpdatedGroupIds().add(movedFromGroupId);
                }

                updatedGroupBuilder.removeMember(groupMember);
            }
        }

        // Every declared member is reported as added to the new group, including members that were
        // moved from other groups.
        ImmutableSetBuilder<DeviceSerial> addedSetBuilder = new ImmutableSetBuilder<DeviceSerial>(true);
        addedSetBuilder.addAll(addGroupChangeOp.getGroup().getMembers());
        groupChanges.getAddedMembersMap().put(groupId, addedSetBuilder);

        groupChanges.getSuccessfulChanges().add(addGroupChangeOp);
        return GroupChangeOpResult.newSuccessfulResult(addGroupChangeOp);
    }

    /**
     * Removes a group that exists among the original groups. The name is released so it can be
     * reused, and only the members still indexed to this group are reported as removed.
     */
    public static GroupChangeOpResult apply(
        final RemoveGroupChangeOp removeGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(removeGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        GroupIdentifier groupId = removeGroupChangeOp.getGroupId();

        if (!groupChanges.getOriginalGroupsMap().containsKey(groupId)) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(removeGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_DOES_NOT_EXIST);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        // The removal is recorded before the member scan, and this op has no failure path after
        // this point.
        groupChanges.getRemovedGroupIds().add(groupId);
        groupChanges.getSuccessfulChanges().add(removeGroupChangeOp);

        Group2 removedGroup = groupChanges.getOriginalGroupsMap().get(groupId);

        // Releasing the original name lets a later add or rename in the same batch take it.
        groupChanges.getGroupNameToIdsMap().remove(removedGroup.getName());

        Set<DeviceSerial> actualRemovedMembers = new LinkedHashSet<DeviceSerial>();
        // Only members still indexed to this group are reported and unmapped. A member moved away
        // earlier in the batch, for example by a reassign, keeps its new owner and is left out of
        // the removed set.
        for (DeviceSerial groupMember : removedGroup.getMembers()) {
            GroupIdentifier memberGroupId = groupChanges.getMemberToGroupIdsMap().get(groupMember);

            if (groupId.equals(memberGroupId)) {
                actualRemovedMembers.add(groupMember);
                groupChanges.getMemberToGroupIdsMap().remove(groupMember);
            }
        }

        ImmutableSetBuilder<DeviceSerial> removedSetBuilder = new ImmutableSetBuilder<DeviceSerial>(true);
        removedSetBuilder.addAll(actualRemovedMembers);
        groupChanges.getRemovedMembersMap().put(groupId, removedSetBuilder);

        return GroupChangeOpResult.newSuccessfulResult(removeGroupChangeOp);
    }

    /**
     * Renames an existing group. The old name in the operation must equal the original group's
     * name, and the new name must not be taken in the name index. The name change goes onto the
     * cached or new builder.
     */
    public static GroupChangeOpResult apply(
        final RenameGroupChangeOp renameGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(renameGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        GroupIdentifier groupId = renameGroupChangeOp.getGroupId();

        if (!groupChanges.getOriginalGroupsMap().containsKey(groupId)) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(renameGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_DOES_NOT_EXIST);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }
        Group2 group = groupChanges.getOriginalGroupsMap().get(groupId);

        // The comparison is against the original group's name, not a name set by an earlier rename
        // in the batch.
        if (!renameGroupChangeOp.getOldName().equals(group.getName())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(renameGroupChangeOp,
                GroupChangeOpFailureCause.EXISTING_GROUP_NAME_DOES_NOT_MATCH);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        if (groupChanges.getGroupNameToIdsMap().containsKey(renameGroupChangeOp.getNewName())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(renameGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_WITH_SAME_NAME_ALREADY_EXISTS);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        Group2.Builder updatedGroupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(groupId);
        if (updatedGroupBuilder == null) {
            updatedGroupBuilder = Group2.Builder.toBuilder(group);
            groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(groupId, updatedGroupBuilder);
        }
        updatedGroupBuilder.setName(renameGroupChangeOp.getNewName());

        // The group's current name is released before the new one is claimed. The check above
        // guarantees the new name is not already in the index.
        groupChanges.getGroupNameToIdsMap().values().remove(groupId);
        // The new name now maps to this group, so a second rename or add in the batch using the
        // same name fails the check above.
        groupChanges.getGroupNameToIdsMap().put(renameGroupChangeOp.getNewName(), groupId);

        // Marking the group as updated also applies to a group that was already counted as
        // updated; the set keeps one entry.
        groupChanges.getUpdatedGroupIds().add(groupId);
        groupChanges.getSuccessfulChanges().add(renameGroupChangeOp);

        return GroupChangeOpResult.newSuccessfulResult(renameGroupChangeOp);
    }

    /**
     * Changes an existing group's description. The old description in the operation must match the
     * original group's description, which works as a simple check that nothing else changed it.
     * The new description is set on the group's builder.
     */
    public static GroupChangeOpResult apply(
        final DescriptionGroupChangeOp descriptionGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(descriptionGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        GroupIdentifier groupId = descriptionGroupChangeOp.getGroupId();

        if (!groupChanges.getOriginalGroupsMap().containsKey(groupId)) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(descriptionGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_DOES_NOT_EXIST);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }
        Group2 group = groupChanges.getOriginalGroupsMap().get(groupId);

        // getOldDescription() is the receiver of equals, so the operation's old description is
        // what gets compared with the group's current value.
        if (!descriptionGroupChangeOp.getOldDescription().equals(group.getDescription())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(descriptionGroupChangeOp,
                GroupChangeOpFailureCause.EXISTING_GROUP_DESCRIPTION_DOES_NOT_MATCH);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        Group2.Builder updatedGroupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(groupId);
        if (updatedGroupBuilder == null) {
            updatedGroupBuilder = Group2.Builder.toBuilder(group);
            groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(groupId, updatedGroupBuilder);
        }
        updatedGroupBuilder.setDescription(descriptionGroupChangeOp.getNewDescription());

        groupChanges.getUpdatedGroupIds().add(groupId);
        groupChanges.getSuccessfulChanges().add(descriptionGroupChangeOp);

        return GroupChangeOpResult.newSuccessfulResult(descriptionGroupChangeOp);
    }

    /**
     * Sets the collapsed state for a chosen set of groups, or for every group that exists at this
     * point in the batch. The operation always succeeds, even when no group changes or when some
     * ids match no group.
     */
    public static GroupChangeOpResult apply(
        final CollapsedStateGroupChangeOp collapsedStateGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(collapsedStateGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        Set<GroupIdentifier> groupIds;

        // For all groups, the set is the original ids minus the groups removed so far plus the
        // groups added so far. For example, originals {A, B}, removed {B} and added {C} give {A,
        // C}.
        if (collapsedStateGroupChangeOp.isAllGroupsChangeOp()) {
            groupIds = new LinkedHashSet<GroupIdentifier>();
            groupIds.addAll(groupChanges.getOriginalGroupsMap().keySet());
            groupIds.removeAll(groupChanges.getRemovedGroupIds());
            groupIds.addAll(groupChanges.getAddedGroupIds());
        } else {
            groupIds = collapsedStateGroupChangeOp.getGroupIds();
        }

        // A LinkedHashMap keeps the iteration order of the chosen ids, which is the order in which
        // builders are later updated.
        Map<GroupIdentifier, Group2.Builder> groupsBuildersMap = new LinkedHashMap<GroupIdentifier, Group2.Builder>();

        populateGroupsBuilderMap(groupIds, groupChanges, collapsedStateGroupChangeOp.isAutoCollapseMode(), groupsBuildersMap);

        // A builder is stored in the shared map and its group marked updated only when a flag
        // actually changes. Fresh builders for groups that stay unchanged are dropped.
        for (Group2.Builder groupBuilder : groupsBuildersMap.values()) {
            // Auto-collapse mode skips any group whose persistent flag is set and changes only the
            // collapsed flag of the others, leaving their persistent flag as it was.
            if (collapsedStateGroupChangeOp.isAutoCollapseMode()) {
                /* do not change collapsed state and persistently collapsed state of any persistently collapsed group */
                if (!groupBuilder.isPersistentCollapsedState()) {
                    /* change state of group to new collapsed "auto collapse" state, don't care about persistent collapsed state flag here */
                    if (collapsedStateGroupChangeOp.getNewIsCollapsed() != groupBuilder.isCollapsed()) {
                        groupBuilder.setCollapsedState(collapsedStateGroupChangeOp.getNewIsCollapsed());

                        groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(groupBuilder.getId(), groupBuilder);
                        groupChanges.getUpdatedGroupIds().add(groupBuilder.getId());
                    }
                }
            } else if (
                groupBuilder.isCollapsed() == collapsedStateGroupChangeOp.getNewIsCollapsed() &&
                    groupBuilder.isPersistentCollapsedState() == collapsedStateGroupChangeOp.isPersistentCollapsedState()
                ) {
                // no changes, nothing to do
            } else {
                // Explicit mode sets both the collapsed and the persistent flags. For example, a
                // group that is collapsed but not persistent, given collapsed and persistent, gets
                // a new persistent flag even though its collapsed flag is unchanged.
                groupBuilder.setCollapsedState(collapsedStateGroupChangeOp.getNewIsCollapsed());
                groupBuilder.setPersistentCollapsedState(collapsedStateGroupChangeOp.isPersistentCollapsedState());

                groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(groupBuilder.getId(), groupBuilder);
                groupChanges.getUpdatedGroupIds().add(groupBuilder.getId());
            }
        }

        groupChanges.getSuccessfulChanges().add(collapsedStateGroupChangeOp);

        return GroupChangeOpResult.newSuccessfulResult(collapsedStateGroupChangeOp);
    }

    /**
     * Fills groupsBuildersMap with one builder for each id. A builder already cached in the shared
     * changes is preferred, so earlier edits in the batch are kept. Otherwise a fresh builder is
     * made from the original group without being cached. Ids with neither, such as groups that
     * never existed, are skipped without error. The isAutoCollapseMode argument is not read here.
     */
    private static void populateGroupsBuilderMap(
        Set<GroupIdentifier> groupIds,
        GroupChangeOpChanges.Builder groupChanges,
        boolean isAutoCollapseMode,
        Map<GroupIdentifier, Group2.Builder> groupsBuildersMap
    ) {
        for (GroupIdentifier groupId : groupIds) {
            Group2.Builder groupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(groupId);

            if (groupBuilder == null) {
                Group2 originalGroup = groupChanges.getOriginalGroupsMap().get(groupId);
                if (originalGroup != null) {
                    groupBuilder = Group2.Builder.toBuilder(originalGroup);
                }
            }

            if (groupBuilder != null) {
                groupsBuildersMap.put(groupId, groupBuilder);
            }
        }
    }

    /**
     * Adds one device to an existing group. It fails when the original group already lists the
     * device, or when the member index says the device belongs to any group, including one it
     * joined earlier in the batch.
     */
    public static GroupChangeOpResult apply(
        final AddMemberGroupChangeOp addMemberGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(addMemberGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        GroupIdentifier groupId = addMemberGroupChangeOp.getGroupId();

        if (!groupChanges.getOriginalGroupsMap().containsKey(groupId)) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(addMemberGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_DOES_NOT_EXIST);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }
        Group2 group = groupChanges.getOriginalGroupsMap().get(groupId);

        // This check uses the original member set, while the member index check below reflects all
        // changes made so far in the batch.
        if (group.getMembers().contains(addMemberGroupChangeOp.getDeviceSerial())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(addMemberGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_ALREADY_CONTAINS_MEMBER);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        if (groupChanges.getMemberToGroupIdsMap().containsKey(addMemberGroupChangeOp.getDeviceSerial())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(addMemberGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_MEMBER_IS_MEMBER_OF_OTHER_GROUP);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        Group2.Builder updatedGroupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(groupId);
        if (updatedGroupBuilder == null) {
            updatedGroupBuilder = Group2.Builder.toBuilder(group);
            groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(groupId, updatedGroupBuilder);
        }

        // The builder, the member index and the group's added set are updated together, so all
        // three agree on the new owner.
        updatedGroupBuilder.addMember(addMemberGroupChangeOp.getDeviceSerial());

        groupChanges.getMemberToGroupIdsMap().put(addMemberGroupChangeOp.getDeviceSerial(), groupId);

        ImmutableSetBuilder<DeviceSerial> addedSetBuilder = groupChanges.getAddedMembersMap().get(groupId);
        if (addedSetBuilder == null) {
            addedSetBuilder = new ImmutableSetBuilder<DeviceSerial>(true);
            groupChanges.getAddedMembersMap().put(groupId, addedSetBuilder);
        }
        addedSetBuilder.add(addMemberGroupChangeOp.getDeviceSerial());

        groupChanges.getUpdatedGroupIds().add(groupId);
        groupChanges.getSuccessfulChanges().add(addMemberGroupChangeOp);

        return GroupChangeOpResult.newSuccessfulResult(addMemberGroupChangeOp);
    }

    /**
     * Removes one device from an existing group. The original group must list the device. The
     * device is then taken out of the builder, dropped from the member index and recorded in the
     * group's removed set.
     */
    public static GroupChangeOpResult apply(
        final RemoveMemberGroupChangeOp removeMemberGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(removeMemberGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        GroupIdentifier groupId = removeMemberGroupChangeOp.getGroupId();
        if (!groupChanges.getOriginalGroupsMap().containsKey(groupId)) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(removeMemberGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_DOES_NOT_EXIST);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }
        Group2 group = groupChanges.getOriginalGroupsMap().get(groupId);

        // The check uses the original membership, so a device added earlier in the same batch
        // cannot be removed through this op.
        if (!group.getMembers().contains(removeMemberGroupChangeOp.getDeviceSerial())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(removeMemberGroupChangeOp,
                GroupChangeOpFailureCause.GROUP_DOES_NOT_CONTAIN_MEMBER);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        Group2.Builder updatedGroupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(groupId);
        if (updatedGroupBuilder == null) {
            updatedGroupBuilder = Group2.Builder.toBuilder(group);
            groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(groupId, updatedGroupBuilder);
        }

        updatedGroupBuilder.removeMember(removeMemberGroupChangeOp.getDeviceSerial());

        // Unmapping the device lets a later add-member op place it in another group.
        groupChanges.getMemberToGroupIdsMap().remove(removeMemberGroupChangeOp.getDeviceSerial());

        ImmutableSetBuilder<DeviceSerial> removedSetBuilder = groupChanges.getRemovedMembersMap().get(groupId);
        if (removedSetBuilder == null) {
            removedSetBuilder = new ImmutableSetBuilder<DeviceSerial>(true);
            groupChanges.getRemovedMembersMap().put(groupId, removedSetBuilder);
        }
        removedSetBuilder.add(removeMemberGroupChangeOp.getDeviceSerial());

        groupChanges.getUpdatedGroupIds().add(groupId);
        groupChanges.getSuccessfulChanges().add(removeMemberGroupChangeOp);

        return GroupChangeOpResult.newSuccessfulResult(removeMemberGroupChangeOp);
    }

    /**
     * Moves a device from one existing group to another. The from group must originally contain
     * the device and the to group must not. The checks run in a fixed order and the first failure
     * decides the cause.
     */
    public static GroupChangeOpResult apply(
        final ReassignMemberGroupChangeOp reassignMemberGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(reassignMemberGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        GroupIdentifier fromGroupId = reassignMemberGroupChangeOp.getFromGroupId();
        if (!groupChanges.getOriginalGroupsMap().containsKey(fromGroupId)) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(reassignMemberGroupChangeOp,
                GroupChangeOpFailureCause.FROM_GROUP_DOES_NOT_EXIST);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        GroupIdentifier toGroupId = reassignMemberGroupChangeOp.getToGroupId();
        if (!groupChanges.getOriginalGroupsMap().containsKey(toGroupId)) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(reassignMemberGroupChangeOp,
                GroupChangeOpFailureCause.TO_GROUP_DOES_NOT_EXIST);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }
        Group2 fromGroup = groupChanges.getOriginalGroupsMap().get(fromGroupId);
        Group2 toGroup = groupChanges.getOriginalGroupsMap().get(toGroupId);

        // Both membership checks use the original groups' member sets, not the member index.
        if (!fromGroup.getMembers().contains(reassignMemberGroupChangeOp.getDeviceSerial())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(reassignMemberGroupChangeOp,
                GroupChangeOpFailureCause.FROM_GROUP_MEMBER_DOES_NOT_EXIST);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        if (toGroup.getMembers().contains(reassignMemberGroupChangeOp.getDeviceSerial())) {
            FailedGroupChangeOp failedGroupChangeOp = new FailedGroupChangeOp(reassignMemberGroupChangeOp,
                GroupChangeOpFailureCause.TO_GROUP_MEMBER_ALREADY_EXISTS);
            groupChanges.getFailedChanges().add(failedGroupChangeOp);

            return GroupChangeOpResult.newFailureResult(failedGroupChangeOp);
        }

        // The device is taken out of the source builder and recorded as removed there. The member
        // index is pointed straight at the target group, so no removal step leaves the device
        // unowned in between.
        Group2.Builder fromUpdatedGroupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(fromGroupId);
        if (fromUpdatedGroupBuilder == null) {
            fromUpdatedGroupBuilder = Group2.Builder.toBuilder(fromGroup);
            groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(fromGroupId, fromUpdatedGroupBuilder);
        }

        fromUpdatedGroupBuilder.removeMember(reassignMemberGroupChangeOp.getDeviceSerial());

        groupChanges.getUpdatedGroupIds().add(fromGroupId);
        groupChanges.getMemberToGroupIdsMap().put(reassignMemberGroupChangeOp.getDeviceSerial(), toGroupId);

        ImmutableSetBuilder<DeviceSerial> removedSetBuilder = groupChanges.getRemovedMembersMap().get(fromGroupId);
        if (removedSetBuilder == null) {
            removedSetBuilder = new ImmutableSetBuilder<DeviceSerial>(true);
            groupChanges.getRemovedMembersMap().put(fromGroupId, removedSetBuilder);
        }
        removedSetBuilder.add(reassignMemberGroupChangeOp.getDeviceSerial());

        // The target side mirrors the source side: a cached or new builder gains the device and
        // the device is recorded in the target's added set.
        Group2.Builder toUpdatedGroupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(toGroupId);
        if (toUpdatedGroupBuilder == null) {
            toUpdatedGroupBuilder = Group2.Builder.toBuilder(toGroup);
            groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(toGroupId, toUpdatedGroupBuilder);
        }

        toUpdatedGroupBuilder.addMember(reassignMemberGroupChangeOp.getDeviceSerial());

        ImmutableSetBuilder<DeviceSerial> addedSetBuilder = groupChanges.getAddedMembersMap().get(toGroupId);
        if (addedSetBuilder == null) {
            addedSetBuilder = new ImmutableSetBuilder<DeviceSerial>(true);
            groupChanges.getAddedMembersMap().put(toGroupId, addedSetBuilder);
        }
        addedSetBuilder.add(reassignMemberGroupChangeOp.getDeviceSerial());

        groupChanges.getUpdatedGroupIds().add(toGroupId);
        groupChanges.getSuccessfulChanges().add(reassignMemberGroupChangeOp);

        return GroupChangeOpResult.newSuccessfulResult(reassignMemberGroupChangeOp);
    }

    /**
     * Handles a deleted device. The member index finds its current group. If that group is an
     * original group whose original members include the device, the device is removed from the
     * group's builder, recorded as removed and unmapped. The device is always added to the deleted
     * devices and the operation always succeeds, even when the device belongs to no group.
     */
    public static GroupChangeOpResult apply(
        final DeleteDeviceGroupChangeOp deleteDeviceGroupChangeOp,
        GroupChangeOpChanges.Builder groupChanges
    ) {
        ValidationUtils.checkNull(deleteDeviceGroupChangeOp);
        ValidationUtils.checkNull(groupChanges);

        // When the device has no entry, groupId is null and the containsKey lookup below decides
        // whether any group clean-up happens.
        GroupIdentifier groupId = groupChanges.getMemberToGroupIdsMap().get(deleteDeviceGroupChangeOp.getDeviceSerial());
        if (groupChanges.getOriginalGroupsMap().containsKey(groupId)) {
            Group2 group = groupChanges.getOriginalGroupsMap().get(groupId);
            if (group.getMembers().contains(deleteDeviceGroupChangeOp.getDeviceSerial())) {
                Group2.Builder updatedGroupBuilder = groupChanges.getAddedAndUpdatedGroupsBuilderMap().get(groupId);
                // The group is marked as updated only when its builder is created here. A group
                // that already had a builder keeps the status it got from the operation that
                // created that builder.
                if (updatedGroupBuilder == null) {
                    groupChanges.getUpdatedGroupIds().add(group.getId());
                    updatedGroupBuilder = Group2.Builder.toBuilder(group);
                    groupChanges.getAddedAndUpdatedGroupsBuilderMap().put(groupId, updatedGroupBuilder);
                }

                updatedGroupBuilder.removeMember(deleteDeviceGroupChangeOp.getDeviceSerial());

                ImmutableSetBuilder<DeviceSerial> removedMembers = groupChanges.getRemovedMembersMap().get(groupId);
                if (removedMembers == null) {
                    removedMembers = new ImmutableSetBuilder<DeviceSerial>(true);
                    groupChanges.getRemovedMembersMap().put(groupId, removedMembers);
                }
                removedMembers.add(deleteDeviceGroupChangeOp.getDeviceSerial());

                groupChanges.getMemberToGroupIdsMap().remove(deleteDeviceGroupChangeOp.getDeviceSerial());
            }
        }

        // The deleted device is recorded whether or not any group membership was found or changed.
        groupChanges.getDeletedDevices().add(deleteDeviceGroupChangeOp.getDeviceSerial());
        groupChanges.getSuccessfulChanges().add(deleteDeviceGroupChangeOp);

        return GroupChangeOpResult.newSuccessfulResult(deleteDeviceGroupChangeOp);
    }
}
