/*
 * Holds the settings of one retention policy: database, policy name, retention duration, shard
 * group duration, replication count and default flag. Fields are set once in the constructor, and
 * each with method builds a new instance that changes one setting, leaving the original untouched.
 * validateAndAdjust clamps the shard group duration to the range one hour to 31 days. It then
 * raises a too-short retention duration to match, logging a warning for each change.
 */
package com.melritix.commons.influx.manager;

import com.melritix.commons.influx.impl.InfluxUtils;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class RetentionPolicy {

    /**
     * Retention used when only database and name are given: 730 days, grouped into 7-day shards.
     */
    private static final Duration DEFAULT_DURATION = Duration.ofDays(730);

    private static final Duration DEFAULT_SHARD_GROUP_DURATION = Duration.ofDays(7);

    private static final int DEFAULT_REPLICATION = 1;

    private static final boolean DEFAULT_DEFAULT = false;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Lower bound applied by validateAndAdjust; paired with the 31-day upper bound below.
     */
    public static final Duration MINIMUM_SHARD_GROUP_DURATION = Duration.ofHours(1);

    private static final Duration MAXIMUM_SHARD_GROUP_DURATION = Duration.ofDays(31);

    private final String database;

    private final String name;

    private final Duration duration;

    private final Duration shardGroupDuration;

    private final int replication;

    private final boolean isDefault;

    /**
     * Fills in 730-day retention, 7-day shard groups, one replica and a non-default policy.
     */
    public RetentionPolicy(String database, String name) {
        this(database, name, DEFAULT_DURATION, DEFAULT_SHARD_GROUP_DURATION, DEFAULT_REPLICATION, DEFAULT_DEFAULT);
    }

    /**
     * The four object arguments go through ValidationUtils.checkNull before any field is set;
     * replication and isDefault are primitives and are stored as given.
     */
    public RetentionPolicy(String database, String name, Duration duration, Duration shardGroupDuration, int replication, boolean isDefault) {
        
        ValidationUtils.checkNull(database);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(duration);
        ValidationUtils.checkNull(shardGroupDuration);
        
        this.database = database;
        this.name = name;
        this.duration = duration;
        this.shardGroupDuration = shardGroupDuration;
        this.replication = replication;
        this.isDefault = isDefault;
    }
    
    /**
     * Returns this when no rule fires, otherwise a new adjusted copy. The shard group duration is
     * clamped before the retention check so that check compares against the final shard value.
     * Example: retention 30 minutes with shards of 10 minutes becomes shards of 1 hour, and then
     * retention of 1 hour.
     */
    public RetentionPolicy validateAndAdjust() {
    	
    	// Each adjustment replaces rp with a new copy, so later checks see earlier changes while
    	// this object stays unchanged.
    	RetentionPolicy rp = this;
    	
        // Example: a 60-day shard group is cut down to 31 days.
        if (rp.shardGroupDuration.compareTo(MAXIMUM_SHARD_GROUP_DURATION) > 0) {
        	LOGGER.warn(String.format("Shard group duration %s is larger than the maximum allowed %s, reset to max allowed", 
        			InfluxUtils.formatDuration(rp.shardGroupDuration), InfluxUtils.formatDuration(MAXIMUM_SHARD_GROUP_DURATION)));
        	rp = rp.withShardGroupDuration(MAXIMUM_SHARD_GROUP_DURATION);
        }
        
        if (rp.shardGroupDuration.compareTo(MINIMUM_SHARD_GROUP_DURATION) < 0) {
        	LOGGER.warn(String.format("Shard group duration %s is less than the minimum required %s, reset to mimimum required", 
        			InfluxUtils.formatDuration(rp.shardGroupDuration), InfluxUtils.formatDuration(MINIMUM_SHARD_GROUP_DURATION)));
        	rp = rp.withShardGroupDuration(MINIMUM_SHARD_GROUP_DURATION);
        }
        
        // A zero retention duration skips this check and is returned unchanged, whatever the shard
        // group duration.
        if (!rp.duration.isZero() && rp.duration.compareTo(rp.shardGroupDuration) < 0) {
        	LOGGER.warn(String.format("Retention duration %s is less than shard group duration %s, reset retention duration to shard group duration", 
        			InfluxUtils.formatDuration(rp.duration), InfluxUtils.formatDuration(rp.shardGroupDuration)));
        	rp = rp.withDuration(rp.shardGroupDuration);
        }
        
        return rp;
    }

    /**
     * Returns the database this retention policy targets.
     */
    public String getDatabase() {
        return database;
    }

    /**
     * Every with method copies the other five fields and goes back through the full constructor,
     * so its null checks apply to the new value too.
     */
    public RetentionPolicy withDatabase(String database) {
        return new RetentionPolicy(database, name, duration, shardGroupDuration, replication, isDefault);
    }

    /**
     * Returns the name of this retention policy.
     */
    public String getName() {
        return name;
    }

    public RetentionPolicy withName(String name) {
        return new RetentionPolicy(database, name, duration, shardGroupDuration, replication, isDefault);
    }

    /**
     * Returns the duration this retention policy will store values.
     */
    public Duration getDuration() {
        return duration;
    }

    public RetentionPolicy withDuration(Duration duration) {
        return new RetentionPolicy(database, name, duration, shardGroupDuration, replication, isDefault);
    }

    /**
     * Returns the duration for a shard group, which is how much time each shard group should cover.
     */
    public Duration getShardGroupDuration() {
        return shardGroupDuration;
    }

    public RetentionPolicy withShardGroupDuration(Duration shardGroupDuration) {
        return new RetentionPolicy(database, name, duration, shardGroupDuration, replication, isDefault);
    }

    /**
     * Returns the number of copies of the data that should be stored in the cluster. This defaults to {@code 1}.
     */
    public int getReplication() {
        return replication;
    }

    public RetentionPolicy withReplication(int replication) {
        return new RetentionPolicy(database, name, duration, shardGroupDuration, replication, isDefault);
    }

    /**
     * Returns whether this retention policy should be the default policy for a database or not.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public RetentionPolicy withDefault(boolean isDefault) {
        return new RetentionPolicy(database, name, duration, shardGroupDuration, replication, isDefault);
    }

    /**
     * Durations are rendered through InfluxUtils.formatDuration rather than Duration's own
     * ISO-8601 text.
     */
    @Override
    public String toString() {
        return "RetentionPolicy" +
                "[database=" + database +
                ",name=" + name +
                ",duration=" + InfluxUtils.formatDuration(duration) +
                ",shardGroupDuration=" + InfluxUtils.formatDuration(shardGroupDuration) +
                ",replication=" + replication +
                ",isDefault=" + isDefault + "]";
    }
}
