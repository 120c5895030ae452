package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class used to determine how influx query info in Viptela should be generated.
 * Allows breaking up a query into both version 1 and version 2 influx data
 * when the time range spans the version 2 start time.
 */
@Immutable
public final class ViptelaInfluxQueryVersionController {
    
    /** 7 days. */
    private static final Duration SEVEN_DAYS = Duration.ofDays(7);
    /** 1 day. */
    private static final Duration ONE_DAY = Duration.ofDays(1);
    /** 6 hours. */
    private static final Duration SIX_HOURS = Duration.ofHours(6);
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Time (in nanos) from which version 2 data is queried.
    private final long version2StartTimeNanos;

    
    /**
     * Create a new controller with the given start time (in nanos)
     * from which to query version 2 data.
     */
    public ViptelaInfluxQueryVersionController(long version2StartTimeNanos) {
        // Any value is accepted. With 0, every non-negative start time falls into the version 2
        // only case.
        this.version2StartTimeNanos = version2StartTimeNanos;
    }
    
    /**
     * Get a list of Influx query info to execute to fetch all the
     * influx data between the given start and end times.
     * 
     * @param startTimeMillis The time to start the query from (in millis).
     * @param endTimeMillis The time the end the query at (in millis).
     * 
     * @return The list of query info to query the desired influx data.
     */
    public List<ViptelaBfdInfluxQueryInfo> breakDownQuery(long startTimeMillis, long endTimeMillis) {
        // The result always holds one or two entries, with version 1 before version 2.
        List<ViptelaBfdInfluxQueryInfo> queryInfos = new ArrayList<>();
        
        // The whole range's duration picks the rollup for both parts of a split. For example, 10
        // days spanning the cutoff use the eight-hour rollup even if the version 2 part is one
        // hour.
        Duration timeRangeDuration = Duration.ofMillis(endTimeMillis - startTimeMillis);
        // Converting millis to nanos multiplies by 1,000,000, so 1,000 ms becomes 1,000,000,000
        // ns. Duration.toNanos throws ArithmeticException once the result exceeds a long, which is
        // past about 9.2e12 ms.
        long startTimeNanos = Duration.ofMillis(startTimeMillis).toNanos();
        long endTimeNanos = Duration.ofMillis(endTimeMillis).toNanos();
        
        // A start exactly at the cutoff gives a version 2 only query.
        if(startTimeNanos >= this.version2StartTimeNanos) {
            Pair<String,String> policyAndMeasurement = getPolicyAndMeasurementToUse(timeRangeDuration, true);
            ViptelaBfdInfluxQueryInfo queryInfo = new ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion.VERSION_2,
                                                                                policyAndMeasurement.getFirst(),
                                                                                policyAndMeasurement.getSecond(),
                                                                                startTimeNanos,
                                                                                endTimeNanos);
            queryInfos.add(queryInfo);
            LOGGER.info("Only query Bfd version 2 influx data for {} to {}", startTimeMillis, endTimeMillis);
        }
        else if(this.version2StartTimeNanos >= endTimeNanos) {
            Pair<String,String> policyAndMeasurement = getPolicyAndMeasurementToUse(timeRangeDuration, false);
            ViptelaBfdInfluxQueryInfo queryInfo = new ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion.VERSION_1,
                                                                                policyAndMeasurement.getFirst(),
                                                                                policyAndMeasurement.getSecond(),
                                                                                startTimeNanos,
                                                                                endTimeNanos);
            queryInfos.add(queryInfo);
            LOGGER.info("Only query Bfd version 1 influx data for {} to {}", startTimeMillis, endTimeMillis);
        }
        else {
            // Both version of the query needs to be performed in order to capture data for the entire time range
            Pair<String,String> v1PolicyAndMeasurement = getPolicyAndMeasurementToUse(timeRangeDuration, false);
            // The cutoff is both the end of the version 1 part and the start of the version 2
            // part.
            ViptelaBfdInfluxQueryInfo v1QueryInfo = new ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion.VERSION_1,
                                                                                  v1PolicyAndMeasurement.getFirst(),
                                                                                  v1PolicyAndMeasurement.getSecond(),
                                                                                  startTimeNanos,
                                                                                  this.version2StartTimeNanos);
            queryInfos.add(v1QueryInfo);
            
            Pair<String,String> v2PolicyAndMeasurement = getPolicyAndMeasurementToUse(timeRangeDuration, true);
            ViptelaBfdInfluxQueryInfo v2QueryInfo = new ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion.VERSION_2,
                                                                                  v2PolicyAndMeasurement.getFirst(),
                                                                                  v2PolicyAndMeasurement.getSecond(),
                                                                                  this.version2StartTimeNanos,
                                                                                  endTimeNanos);
            queryInfos.add(v2QueryInfo);
            LOGGER.info("Query both version 1 and version 2 influx data for {} to {}", startTimeMillis, endTimeMillis);
        }
        
        return queryInfos;
    }
    
    /**
     * Similar to {@link #breakDownQuery(long, long)} except this version will
     * always use the five minutes rollup policy.
     * 
     * @param startTimeMillis See {@link #breakDownQuery(long, long)}.
     * @param endTimeMillis See {@link #breakDownQuery(long, long)}.
     * 
     * @return See {@link #breakDownQuery(long, long)}.
     */
    public List<ViptelaBfdInfluxQueryInfo> breakDownQueryWithFiveMinutesRollUp(long startTimeMillis, long endTimeMillis) {
        // The branching matches breakDownQuery, but the range's duration plays no part in choosing
        // the policy.
        List<ViptelaBfdInfluxQueryInfo> queryInfos = new ArrayList<>();
        
        long startTimeNanos = Duration.ofMillis(startTimeMillis).toNanos();
        long endTimeNanos = Duration.ofMillis(endTimeMillis).toNanos();
        
        if(startTimeNanos >= this.version2StartTimeNanos) {
            Pair<String,String> policyAndMeasurement = getFiveMinutesPolicyAndMeasurementToUse(true);
            ViptelaBfdInfluxQueryInfo queryInfo = new ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion.VERSION_2,
                                                                                policyAndMeasurement.getFirst(),
                                                                                policyAndMeasurement.getSecond(),
                                                                                startTimeNanos,
                                                                                endTimeNanos);
            queryInfos.add(queryInfo);
            LOGGER.info("Only query Bfd version 2 influx data for {} to {}", startTimeMillis, endTimeMillis);
        }
        else if(endTimeNanos <= this.version2StartTimeNanos) {
            Pair<String,String> policyAndMeasurement = getFiveMinutesPolicyAndMeasurementToUse(false);
            ViptelaBfdInfluxQueryInfo queryInfo = new ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion.VERSION_1,
                                                                                policyAndMeasurement.getFirst(),
                                                                                policyAndMeasurement.getSecond(),
                                                                                startTimeNanos,
                                                                                endTimeNanos);
            queryInfos.add(queryInfo);
            LOGGER.info("Only query Bfd version 1 influx data for {} to {}", startTimeMillis, endTimeMillis);
        }
        else {
            // Both version of the query needs to be performed in order to capture data for the entire time range
            Pair<String,String> v1PolicyAndMeasurement = getFiveMinutesPolicyAndMeasurementToUse(false);
            ViptelaBfdInfluxQueryInfo v1QueryInfo = new ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion.VERSION_1,
                                                                                  v1PolicyAndMeasurement.getFirst(),
                                                                                  v1PolicyAndMeasurement.getSecond(),
                                                                                  startTimeNanos,
                                                                                  this.version2StartTimeNanos);
            queryInfos.add(v1QueryInfo);
            
            Pair<String,String> v2PolicyAndMeasurement = getFiveMinutesPolicyAndMeasurementToUse(true);
            ViptelaBfdInfluxQueryInfo v2QueryInfo = new ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion.VERSION_2,
                                                                                  v2PolicyAndMeasurement.getFirst(),
                                                                                  v2PolicyAndMeasurement.getSecond(),
                                                                                  this.version2StartTimeNanos,
                                                                                  endTimeNanos);
            queryInfos.add(v2QueryInfo);
            LOGGER.info("Query both version 1 and version 2 influx data for {} to {}", startTimeMillis, endTimeMillis);
        }
        
        return queryInfos;
    }
    
    /**
     * Static means to determine which five minutes rollup influx policy and measurement to use.
     * 
     * @param isVersion2Query Whether the query should be performed on version 2 data.
     * 
     * @return The policy (first) and measurement (second) in a {@link Pair}.
     */
    public static Pair<String, String> getFiveMinutesPolicyAndMeasurementToUse(boolean isVersion2Query) {
        // The retention policy is the same for both versions; only the measurement name gains the
        // "2" suffix.
        String retentionPolicy = "BfdFiveMinRollup";
        String measurement = isVersion2Query ? "BfdFiveMinRollup2" : "BfdFiveMinRollup";
        
        return new ImmutablePair<>(retentionPolicy, measurement);
    }
    
    /**
     * Static means to determine which influx policy and measurement to use given the parameters.
     * 
     * @param queryDuration The duration of the overall query.
     * @param isVersion2Query Whether the query should be performed on version 2 data.
     * 
     * @return The policy (first) and measurement (second) in a {@link Pair}.
     */
    public static Pair<String, String> getPolicyAndMeasurementToUse(Duration queryDuration, boolean isVersion2Query) {
        // Checks run from largest to smallest, so reordering them would let a shorter threshold
        // catch long ranges. The tiers are 7 days or more for eight-hour, 1 day or more for
        // one-hour, and 6 hours or more for fifteen-minute; anything shorter gets five-minute.
        // Exactly 6 hours gets fifteen-minute, and 3 days gives BfdOneHourRollup with
        // BfdOneHourRollup2 for version 2.
        ValidationUtils.checkNull(queryDuration);
        
        String retentionPolicy = "BfdFiveMinRollup";
        String measurement = isVersion2Query ? "BfdFiveMinRollup2" : "BfdFiveMinRollup";
        if(queryDuration.compareTo(SEVEN_DAYS) >= 0) {
            retentionPolicy = "BfdEightHourRollup";
            measurement = isVersion2Query ? "BfdEightHourRollup2" : "BfdEightHourRollup";
        }
        else if(queryDuration.compareTo(ONE_DAY) >= 0) {
            retentionPolicy = "BfdOneHourRollup";
            measurement = isVersion2Query ? "BfdOneHourRollup2" : "BfdOneHourRollup";
        }
        else if(queryDuration.compareTo(SIX_HOURS) >= 0) {
            retentionPolicy = "BfdFifteenMinRollup";
            measurement = isVersion2Query ? "BfdFifteenMinRollup2" : "BfdFifteenMinRollup";
        }
        
        return new ImmutablePair<>(retentionPolicy, measurement);
    }
}
