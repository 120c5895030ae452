/*
 * Holds one audit entry for a user session: which session it was, when it began and ended, how
 * long it lasted, over which connection and with which role, and what ended it. The MongoDB POJO
 * codec builds instances only through the annotated constructor, matching each stored field to a
 * parameter by name, and reads them back through the getters. Two entries are equal exactly when
 * all nine fields are equal, and hashCode hashes the same nine fields, so equal entries also
 * behave alike in hash-based collections.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Role;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * The class-level discriminator makes the codec write a type marker with each stored entry and use
 * that marker on reading to pick the class to build.
 */
@BsonDiscriminator
public class UserLoginLogoutActivity implements Serializable {
    private SessionId sessionId;
    private Instant loginTime;
    private Instant logoutTime;
    /**
     * Kept exactly as the caller passed it; nothing here computes it from loginTime and logoutTime
     * or checks that it agrees with them.
     */
    private Long loggedOnDuration;
    private String connectionId;
    private SessionInfo.SessionType sessionType;
    private Role role;
    /**
     * Storing the discriminator for this nested value lets a document hold a concrete LogoutSource
     * subtype and have that same subtype restored on decode.
     */
    @BsonProperty(useDiscriminator = true)
    private LogoutSource logoutSource;
    private String logoutDescription;


    @BsonCreator
    public UserLoginLogoutActivity(@BsonProperty("sessionId") SessionId sessionId,
                                   @BsonProperty("loginTime") Instant loginTime,
                                   @BsonProperty("logoutTime") Instant logoutTime,
                                   @BsonProperty("loggedOnDuration") Long loggedOnDuration,
                                   @BsonProperty("connectionId") String connectionId,
                                   @BsonProperty("sessionType") SessionInfo.SessionType sessionType,
                                   @BsonProperty("role") Role role,
                                   @BsonProperty("logoutSource") LogoutSource logoutSource,
                                   @BsonProperty("logoutDescription") String logoutDescription) {
        this.sessionId = sessionId;
        this.loginTime = loginTime;
        this.logoutTime = logoutTime;
        this.loggedOnDuration = loggedOnDuration;
        this.connectionId = connectionId;
        this.sessionType = sessionType;
        this.role = role;
        this.logoutSource = logoutSource;
        this.logoutDescription = logoutDescription;
    }

    public SessionId getSessionId() {
        return sessionId;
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
    public int hashCode() {
        return Objects.hash(sessionId, loginTime, logoutTime, loggedOnDuration, connectionId, sessionType, role, logoutSource, logoutDescription);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The instanceof test also returns false for null, so no separate null check is needed; an
        // instance of a subclass can still compare equal.
        if (!(o instanceof UserLoginLogoutActivity)) {
            return false;
        }

        UserLoginLogoutActivity otherEntry = (UserLoginLogoutActivity) o;
        // Compares through the other object's getters with Objects.equals, so two null values in
        // the same field count as equal.
        return Objects.equals(sessionId, otherEntry.getSessionId()) &&
                Objects.equals(loginTime, otherEntry.getLoginTime()) &&
                Objects.equals(logoutTime, otherEntry.getLogoutTime()) &&
                Objects.equals(loggedOnDuration, otherEntry.getLoggedOnDuration()) &&
                Objects.equals(connectionId, otherEntry.getConnectionId()) &&
                Objects.equals(sessionType, otherEntry.getSessionType()) &&
                Objects.equals(role, otherEntry.getRole()) &&
                Objects.equals(logoutSource, otherEntry.getLogoutSource()) &&
                Objects.equals(logoutDescription, otherEntry.getLogoutDescription());
    }

    @Override
    public String toString() {
        // String-valued fields are wrapped in single quotes so an empty value shows as '' in the
        // output.
        return "UserLoginLogoutActivity{" +
                "sessionId=" + sessionId +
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
