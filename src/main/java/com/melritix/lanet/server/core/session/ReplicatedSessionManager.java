/*
 * Keeps a local replica of a ReplicableSessionManager's sessions and timeout settings, and
 * forwards every login, logout, token and setting call to that manager. The base class feeds in a
 * full SessionManagerState through processState and later SessionEvent updates through
 * processUpdate. Both apply their changes under stateLock, and processUpdate then notifies
 * SessionListeners. The getters read only the replica, so a value set through this class shows up
 * here only after the matching state or event has been applied.
 */
package com.melritix.lanet.server.core.session;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.core.security.login.LoginException;
import com.melritix.lanet.commons.core.security.login.LoginParameters;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;

public class ReplicatedSessionManager extends AbstractOobReplicate<SessionManagerState, SessionEvent> implements SessionManager {

    private final ReplicableSessionManager sessionManager;

    /**
     * Guards sessionInfoMap, globalSessionTimeoutInterval and userSessionTimeoutIntervalMap; every
     * read and write of them below happens inside this lock.
     */
    private final Object stateLock = new Object();

    @GuardedBy("stateLock")
    private final Map<SessionId, SessionInfo> sessionInfoMap = new HashMap<>();

    private long globalSessionTimeoutInterval;

    private final Map<String, Long> userSessionTimeoutIntervalMap = new HashMap<>();

    /**
     * Receives each applied SessionEvent; calls on its dispatching proxy reach every registered
     * SessionListener.
     */
    private final EventDispatcher<SessionListener> eventDispatcher = EventDispatcher.makeDispatcher(SessionListener.class);

    public ReplicatedSessionManager(ReplicableSessionManager sessionManager) {
        super(sessionManager);
        this.sessionManager = sessionManager;
        startAndWait();
    }

    @Override
    public void init() {

    }

    @Override
    protected void processState(SessionManagerState state) {
        synchronized (stateLock) {
            for (SessionInfo sessionInfo : state.getSessionInfos()) {
                sessionInfoMap.put(sessionInfo.getSessionId(), sessionInfo);
            }

            this.globalSessionTimeoutInterval = state.getGlobalSessionTimeoutInterval();
            this.userSessionTimeoutIntervalMap.putAll(state.getUserSessionTimeoutIntervalMap());
        }
    }

    @Override
    protected void processUpdate(SessionEvent event) {
        synchronized (stateLock) {
            // Any type without a case here throws before listeners are notified.
            switch (event.getType()) {
                case SESSION_STARTED: {
                    sessionInfoMap.put(event.getSessionInfo().getSessionId(), event.getSessionInfo());
                    break;
                }

                case SESSION_STOPPED: {
                    sessionInfoMap.remove(event.getSessionInfo().getSessionId());
                    break;
                }

                case SESSION_INFO_CHANGED: {
                    sessionInfoMap.put(event.getSessionInfo().getSessionId(), event.getSessionInfo());
                    break;
                }

                case GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED: {
                    this.globalSessionTimeoutInterval = event.getGlobalSessionTimeoutInterval();
                    break;
                }

                case USER_SESSION_TIMEOUT_INTERVAL_CHANGED: {
                    // A null per-user timeout removes that user's override, so
                    // getUserSessionTimeoutInterval then returns null for that user.
                    var userTimeout = event.getUserSessionTimeoutInterval();
                    if(userTimeout == null) {
                        this.userSessionTimeoutIntervalMap.remove(event.getUsername());
                    } else {
                        this.userSessionTimeoutIntervalMap.put(event.getUsername(), userTimeout);
                    }
                    break;
                }
                // This event changes no replicated field, but it still reaches the listeners
                // below.
                case LAST_ACCESS_TIME_UPDATED: {
                    break;
                }
                default: {
                    throw new RuntimeException("unhandled event type: " + event.getType());
                }
            }
        }
        // Listeners are notified after stateLock is released, and only once the event has been
        // applied, so they see the updated values through the getters.
        eventDispatcher.getDispatchingProxy().sessionEvent(event);
    }

    @Override
    public void addSessionListener(SessionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        eventDispatcher.addListener(listener);
    }


    @Override
    public void removeSessionListener(SessionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        eventDispatcher.removeListener(listener);
    }

    @Override
    public SessionInfo getSessionInfo(SessionId sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }
        synchronized (stateLock) {
            return sessionInfoMap.get(sessionId);
        }
    }

    @Override
    public List<SessionInfo> getSessionInfos() {
        synchronized (stateLock) {
            // Returns a copy, so later updates do not change the caller's list.
            return new ArrayList<>(sessionInfoMap.values());
        }
    }

    @Override
    public void login(SessionId sessionId, LoginParameters loginParameters, String connectionId) throws LoginException {
        this.sessionManager.login(sessionId, loginParameters, connectionId);
    }

    @Override
    public void logout(SessionId sessionId) {
        this.sessionManager.logout(sessionId);
    }

    @Override
    public long getGlobalSessionTimeoutInterval() {
        synchronized (stateLock) {
            return this.globalSessionTimeoutInterval;
        }
    }

    @Override
    public void setGlobalSessionTimeoutInterval(long interval) {
        this.sessionManager.setGlobalSessionTimeoutInterval(interval);
    }

    @Override
    public Long getUserSessionTimeoutInterval(String username) {
        synchronized (stateLock) {
            return this.userSessionTimeoutIntervalMap.get(username);
        }
    }

    @Override
    public void setUserSessionTimeoutInterval(String username, Long interval) {
        this.sessionManager.setUserSessionTimeoutInterval(username, interval);
    }

    @Override
    public Map<String, Long> getUserSessionTimeoutIntervalMap() {
        synchronized (stateLock) {
            // Returns a copy taken under the lock, so the caller gets a consistent snapshot that
            // later events will not change.
            return new HashMap<>(this.userSessionTimeoutIntervalMap);
        }
    }

    /**
     * Login a web user.
     *
     * @param subject             the web session subject
     * @param authenticationToken the authentication token used to check the user credentials
     * @param accessToken         the web connection's access token.
     * @param connectionId        the web connection's id.
     * @throws LoginException the login failed.
     */
    @Override
    public void loginWeb(Subject subject, AuthenticationToken authenticationToken, String accessToken, String connectionId) throws LoginException {
        this.sessionManager.loginWeb(subject, authenticationToken, accessToken, connectionId);
    }

    /**
     * Refresh a newly refreshed access token on a session.
     * @param oldAccessToken access token in the session that was refreshed
     * @param newAccessToken new access token replacing the one in the session
     */
    @Override
    public void refreshAccessToken(SessionId sessionId, String oldAccessToken, String newAccessToken) {
        this.sessionManager.refreshAccessToken(sessionId, oldAccessToken, newAccessToken);
    }

    /**
     * Validates the web session of the given subject.
     * @param subject the web session subject
     * @return whether the session is valid.
     */
    @Override
    public boolean validateSession(Subject subject) {
        return sessionManager.validateSession(subject);
    }
}
