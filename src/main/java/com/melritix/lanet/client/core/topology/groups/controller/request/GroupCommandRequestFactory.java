/*
 * Static factory methods that build the group command requests. The collapse and expand variants
 * differ only in the collapse flag, the GroupCollapseStateMode and the target ids, where an empty
 * id list means every group. The edit variants prepare EditGroupsRequest contents. They either
 * query a GroupController for current group membership or compare two group snapshots by id, using
 * calculateGroupEditSettings to turn each pair of versions into a field-level change set. None of
 * these methods keeps any state between calls.
 */
package com.melritix.lanet.client.core.topology.groups.controller.request;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupEditSettings2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, and the private constructor keeps the class from being instantiated.
 */
public class GroupCommandRequestFactory {

    // PRIVATE CONSTRUCTOR

    private GroupCommandRequestFactory() {
    }

    // COMMON REQUESTS

    public static SynchronizeMasterLayoutRequest getSynchronizeMasterLayoutRequest(final String source) {
        return new SynchronizeMasterLayoutRequest(source);
    }

    /**
     * The single-id variants check the id before wrapping it, so a null id never reaches the
     * request as a one-element list.
     */
    public static SetGroupsCollapsedStateRequest getCollapseGroupRequest(final String source, final GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        final boolean collapse = true;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.NON_PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.singletonList(groupId));
    }

    public static SetGroupsCollapsedStateRequest getPersistentCollapseGroupRequest(final String source, final GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        final boolean collapse = true;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.singletonList(groupId));
    }

    /**
     * The collection variants skip the factory-level check, and the request constructor's
     * checkNull handles the argument. An empty collection here acts like the collapse-all request,
     * because SetGroupsCollapsedStateRequest treats no ids as all groups.
     */
    public static SetGroupsCollapsedStateRequest getCollapseGroupsRequest(final String source, final Collection<GroupIdentifier> groupIds) {
        final boolean collapse = true;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.NON_PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, groupIds);
    }

    public static SetGroupsCollapsedStateRequest getPersistentCollapseGroupsRequest(final String source, final Collection<GroupIdentifier> groupIds) {
        final boolean collapse = true;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, groupIds);
    }

    /**
     * The empty list is what makes performOnAllGroups() return true on the resulting request.
     */
    public static SetGroupsCollapsedStateRequest getCollapseAllGroupsRequest(final String source) {
        final boolean collapse = true;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.NON_PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.<GroupIdentifier>emptyList());
    }

    public static SetGroupsCollapsedStateRequest getPersistentCollapseAllGroupsRequest(final String source) {
        final boolean collapse = true;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.<GroupIdentifier>emptyList());
    }

    /**
     * Only the all-groups collapse and expand requests use AUTO mode; no single-group AUTO variant
     * exists.
     */
    public static SetGroupsCollapsedStateRequest getAutoCollapseAllGroupsRequest(final String source) {
        final boolean collapse = true;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.AUTO;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.<GroupIdentifier>emptyList());
    }

    /**
     * The expand methods mirror the collapse methods with collapse=false and the same mode and id
     * handling.
     */
    public static SetGroupsCollapsedStateRequest getExpandGroupRequest(final String source, final GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        final boolean collapse = false;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.NON_PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.singletonList(groupId));
    }

    public static SetGroupsCollapsedStateRequest getPersistentExpandGroupRequest(final String source, final GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        final boolean collapse = false;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.singletonList(groupId));
    }

    public static SetGroupsCollapsedStateRequest getExpandGroupsRequest(final String source, final Collection<GroupIdentifier> groupIds) {
        final boolean collapse = false;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.NON_PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, groupIds);
    }

    public static SetGroupsCollapsedStateRequest getPersistentExpandGroupsRequest(final String source, final Collection<GroupIdentifier> groupIds) {
        final boolean collapse = false;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, groupIds);
    }

    public static SetGroupsCollapsedStateRequest getExpandAllGroupsRequest(final String source) {
        final boolean collapse = false;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.NON_PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.<GroupIdentifier>emptyList());
    }

    public static SetGroupsCollapsedStateRequest getPersistentExpandAllGroupsRequest(final String source) {
        final boolean collapse = false;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.PERSISTENT;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.<GroupIdentifier>emptyList());
    }

    public static SetGroupsCollapsedStateRequest getAutoExpandAllGroupsRequest(final String source) {
        final boolean collapse = false;
        final GroupCollapseStateMode collapseStateMode = GroupCollapseStateMode.AUTO;
        return new SetGroupsCollapsedStateRequest(source, collapse, collapseStateMode, Collections.<GroupIdentifier>emptyList());
    }

    public static EditGroupsRequest getAddDeviceMemberToGroupRequest(
            final String source, final GroupIdentifier groupId, final DeviceSerial addedGroupMember,
            final GroupController groupController) {

        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(addedGroupMember);
        ValidationUtils.checkNull(groupController);

        // If the id is unknown (null group) or the device is already a member, no edit is needed.
        // The method then returns an empty EditGroupsRequest with the subscriber flag false
        // instead of throwing.
        final Group2 group = groupController.getGroup(groupId);
        if ((group != null) && !group.getMembers().contains(addedGroupMember)) {
            // Only the added-members slot is filled; the nulls leave name, description, collapsed
            // state and removed members unchanged.
            final GroupEditSettings2 groupEditSettings = new GroupEditSettings2(
                    groupId, null, null, null, Collections.singleton(addedGroupMember), null);

            return new EditGroupsRequest(
                    source, null, Collections.singleton(groupEditSettings), null, false, true);
        }
        else {
            return new EditGroupsRequest(source, null, null, null, false, false);
        }
    }

    public static EditGroupsRequest getEditGroupsRequest(
            final String source, final boolean isDeviceRemove,
            final Collection<Group2> addedGroups,
            final Collection<GroupEditSettings2> updatedGroupSettings,
            final Collection<GroupIdentifier> groupIdsToRemove) {

        // This always passes true for updateModelSubscribers, but the EditGroupsRequest
        // constructor still drops it to false when all three inputs turn out empty.
        return new EditGroupsRequest(
                source, addedGroups, updatedGroupSettings, groupIdsToRemove, isDeviceRemove, true);
    }

    /**
     * Returns a new mutable LinkedHashMap in input order, empty for null or empty input. A later
     * group with a repeated id replaces the earlier one.
     */
    public static Map<GroupIdentifier, Group2> createGroupsMap(final Collection<Group2> groups) {
        final Map<GroupIdentifier, Group2> groupsMap = new LinkedHashMap<>();
        if ((groups != null) && !groups.isEmpty()) {
            for (final Group2 group : groups) {
                final GroupIdentifier groupId = group.getId();
                groupsMap.put(groupId, group);
            }
        }
        return groupsMap;
    }

    /**
     * Builds a change set in which each scalar field is null when unchanged and the member sets
     * hold set differences. For example, original {name "A", members s1,s2} and updated {name "A",
     * members s2,s3} give name=null, added={s3}, removed={s1}.
     */
    public static GroupEditSettings2 calculateGroupEditSettings(
            final Group2 originalGroup, final Group2 updatedGroup) {

        ValidationUtils.checkNull(originalGroup);
        ValidationUtils.checkNull(updatedGroup);

        // Comparing versions of different groups would produce a meaningless change set, so
        // mismatched ids are rejected with IllegalArgumentException.
        if (!originalGroup.getId().equals(updatedGroup.getId())) {
            throw new IllegalArgumentException("Group beans do not have the same identifier");
        }
        final GroupIdentifier groupId = originalGroup.getId();

        final String updatedName;
        if (!originalGroup.getName().equals(updatedGroup.getName())) {
            updatedName = updatedGroup.getName();
        }
        else {
            updatedName = null;
        }

        final String updatedDescription;
        if (!originalGroup.getDescription().equals(updatedGroup.getDescription())) {
            updatedDescription = updatedGroup.getDescription();
        }
        else {
            updatedDescription = null;
        }

        final boolean existingBeanIsCollapsed = originalGroup.isCollapsed();
        final boolean updatedBeanIsCollapsed = updatedGroup.isCollapsed();
        // A boxed Boolean is used so that null can mean "no change", which a primitive boolean
        // could not express.
        final Boolean updatedIsCollapsed;
        if (existingBeanIsCollapsed != updatedBeanIsCollapsed) {
            updatedIsCollapsed = updatedBeanIsCollapsed;
        }
        else {
            updatedIsCollapsed = null;
        }

        final Set<DeviceSerial> addedGroupMembers = CollectionUtils.setDifference(
                updatedGroup.getMembers(), originalGroup.getMembers());
        final Set<DeviceSerial> removedGroupMembers = CollectionUtils.setDifference(
                originalGroup.getMembers(), updatedGroup.getMembers());

        return new GroupEditSettings2(groupId, updatedName, updatedDescription,
                updatedIsCollapsed, addedGroupMembers, removedGroupMembers);
    }

    /**
     * Diffs two group snapshots by id. For existing ids {1,2} and updated ids {2,3}: group 3 is
     * added, group 2 becomes an update only if its change set has changes, and group 1 is removed.
     */
    public static EditGroupsRequest getEditGroupsRequestForGroups(
            final String source, final Collection<Group2> existingGroups,
            final Collection<Group2> updatedGroups,
            final boolean isDeviceRemove, final boolean updateModelSubscribers) {

        //Mapping group ids
        final Map<GroupIdentifier, Group2> existingGroupsMap = createGroupsMap(existingGroups);
        final Map<GroupIdentifier, Group2> updatedGroupsMap = createGroupsMap(updatedGroups);

        //New groups
        final Set<Group2> addedGroupBeans = new HashSet<>();
        // Ids that appear only in the updated snapshot are new groups, and their full Group2
        // objects come from the updated map.
        final Set<GroupIdentifier> addedGroupIds = CollectionUtils.setDifference(
                updatedGroupsMap.keySet(), existingGroupsMap.keySet());
        for (final GroupIdentifier addedGroupId : addedGroupIds) {
            final Group2 addedGroupBean = updatedGroupsMap.get(addedGroupId);
            addedGroupBeans.add(addedGroupBean);
        }

        //Updated groups
        final Set<GroupEditSettings2> updatedGroupSettings = new HashSet<>();
        // The shared ids are the only candidates for field-level edits. Each pair is compared with
        // calculateGroupEditSettings, which never sees mismatched ids here because both lookups
        // use the same key.
        final Set<GroupIdentifier> updatedGroupIds = CollectionUtils.setIntersection(
                existingGroupsMap.keySet(), updatedGroupsMap.keySet());
        for (final GroupIdentifier updatedGroupId : updatedGroupIds) {
            final Group2 existingGroup = existingGroupsMap.get(updatedGroupId);
            final Group2 updatedGroup = updatedGroupsMap.get(updatedGroupId);

            final GroupEditSettings2 groupEditSettings = calculateGroupEditSettings(existingGroup, updatedGroup);

            // Filtering here keeps no-op edits out of the set, and the request constructor applies
            // the same hasChanges filter again.
            if (groupEditSettings.hasChanges()) {
                updatedGroupSettings.add(groupEditSettings);
            }
        }

        //Removed Groups
        final Set<GroupIdentifier> removedGroupIds = CollectionUtils.setDifference(
                existingGroupsMap.keySet(), updatedGroupsMap.keySet());

        // The added groups and update settings are collected in HashSets, so their order in the
        // request follows hash iteration rather than snapshot order.
        return new EditGroupsRequest(
                source, addedGroupBeans, updatedGroupSettings, removedGroupIds, isDeviceRemove, updateModelSubscribers);
    }

    public static EditGroupsRequest getRemoveDeviceMembersFromGroupsRequest(
            final String source, final boolean isDeviceRemove,
            final Collection<DeviceSerial> memberDevicesToRemove,
            final GroupController groupController) {

        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(memberDevicesToRemove);
        ValidationUtils.checkNull(groupController);

        // Copying into a set means a device listed twice is looked up and removed only once.
        final Set<DeviceSerial> memberDevicesToRemoveSet = new HashSet<>(memberDevicesToRemove);
        final Map<GroupIdentifier, Set<DeviceSerial>> groupIdsWithRemovedMembersMap = new HashMap<>();

        for (final DeviceSerial memberDeviceToRemove : memberDevicesToRemoveSet) {
            // Devices that belong to no group are skipped. For the rest, getGroupIdWithMember
            // returns a single group id, so each device is removed only from that one group.
            if (groupController.hasGroupWithMember(memberDeviceToRemove)) {
                final GroupIdentifier parentGroupId = groupController.getGroupIdWithMember(memberDeviceToRemove);
                Set<DeviceSerial> removedGroupMembers = groupIdsWithRemovedMembersMap.get(parentGroupId);
                if (removedGroupMembers == null) {
                    removedGroupMembers = new HashSet<>();
                    groupIdsWithRemovedMembersMap.put(parentGroupId, removedGroupMembers);
                }
                removedGroupMembers.add(memberDeviceToRemove);
            }
        }

        // Each affected group gets one settings object listing all of its removed members. If no
        // device belonged to any group, the else branch builds a request with nothing to edit, and
        // its subscriber flag then ends up false.
        if (!groupIdsWithRemovedMembersMap.isEmpty()) {
            //Creating updated group beans
            final List<GroupEditSettings2> updatedGroupSettings = new ArrayList<>();
            for (final Map.Entry<GroupIdentifier, Set<DeviceSerial>> entry : groupIdsWithRemovedMembersMap.entrySet()) {
                final GroupIdentifier groupId = entry.getKey();
                final Set<DeviceSerial> removedGroupMemberIds = entry.getValue();
                final GroupEditSettings2 groupEditSettings = new GroupEditSettings2(
                        groupId, null, null, null, null, removedGroupMemberIds);
                updatedGroupSettings.add(groupEditSettings);
            }
            return getEditGroupsRequest(source, isDeviceRemove, null, updatedGroupSettings, null);
        }
        else {
            //No edit required
            return getEditGroupsRequest(source, isDeviceRemove, null, null, null);
        }
    }

}
