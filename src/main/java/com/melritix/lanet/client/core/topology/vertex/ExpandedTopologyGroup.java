package com.melritix.lanet.client.core.topology.vertex;

import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

/**
 * The background drawn behind the members of an expanded group. It never equals the collapsed
 * vertex of the same group, since equality compares classes as well as group ids.
 */
public class ExpandedTopologyGroup extends CollapsedTopologyGroup {

	public ExpandedTopologyGroup(GroupIdentifier groupId) {
		super(groupId);
	}
}
