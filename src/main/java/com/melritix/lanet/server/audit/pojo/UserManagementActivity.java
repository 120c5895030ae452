/*
 * Records one user-management audit event: which user it concerns, what kind of action it was,
 * where it came from, a description, when it happened and in which user directory. The constructor
 * is the only place the fields are set and is also what the MongoDB POJO codec calls when
 * decoding, so its checks apply both to new events and to stored documents being read back.
 * Equality and hashing both use all six fields.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.UserDirectory;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Makes the codec store a type marker naming the class with each document and use it to choose the
 * class on reading.
 */
@BsonDiscriminator
public class UserManagementActivity implements Serializable {
    private String username;
    private UserActivityType userActivityType;
    private String activitySource;
    private String activityDescription;
    private Instant timestamp;
    private UserDirectory userDirectory;

    @BsonCreator
    public UserManagementActivity(@BsonProperty("username") String username,
                                  @BsonProperty("userActivityType") UserActivityType userActivityType,
                                  @BsonProperty("activitySource") String activitySource,
                                  @BsonProperty("activityDescription") String activityDescription,
                                  @BsonProperty("timestamp") Instant timestamp,
                                  @BsonProperty("userDirectory") UserDirectory userDirectory) {
        // Only username, userActivityType, timestamp and userDirectory go through ValidationUtils,
        // all before any field is assigned; activitySource and activityDescription are stored as
        // given, null included.
        ValidationUtils.checkEmptyString(username, "username is null");
        ValidationUtils.checkNull(userActivityType, "userActivityType is null");
        ValidationUtils.checkNull(timestamp, "timestamp is null");
        ValidationUtils.checkNull(userDirectory, "userDirectory is null");
        this.username = username;
        this.userActivityType = userActivityType;
        this.activitySource = activitySource;
        this.activityDescription = activityDescription;
        this.timestamp = timestamp;
        this.userDirectory = userDirectory;
    }

    public String getUsername() {
        return username;
    }

    public UserActivityType getUserActivityType() {
        return userActivityType;
    }

    public String getActivitySource() {
        return activitySource;
    }

    public String getActivityDescription() {
        return activityDescription;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public UserDirectory getUserDirectory() {
        return userDirectory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof UserManagementActivity))
            return false;
        UserManagementActivity otherEntry = (UserManagementActivity) o;
        // The field order differs from the constructor, but it covers the same six fields that
        // hashCode uses, which keeps the hash codes of equal objects equal.
        return Objects.equals(username, otherEntry.getUsername()) &&
                Objects.equals(activitySource, otherEntry.getActivitySource()) &&
                Objects.equals(userActivityType, otherEntry.getUserActivityType()) &&
                Objects.equals(activityDescription, otherEntry.getActivityDescription()) &&
                Objects.equals(timestamp, otherEntry.getTimestamp()) &&
                Objects.equals(userDirectory, otherEntry.getUserDirectory());
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, activitySource, userActivityType, activityDescription, timestamp, userDirectory);

    }

    @Override
    public String toString() {
        return "UserManagementActivity{" +
                "username=" + username + '\'' +
                ", activitySource=" + activitySource + '\'' +
                ", userActivityType=" + userActivityType + '\'' +
                ", activityDescription='" + activityDescription + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", userDirectory='" + userDirectory + '}';
    }
}
