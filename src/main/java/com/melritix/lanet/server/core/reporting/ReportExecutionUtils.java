/*
 * Static helpers that derive origin, queue and priority information for report executions.
 * getOrigin maps an entry's classification to a scheduled, ad hoc or unknown origin. The legacy
 * helpers convert between priorities and the two queue names "fastLane" and "normal", and map the
 * two threshold priorities to timeouts in milliseconds. The predicates select REST report entries
 * by fast lane status and by which user may see them.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;

public class ReportExecutionUtils {

    ////////// TIMEOUT ///////////
    /* FastLane event runs into a timeout of 10 minutes */
    public static final int DEFAULT_TIMEOUT_FASTLANE_MINUTES = 10;

    /* Normal event runs into a timeout of 24 hours */
    public static final int DEFAULT_TIMEOUT_NORMAL_HOURS = 24;
    //////////////////////////////


    //////////// PRIORITY ////////////
    public static final String NORMAL_QUEUE_NAME = "normal";

    /**
     * Used by getPriorityString to render the priority derived from a queue name.
     */
    public static final Stringer<ReportExecutionPriority> PRIORITY_JSON_STRINGER = new EnumStringer<>(ReportExecutionPriority.class);
    //////////////////////////////

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String FAST_LANE_QUEUE_NAME = "fastLane";

    private ReportExecutionUtils() {
    }

    /**
     * Reads the classification stored in the Quartz job data under the JOB_CLASSIFICATION name. A
     * job without that key gives UNKNOWN; a value of another type stored there makes the cast
     * throw ClassCastException.
     */
    public static ReportExecutionClassification getExecutionClassification(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        ReportExecutionClassification classification = (ReportExecutionClassification) jobDataMap.getOrDefault(NFJobParams.JOB_CLASSIFICATION.getName(), ReportExecutionClassification.UNKNOWN);
        return classification;
    }

    /**
     * The order of checks matters. The REST API security analysis, chord and topology
     * classifications give UNKNOWN before the context test, so they never become AD_HOC. Scheduled
     * Java and REST classifications give SCHEDULED, and any other classification whose context is
     * the known REPORT context gives AD_HOC.
     */
    public static ReportExecutionOrigin getOrigin(ReportExecutionQueueEntryEvent event) {
        ValidationUtils.checkNull(event);
        ReportExecutionQueueEntry<?, ?> entry = event.getEntryState().getEntry();
        ReportExecutionClassification classification = entry.getClassification();
        if (classification != null) {
            ReportExecutionClassification.Context context = classification.getContext();
            if (ReportExecutionClassification.REST_API_SECURITY_ANALYSIS.equals(classification)) {
                return ReportExecutionOrigin.UNKNOWN;
            } else if (ReportExecutionClassification.REST_API_SITE_TO_SITE_CHORD.equals(classification)) {
                return ReportExecutionOrigin.UNKNOWN;
            } else if (ReportExecutionClassification.REST_API_TOPOLOGY.equals(classification)) {
                return ReportExecutionOrigin.UNKNOWN;
            } else if (ReportExecutionClassification.JAVA_SCHEDULED_REPORT.equals(classification) || ReportExecutionClassification.REST_API_SCHEDULED_REPORT.equals(classification)) {
                return ReportExecutionOrigin.SCHEDULED;
            } else if (context.equalsKnown(ReportExecutionClassification.KnownContext.REPORT)) {
                return ReportExecutionOrigin.AD_HOC;
            } else if (ReportExecutionClassification.UNKNOWN.equals(classification)) {
                return ReportExecutionOrigin.UNKNOWN;
            } else {
                // Any other classification is logged at info level and treated as UNKNOWN rather
                // than failing.
                LOGGER.info("Unable to parse classification to origin: " + classification);
                return ReportExecutionOrigin.UNKNOWN;
            }
        }
        // A null classification on the entry also yields UNKNOWN, with the whole event logged.
        LOGGER.info("No classification provided for queue event: " + event);
        return ReportExecutionOrigin.UNKNOWN;
    }

    /**
     * Returns the name held by the entry's spec.
     */
    public static String extractName(ReportExecutionQueueEntry<?, ?> entry) {
        ValidationUtils.checkNull(entry);
        ReportExecutionSpec<?> reportExecutionSpec = entry.getReportExecutionSpec();
        return reportExecutionSpec.getName();
    }

    /*********************** BACKWARD COMPATIBILITY ************************/

    public static final List<ReportExecutionSlot> LEGACY_AVAILABLE_SLOTS = Arrays.asList(
            new ReportExecutionSlot(ReportExecutionPriority.FASTLANE_THRESHOLD),
            new ReportExecutionSlot(ReportExecutionPriority.FASTLANE_THRESHOLD),
            new ReportExecutionSlot(ReportExecutionPriority.FASTLANE_THRESHOLD),
            new ReportExecutionSlot(ReportExecutionPriority.NORMAL_THRESHOLD),
            new ReportExecutionSlot(ReportExecutionPriority.NORMAL_THRESHOLD),
            new ReportExecutionSlot(ReportExecutionPriority.NORMAL_THRESHOLD)
        );

    /**
     * The queue name follows from the REST spec's priority: a priority at or above
     * FASTLANE_THRESHOLD gives "fastLane", and anything below gives "normal".
     */
    public static String extractQueueName(RestReportExecutionSpec spec) {
        ValidationUtils.checkNull(spec);
        return obtainLegacyQueueName(spec.getPriority());
    }

    public static String obtainLegacyQueueName(ReportExecutionPriority priority) {
        ValidationUtils.checkNull(priority);
        // The comparison is inclusive, so FASTLANE_THRESHOLD itself and every priority that
        // compareTo orders above it go to the fast lane queue.
        if (priority.compareTo(ReportExecutionPriority.FASTLANE_THRESHOLD) >= 0) {
            return FAST_LANE_QUEUE_NAME;
        }
        return NORMAL_QUEUE_NAME;
    }

    /**
     * This is the reverse of obtainLegacyQueueName but lossy. Each queue name maps back to its
     * threshold value, so a priority above FASTLANE_THRESHOLD that went to "fastLane" returns as
     * FASTLANE_THRESHOLD. Name matching is exact and case sensitive.
     */
    public static ReportExecutionPriority getPriority(String queueName) {
        ValidationUtils.checkNull(queueName);
        if (FAST_LANE_QUEUE_NAME.equals(queueName)) {
            return ReportExecutionPriority.FASTLANE_THRESHOLD;
        }
        if (NORMAL_QUEUE_NAME.equals(queueName)) {
            return ReportExecutionPriority.NORMAL_THRESHOLD;
        }
        return ReportExecutionPriority.NORMAL_THRESHOLD; // Unknown queue names fall back to normal priority.
    }

    /**
     * For example, "fastLane" gives the string for FASTLANE_THRESHOLD, and an unrecognised name
     * gives the one for NORMAL_THRESHOLD.
     */
    public static String getPriorityString(String queueName) {
        ValidationUtils.checkNull(queueName);
        return PRIORITY_JSON_STRINGER.toString(getPriority(queueName));
    }

    /**
     * Values are milliseconds: 15 minutes gives 900000 and one day gives 86400000. Only the two
     * threshold priorities have entries, so get returns null for any other priority. The map is a
     * mutable anonymous HashMap subclass.
     */
    public static final Map<ReportExecutionPriority, Long> LEGACY_PRIORITY_TO_TIMEOUT_DURATION = new HashMap<ReportExecutionPriority, Long>() {
        {
            put(ReportExecutionPriority.FASTLANE_THRESHOLD, Duration.of(15, ChronoUnit.MINUTES).toMillis()); /* Legacy duration */
            put(ReportExecutionPriority.NORMAL_THRESHOLD, Duration.of(1, ChronoUnit.DAYS).toMillis()); /* Legacy duration */
        }
    };

    /**
     * True only for entries whose spec is a RestReportExecutionSpec or a subclass of it. Both
     * public filters test this first, which is what lets the later cast to RestReportExecutionSpec
     * hold.
     */
    private static final Predicate<ReportExecutionQueueEntryState> REST_REPORT_SPEC_FILTER = entryState -> {
        ReportExecutionSpec<?> reportExecutionSpec = entryState.getEntry().getReportExecutionSpec();
        return reportExecutionSpec instanceof RestReportExecutionSpec;
    };

    /* An entry is a fast lane event if it sits in the fast lane queue or its priority reaches the fast lane threshold. */
    private static final Predicate<ReportExecutionQueueEntryState> FASTLANE_EVENT = entryState -> ReportExecutionUtils.FAST_LANE_QUEUE_NAME.equals(entryState.getQueueName()) || entryState.getPriority().compareTo(ReportExecutionPriority.FASTLANE_THRESHOLD) >= 0;

    /**
     * Matches REST report entries that are fast lane events, whatever the user.
     */
    public static final Predicate<ReportExecutionQueueEntryState> REST_REPORT_FASTLANE_FILTER = REST_REPORT_SPEC_FILTER.and(FASTLANE_EVENT);

    /**
     * Creates a filter on REST report entries that are visible to the given user:
     * - either the user is the entry's owner;
     * - or the entry is a shared fast lane event.
     */
    public static Predicate<ReportExecutionQueueEntryState> createVisibleFastlaneFilter(LiveActionUser user) {
        ValidationUtils.checkNull(user);
        // and() short-circuits, so the cast to RestReportExecutionSpec runs only after
        // REST_REPORT_SPEC_FILTER has passed. The owner, compared with LiveActionUser.equals, sees
        // all their REST entries; other users see only shared fast lane ones.
        return REST_REPORT_SPEC_FILTER.and(
            entryState -> user.equals(entryState.getEntry().getLiveActionUser()) || (FASTLANE_EVENT.test(entryState) && ((RestReportExecutionSpec) entryState.getEntry().getReportExecutionSpec()).isShared()));
    }

}
