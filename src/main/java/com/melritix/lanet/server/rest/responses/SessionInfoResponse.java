/*
 * Describes one user session as an immutable value: its id, user, role, last access time, type,
 * connection and, where set, the logout source and description. Jackson builds it through the
 * annotated constructor, which requires the first three values and accepts nulls for the rest.
 * equals and hashCode cover the same eight fields, so two responses carrying the same values
 * compare equal and hash alike.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.user.Role;

import java.util.Objects;

public class SessionInfoResponse extends MetadataWrappedResponse {

    private final String sessionId;
    private final String username;
    private final Role role;
    private final Long lastAccessTime;
    private final String sessionType;
    private final String connectionId;
    private final LogoutSource logoutSource;
    private final String logoutDescription;

    /**
     * sessionId, username and role go through checkNull before any field is set; lastAccessTime,
     * sessionType, connectionId and both logout values are not checked and may be null.
     */
    @JsonCreator
    public SessionInfoResponse(@JsonProperty("sessionId") String sessionId,
                               @JsonProperty("username") String username,
                               @JsonProperty("role") Role role,
                               @JsonProperty("lastAccessTime") Long lastAccessTime,
                               @JsonProperty("sessionType") String sessionType,
                               @JsonProperty("connectionId") String connectionId,
                               @JsonProperty("logoutSource") LogoutSource logoutSource,
                               @JsonProperty("logoutDescription") String logoutDescription){
        ValidationUtils.checkNull(sessionId);
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(role);
        this.sessionId = sessionId;
        this.username = username;
        this.role = role;
        this.lastAccessTime = lastAccessTime;
        this.sessionType = sessionType;
        this.connectionId = connectionId;
        this.logoutSource = logoutSource;
        this.logoutDescription = logoutDescription;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }

    public Role getRole() {
        return role;
    }

    public Long getLastAccessTime() {
        return lastAccessTime;
    }

    public String getSessionType() {
        return sessionType;
    }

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
     * Objects.hash counts a null as 0 and depends on argument order; keep this list in step with
     * the fields compared in equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(sessionId, username, role, lastAccessTime, sessionType, connectionId, logoutSource, logoutDescription);
    }

    /**
     * Has no identity shortcut but still returns true for the same object; it needs exactly this
     * class, then matches all eight fields with null-tolerant Objects.equals, role checked last.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SessionInfoResponse other = (SessionInfoResponse) obj;
        return Objects.equals(this.sessionId, other.sessionId) && Objects.equals(this.username, other.username) &&
                Objects.equals(this.lastAccessTime, other.lastAccessTime) && Objects.equals(this.sessionType, other.sessionType) &&
                Objects.equals(this.connectionId, other.connectionId) && Objects.equals(this.logoutSource, other.logoutSource) &&
                Objects.equals(this.logoutDescription, other.logoutDescription) && Objects.equals(this.role, other.role);
    }
}
