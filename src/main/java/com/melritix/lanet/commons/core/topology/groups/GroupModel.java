package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;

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
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;
import static java.util.Collections.unmodifiableSet;

/**
 * The {@code GroupModel} manages the state of groups.
 */
@ThreadSafe
public class GroupModel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * List order is the precedence, with CRITICAL first and DOWN last. Reordering the entries
     * changes that ranking.
     */
    public static final List<QosNodeStatus> GROUP_STATUS_PRECEDENCE = unmodifiableList(asList(
            QosNodeStatus.CRITICAL, QosNodeStatus.CONGESTED, QosNodeStatus.NORMAL, QosNodeStatus.INACTIVE, QosNodeStatus.LOADING, QosNodeStatus.DOWN));

    /**
     * One lock guards all the maps and sets below, so that writes update them together and reads
     * see them consistently.
     */
    private final ReadWriteLock modelLock = new ReentrantReadWriteLock();

    /**
     * Insertion order is kept, so group lists and id lists follow the order in which groups were
     * first added. Replacing a group with put keeps its position.
     */
    @GuardedBy("modelLock")
    private final Map<GroupIdentifier, Group2> groupIdToGroupMap = new LinkedHashMap<>();

    @GuardedBy("modelLock")
    private final Map<DeviceSerial, GroupIdentifier> memberToGroupIdMap = new HashMap<>();

    /**
     * A group id is in at most one of collapsedGroupIds and expandedGroupIds.
     * setGroupCollapsedState keeps the two sets disjoint.
     */
    @GuardedBy("modelLock")
    private final Set<GroupIdentifier> collapsedGroupIds = new LinkedHashSet<>();

    @GuardedBy("modelLock")
    private final Set<GroupIdentifier> expandedGroupIds = new LinkedHashSet<>();

    @GuardedBy("modelLock")
    private final Set<GroupIdentifier> persistentCollapsedStateGroupIds = new LinkedHashSet<>();

    /**
     * Names are unique across groups. The plain String keys make lookups case-sensitive.
     */
    @GuardedBy("modelLock")
    private final Map<String, GroupIdentifier> groupNameToIdMap = new HashMap<>();

    /**
     * These cached lists are built lazily on read and reset to null by any write that could change
     * them. They are volatile so that a reset made under the write lock is seen by getters that
     * check them before locking.
     */
    private volatile List<Group2> groupList;
    private volatile List<Group2> collapsedGroups;
    private volatile List<Group2> expandedGroups;

    /**
     * It starts empty and stays non-null, because the setter ignores null.
     */
    private volatile String lastUserRequestingChange = "";

    public GroupState getState() {
        return new GroupState(getGroupList());

    }

    public void setState(GroupState state) {
        checkNull(state);

        // setState takes the write lock and then calls addOrUpdateGroups, which takes the same
        // write lock again. This works because ReentrantReadWriteLock lets the thread that holds
        // the write lock reacquire it. Readers never see a half-cleared model.
        modelLock.writeLock().lock();
        try {
            groupIdToGroupMap.clear();
            memberToGroupIdMap.clear();
            collapsedGroupIds.clear();
            expandedGroupIds.clear();
            persistentCollapsedStateGroupIds.clear();
            groupNameToIdMap.clear();
            groupList = null;
            collapsedGroups = null;
            expandedGroups = null;
            addOrUpdateGroups(state.getGroups());
        } finally {
            modelLock.writeLock().unlock();
        }
    }

    /**
     * The caller must hold the write lock. Outcomes are recorded in the passed collections. A
     * group equal to the stored one is neither added nor updated and leaves the model untouched.
     */
    private void addOrUpdateGroup(Group2 group, Set<GroupIdentifier> addedGroupIds, Set<GroupIdentifier> updatedGroupIds, Map<GroupIdentifier, Group2> originalGroupsMap, Map<GroupIdentifier, Group2> updatedGroupsMap) {
        GroupIdentifier groupId = group.getId();
        boolean isCollapsed = group.isCollapsed();
        boolean isPersistent = group.isPersistentCollapsedState();

        // get returns the id that currently owns this name. A different id means two groups
        // would share one name.
        GroupIdentifier existingGroupId = groupNameToIdMap.get(group.getName());

        if ((existingGroupId != null) && !existingGroupId.equals(groupId)) {
            // Ouch, the group name is already taken by another group.
            throw new IllegalArgumentException("Group name \"" + group.getName() + "\" duplicates an existing group name.");
        }

        // Set the group properties
        Group2 existingGroup = groupIdToGroupMap.put(groupId, group);
        groupNameToIdMap.put(group.getName(), groupId);

        // A new group takes all of its members, even those mapped to another group before. The
        // last group written for a device wins.
        if (existingGroup == null) {
            Set<DeviceSerial> groupMembers = group.getMembers();
            for (DeviceSerial nms : groupMembers) {
                memberToGroupIdMap.put(nms, groupId);
            }
            setGroupCollapsedState(groupId, isCollapsed, isPersistent);
            addedGroupIds.add(groupId);
            updatedGroupsMap.put(groupId, group);
            groupList = null;
        } else {
            // Equality is checked with Objects.equals. An unchanged group keeps its name, member
            // and collapsed-state mappings as they are.
            if (!Objects.equals(existingGroup, group)) {
                // Remove the previous group name mapping if the new group name is different
                if (!existingGroup.getName().equals(group.getName())) {
                    groupNameToIdMap.remove(existingGroup.getName());
                }

                // For example, old members {A, B} and new members {B, C} give added {C} and
                // removed {A}.
                Set<DeviceSerial> addedMembers = CollectionUtils.setDifference(group.getMembers(), existingGroup.getMembers());
                Set<DeviceSerial> removedMembers = CollectionUtils.setDifference(existingGroup.getMembers(), group.getMembers());

                for (DeviceSerial removedMember : removedMembers) {
                    GroupIdentifier deviceGroupId = memberToGroupIdMap.get(removedMember);
                    // Only remove mapping to this group if the nms is previously part of this
                    // group.
                    // It is possible that the nms has been moved to a different group and so
                    // should not be removed.
                    if (Objects.equals(groupId, deviceGroupId)) {
                        memberToGroupIdMap.remove(removedMember);
                    }
                }
                for (DeviceSerial addedMember : addedMembers) {
                    memberToGroupIdMap.put(addedMember, groupId);
                }

                // The cached collapsed or expanded list holds the old group instance, so it is
                // dropped even when the collapsed state stays the same. setGroupCollapsedState
                // only clears caches when the state flips.
                if (collapsedGroupIds.contains(groupId)) {
                    collapsedGroups = null;
                } else if (expandedGroupIds.contains(groupId)) {
                    expandedGroups = null;
                }

                setGroupCollapsedState(groupId, isCollapsed, isPersistent);

                updatedGroupIds.add(groupId);
                // This keeps the instance that was replaced, so listeners can compare old and new
                // groups.
                originalGroupsMap.put(groupId, existingGroup);
                updatedGroupsMap.put(groupId, group);
                groupList = null;
            }
        }
    }

    /**
     * Nothing is removed here, so the removed set is null. The result constructor turns null into
     * an empty set.
     */
    public GroupModelEditResult addOrUpdateGroup(Group2 group) {
        checkNull(group);

        final Set<GroupIdentifier> addedGroupIds = new LinkedHashSet<>();
        final Set<GroupIdentifier> removedGroupIds = null;
        final Set<GroupIdentifier> updatedGroupIds = new LinkedHashSet<>();
        final Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
        final Map<GroupIdentifier, Group2> updatedGroupsMap = new LinkedHashMap<>();

        modelLock.writeLock().lock();
        try {
            addOrUpdateGroup(group, addedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
        } finally {
            modelLock.writeLock().unlock();
        }

        return new GroupModelEditResult(addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
    }

    public GroupModelEditResult addOrUpdateGroups(Collection<Group2> groups) {
        checkNull(groups);

        // An empty collection returns the shared empty result without taking the lock.
        if (!groups.isEmpty()) {
            final Set<GroupIdentifier> addedGroupIds = new LinkedHashSet<>();
            final Set<GroupIdentifier> removedGroupIds = null;
            final Set<GroupIdentifier> updatedGroupIds = new LinkedHashSet<>();
            final Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
            final Map<GroupIdentifier, Group2> updatedGroupsMap = new LinkedHashMap<>();

            modelLock.writeLock().lock();
            try {
                // Groups are applied in collection order. If a null group or a duplicate name
                // throws, the groups before it stay applied and no edit result is returned.
                for (Group2 group : groups) {
                    // Just a sanity check, this should never happen.
                    if (group == null) {
                        throw new IllegalArgumentException("The collection of groups contains at least one null value.");
                    }
                    addOrUpdateGroup(group, addedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
                }
            } finally {
                modelLock.writeLock().unlock();
            }

            return new GroupModelEditResult(addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
        } else {
            return GroupModelEditResult.emptyInstance();
        }
    }

    /**
     * Set.add returns false when the id is already in the target set. Caches are then kept, and
     * are cleared only when a group actually moves between collapsed and expanded.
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
        // The persistent flag is independent of collapsed or expanded. It is set or cleared on
        // every add or update.
        if (isPersistent) {
            persistentCollapsedStateGroupIds.add(groupId);
        } else {
            persistentCollapsedStateGroupIds.remove(groupId);
        }
    }

    public boolean isCollapsed(GroupIdentifier groupId) {
        modelLock.readLock().lock();
        try {
            return collapsedGroupIds.contains(groupId);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * The caller must hold the write lock. An unknown id is ignored and adds nothing to the
     * result.
     */
    private void removeGroup(GroupIdentifier groupId, Set<GroupIdentifier> removedGroupIds, Map<GroupIdentifier, Group2> originalGroupsMap) {
        Group2 existingGroup = groupIdToGroupMap.remove(groupId);
        if (existingGroup != null) {
            groupNameToIdMap.remove(existingGroup.getName());
            Set<DeviceSerial> groupMembers = existingGroup.getMembers();
            for (DeviceSerial nms : groupMembers) {
                memberToGroupIdMap.remove(nms, groupId);
            }
            if (existingGroup.isCollapsed()) {
                collapsedGroupIds.remove(groupId);
                collapsedGroups = null;
            } else {
                expandedGroupIds.remove(groupId);
                expandedGroups = null;
            }
            persistentCollapsedStateGroupIds.remove(groupId);
            removedGroupIds.add(groupId);
            originalGroupsMap.put(groupId, existingGroup);

            groupList = null;
        }
    }

    /**
     * An unknown id gives a result with all sets and maps empty rather than an error.
     */
    public GroupModelEditResult removeGroup(GroupIdentifier groupId) {
        checkNull(groupId);

        final Set<GroupIdentifier> addedGroupIds = null;
        final Set<GroupIdentifier> removedGroupIds = new LinkedHashSet<>();
        final Set<GroupIdentifier> updatedGroupIds = null;
        final Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
        final Map<GroupIdentifier, Group2> updatedGroupsMap = null;

        modelLock.writeLock().lock();
        try {
            removeGroup(groupId, removedGroupIds, originalGroupsMap);
        } finally {
            modelLock.writeLock().unlock();
        }

        return new GroupModelEditResult(addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
    }

    public GroupModelEditResult removeGroups(Collection<GroupIdentifier> groupIds) {
        checkNull(groupIds);

        // An empty collection returns the shared empty result without taking the lock.
        if (!groupIds.isEmpty()) {
            final Set<GroupIdentifier> addedGroupIds = null;
            final Set<GroupIdentifier> removedGroupIds = new LinkedHashSet<>();
            final Set<GroupIdentifier> updatedGroupIds = null;
            final Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
            final Map<GroupIdentifier, Group2> updatedGroupsMap = null;

            modelLock.writeLock().lock();
            try {
                for (GroupIdentifier groupId : groupIds) {
                    removeGroup(groupId, removedGroupIds, originalGroupsMap);
                }
            } finally {
                modelLock.writeLock().unlock();
            }

            return new GroupModelEditResult(addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap);
        } else {
            return GroupModelEditResult.EMPTY_INSTANCE;
        }
    }

    /**
     * Returns whether the specified node belongs to a group.
     *
     * @param deviceSerial
     */
    public boolean hasGroup(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);

        modelLock.readLock().lock();
        try {
            return memberToGroupIdMap.containsKey(deviceSerial);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Returns whether a group with the specified group lane identifier exists.
     *
     * @param groupId The group lane identifier
     */
    public boolean hasGroup(GroupIdentifier groupId) {
        checkNull(groupId);

        modelLock.readLock().lock();
        try {
            return groupIdToGroupMap.containsKey(groupId);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Returns the {@code Group2} with the specified identifier.
     *
     * @param groupId The group lane identifier
     */
    public Group2 getGroup(GroupIdentifier groupId) {
        checkNull(groupId);

        modelLock.readLock().lock();
        try {
            return groupIdToGroupMap.get(groupId);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Returns whether a group with the specified group name exists.
     *
     * @param name The group name
     */
    public boolean hasGroupWithName(String name) {
        return getGroup(name) != null;
    }

    /**
     * Returns the {@code Group2} with the specified group name. The name comparison is
     * case-sensitive.
     *
     * @param groupName The group name
     */
    public Group2 getGroup(String groupName) {
        // There is no null check here. HashMap accepts a null key lookup, so a null name returns
        // null and hasGroupWithName(null) is false.
        modelLock.readLock().lock();
        try {
            GroupIdentifier groupId = groupNameToIdMap.get(groupName);
            if (groupId == null) {
                return null;
            } else {
                return groupIdToGroupMap.get(groupId);
            }
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Returns the group lane identifier for the group that contains the specified member. Returns
     * {@code null} if no group contains the specified member.
     *
     * @param member The nms whose group lane identifier is desired
     */
    public GroupIdentifier getGroupId(DeviceSerial member) {
        // There is no null check here. A null member finds no mapping and returns null.
        modelLock.readLock().lock();
        try {
            return memberToGroupIdMap.get(member);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Returns the {@code Group2} that contains the specified member. Returns {@code null}
     * if no group contains the specified member.
     *
     * @param member The nms whose group we want
     */
    public Group2 getGroup(DeviceSerial member) {
        checkNull(member);

        modelLock.readLock().lock();
        try {
            GroupIdentifier groupId = memberToGroupIdMap.get(member);
            if (groupId == null) {
                return null;
            } else {
                return groupIdToGroupMap.get(groupId);
            }
        } finally {
            modelLock.readLock().unlock();
        }
    }

    public boolean hasGroups() {
        modelLock.readLock().lock();
        try {
            return !groupIdToGroupMap.isEmpty();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    public Map<GroupIdentifier, Group2> getGroupsMap() {
        modelLock.readLock().lock();
        try {
            // The copy is taken under the read lock. Later edits do not change the returned map.
            return unmodifiableMap(new LinkedHashMap<>(groupIdToGroupMap));
        } finally {
            modelLock.readLock().unlock();
        }
    }

    public List<GroupIdentifier> getGroupIdList() {
        modelLock.readLock().lock();
        try {
            return unmodifiableList(new ArrayList<>(groupIdToGroupMap.keySet()));
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * The list is reused until a write sets groupList to null. Readers that find it null copy the
     * map values under the read lock.
     */
    public List<Group2> getGroupList() {
        if (groupList == null) {
            modelLock.readLock().lock();
            try {
                groupList = unmodifiableList(new ArrayList<>(groupIdToGroupMap.values()));
            } finally {
                modelLock.readLock().unlock();
            }
        }
        return groupList;
    }

    public Set<DeviceSerial> getGroupMembers(GroupIdentifier groupId) {
        checkNull(groupId);

        Group2 group = getGroup(groupId);
        if (group != null) {
            return group.getMembers();
        } else {
            return emptySet();
        }
    }

    public boolean hasCollapsedGroups() {
        modelLock.readLock().lock();
        try {
            return !collapsedGroupIds.isEmpty();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    public List<GroupIdentifier> getCollapsedGroupIds() {
        modelLock.readLock().lock();
        try {
            // Each call returns a new list, and callers may modify it.
            return new ArrayList<>(collapsedGroupIds);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Ids are copied under the read lock first. Each group is then looked up with its own lock
     * acquisition.
     */
    public List<Group2> getCollapsedGroups() {
        if (collapsedGroups == null) {
            List<GroupIdentifier> collapsedGroupIds = getCollapsedGroupIds();
            if (!collapsedGroupIds.isEmpty()) {
                List<Group2> collapsedGroups = new ArrayList<>();
                for (GroupIdentifier collapsedGroupId : collapsedGroupIds) {
                    Group2 collapsedGroup = getGroup(collapsedGroupId);
                    collapsedGroups.add(collapsedGroup);
                }
                this.collapsedGroups = unmodifiableList(collapsedGroups);

            } else {
                // This assigns the field, because the local list exists only inside the if block.
                collapsedGroups = Collections.emptyList();
            }
        }
        return collapsedGroups;
    }

    public List<GroupIdentifier> getPersistentCollapsedStateGroupIds() {
        modelLock.readLock().lock();
        try {
            return new ArrayList<>(persistentCollapsedStateGroupIds);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    public boolean hasExpandedGroups() {
        modelLock.readLock().lock();
        try {
            return !expandedGroupIds.isEmpty();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    public List<GroupIdentifier> getExpandedGroupIds() {
        modelLock.readLock().lock();
        try {
            return new ArrayList<>(expandedGroupIds);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Ids are copied under the read lock first. Each group is then looked up with its own lock
     * acquisition.
     */
    public List<Group2> getExpandedGroups() {
        if (expandedGroups == null) {
            List<GroupIdentifier> expandedGroupLaneIds = getExpandedGroupIds();
            if (!expandedGroupLaneIds.isEmpty()) {
                List<Group2> expandedGroups = new ArrayList<>();
                for (GroupIdentifier expandedGroupId : expandedGroupLaneIds) {
                    Group2 expandedGroup = getGroup(expandedGroupId);
                    expandedGroups.add(expandedGroup);
                }
                this.expandedGroups = unmodifiableList(expandedGroups);

            } else {
                // This assigns the field, because the local list exists only inside the if block.
                expandedGroups = Collections.emptyList();
            }
        }
        return expandedGroups;
    }

    public boolean isGroupCollapsedStatePersistent(GroupIdentifier groupId) {
        modelLock.readLock().lock();
        try {
            return persistentCollapsedStateGroupIds.contains(groupId);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Both lookups happen under one read lock, so membership and collapsed state are read at the
     * same moment.
     */
    public boolean hasCollapsedGroupWithMember(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);

        modelLock.readLock().lock();
        try {
            GroupIdentifier groupId = memberToGroupIdMap.get(deviceSerial);
            if (groupId == null) {
                return false;
            }
            return collapsedGroupIds.contains(groupId);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Returns the username of the user who last requested a change to the group settings.
     *
     * @return The name of the user who requested the change. Returns an empty string if no users.
     */
    public String getLastUserRequestingChange() {
        return lastUserRequestingChange;
    }

    /**
     * Sets the name of the user who last requested a change to the group settings.
     */
    public void setLastUserRequestingChange(String username) {
        // A null name is ignored, so the field keeps its previous value and is never null.
        if (username != null) {
            this.lastUserRequestingChange = username;
        }
    }

    /**
     * Represents the result of a group model edit operation.
     *
     * @see GroupModel#addOrUpdateGroup(Group2)
     * @see GroupModel#addOrUpdateGroups(Collection)
     * @see GroupModel#removeGroup(GroupIdentifier)
     * @see GroupModel#removeGroups(Collection)
     */
    @Immutable
    public static class GroupModelEditResult {

        /**
         * One instance is shared, because every field of it is an immutable empty collection.
         */
        private static final GroupModelEditResult EMPTY_INSTANCE = new GroupModelEditResult(null, null, null, null, null);

        private final Set<GroupIdentifier> addedGroupIds;
        private final Set<GroupIdentifier> removedGroupIds;
        private final Set<GroupIdentifier> updatedGroupIds;
        private final Map<GroupIdentifier, Group2> originalGroupsMap;
        private final Map<GroupIdentifier, Group2> updatedGroupsMap;

        /**
         * Null or empty arguments become shared empty collections. The others are copied into
         * insertion-ordered collections, so later changes to the arguments do not show through.
         */
        public GroupModelEditResult(Set<GroupIdentifier> addedGroupIds, Set<GroupIdentifier> removedGroupIds, Set<GroupIdentifier> updatedGroupIds, Map<GroupIdentifier, Group2> originalGroupsMap, Map<GroupIdentifier, Group2> updatedGroupsMap) {
            if (addedGroupIds == null || addedGroupIds.isEmpty()) {
                this.addedGroupIds = emptySet();
            } else {
                this.addedGroupIds = unmodifiableSet(new LinkedHashSet<>(addedGroupIds));
            }

            if (removedGroupIds == null || removedGroupIds.isEmpty()) {
                this.removedGroupIds = emptySet();
            } else {
                this.removedGroupIds = unmodifiableSet(new LinkedHashSet<>(removedGroupIds));
            }

            if (updatedGroupIds == null || updatedGroupIds.isEmpty()) {
                this.updatedGroupIds = emptySet();
            } else {
                this.updatedGroupIds = unmodifiableSet(new LinkedHashSet<>(updatedGroupIds));
            }

            if (originalGroupsMap == null || originalGroupsMap.isEmpty()) {
                this.originalGroupsMap = emptyMap();
            } else {
                this.originalGroupsMap = unmodifiableMap(new LinkedHashMap<>(originalGroupsMap));
            }

            if (updatedGroupsMap == null || updatedGroupsMap.isEmpty()) {
                this.updatedGroupsMap = emptyMap();
            } else {
                this.updatedGroupsMap = unmodifiableMap(new LinkedHashMap<>(updatedGroupsMap));
            }
        }

        public static GroupModelEditResult emptyInstance() {
            return EMPTY_INSTANCE;
        }

        /**
         * Returns the set of group lane identifiers that were added by the edit operation. An empty
         * set is returned if no group was added by the edit operation.
         */
        public Set<GroupIdentifier> getAddedGroupIds() {
            return addedGroupIds;
        }

        /**
         * Returns the set of group lane identifiers that were removed by the edit operation. An
         * empty set is returned if no group was removed by the edit operation.
         */
        public Set<GroupIdentifier> getRemovedGroupIds() {
            return removedGroupIds;
        }

        /**
         * Returns the set of group lane identifiers that were updated by the edit operation. An
         * empty set is returned if no group was updated by the edit operation.
         */
        public Set<GroupIdentifier> getUpdatedGroupIds() {
            return updatedGroupIds;
        }

        /**
         * Returns a map containing the previous versions of the groups that were removed or updated
         * by the edit operation along with those groups' corresponding group identifiers. If no
         * group was removed or updated then this method returns an empty map.
         */
        public Map<GroupIdentifier, Group2> getOriginalGroupsMap() {
            return originalGroupsMap;
        }

        /**
         * Returns a map containing all the new or updated groups that were part of the edit
         * operation along with those groups' corresponding group identifiers. If no group was
         * added or updated then this method returns an empty map.
         */
        public Map<GroupIdentifier, Group2> getUpdatedGroupsMap() {
            return updatedGroupsMap;
        }
    }
}
