package com.melritix.lanet.client.core.topology.vertex;

import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

/**
 * CollapsedTopologyGroup compares groups by getId alone; the highlighted state takes no part.
 */
public interface TopologyGroup {

	/**
	 * Get the group identifier associated with this group.
	 *
	 * @return the group identifier.
	 */
	GroupIdentifier getId();

	/**
	 * Get the highlighted state of the group.
	 *
	 * @return the highlighted state.
	 */
	boolean isHighlighted();

}
