package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.awt.Color;

/**
 * Read-only access to the QosNodeStatus of groups, keyed by GroupIdentifier. Nothing here changes
 * a group's devices or status.
 */
public interface GroupStatusService {
    /**
     * Gets the QOS status of a group
     *
     * @param groupId The group ID for the status lookup
     * @return The status of the group
     */
    QosNodeStatus getGroupStatus(GroupIdentifier groupId);

    /**
     * Gets an immutable map of all current group status's
     *
     * @return an immutable map of all current group status's
     */
    ImmutableMap<GroupIdentifier, QosNodeStatus> getGroupStatusMap();

    /**
     * Gets the associated color for a group's QosNodeStatus value
     *
     * @param groupId The group ID for the status lookup
     * @return The status color
     */
    Color getGroupStatusColor(GroupIdentifier groupId);

}
