package com.melritix.lanet.server.core.advisory;

import com.melritix.lanet.commons.core.user.Role;

import java.util.List;

/**
 * RecipientResolver resolves user/session attributes of recipients used in advisory messages, such as sessions, users,
 * roles, etc.
 */
public interface RecipientResolver {

	/**
	 * @return a list of active sessions
	 */
	public List<String> getActiveSessions();

	/**
	 * @param username the username
	 * @return a list of sessions for a given user
	 */
	public List<String> getActiveSessions(String username);

	/**
	 * @param sessionId the session id
	 * @return the username for a given session
	 */
	public String getUserForSession(String sessionId);

	/**
	 * @return a list of active users
	 */
	public List<String> getActiveUsers();

	/**
	 * @param roles the roles
	 * @return a list of active users for the given roles
	 */
	public List<String> getActiveUsers(Role... roles);

	/**
	 * @return a list of users
	 */
	public List<String> getUsers();

	/**
	 * @param roles the roles
	 * @return a list of users for the given roles
	 */
	public List<String> getUsers(Role... roles);

	/**
	 * @param sessionId the session id
	 * @return true if the session is active
	 */
	public boolean isActiveSession(String sessionId);
}
