/*
 * Holds one system configuration action as a fixed record: a description, the kind of action and
 * when it happened. The BSON POJO codec rebuilds it through the annotated constructor, matching
 * each stored field name to a parameter. The discriminator records this class name, so the record
 * can sit in UserActivity's generic activity field and be read back as this type.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.Instant;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * The discriminator is needed because UserActivity writes its activity field with
 * useDiscriminator, so the stored document must name its concrete class.
 */
@BsonDiscriminator
public class SystemConfigurationActivity implements Serializable {
    private final String activityDescription;
    private final SystemConfigurationActivityType activityType;
    private final Instant timestamp;

    @BsonCreator
    public SystemConfigurationActivity(@BsonProperty("activityDescription") String activityDescription,
                                       @BsonProperty("activityType") SystemConfigurationActivityType activityType,
                                       @BsonProperty("timestamp") Instant timestamp) {
        // All three values go through the same null check, whether built in code or decoded from
        // BSON.
        ValidationUtils.checkAllNull(activityDescription, activityType, timestamp);
        this.activityDescription = activityDescription;
        this.activityType = activityType;
        this.timestamp = timestamp;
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
