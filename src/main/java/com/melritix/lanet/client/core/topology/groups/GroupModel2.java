/*
 * Keeps the client's group registry: which groups exist, which device belongs to which group,
 * whether each group is collapsed or expanded and whether that state is persistent, and a status
 * aggregate for each group. Writes go through addOrUpdateGroup(s) and removeGroup(s). These take
 * MODEL_LOCK, edit the guarded maps and sets together, drop the volatile list caches, and report
 * what changed as a GroupModelEditResult. Readers either query the guarded state under the same
 * lock or take lazily rebuilt unmodifiable list snapshots. Device status updates skip the lock and
 * go to GroupStatusHelper objects in a concurrent map, which are seeded from the hierarchy monitor
 * model when members join.
 */
package com.melritix.lanet.client.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusHelper;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Model that contains the groups, their members and their statuses.
 * <p>
 * The model is thread-safe.
 * </p>
 */
@ThreadSafe
public class GroupModel2 {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Object MODEL_LOCK = new Object();

    /**
     * Insertion-ordered, so ID lists and group lists come out in the order groups were first
     * added. Replacing an existing key with put keeps its original position.
     */
    @GuardedBy("MODEL_LOCK")
    private final Map<GroupIdentifier, Group2> groupIdToGroupMap = new LinkedHashMap<>();

    /**
     * Reverse index from device to group. A device maps to at most one group: if two groups list
     * the same device, the one added or updated last wins.
     */
    @GuardedBy("MODEL_LOCK")
    private final Map<DeviceSerial, GroupIdentifier> memberToGroupIdMap = new HashMap<>();

    /**
     * A group ID sits in at most one of this set and expandedGroupIds, because
     * setGroupCollapsedState removes it from one whenever it adds it to the other.
     */
    @GuardedBy("MODEL_LOCK")
    private final Set<GroupIdentifier> collapsedGroupIds = new LinkedHashSet<>();

    @GuardedBy("MODEL_LOCK")
    private final Set<GroupIdentifier> expandedGroupIds = new LinkedHashSet<>();

    /**
     * Independent of the collapsed and expanded sets: it only records whether the group's
     * collapsed state is flagged persistent.
     */
    @GuardedBy("MODEL_LOCK")
    private final Set<GroupIdentifier> persistentCollapsedStateGroupIds = new LinkedHashSet<>();

    /**
     * These are lazily built unmodifiable snapshots, and null means stale. Writers set them to
     * null under MODEL_LOCK and the getters rebuild them. Because the fields are volatile, a
     * reader outside the lock sees either null or a fully built list.
     */
    private volatile List<Group2> groupList;
    private volatile List<Group2> collapsedGroups;
    private volatile List<Group2> expandedGroups;

    /**
     * Not guarded by MODEL_LOCK. It is a concurrent map so that getGroupStatus and setDeviceStatus
     * can reach the helpers without the lock. Entries are still created and removed alongside
     * their group while the lock is held.
     */
    private final Map<GroupIdentifier, GroupStatusHelper> groupStatusMap = new ConcurrentHashMap<>();

    private final ClientServices clientServices;
    private final HierarchyMonitorModel monitorModel;

    /**
     * The hierarchy monitor model is fetched once here; it later seeds the status of each member
     * that joins a group.
     */
    public GroupModel2(ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
        this.monitorModel = clientServices.getHierarchyMonitorModel();
    }

    public ClientServices getClientServices() {
        return clientServices;
    }

