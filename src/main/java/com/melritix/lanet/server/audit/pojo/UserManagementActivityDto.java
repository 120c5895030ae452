/*
 * Carries a user-management event together with a uuid and the acting user's name and session,
 * with every field final and set once by the constructor. It defines no equals or hashCode, so two
 * instances compare only by identity.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.user.UserDirectory;

import java.time.Instant;

public final class UserManagementActivityDto {
    private final String uuid;
    /**
     * Separate from username and never checked, so it may be null even though username goes
     * through the check in the constructor.
     */
    private final String currentUsername;
    private final SessionId sessionId;
    private final String username;
    private final String activitySource;
    private final String activityDescription;
    private final UserActivityType userActivityType;
    private final UserDirectory userDirectory;
    private final Instant timestamp;

    public UserManagementActivityDto(String uuid, String currentUsername, SessionId sessionId, String username,
                                     String activitySource, String activityDescription, UserActivityType userActivityType,
                                     UserDirectory userDirectory, Instant timestamp) {
        // Only uuid, username, userActivityType, userDirectory and timestamp are passed to
        // ValidationUtils.checkAllNull; currentUsername, sessionId, activitySource and
        // activityDescription are stored unchecked and may be null.
        ValidationUtils.checkAllNull(uuid, username, userActivityType, userDirectory, timestamp);
        this.uuid = uuid;
        this.currentUsername = currentUsername;
        this.sessionId = sessionId;
        this.username = username;
        this.activitySource = activitySource;
        this.activityDescription = activityDescription;
        this.userActivityType = userActivityType;
        this.userDirectory = userDirectory;
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCurrentUsername() {
        return currentUsername;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }

    public String getActivitySource() {
        return activitySource;
    }

    public String getActivityDescription() {
        return activityDescription;
    }

    public UserActivityType getUserActivityType() {
        return userActivityType;
    }

    public UserDirectory getUserDirectory() {
        return userDirectory;
    }

    public Instant getTimestamp() {
        return timestamp;
    }
}
