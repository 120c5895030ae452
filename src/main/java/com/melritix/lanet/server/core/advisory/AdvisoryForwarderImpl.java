/*
 * Turns each forwarding Type into a RecipientSpec from RecipientSpecs and passes it, with the
 * advisory parameters, to the AdvisoryManager given at construction. All three overloads handle
 * the same five audience cases. Only the String overload handles SELECT_SESSIONS and SELECT_USERS.
 * Only the role overload handles SELECT_ROLES.
 */
package com.melritix.lanet.server.core.advisory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.node.NodeId;

public class AdvisoryForwarderImpl implements AdvisoryForwarder {
	/**
	 * The one manager that every overload delegates to. It is set once, in the constructor.
	 */
	private AdvisoryManager advisoryManager;

	public AdvisoryForwarderImpl(AdvisoryManager advisoryManager) {
		ValidationUtils.checkNull(advisoryManager);

		this.advisoryManager = advisoryManager;
	}

	/**
	 * Covers only the five Types that need no extra arguments. Any SELECT_ Type matches no case
	 * here, and nothing is sent.
	 */
	public void forwardAdvisory(AdvisoryParams params, Type type) {
		switch (type) {
		case ALL_USERS:
			advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());
			break;
		case ALL_SESSIONS:
			advisoryManager.sendAdvisory(params, RecipientSpecs.allSessions());
			break;
		case CURRENT_ROLE:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentRole());
			break;
		case CURRENT_SESSION:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentSession());
			break;
		case CURRENT_USER:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentUser());
			break;
		}
	}

	/**
	 * Returns after sendAdvisory returns, so any exception the manager throws for closed state or
	 * null params reaches the caller.
	 */
	public void forwardAdvisory(AdvisoryParams params, Type type, String... parameters) {
		switch (type) {
		case ALL_USERS:
			advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());
			break;
		case ALL_SESSIONS:
			advisoryManager.sendAdvisory(params, RecipientSpecs.allSessions());
			break;
		case CURRENT_ROLE:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentRole());
			break;
		case CURRENT_SESSION:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentSession());
			break;
		case CURRENT_USER:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentUser());
			break;
		case SELECT_SESSIONS:
			// The same varargs array is the selection for SELECT_SESSIONS and SELECT_USERS. The
			// other cases ignore it, and SELECT_ROLES matches no case in this overload.
			advisoryManager.sendAdvisory(params, RecipientSpecs.sessions(parameters));
			break;
		case SELECT_USERS:
			advisoryManager.sendAdvisory(params, RecipientSpecs.users(parameters));
			break;
		}
	}

	public void forwardAdvisory(AdvisoryParams params, Type type, NodeId nodeId, Role... roles) {
		switch (type) {
		case ALL_USERS:
			advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());
			break;
		case ALL_SESSIONS:
			advisoryManager.sendAdvisory(params, RecipientSpecs.allSessions());
			break;
		case CURRENT_ROLE:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentRole());
			break;
		case CURRENT_SESSION:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentSession());
			break;
		case CURRENT_USER:
			advisoryManager.sendAdvisory(params, RecipientSpecs.currentUser());
			break;
		case SELECT_ROLES:
			// The roles array goes straight to RecipientSpecs. SELECT_SESSIONS and SELECT_USERS
			// match no case in this overload.
			advisoryManager.sendAdvisory(params, RecipientSpecs.roles(roles));
			break;
		}
	}
}
