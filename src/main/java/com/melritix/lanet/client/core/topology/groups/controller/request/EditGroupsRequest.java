/*
 * Carries one batch of group edits, namely new groups, per-group changes and group ids to remove,
 * under the EDIT_GROUPS command, along with a per-instance sequence number. The constructor turns
 * null or empty inputs into empty collections and stores the rest in read-only maps and sets that
 * keep insertion order and are keyed by group id. It drops update settings that report no changes.
 * It also forces the subscriber-update flag to false when nothing is left to add, update or
 * remove. The getters return this prepared state unchanged.
 */
package com.melritix.lanet.client.core.topology.groups.controller.request;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.client.core.topology.groups.controller.command.GroupCommands;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupEditSettings2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class EditGroupsRequest extends GroupRequest {

    /**
     * Shared by all instances; incrementAndGet gives every new request a distinct, increasing
     * number starting at 1, even when requests are built on several threads at once.
     */
    private static final AtomicInteger lastInstanceNum = new AtomicInteger();

    private final int instanceNum;
    private final Map<GroupIdentifier, Group2> addedGroupsMap;
    private final Map<GroupIdentifier, GroupEditSettings2> updatedGroupsMap;
    private final Set<GroupIdentifier> groupIdsToRemove;
    private final boolean deviceRemove;
    private final boolean updateModelSubscribers;

    public EditGroupsRequest(final String source,
            final Collection<Group2> addedGroups,
            final Collection<GroupEditSettings2> updatedGroups,
            final Collection<GroupIdentifier> groupIdsToRemove,
            final boolean isDeviceRemove, final boolean updateModelSubscribers) {

        super(source, GroupCommands.EDIT_GROUPS);
        this.instanceNum = lastInstanceNum.incrementAndGet();

        if ((addedGroups == null) || addedGroups.isEmpty()) {
            this.addedGroupsMap = Collections.emptyMap();
        }
        else {
            //LinkedHashMap to preserve order
            final Map<GroupIdentifier, Group2> addedGroupsMap = new LinkedHashMap<>(addedGroups.size());
            // If two added groups share an id, the later one replaces the earlier value, but the
            // key keeps its first position, since LinkedHashMap does not reorder on a repeated
            // put.
            for (final Group2 addedGroup : addedGroups) {
                final GroupIdentifier groupId = addedGroup.getId();
                addedGroupsMap.put(groupId, addedGroup);
            }
            this.addedGroupsMap = Collections.unmodifiableMap(addedGroupsMap);
        }

        if ((updatedGroups == null) || updatedGroups.isEmpty()) {
            this.updatedGroupsMap = Collections.emptyMap();
        }
        else {
            //LinkedHashMap to preserve order
            final Map<GroupIdentifier, GroupEditSettings2> updatedGroupsMap = new LinkedHashMap<>(updatedGroups.size());
            for (final GroupEditSettings2 updatedGroupSettings : updatedGroups) {
                // Settings without changes are left out here, so a batch made only of no-op
                // updates produces an empty update map.
                if (updatedGroupSettings.hasChanges()) {
                    final GroupIdentifier groupId = updatedGroupSettings.getId();
                    updatedGroupsMap.put(groupId, updatedGroupSettings);
                }
            }
            this.updatedGroupsMap = CollectionUtils.toImmutableMap(updatedGroupsMap);
        }

        if ((groupIdsToRemove == null) || groupIdsToRemove.isEmpty()) {
            this.groupIdsToRemove = Collections.emptySet();
        }
        else {
            // Copying into a LinkedHashSet removes duplicate ids and keeps their first-seen order;
            // later changes to the caller's collection do not reach this set.
            this.groupIdsToRemove = Collections.unmodifiableSet(new LinkedHashSet<GroupIdentifier>(groupIdsToRemove));
        }

        this.deviceRemove = isDeviceRemove;
        if (this.addedGroupsMap.isEmpty()
            && this.updatedGroupsMap.isEmpty()
            && this.groupIdsToRemove.isEmpty()) {
            this.updateModelSubscribers = false;
        }
        else {
            this.updateModelSubscribers = updateModelSubscribers;
        }
    }

    public int getInstanceNum() {
        return this.instanceNum;
    }

    public Map<GroupIdentifier, Group2> getAddedGroupsMap() {
        return this.addedGroupsMap;
    }

    public Map<GroupIdentifier, GroupEditSettings2> getUpdatedGroupsMap() {
        return this.updatedGroupsMap;
    }

    public Set<GroupIdentifier> getGroupIdsToRemove() {
        return this.groupIdsToRemove;
    }

    public boolean isDeviceRemove() {
        return this.deviceRemove;
    }

    public boolean shouldUpdateModelSubscribers() {
        return this.updateModelSubscribers;
    }

    @Override
    public String toString() {
        // The instance number and the source are not part of this text.
        return this.getClass().getSimpleName() +
                "[addedGroupsMap=" + this.getAddedGroupsMap() +
                ", updatedGroupsMap=" + this.getUpdatedGroupsMap() +
                ", groupIdsToRemove=" + this.getGroupIdsToRemove() +
                ", deviceRemove=" + this.isDeviceRemove() +
                ", updateModelSubscribers=" + this.shouldUpdateModelSubscribers() + "]";
    }

}