    /**
     * Caller must hold MODEL_LOCK. The method accumulates into the caller's sets and maps so that
     * a batch yields one combined result. A new ID is recorded as added. A known ID is recorded as
     * updated only when the new group is not equal to the stored one, and then the old instance
     * goes into originalGroupsMap. An equal group still replaces the stored instance but records
     * nothing.
     */
    private void addOrUpdateGroup(Group2 group, Set<GroupIdentifier> addedGroupIds,
                                  Set<GroupIdentifier> updatedGroupIds, Map<GroupIdentifier, Group2> originalGroupsMap, Map<GroupIdentifier, Group2> updatedGroupsMap) {
        GroupIdentifier groupId = group.getId();
        boolean isCollapsed = group.isCollapsed();
        boolean isPersistent = group.isPersistentCollapsedState();
        // put stores the new instance and returns the previous one, and that return value picks
        // the add branch or the update branch.
        Group2 existingGroup = groupIdToGroupMap.put(groupId, group);
        if (existingGroup == null) {
            // Group not already existing: add all members to the member map
            Set<DeviceSerial> groupMembers = group.getMembers();
            // Each new group gets a fresh helper, filled with one status for each member.
            GroupStatusHelper groupStatusHelper = new GroupStatusHelper(groupId);
            groupStatusMap.put(groupId, groupStatusHelper);
            for (DeviceSerial groupMember : groupMembers) {
                memberToGroupIdMap.put(groupMember, groupId);
                RouterMonitorModel rmm = monitorModel.getRouter(groupMember);
                QosNodeStatus deviceStatus;
                if (rmm != null) {
                    deviceStatus = rmm.getTrueStatus();
                } else {
                    // A member the monitor model has no router for counts as DOWN until
                    // setDeviceStatus reports otherwise.
                    deviceStatus = QosNodeStatus.DOWN;
                }
                groupStatusHelper.addOrUpdateDeviceStatus(groupMember, deviceStatus);
            }
            setGroupCollapsedState(groupId, isCollapsed, isPersistent);
            addedGroupIds.add(groupId);
            updatedGroupsMap.put(groupId, group);
            groupList = null;
        } else {
            if (!Objects.equals(existingGroup, group)) {
                // Group existing and we changed its properties or members
                // Update the members
                Set<DeviceSerial> addedMembers = CollectionUtils.setDifference(group.getMembers(), existingGroup.getMembers());
                GroupStatusHelper groupStatusHelper = groupStatusMap.get(groupId);
                Set<DeviceSerial> removedMembers = CollectionUtils.setDifference(existingGroup.getMembers(), group.getMembers());
                for (DeviceSerial removedMember : removedMembers) {
                    // The two-argument remove drops the entry only while the device still points
                    // at this group, so a device already claimed by another group keeps that
                    // mapping.
                    memberToGroupIdMap.remove(removedMember, groupId);
                    groupStatusHelper.removeDevice(removedMember);
                }
                for (DeviceSerial addedMember : addedMembers) {
                    memberToGroupIdMap.put(addedMember, groupId);
                    RouterMonitorModel rmm = monitorModel.getRouter(addedMember);
                    QosNodeStatus deviceStatus;
                    if (rmm != null) {
                        deviceStatus = rmm.getTrueStatus();
                    } else {
                        deviceStatus = QosNodeStatus.DOWN;
                    }
                    groupStatusHelper.addOrUpdateDeviceStatus(addedMember, deviceStatus);
                }
                // The collapsed and expanded caches hold Group2 instances, and the stored instance
                // has just been replaced. They are therefore dropped below even when the collapsed
                // state itself did not move.
                setGroupCollapsedState(groupId, isCollapsed, isPersistent);
                collapsedGroups = null;
                expandedGroups = null;

                // Maps the original group and the updated group to the group ID
                updatedGroupIds.add(groupId);
                originalGroupsMap.put(groupId, existingGroup);
                updatedGroupsMap.put(groupId, group);

                groupList = null;
            }
        }
    }

