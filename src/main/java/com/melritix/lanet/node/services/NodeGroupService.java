/*
 * Joins GroupService, GroupStatusService and ReplicableListener over GroupState and
 * GroupStateUpdate into one type. One implementation can then take replicated group events and
 * answer group and status queries.
 */
package com.melritix.lanet.node.services;

import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusService;

public interface NodeGroupService extends GroupService, GroupStatusService, ReplicableListener<GroupState, GroupStateUpdate> {
}
