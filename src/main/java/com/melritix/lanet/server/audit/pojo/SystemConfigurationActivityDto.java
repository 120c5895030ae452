/*
 * Carries one system configuration activity with its surrounding context: a uuid string, the user
 * name and session id, plus the description, action type and timestamp. The constructor checks
 * only four of the six values. The username and session id are stored as given and may be null,
 * for example for an activity with no user session.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;

import java.time.Instant;

public class SystemConfigurationActivityDto {
    /**
     * The uuid is kept as a plain string; it is part of the constructor's null check.
     */
    private final String uuid;
    /**
     * The username is left out of the constructor's null check, so callers of getUsername must
     * allow for null.
     */
    private final String username;
    /**
     * Like the username, the session id is not checked, so it may be null.
     */
    private final SessionId sessionId;
    private final String activityDescription;
    private final SystemConfigurationActivityType activityType;
    private final Instant timestamp;

    public SystemConfigurationActivityDto(String uuid,
                                          String username,
                                          SessionId sessionId,
                                          String activityDescription,
                                          SystemConfigurationActivityType activityType,
                                          Instant timestamp) {
        // The uuid, description, type and timestamp are always checked together; username and
        // sessionId are deliberately absent from this list.
        ValidationUtils.checkAllNull(uuid, activityDescription, activityType, timestamp);
        this.uuid = uuid;
        this.username = username;
        this.sessionId = sessionId;
        this.activityDescription = activityDescription;
        this.activityType = activityType;
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public String getActivityDescription() {
        return activityDescription;
    }

    public SystemConfigurationActivityType getActivityType() {
        return activityType;
    }

    public Instant getTimestamp() {
        return timestamp;
    }
}