    /**
     * The lock is held only around the edit. The result is built after release from local
     * collections that no other thread can see. removedGroupIds stays null, and the result turns
     * it into an empty set.
     */
    public GroupModelEditResult addOrUpdateGroup(Group2 group) {
        ValidationUtils.checkNull(group);
        Set<GroupIdentifier> addedGroupIds = new LinkedHashSet<>();
        Set<GroupIdentifier> removedGroupIds = null; // not used
        Set<GroupIdentifier> updatedGroupIds = new LinkedHashSet<>();
        Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
        Map<GroupIdentifier, Group2> updatedGroupsMap = new LinkedHashMap<>();
        synchronized (MODEL_LOCK) {
            addOrUpdateGroup(group, addedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
        }
        return new GroupModelEditResult(addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
    }


    /**
     * The whole batch is applied under one lock hold, so a reader under the lock sees none or all
     * of it. A null element throws IllegalArgumentException, but groups before it in iteration
     * order have already been applied and stay in the model. An empty collection returns the
     * shared empty result without locking.
     */
    public GroupModelEditResult addOrUpdateGroups(Collection<Group2> groups) {
        ValidationUtils.checkNull(groups);
        if (!groups.isEmpty()) {
            Set<GroupIdentifier> addedGroupIds = new LinkedHashSet<>();
            Set<GroupIdentifier> removedGroupIds = null; // not used
            Set<GroupIdentifier> updatedGroupIds = new LinkedHashSet<>();
            Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
            Map<GroupIdentifier, Group2> updatedGroupsMap = new LinkedHashMap<>();
            synchronized (MODEL_LOCK) {
                for (Group2 group : groups) {
                    if (group != null) {
                        addOrUpdateGroup(group, addedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
                    } else {
                        throw new IllegalArgumentException("The collection of groups contains at least one null value.");
                    }
                }
            }
            return new GroupModelEditResult(addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
        } else {
            return GroupModelEditResult.EMPTY_INSTANCE;
        }
    }

    /**
     * Caller must hold MODEL_LOCK. Caches are dropped only when the ID actually moves, since
     * Set.add returns false if the ID is already in the target set. Example: collapsing a group
     * that is already collapsed leaves both sets and all caches as they were.
     */
    private void setGroupCollapsedState(GroupIdentifier groupId, boolean isCollapsed, boolean isPersistent) {
        if (isCollapsed) {
            if (collapsedGroupIds.add(groupId)) {
                expandedGroupIds.remove(groupId);
                collapsedGroups = null;
                expandedGroups = null;
                groupList = null;
            }
        } else {
            if (expandedGroupIds.add(groupId)) {
                collapsedGroupIds.remove(groupId);
                collapsedGroups = null;
                expandedGroups = null;
                groupList = null;
            }
        }
        // The persistent flag is set or cleared on every call, whether or not the collapsed state
        // moved.
        if (isPersistent) {
            persistentCollapsedStateGroupIds.add(groupId);
        } else {
            persistentCollapsedStateGroupIds.remove(groupId);
        }
    }

    /**
     * Same lock requirement as setGroupCollapsedState; applies one state and one persistent flag
     * to every ID in the set.
     */
    private void setGroupsCollapsedState(Set<GroupIdentifier> groupIds, boolean isCollapsed, boolean isPersistent) {
        for (GroupIdentifier groupId : groupIds) {
            setGroupCollapsedState(groupId, isCollapsed, isPersistent);
        }
    }

    /**
     * An unknown ID reads as not collapsed.
     */
    public boolean isCollapsed(GroupIdentifier groupId) {
        synchronized (MODEL_LOCK) {
            return collapsedGroupIds.contains(groupId);
        }
    }

    /**
     * Caller must hold MODEL_LOCK. An unknown ID changes nothing and adds nothing to the result
     * collections. Otherwise every index is cleaned: member mappings, the collapsed or expanded
     * set picked by the removed group's own isCollapsed flag, its status helper and its persistent
     * flag.
     */
    private void removeGroup(GroupIdentifier groupId, Set<GroupIdentifier> removedGroupIds, Map<GroupIdentifier, Group2> originalGroupsMap) {
        Group2 existingGroup = groupIdToGroupMap.remove(groupId);
        if (existingGroup != null) {
            Set<DeviceSerial> groupMembers = existingGroup.getMembers();
            for (DeviceSerial groupMember : groupMembers) {
                // As in the update path, a device now mapped to another group keeps that mapping.
                memberToGroupIdMap.remove(groupMember, groupId);
            }
            if (existingGroup.isCollapsed()) {
                collapsedGroupIds.remove(groupId);
                // The cached list is unmodifiable: drop it so it is rebuilt
                collapsedGroups = null;
            } else {
                expandedGroupIds.remove(groupId);
                // The cached expanded list is dropped so it is rebuilt.
                expandedGroups = null;
            }
            groupStatusMap.remove(groupId);
            persistentCollapsedStateGroupIds.remove(groupId);
            removedGroupIds.add(groupId);
            originalGroupsMap.put(groupId, existingGroup);
            groupList = null;
        }
    }

    /**
     * Removing an unknown ID still returns a result, with every collection empty.
     */
    public GroupModelEditResult removeGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        Set<GroupIdentifier> addedGroupIds = null; // not used
        Set<GroupIdentifier> removedGroupIds = new LinkedHashSet<>();
        Set<GroupIdentifier> updatedGroupIds = null; // not used
        Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
        Map<GroupIdentifier, Group2> updatedGroupsMap = null; // not used
        synchronized (MODEL_LOCK) {
            removeGroup(groupId, removedGroupIds, originalGroupsMap);
        }
        return new GroupModelEditResult(addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
    }

    /**
     * All removals share one lock hold. Unknown IDs are skipped silently, and an empty collection
     * returns the shared empty result without locking.
     */
    public GroupModelEditResult removeGroups(Collection<GroupIdentifier> groupIds) {
        ValidationUtils.checkNull(groupIds);
        if (!groupIds.isEmpty()) {
            Set<GroupIdentifier> addedGroupIds = null; // not used
            Set<GroupIdentifier> removedGroupIds = new LinkedHashSet<>();
            Set<GroupIdentifier> updatedGroupIds = null; // not used
            Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
            Map<GroupIdentifier, Group2> updatedGroupsMap = null; // not used
            synchronized (MODEL_LOCK) {
                for (GroupIdentifier groupId : groupIds) {
                    removeGroup(groupId, removedGroupIds, originalGroupsMap);
                }
            }
            return new GroupModelEditResult(addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
        } else {
            return GroupModelEditResult.EMPTY_INSTANCE;
        }
    }

    /**
     * True exactly when the device is currently a member of some group.
     */
    public boolean hasGroup(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        synchronized (MODEL_LOCK) {
            return memberToGroupIdMap.containsKey(deviceSerial);
        }
    }

    public boolean hasGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        synchronized (MODEL_LOCK) {
            return groupIdToGroupMap.containsKey(groupId);
        }
    }

    public Group2 getGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        synchronized (MODEL_LOCK) {
            return groupIdToGroupMap.get(groupId);
        }
    }


    /**
     * Scans the cached snapshot rather than holding the lock. It returns the first group, in
     * insertion order, whose name equals the argument, or null. Names are not indexed, so among
     * duplicate names the earliest-added group is found.
     */
    public Group2 getGroup(String groupName) {
        ValidationUtils.checkEmptyString(groupName);
        List<Group2> groups = getGroupList();
        for (Group2 group : groups) {
            String name = group.getName();
            if (groupName.equals(name)) {
                return group;
            }
        }
        return null;
    }

    public GroupIdentifier getGroupId(DeviceSerial member) {
        ValidationUtils.checkNull(member);
        synchronized (MODEL_LOCK) {
            return memberToGroupIdMap.get(member);
        }
    }


    /**
     * Both lookups run under one lock hold, so the ID and the group come from the same model
     * state. A device in no group gives null.
     */
    public Group2 getGroup(DeviceSerial member) {
        ValidationUtils.checkNull(member);
        synchronized (MODEL_LOCK) {
            GroupIdentifier groupId = memberToGroupIdMap.get(member);
            if (groupId != null) {
                return groupIdToGroupMap.get(groupId);
            } else {
                return null;
            }
        }
    }

    public boolean hasGroups() {
        synchronized (MODEL_LOCK) {
            return !groupIdToGroupMap.isEmpty();
        }
    }

    /**
     * A fresh copy in insertion order, wrapped unmodifiable; later edits do not show in it.
     */
    public List<GroupIdentifier> getGroupIdList() {
        synchronized (MODEL_LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(groupIdToGroupMap.keySet()));
        }
    }

    /**
     * The fast path reads the volatile field once without locking. On a miss, the list is rebuilt
     * under MODEL_LOCK from the map's values in insertion order and stored. Callers share the same
     * unmodifiable list until the next write drops it.
     */
    public List<Group2> getGroupList() {
        List<Group2> result = groupList;
        if (result == null) {
            synchronized (MODEL_LOCK) {
                result = groupList = Collections.unmodifiableList(new ArrayList<>(groupIdToGroupMap.values()));
            }
        }
        return result;
    }

    /**
     * Returns the stored group's member set as it is, or an empty set for an unknown ID.
     */
    public Set<DeviceSerial> getGroupMembers(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        Group2 group = getGroup(groupId);
        if (group != null) {
            return group.getMembers();
        }
        return Collections.emptySet();
    }

    public boolean hasCollapsedGroups() {
        synchronized (MODEL_LOCK) {
            return !collapsedGroupIds.isEmpty();
        }
    }

    /**
     * A fresh mutable copy, in the order groups entered the collapsed set.
     */
    public List<GroupIdentifier> getCollapsedGroupIds() {
        synchronized (MODEL_LOCK) {
            return new ArrayList<>(collapsedGroupIds);
        }
    }

    /**
     * Follows the same lazy pattern as getGroupList. It calls getCollapsedGroupIds and getGroup
     * while already holding MODEL_LOCK, which the reentrant monitor allows. Groups appear in the
     * order they were collapsed, not the order they were added. With no collapsed groups, the
     * shared empty list is cached.
     */
    public List<Group2> getCollapsedGroups() {
        List<Group2> result = collapsedGroups;
        if (result == null) {
            synchronized (MODEL_LOCK) {
                List<GroupIdentifier> collapsedGroupIds = getCollapsedGroupIds();
                if (!collapsedGroupIds.isEmpty()) {
                    List<Group2> collapsedGroups = new ArrayList<>();
                    for (GroupIdentifier collapsedGroupId : collapsedGroupIds) {
                        Group2 collapsedGroup = getGroup(collapsedGroupId);
                        collapsedGroups.add(collapsedGroup);
                    }
                    this.collapsedGroups = Collections.unmodifiableList(collapsedGroups);
                } else {
                    this.collapsedGroups = Collections.emptyList();
                }
                result = this.collapsedGroups;
            }
        }
        return result;
    }

    public boolean hasExpandedGroups() {
        synchronized (MODEL_LOCK) {
            return !expandedGroupIds.isEmpty();
        }
    }

    /**
     * A fresh mutable copy, in the order groups entered the expanded set.
     */
    public List<GroupIdentifier> getExpandedGroupIds() {
        synchronized (MODEL_LOCK) {
            return new ArrayList<>(expandedGroupIds);
        }
    }

    /**
     * Mirror of getCollapsedGroups over the expanded set, with the same reentrant locking and
     * ordering.
     */
    public List<Group2> getExpandedGroups() {
        List<Group2> result = expandedGroups;
        if (result == null) {
            synchronized (MODEL_LOCK) {
                List<GroupIdentifier> expandedGroupIds = getExpandedGroupIds();
                if (!expandedGroupIds.isEmpty()) {
                    List<Group2> expandedGroups = new ArrayList<>();
                    for (GroupIdentifier expandedGroupId : expandedGroupIds) {
                        Group2 expandedGroup = getGroup(expandedGroupId);
                        expandedGroups.add(expandedGroup);
                    }
                    // Stored unmodifiable; writers drop it rather than edit it.
                    this.expandedGroups = Collections.unmodifiableList(expandedGroups);
                } else {
                    this.expandedGroups = Collections.emptyList();
                }
                result = this.expandedGroups;
            }
        }
        return result;
    }

    public boolean isGroupCollapsedStatePersistent(GroupIdentifier groupId) {
        synchronized (MODEL_LOCK) {
            return persistentCollapsedStateGroupIds.contains(groupId);
        }
    }

    /**
     * One lock hold covers both lookups, so membership and collapsed state are read from the same
     * model state.
     */
    public boolean hasCollapsedGroupWithMember(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        synchronized (MODEL_LOCK) {
            GroupIdentifier groupId = memberToGroupIdMap.get(deviceSerial);
            if ((groupId != null) && collapsedGroupIds.contains(groupId)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Takes no lock and reads the concurrent status map directly. Null means the group is unknown,
     * and callers must handle that.
     */
    public QosNodeStatus getGroupStatus(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        GroupStatusHelper groupStatusHelper = groupStatusMap.get(groupId);
        if (groupStatusHelper != null) {
            return groupStatusHelper.getGroupStatus();
        } else {
            return null;
        }
    }

    /**
     * Returns null under the same condition as getGroupStatus: a group with no status helper.
     */
    public Color getGroupStatusColor(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        QosNodeStatus status = getGroupStatus(groupId);
        if (status != null) {
            return GroupStatusHelper.getStatusColor(status);
        }
        return null;
    }

    /**
     * Update the status of a device.
     * <p>
     * If the device belongs to a group and if the group status has changed,
     * returns the group ID.
     * </p>
     *
     * @param deviceSerial the serial number of the device
     * @param status       the device status
     * @return the ID of the modified group, null otherwise
     */
    public GroupIdentifier setDeviceStatus(DeviceSerial deviceSerial, QosNodeStatus status) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(status);

        // The member lookup holds MODEL_LOCK only briefly, and the helper work below runs without
        // it.
        GroupIdentifier groupId = getGroupId(deviceSerial);
        if (groupId != null) {
            GroupStatusHelper groupStatusHelper = groupStatusMap.get(groupId);
            if (groupStatusHelper != null) {
                // The aggregate is read before the update so that a change can be detected
                // afterwards. A device in no group, a rejected update, or an update that leaves
                // the aggregate as it was all return null.
                QosNodeStatus previousStatus = groupStatusHelper.getGroupStatus();
                boolean updated = groupStatusHelper.addOrUpdateDeviceStatus(deviceSerial, status);
                if (updated) {
                    QosNodeStatus newStatus = groupStatusHelper.getGroupStatus();
                    if (previousStatus != newStatus) {
                        return groupId;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Update the status of a collection of devices.
     * <p>
     * If some groups cannot be updated (their status has not been changed) they
     * will be skipped.
     * </p>
     * <p>
     * Returns a set of the IDs of the groups that have been updated.
     * </p>
     *
     * @param deviceStatusMap the device statuses
     * @return the IDs of the groups that have been updated
     */
    public Set<GroupIdentifier> setDeviceStatuses(Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
        // Each entry goes through setDeviceStatus in the map's iteration order. Example: devices A
        // and B both belong to group G, and each update changes G's aggregate; G appears once in
        // the result because the set drops the duplicate. A null status fails the check in
        // setDeviceStatus after earlier entries have already been applied.
        ValidationUtils.checkNull(deviceStatusMap);
        Set<GroupIdentifier> updatedGroups = new LinkedHashSet<>();
        for (Map.Entry<DeviceSerial, QosNodeStatus> entry : deviceStatusMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            QosNodeStatus deviceStatus = entry.getValue();
            GroupIdentifier updatedGroupId = setDeviceStatus(deviceSerial, deviceStatus);
            if (updatedGroupId != null) {
                updatedGroups.add(updatedGroupId);
            }
        }
        return updatedGroups;
    }

    /**
     * Snapshot of one edit. Each non-empty input is copied into an unmodifiable insertion-ordered
     * collection, and a null or empty input becomes a shared empty collection. As a result no
     * getter returns null, and later changes to the caller's collections do not reach the result.
     */
    @Immutable
    public static class GroupModelEditResult {

        /**
         * All five collections are empty. Batch calls given an empty collection return this
         * instance and allocate nothing.
         */
        private static final GroupModelEditResult EMPTY_INSTANCE = new GroupModelEditResult(null, null, null, null, null);

        private final Set<GroupIdentifier> addedGroupIds;

        private final Set<GroupIdentifier> removedGroupIds;

        private final Set<GroupIdentifier> updatedGroupIds;

        private final Map<GroupIdentifier, Group2> originalGroupsMap;

        private final Map<GroupIdentifier, Group2> updatedGroupsMap;

        public GroupModelEditResult(Set<GroupIdentifier> addedGroupIds, Set<GroupIdentifier> removedGroupIds, Set<GroupIdentifier> updatedGroupIds,
                                    Map<GroupIdentifier, Group2> originalGroupsMap, Map<GroupIdentifier, Group2> updatedGroupsMap) {

            // Example: removeGroup passes null for the added IDs, so getAddedGroupIds returns an
            // empty set rather than null.
            if ((addedGroupIds != null) && !addedGroupIds.isEmpty()) {
                this.addedGroupIds = Collections.unmodifiableSet(new LinkedHashSet<>(addedGroupIds));
            } else {
                this.addedGroupIds = Collections.emptySet();
            }
            if ((removedGroupIds != null) && !removedGroupIds.isEmpty()) {
                this.removedGroupIds = Collections.unmodifiableSet(new LinkedHashSet<>(removedGroupIds));
            } else {
                this.removedGroupIds = Collections.emptySet();
            }
            if ((updatedGroupIds != null) && !updatedGroupIds.isEmpty()) {
                this.updatedGroupIds = Collections.unmodifiableSet(new LinkedHashSet<>(updatedGroupIds));
            } else {
                this.updatedGroupIds = Collections.emptySet();
            }
            if ((originalGroupsMap != null) && !originalGroupsMap.isEmpty()) {
                this.originalGroupsMap = Collections.unmodifiableMap(new LinkedHashMap<>(originalGroupsMap));
            } else {
                this.originalGroupsMap = Collections.emptyMap();
            }
            if ((updatedGroupsMap != null) && !updatedGroupsMap.isEmpty()) {
                this.updatedGroupsMap = Collections.unmodifiableMap(new LinkedHashMap<>(updatedGroupsMap));
            } else {
                this.updatedGroupsMap = Collections.emptyMap();
            }
        }

        public Set<GroupIdentifier> getAddedGroupIds() {
            return addedGroupIds;
        }

        public Set<GroupIdentifier> getRemovedGroupIds() {
            return removedGroupIds;
        }

        public Set<GroupIdentifier> getUpdatedGroupIds() {
            return updatedGroupIds;
        }

        public Map<GroupIdentifier, Group2> getOriginalGroupsMap() {
            return originalGroupsMap;
        }

        public Map<GroupIdentifier, Group2> getUpdatedGroupsMap() {
            return updatedGroupsMap;
        }
    }

}
