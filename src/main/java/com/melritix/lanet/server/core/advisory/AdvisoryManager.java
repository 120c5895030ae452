package com.melritix.lanet.server.core.advisory;

import com.melritix.lanet.commons.core.advisory.AdvisoryListener;

/**
 * AdvisoryManager is a simple local message passing system. Clients register advisory listeners, each tied to a
 * session and a user, and receive advisories addressed to them.
 */
public interface AdvisoryManager {

	/**
	 * Adds an advisory listener.
	 *
	 * @param listener the advisory listener
	 * @param sessionId the session id
	 * @param username the username
	 * @throws IllegalArgumentException if listener, sessionId or username are null
	 * @throws IllegalStateException if the advisory manager is closed
	 */
	public void addAdvisoryListener(AdvisoryListener listener, String sessionId, String username);

	/**
	 * Removes an advisory listener. Does nothing if the listener was not added.
	 *
	 * @param listener the advisory listener
	 * @throws IllegalArgumentException if listener is null
	 * @throws IllegalStateException if the advisory manager is closed
	 */
	public void removeAdvisoryListener(AdvisoryListener listener);

	/**
	 * Sends an advisory.
	 *
	 * @param params the advisory parameters
	 * @param recipientSpec the recipient specification
	 * @throws IllegalArgumentException if params or recipientSpec are null
	 * @throws IllegalStateException if the advisory manager is closed
	 */
	public void sendAdvisory(AdvisoryParams params, RecipientSpec recipientSpec);
}
