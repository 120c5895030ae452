package com.melritix.lanet.commons.core.session;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;

import java.util.Arrays;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/**
 * Methods to get information about current user session.
 */
public final class CurrentSession {

    private CurrentSession() {
        // static-only class
    }


    /**
     * Return current session subject.
     */
    public static Subject getSubject() {
        return SecurityUtils.getSubject();
    }

    /**
     * Ensure there is an active session for this subject.
     */
    public static void ensureSession() {
        // Shiro's no-argument getSession() creates a session when none exists; the result is
        // discarded because the call is made only for that side effect.
        final Subject subject = SecurityUtils.getSubject();
        subject.getSession();
    }


    /**
     * Return current session information.
     *
     * @return Current session information (never null)
     * @throws NoSuchObjectException if there is no current session information
     */
    public static SessionInfo getSessionInfo()
            throws NoSuchObjectException {
        final SessionInfo sessionInfo = getSessionInfoOrNull();
        if (sessionInfo == null) {
            throw new NoSuchObjectException("no current session info");
        }
        return sessionInfo;
    }
    /**
     * Return current session information, or null if there is no current session.
     *
     * @return Current session information (or null if none available)
     */
    public static SessionInfo getSessionInfoOrNull() {
        final SessionId sessionId = getSessionIdOrNull();
        final String username = getUsernameOrNull();
        final Role role = getRoleOrNull();
        // All three parts must be present; a session without a principal or a role yields null,
        // never a partial SessionInfo.
        if (sessionId == null || username == null || role == null) {
            return null;
        }
        // The session already exists here because a session id was found, so getSession() does not
        // start a new one. Type, connection id and logout fields are left null.
        return new SessionInfo(
                sessionId,
                username,
                role,
                SecurityUtils.getSubject().getSession().getLastAccessTime().getTime(),
                null,
                null,
                null,
                null);
    }


    /**
     * Return current session id.
     *
     * @return Current session id (never null)
     * @throws NoSuchObjectException if there is no current session id
     */
    public static SessionId getSessionId()
            throws NoSuchObjectException {
        final SessionId sessionId = getSessionIdOrNull();
        if (sessionId == null) {
            throw new NoSuchObjectException("no current session id");
        }
        return sessionId;
    }
    /**
     * Return current session id, or null if there is no current session.
     *
     * @return Current session id (or null if none available)
     */
    public static SessionId getSessionIdOrNull() {
        // getSession(false) never creates a session, so asking for the id has no side effect. The
        // cast assumes the session id is a String.
        final Session session = SecurityUtils.getSubject().getSession(false);
        return session != null ? new SessionId((String)session.getId()) : null;
    }


    /**
     * Return current username.
     *
     * @return Current username (never null)
     * @throws NoSuchObjectException if there is no current username
     */
    public static String getUsername() {
        final String username = getUsernameOrNull();
        if (username == null) {
            throw new NoSuchObjectException("no current user name");
        }
        return username;
    }
    /**
     * Return current username, or null if there is no current userName.
     *
     * @return Current username (or null if none available)
     */
    public static String getUsernameOrNull() {
        return SessionUtils.getUsernameOrNull(SecurityUtils.getSubject());
    }


    /**
     * Return current role.
     *
     * @return Current role (never null)
     * @throws NoSuchObjectException if there is no current role
     */
    public static Role getRole()
            throws NoSuchObjectException {
        final Role role = getRoleOrNull();
        if (role == null) {
            throw new NoSuchObjectException("no current role");
        }
        return role;
    }

    /**
     * Return current role, or null if there is no current role.
     *
     * @return Current role (or null if none available)
     */
    public static Role getRoleOrNull() {
        return SessionUtils.getRoleOrNull(SecurityUtils.getSubject());
    }

    /**
     * An empty argument list returns true whenever a role exists, because containsAll of an empty
     * list is true; with no role the answer is false.
     */
    public boolean hasCapabilities(final Capability... requiredCapabilities) {
        return hasCapabilities(Arrays.asList(requiredCapabilities));
    }

    public boolean hasCapabilities(final List<Capability> requiredCapabilities) {
        final Role role = getRoleOrNull();
        return role != null && role.getCapabilities().containsAll(requiredCapabilities);
    }

    public void requireCapabilities(final Capability... requiredCapabilities)
            throws AuthorizationException {
        requireCapabilities(Arrays.asList(requiredCapabilities));
    }

    public void requireCapabilities(final List<Capability> requiredCapabilities)
            throws AuthorizationException {
        // A missing role and missing capabilities are reported with different messages so the two
        // causes can be told apart.
        final Role role = getRoleOrNull();
        if (role == null) {
            throw new AuthorizationException("failed to authorize due to missing role information");
        }
        if (!role.getCapabilities().containsAll(requiredCapabilities)) {
            throw new AuthorizationException("missing one or more required capabilities: " + requiredCapabilities);
        }
    }
}
