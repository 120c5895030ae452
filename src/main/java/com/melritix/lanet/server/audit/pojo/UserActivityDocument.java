package com.melritix.lanet.server.audit.pojo;

import com.melritix.lanet.commons.core.session.SessionId;

import java.io.Serializable;
import java.time.Instant;

import org.bson.codecs.pojo.annotations.BsonId;

/**
 * One entry of the "audit" collection: who did what (activity type and the activity itself),
 * in which session, when it was created and last updated. The user name and session are null for
 * activities of the system. Mapped by the POJO codec, so it has a no-argument constructor and
 * setters.
 */
public class UserActivityDocument {
    @BsonId
    private String id;
    private String userName;
    private ActivityType activityType;
    private SessionId sessionId;
    private Instant createdTime;
    private Instant lastUpdatedTime;
    private UserActivity<? extends Serializable> userActivity;

    public UserActivityDocument() {
    }

    public UserActivityDocument(String id, String userName, ActivityType activityType, SessionId sessionId, Instant createdTime,
            Instant lastUpdatedTime, UserActivity<? extends Serializable> userActivity) {
        this.id = id;
        this.userName = userName;
        this.activityType = activityType;
        this.sessionId = sessionId;
        this.createdTime = createdTime;
        this.lastUpdatedTime = lastUpdatedTime;
        this.userActivity = userActivity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public void setActivityType(ActivityType activityType) {
        this.activityType = activityType;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public void setSessionId(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    public Instant getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Instant createdTime) {
        this.createdTime = createdTime;
    }

    public Instant getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Instant lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public UserActivity<? extends Serializable> getUserActivity() {
        return userActivity;
    }

    public void setUserActivity(UserActivity<? extends Serializable> userActivity) {
        this.userActivity = userActivity;
    }

    @Override
    public String toString() {
        return "UserActivityDocument{id='" + id + "', userName='" + userName + "', activityType=" + activityType + ", sessionId=" + sessionId
                + ", createdTime=" + createdTime + ", lastUpdatedTime=" + lastUpdatedTime + ", userActivity=" + userActivity + '}';
    }
}
