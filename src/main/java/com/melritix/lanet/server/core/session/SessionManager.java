package com.melritix.lanet.server.core.session;

import com.melritix.lanet.commons.core.security.login.LoginException;
import com.melritix.lanet.commons.core.security.login.LoginParameters;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.util.List;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;

/**
 * Session lifecycle and timeout settings. Timeouts are in milliseconds, and a per-user interval
 * overrides the global one for that user.
 */
public interface SessionManager {

	public void init();
	
	/**
	 * SessionSettingsManagerImpl registers here and keeps its copy of the timeout settings current
	 * only through the events it receives.
	 */
	public void addSessionListener(SessionListener listener);
	public void removeSessionListener(SessionListener listener);
	
	public SessionInfo getSessionInfo(SessionId sessionId);

	public List<SessionInfo> getSessionInfos();
	
	/**
	 * Failures are reported as LoginException.
	 */
	public void login(SessionId sessionId, LoginParameters loginParameters, String sessionSecret) throws LoginException;
	public void loginWeb(Subject subject, AuthenticationToken authenticationToken, String sessionSecret, String remoteAddress) throws LoginException;

	public void logout(SessionId sessionId);

	/**
	 * Returns the global session timeout interval in milliseconds. This value is
	 * used as the timeout interval for all sessions that are not overridden by
	 * a user session timeout interval.
	 * 
	 * @return the global session timeout interval in milliseconds
	 */
	public long getGlobalSessionTimeoutInterval();

	public void setGlobalSessionTimeoutInterval(long globalSessionTimeoutInterval);
	
	/**
	 * Returns the specified user's session timeout interval.
	 * 
	 * @param username the name of the user whose session timeout interval
	 *        is being retrieved
	 * 
	 * @return the user session timeout interval in milliseconds, or null if no
	 *         user session timeout interval is set
	 */
	public Long getUserSessionTimeoutInterval(String username);
	
	/**
	 * A null interval means no override, which is what getUserSessionTimeoutInterval returns when
	 * none is set.
	 */
	public void setUserSessionTimeoutInterval(String username, Long userSessionTimeoutInterval);
	
	/**
	 * Returns a map from {@link String}s that are usernames to {@link Long} objects
	 * that are that user's session timeout intervals in milliseconds.
	 * 
	 * @return a map from usernames to {@link Long} objects that are that user's
	 *         session timeout intervals in milliseconds
	 */
	public Map<String, Long> getUserSessionTimeoutIntervalMap();
	
	public void refreshAccessToken(SessionId sessionId, String accessToken, String refreshToken);
	
	public boolean validateSession(Subject subject);

}
