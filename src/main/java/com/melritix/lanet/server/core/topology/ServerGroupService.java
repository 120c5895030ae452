/*
 * Joins replicable group editing with group status access.
 */
package com.melritix.lanet.server.core.topology;

import com.melritix.lanet.commons.core.topology.groups.GroupStatusService;

public interface ServerGroupService extends OobReplicableGroupService, GroupStatusService {
}
