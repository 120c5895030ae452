package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;
import java.util.Set;

/**
 * Provides access to the groups and their state.
 */
public interface GroupService {

    /**
     * Returns an object representing a snapshot of all the groups and collapsed group settings.
     */
    GroupState getState();

    /**
     * Updates the group model state with the state inside the specified {@code GroupState}
     * instance.
     *
     * @param state The group state
     *
     * @return The result of the group memberships change operation.
     */
    GroupChangeOpChanges setState(GroupState state);

    /**
     * Updates the group model state with the state inside the specified {@code GroupStateUpdate}
     * instance.
     *
     * @param groupState The group state
     *
     * @return The result of the group memberships change operation.
     *
     * @throws InconsistentGroupChangeOperationsException if the requested group changes are
     *                                                    inconsistent with pending group
     *                                                    memberships change operations.
     */
    GroupChangeOpChanges updateState(GroupStateUpdate groupState) throws InconsistentGroupChangeOperationsException;

    /**
     * Adds the specified group service change listener to this service if it is not already
     * registered.
     */
    void addListener(GroupServiceChangeListener listener);

    /**
     * Removes the specified group service change listener from this service if it is already
     * registered.
     */
    void removeListener(GroupServiceChangeListener listener);

    /**
     * Fires the specified group status changed event.
     */
    void fireGroupStatusChangedEvent(GroupStatusChangedEvent event);

    /**
     * Returns whether any group exists.
     */
    boolean hasGroups();

    /**
     * Returns a list of all the group lane identifiers.
     */
    List<GroupIdentifier> getGroupIdList();

    /**
     * Returns a list of all the groups.
     */
    List<Group2> getGroupList();

    /**
     * Returns whether the specified group exists.
     */
    boolean hasGroup(GroupIdentifier groupId);

    /**
     * Returns the {@code Group2} that has the specified group lane identifier or {@code null} if no
     * such group exist.
     */
    Group2 getGroup(GroupIdentifier groupId);

    /**
     * Returns whether a group with the specified name exists.
     */
    boolean hasGroupWithName(String groupName);

    /**
     * Returns the {@code Group2} that has the specified group name or {@code null} if no such
     * group exist. The comparison of the group names is case-sensitive.
     */
    Group2 getGroup(String groupName);

    /**
     * Returns whether the specified group is collapsed.
     * <p>
     * Return {@code false} if the group does not exist. Therefore, it is recommended to check
     * first the existence of the group before invoking this method.
     * </p>
     */
    boolean isCollapsed(GroupIdentifier groupId);

    /**
     * Returns whether the collapsed state of the group is persistent.
     *
     * @param groupId The group lane identifier
     */
    boolean isGroupCollapsedStatePersistent(GroupIdentifier groupId);

    /**
     * Returns the group name for the specified group lane identifier.
     *
     * @param groupId The group lane identifier
     */
    String getGroupName(GroupIdentifier groupId);

    /**
     * Returns the group description for the specified group lane identifier.
     *
     * @param groupId The group lane identifier
     */
    String getGroupDescription(GroupIdentifier groupId);

    /**
     * Returns the set of device serials of all the nms in the specified group.
     */
    Set<DeviceSerial> getGroupDeviceSerials(GroupIdentifier groupId);

    /**
     * Returns whether the specified device belong to a group.
     */
    boolean hasGroupWithMember(DeviceSerial deviceSerial);

    /**
     * Returns whether any collapsed group contains the specified {@code deviceSerial}.
     * <p/>
     * Returns {@code false} if no collapsed group contains the specified {@code deviceSerial}.
     */
    boolean hasCollapsedGroupWithMember(DeviceSerial deviceSerial);

    /**
     * Returns the group lane identifier for the group that contains the specified nms.
     * Returns {@code null} if no group contains the specified nms.
     */
    GroupIdentifier getGroupIdWithMember(DeviceSerial deviceSerial);

    /**
     * Returns the group that contains the specified nms. Returns {@code null} if no
     * group contains the specified nms.
     */
    Group2 getGroupWithMember(DeviceSerial deviceSerial);

    /**
     * Returns {@code true} if there is at least one collapsed group otherwise {@code false} is
     * returned.
     */
    boolean hasCollapsedGroups();

    /**
     * Returns the list of group lane identifiers for all collapsed groups.
     */
    List<GroupIdentifier> getCollapsedGroupIds();

    /**
     * Returns the list of all collapsed groups.
     */
    List<Group2> getCollapsedGroups();

    /**
     * Returns the list of group lane identifies of all the groups with persistent collapsed state.
     */
    List<GroupIdentifier> getPersistentCollapsedStateGroupIds();

    /**
     * Returns {@code true} if there is at least one expanded group otherwise {@code false} is
     * returned.
     */
    boolean hasExpandedGroups();

    /**
     * Returns the list of group lane identifiers for those groups that are expanded.
     */
    List<GroupIdentifier> getExpandedGroupIds();

    /**
     * Returns the list of all expanded groups.
     */
    List<Group2> getExpandedGroups();
}
