/*
 * Declares how advisories are routed: a Type picks the audience, and the overloads add string
 * parameters, or a node id and roles, for the selective audiences.
 */
package com.melritix.lanet.server.core.advisory;

import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.node.NodeId;

public interface AdvisoryForwarder {

	public enum Type {
		ALL_SESSIONS, ALL_USERS, CURRENT_SESSION, CURRENT_USER, CURRENT_ROLE, SELECT_SESSIONS, SELECT_USERS, SELECT_ROLES
	}

	public void forwardAdvisory(AdvisoryParams params, Type type);

	public void forwardAdvisory(AdvisoryParams params, Type type, String... parameters);

	public void forwardAdvisory(AdvisoryParams params, Type type, NodeId nodeId, Role... roles);
}
