package com.melritix.lanet.server.core.reporting.saved;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.rest.ReportGroupConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Maintains a mapping of users and ids to a ReportGroupConfig.
 *
 * This allows a user to have multiple report groups, each identified by unique id.
 *
 * The ReportGroupsConfigManager is meant for basic storage and retrieval functions.
 *
 * This class is thread safe, a single lock is used so there can only be one operation at a time.
 * Multiple threads can maintain a reference to a ReportGroupConfig and modify it freely, only adding or removing a report group from the map
 * is considered thread safe.
 */
@ThreadSafe
public class ReportGroupsConfigManager<T extends ReportGroupConfig> {
    /**
     * Outer key is the username and inner key is the group id. Both levels are guarded by lock. A
     * user's inner map is created on the first put and is never removed, even after that user's
     * last group is removed.
     */
    private final Map<String, Map<String, T>> groups = new HashMap<String, Map<String, T>>();
    private final Object lock = new Object();

    /**
     * Add the report group to the manager, this will replace an existing report group if one with an identical id already exists.
     *
     * @param username the owner of the report group
     * @param group the report group to add
     */
    public void put(String username, T group) {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(group);

        synchronized (lock) {
            if (!this.groups.containsKey(username)) {
                this.groups.put(username, new HashMap<String, T>());
            }
            // The key is the id at the time of the put. If a caller later changes the id on the
            // shared object, this entry stays under the old id.
            this.groups.get(username).put(group.getId(), group);
        }
    }

    /**
     * Get all the report groups owned by a user.
     *
     * @param username the owner of the report groups
     * @return the report groups owned by username
     */
    public Set<T> getGroups(String username) {
        ValidationUtils.checkNull(username);
        Set<T> groupsForUser;
        synchronized (lock) {
            // This is a new set filled under the lock, so callers can iterate it without locking.
            // The elements are still the live shared objects.
            groupsForUser = new HashSet<T>();
            if (this.groups.containsKey(username)) {
                groupsForUser.addAll(this.groups.get(username).values());
            }
        }
        return groupsForUser;
    }

    /**
     * Get all report groups owned by any user.
     *
     * @return all report groups
     */
    public Set<T> getAllGroups() {
        Set<T> groupsForUser;
        synchronized (lock) {
            groupsForUser = new HashSet<T>();
            // HashSet uses T's equals, so equal groups owned by different users appear only once.
            for (Map<String, T> group : this.groups.values()) {
                groupsForUser.addAll(group.values());
            }
        }
        return groupsForUser;
    }

    /**
     * Get the ids of all report groups owned by any user.
     *
     * @return the ids
     */
    public Set<String> getAllGroupIds() {
        Set<String> groupsForUser;
        synchronized (lock) {
            groupsForUser = new HashSet<String>();
            for (Map<String, T> group : this.groups.values()) {
                // The same id owned by two users appears only once here.
                groupsForUser.addAll(group.keySet());
            }
        }
        return groupsForUser;
    }

    /**
     * Removes the report group owned by a user.
     *
     * @param username the owner of the report group
     * @param groupId the id of the report group to remove
     * @return the ReportGroupConfig that was removed, or null if one does not exist for the user
     */
    public T removeGroup(String username, String groupId) {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(groupId);

        synchronized (lock) {
            // containsId takes the same lock again. Java monitors are reentrant, so this nested
            // call does not deadlock.
            if (!containsId(username, groupId) ) {
                return null;
            }
            return this.groups.get(username).remove(groupId);
        }
    }

    /**
     * Returns true is the manager contains a report group owned by a user with the specified id.
     *
     * @param username the owner of the report group
     * @param groupId the id of the report group
     * @return true if contained, false otherwise
     */
    public boolean containsId(String username, String groupId) {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(groupId);

        synchronized (lock) {
            if (this.groups.containsKey(username)) {
                return this.groups.get(username).containsKey(groupId);
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true is the manager contains a report group owned by any user with the specified id.
     *
     * @param groupId the id of the report group
     * @return true if contained, false otherwise
     */
    public boolean containsId(String groupId) {
        ValidationUtils.checkNull(groupId);
        boolean anyMatch;
        synchronized (lock) {
            // This scans every user's map, so its cost grows with the number of users.
            anyMatch = this.groups.values().stream().anyMatch(entry -> entry.containsKey(groupId));
        }
        return anyMatch;
    }

    /**
     * Returns true if the manager contains a report group name, a user and a report group id uniquely identify a report group,
     * but a user cannot have two report groups with the same name.
     *
     * @param username the name of the owner
     * @param groupName the group name to search for
     * @return true if the user owns a report group with that name, false otherwise
     */
    public boolean containsGroupName(String username, String groupName) {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(groupName);

        synchronized (lock) {
            if (this.groups.containsKey(username)) {
                Map<String, T> map = this.groups.get(username);
                if (map != null) {
                    // The match is exact and case-sensitive.
                    return map.values().stream().anyMatch(group -> group.getName().equals(groupName));
                }
            }
            return false;
        }
    }

    /**
     * Get the report group identified by a user and a group id.
     *
     * @param username the owner of the report group
     * @param groupId the id of the report group
     * @return the report group, or null if the user owns none with that id
     */
    public T getGroup(String username, String groupId) {
        synchronized (lock) {
            // There is no null check here. The checks inside containsId reject null arguments
            // before the lookup.
            if (containsId(username, groupId)) {
                return this.groups.get(username).get(groupId);
            } else {
                return null;
            }
        }
    }

    /**
     * Get the saved report group identified by a group id, regardless of its owner.
     *
     * @param groupId the id of the report group
     * @return the saved report group, or null if none has that id
     */
    public T getSavedGroup(String groupId) {
        ValidationUtils.checkNull(groupId);
        synchronized (lock) {
            // getAllGroups re-enters the lock and returns a HashSet. If two users own the same id,
            // which one is returned is unspecified.
            Optional<T> foundGroup = getAllGroups().stream().filter(group -> group.getId().equals(groupId)).findFirst();
            return foundGroup.orElse(null);
        }
    }
}
