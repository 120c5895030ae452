package com.melritix.lanet.commons.core.session;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.user.Role;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Only sessionId, username and role are checked for null; the other fields may be null, as
 * CurrentSession passes null for type, connection id and both logout fields.
 */
@Immutable
public class SessionInfo implements Serializable {

    private final SessionId sessionId;
    private final String username;
    private final Role role;
    /**
     * A Long, so it can be absent; when set it holds milliseconds since the epoch, as produced by
     * Date.getTime().
     */
    private final Long lastAccessTime;
    private final SessionType sessionType;
    private final String connectionId;
    private final LogoutSource logoutSource;
    //logout source description
    private final String logoutDescription;

    /**
     * @param sessionId The unique sessionId (never null)
     * @param username The user name associated with the session (never null)
     * @param role The Role for this user (never null)
     * @param lastAccessTime The last access time for the session in milliseconds
     * @param sessionType The Type for this session
     * @param connectionId The connection id
     */
    public SessionInfo(final SessionId sessionId,
                       final String username,
                       final Role role,
                       final Long lastAccessTime,
                       final SessionType sessionType,
                       final String connectionId,
                       final LogoutSource logoutSource,
                       final String logoutDescription) {
        ValidationUtils.checkNull(sessionId, "sessionId is null");
        ValidationUtils.checkNull(username, "username is null");
        ValidationUtils.checkNull(role, "role is null");

        this.sessionId = sessionId;
        this.username = username;
        this.role = role;
        this.lastAccessTime = lastAccessTime;
        this.sessionType = sessionType;
        this.connectionId = connectionId;
        this.logoutSource = logoutSource;
        this.logoutDescription = logoutDescription;
    }

    /**
     * Returns the unique session id.
     * @return The unique session id (never null)
     */
    public SessionId getSessionId() {
        return sessionId;
    }

    /**
     * Returns the user name associated with the session.
     * @return The user name (never null)
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the Role for this user.
     * @return The Role (never null)
     */
    public Role getRole() {
        return role;
    }

    /**
     * Returns the last access time for the session.
     * @return The last access time for the session in milliseconds
     */
    public Long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * Returns the Type for this session.
     * @return The Type
     */
    public SessionType getSessionType() {
        return sessionType;
    }

    /**
     * Returns the connection id.
     * @return The connection id
     */
    public String getConnectionId() {
        return connectionId;
    }

    public LogoutSource getLogoutSource() {
        return logoutSource;
    }

    public String getLogoutDescription() {
        return logoutDescription;
    }

    /**
     * Display names also serve as lookup keys in getEnumFromString.
     */
    public enum SessionType implements Labeled, Serializable {
        /** The user is logged in via the Java client. */
        JAVA_CLIENT("Java Client"),
        /** The user is logged in via the Web. */
        WEB("Web");


        private final String displayName;

        SessionType(final String displayName) {
            ValidationUtils.checkNull(displayName);
            this.displayName = displayName;
        }


        @Override
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Built once when the class loads. Display names must stay unique, or a later constant
         * overwrites an earlier one.
         */
        private static final Map<String, SessionType> stringToEnumMap;

        static {
            stringToEnumMap = new HashMap<>();
            for(SessionType type : values()) {
                stringToEnumMap.put(type.getDisplayName(), type);
            }
        }

        /**
         * Exact, case-sensitive match: "Web" returns WEB, while "web", unknown strings or null
         * return null.
         */
        public static SessionType getEnumFromString(final String sessionType) {
            return stringToEnumMap.get(sessionType);
        }
    }
}
