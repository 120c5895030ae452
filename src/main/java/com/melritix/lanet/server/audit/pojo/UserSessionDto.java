/*
 * Holds one user session's audit data for transfer: a uuid, the session id and user name, login
 * and logout instants, duration, connection, session type, role, and how and why the session
 * ended. Every field is final and set once in the constructor with no checks, so any of them may
 * be null. It adds uuid and userName to the nine fields of UserLoginLogoutActivity and, unlike
 * that class, defines no equals or hashCode, so instances compare by identity.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Role;

import java.time.Instant;

import net.jcip.annotations.Immutable;

/**
 * The jcip annotation only documents immutability; the final fields fix the references, and
 * whether the objects they point to can change depends on their own classes, since the constructor
 * assigns them without copying.
 */
@Immutable
public final class UserSessionDto {
    private final String uuid;
    private final SessionId sessionId;
    private final String userName;
    private final Instant loginTime;
    private final Instant logoutTime;
    /**
     * Taken as given; nothing here derives it from loginTime and logoutTime or checks it against
     * them.
     */
    private final Long loggedOnDuration;
    private final String connectionId;
    private final SessionInfo.SessionType sessionType;
    private final Role role;
    private final LogoutSource logoutSource;
    private final String logoutDescription;

    public UserSessionDto(String uuid, SessionId sessionId, String userName, Instant loginTime, Instant logoutTime,
                          Long loggedOnDuration, String connectionId, SessionInfo.SessionType sessionType, Role role, LogoutSource logoutSource,
                          String logoutDescription) {

        this.uuid = uuid;
        this.sessionId = sessionId;
        this.userName = userName;
        this.loginTime = loginTime;
        this.logoutTime = logoutTime;
        this.loggedOnDuration = loggedOnDuration;
        this.connectionId = connectionId;
        this.sessionType = sessionType;
        this.role = role;
        this.logoutSource = logoutSource;
        this.logoutDescription = logoutDescription;
    }

    public String getUuid() {
        return uuid;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public String getUserName() {
        return userName;
    }

    public Instant getLoginTime() {
        return loginTime;
    }

    public Instant getLogoutTime() {
        return logoutTime;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public SessionInfo.SessionType getSessionType() {
        return sessionType;
    }

    public Role getRole() {
        return role;
    }

    public LogoutSource getLogoutSource() {
        return logoutSource;
    }

    public String getLogoutDescription() {
        return logoutDescription;
    }

    public Long getLoggedOnDuration() {
        return loggedOnDuration;
    }

    @Override
    public String toString() {
        // Lists all eleven fields in constructor order; userName, connectionId and
        // logoutDescription are single-quoted so an empty value shows as ''.
        return "UserSessionDto{" +
                "uuid=" + uuid +
                ", sessionId=" + sessionId +
                ", userName='" + userName + '\'' +
                ", loginTime=" + loginTime +
                ", logoutTime=" + logoutTime +
                ", loggedOnDuration=" + loggedOnDuration +
                ", connectionId='" + connectionId + '\'' +
                ", sessionType=" + sessionType +
                ", role=" + role +
                ", logoutSource=" + logoutSource +
                ", logoutDescription='" + logoutDescription + '\'' +
                '}';
    }
}
