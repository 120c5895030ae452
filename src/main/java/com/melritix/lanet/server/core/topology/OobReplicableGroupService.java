/*
 * Combines editable group access with out-of-band replication of group state and group state
 * updates.
 */
package com.melritix.lanet.server.core.topology;

import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.core.topology.groups.EditableGroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;

public interface OobReplicableGroupService extends EditableGroupService, OobReplicable<GroupState, GroupStateUpdate> {
}
