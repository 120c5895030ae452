/*
 * Sets up one built-in scheduled report group, owned by the admin user, as soon as an instance is
 * constructed. The constructor builds a ReportScheduler from the supplied services, stores the
 * UserManager, then calls enableSystemScheduledReports. That method assembles a daily schedule in
 * the JVM's default time zone, a single burstable-rate QoS report for the current month and a
 * public SavedReportGroup, and hands the group to the scheduler. Failures in that step are logged
 * rather than thrown, so construction still completes; close shuts the scheduler down.
 */
package com.melritix.lanet.server.core.schedulereports;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.rest.ReportConfig;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.core.reporting.rest.TimeZoneConfig;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyInterval;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.Frequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.ScheduleConfig;
import com.melritix.lanet.server.core.schedulereports.scheduler.ReportScheduler;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.rest.parameters.converters.MonthlyComparisonConverter;
import com.melritix.lanet.server.rest.qos.QosReportFactory;
import com.melritix.lanet.server.rest.qos.comparison.QosRestReportType;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;

import java.text.ParseException;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;

public class SystemScheduledReportsManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Passed as the group's name; the group's id is a separate argument.
     */
    private static final String SAVED_REPORT_GROUP = "system-group";

    /**
     * Java runs static initialisers in textual order, so this field is set before the static block
     * below checks it; moving that block above this line would check it unset.
     */
    private static final String BURSTABLE_RATE_BY_MONTH_REPORT_ID = QosReportFactory.getResourceId(QosRestReportType.BURSTABLE_RATE_BY_MONTH);

    /**
     * Passed as the system group's client time parameters.
     */
    private static final TimeConfigRequest DEFAULT_RELATIVE_QUERY_TIME = new TimeConfigRequest(null, false, 0L, 0L, 0L);
    public static final int SHOULD_NOT_CACHE_WITHIN_HOURS = 6;
    private final ReportScheduler reportScheduler;
    private final UserManager userManager;

    public SystemScheduledReportsManager(ReportFactory reportFactory,
                                         ReportExecutionManager reportExecutionManager,
                                         NotificationService notificationService,
                                         JobResultsService resultStore,
                                         UserManager userManager,
                                         ReportResultFileGeneratorService reportResultFileGeneratorService,
                                         ServerNameService serverNameService) {
        // Only these four are checked; notificationService, reportResultFileGeneratorService and
        // serverNameService go to ReportScheduler unchecked.
        ValidationUtils.checkAllNull(reportFactory, reportExecutionManager, resultStore, userManager);
        this.reportScheduler = new ReportScheduler(reportFactory, reportExecutionManager, notificationService,
                resultStore, reportResultFileGeneratorService, serverNameService);
        this.userManager = userManager;
        // Must stay after userManager is assigned, because enableSystemScheduledReports reads it
        // to find the admin user; scheduling therefore starts inside the constructor.
        enableSystemScheduledReports();

    }

    static {
        ValidationUtils.checkNull(BURSTABLE_RATE_BY_MONTH_REPORT_ID);
    }


    /**
     * Shuts down the ReportScheduler that the constructor built.
     */
    public void close() {
        reportScheduler.shutdown();
    }

    private void enableSystemScheduledReports() {
        TimeZoneConfig timeZoneConfig = new TimeZoneConfig(ZoneId.systemDefault(), true);

        // Start and end are both 06:05, and the DailyFrequency built from this interval is the
        // only frequency in the schedule, read in the default zone set above.
        DailyInterval dailyDuration = new DailyInterval(LocalTime.of(6, 5), LocalTime.of(6, 5));
        List<Frequency> frequencies = Collections.singletonList(new DailyFrequency(dailyDuration));
        ScheduleConfig scheduleConfig = new ScheduleConfig(timeZoneConfig, frequencies, null);

        List<ReportConfig> reportConfigs = new ArrayList<>();
        reportConfigs.add(getBurstableRateReportConfig());


        // A NoSuchUserException, ParseException or SchedulerException from this block is only
        // logged, never rethrown, so the constructor still returns without the system group
        // scheduled.
        try {
            Map<String, Object> globalReportParameters = new HashMap<>();

            final String adminUser = userManager.getAdminUser();
            // The admin is both the group's owner and the user passed to schedule. The group has
            // no sharing entries, PUBLIC visibility, an empty global parameter map and no
            // footnote, presentation mode or logo.
            SavedReportGroup savedReportGroup = new SavedReportGroup("", SAVED_REPORT_GROUP, "", Collections.emptyList(), scheduleConfig, reportConfigs, ResultVisibility.PUBLIC, DEFAULT_RELATIVE_QUERY_TIME, globalReportParameters, null, null, null, adminUser);
            reportScheduler.schedule(savedReportGroup, adminUser);
        } catch (final NoSuchUserException e) {
            LOGGER.error("Exception occurred while finding a user with admin role", e);
        } catch (ParseException | SchedulerException ex) {
            LOGGER.error("Failed to schedule report by system", ex);

        }

    }

    private ReportConfig getBurstableRateReportConfig() {
        // The comparison month comes from ZonedDateTime.now() in the default zone at the moment
        // this method runs, converted by MonthlyComparisonConverter, so the map holds the month
        // that was current when the manager was constructed.
        Map<String, Object> parameters = new HashMap<>();
        ZonedDateTime now = ZonedDateTime.now();
        YearMonth yearMonth = YearMonth.of(now.getYear(), now.getMonth());
        parameters.put("comparisonMonth", new MonthlyComparisonConverter().convertOutputToInput(yearMonth));
        parameters.put("flexSearch", "wan");
        // Category QOS with the id resolved in BURSTABLE_RATE_BY_MONTH_REPORT_ID; flexSearch is
        // fixed to wan, and the last two ReportConfig arguments are null.
        return new ReportConfig(new ReportId(ReportCategory.QOS, BURSTABLE_RATE_BY_MONTH_REPORT_ID), parameters, null, null);
    }


}
