/*
 * Runs one scheduled firing of a saved report group as a Quartz job. It pulls its services and the
 * group from the job data map, builds one report package for each saved report the report factory
 * accepts, and overlays a time window derived from the schedule frequency and the scheduled fire
 * time. It then writes each report's effective parameters into a converted copy of the group,
 * which the result callback receives. Finally it submits all packages as one asynchronous
 * execution. The parallel lists of packages and saved-report positions must stay aligned for the
 * parameters to reach the right entries.
 */
package com.melritix.lanet.server.core.schedulereports.scheduler;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.Subject;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionValidationException;
import com.melritix.lanet.server.core.reporting.rest.ReportConfig;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.core.reporting.rest.TimeZoneConfig;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.scheduler.ResultJobImpl;
import com.melritix.lanet.server.core.schedulereports.SavedReportApiConverter;
import com.melritix.lanet.server.core.schedulereports.SavedReportGroup;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.Frequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.HourlyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.MonthlyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.WeeklyFrequency;
import com.melritix.lanet.server.rest.parameters.EndDateParameter;
import com.melritix.lanet.server.rest.parameters.MonthlyComparisonParameter;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.StartDateParameter;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReport;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResultCallback;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;
import com.melritix.lanet.server.rest.reports.ScheduledRestReportExecutionResultCallback;
import com.melritix.lanet.server.rest.reports.SharingConfig;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.ScheduleGroupResponse;

import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Each firing reads its own state from the job data map, so one class serves every scheduled
 * group.
 */
public class ScheduleReportJob extends ResultJobImpl<String> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each lookup yields null when its key is missing or holds an unexpected type. Later lines
     * dereference the group, frequency and manager without checks, so whoever schedules the job
     * must store all of these under the listed keys.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();

        ReportExecutionManager reportExecutionManager = grabObjectOrNull(
                jobDataMap,
                ReportSchedulerParameters.EXECUTION_MANAGER.getName(),
                ReportExecutionManager.class
        );

        JobResultsService jobResultsService = grabObjectOrNull(
                jobDataMap,
                ReportSchedulerParameters.RESULTS_SERVICES.getName(),
                JobResultsService.class
        );

        NotificationService notificationService = grabObjectOrNull(
                jobDataMap,
                ReportSchedulerParameters.NOTIFICATION_SERVICE.getName(),
                NotificationService.class
        );

        ReportResultFileGeneratorService reportResultFileGeneratorService = grabObjectOrNull(
                jobDataMap,
                ReportSchedulerParameters.REPORT_RESULT_FILE_GENERATOR.getName(),
                ReportResultFileGeneratorService.class
        );

        SavedReportGroup savedReportGroup = grabObjectOrNull(
                jobDataMap,
                ReportSchedulerParameters.SCHEDULING_GROUP.getName(),
                SavedReportGroup.class
        );

        String username = grabObjectOrNull(jobDataMap, ReportSchedulerParameters.USER.getName(), String.class);
        Frequency frequency = grabObjectOrNull(jobDataMap, ReportSchedulerParameters.SCHEDULE_FREQUENCY.getName(), Frequency.class);
        Subject subject = grabObjectOrNull(jobDataMap, ReportSchedulerParameters.SUBJECT.getName(), Subject.class);
        ServerNameService serverNameService = grabObjectOrNull(jobDataMap, ReportSchedulerParameters.SERVER_NAME_SERVICE.getName(), ServerNameService.class);
        ReportFactory reportFactory = grabObjectOrNull(jobDataMap, ReportSchedulerParameters.REPORT_FACTORY.getName(), ReportFactory.class);

        // These lists run in parallel: entry i of reportEntryIndexes is the saved-report position
        // that produced package i. For example, with three configs where the second has invalid
        // parameters, the packages are [p0, p2] and the indexes are [0, 2].
        List<ReportPackageDto> reportPackages = new ArrayList<>();
        List<Integer> reportEntryIndexes = new ArrayList<>();
        List<ReportConfig> reportConfigs = savedReportGroup.getReports();
        for (int configIndex = 0; configIndex < reportConfigs.size(); configIndex++) {
            // Each config is built on its own because createReportPackageDtos returns 0 or 1
            // packages per config. An empty result then identifies exactly which position to skip.
            List<ReportPackageDto> builtPackages = createReportPackageDtos(
                    Collections.singletonList(reportConfigs.get(configIndex)),
                    savedReportGroup.getGlobalReportParameters(),
                    reportFactory,
                    username
            );
            if (!builtPackages.isEmpty()) {
                reportPackages.addAll(builtPackages);
                reportEntryIndexes.add(configIndex);
            }
        }

        // One window is computed for the whole group and shared by all its reports. It is based on
        // Quartz's scheduled fire time, not the moment the job actually runs, so a late firing
        // still covers the intended period.
        TimeZoneConfig timeZone = savedReportGroup.getScheduleConfig().getTimeZone();
        QueryParametersContainer newTimeParameters = generateTimeParameters(frequency, context.getScheduledFireTime(), timeZone);
        ScheduleGroupResponse scheduledGroupInfo = SavedReportApiConverter.convert(savedReportGroup);

        // The group response records which kind of schedule produced this instance, as the
        // lower-cased display name of the frequency type.
        scheduledGroupInfo.setInstanceType(frequency.getType().getDisplayName().toLowerCase());

        List<SingleReportPojo> reportsJsonInfo = scheduledGroupInfo.getReports();

        // Pairs each built package with the report entry of the converted group at the position
        // of its saved report. Both lists have to stay in the same order for the parameters to
        // land on the right entry.
        for (int reportIndex = 0; reportIndex < reportPackages.size(); reportIndex++) {
            ReportPackageDto reportPackageDto = reportPackages.get(reportIndex);
            SingleReportPojo reportRequestInfo = reportsJsonInfo.get(reportEntryIndexes.get(reportIndex));

            RestReport restReport = reportPackageDto.getRestReport();

            // A fresh container is filled rather than editing the report's own one. The report's
            // parameters go in first and the computed time parameters after them, so the schedule
            // window is applied on top of any stored dates.
            QueryParametersContainer mergedQueryParameters = new QueryParametersContainer();
            QueryParametersContainer queryParameters = restReport.getQueryParameters();
            mergedQueryParameters.putAll(queryParameters);

            mergedQueryParameters.putAll(newTimeParameters);

            // The merged set is stored back on the report under the scheduling user, so the
            // executed package uses the computed window.
            restReport.setQueryParameters(username, mergedQueryParameters);

            // Converts the report's parameters into REST-style string pairs using its category's
            // parameter map. Only parameter types the report declares as required are passed, so
            // extra merged entries don't appear in the response.
            LinkedHashMap<String, String> restApiParameters = ParameterUtils.getReportParameters(
                    ReportFactory.getParameterMap(reportPackageDto.getReportResource().getReportCategory()),
                    filterToRequireParameters(restReport.getQueryParameters(), restReport.getRequiredParameterTypes())
            );

            // The entry expects a Map of String to Object, so the string map is copied into one.
            Map<String, Object> jsonParameters = new HashMap<>();
            jsonParameters.putAll(restApiParameters);
            reportRequestInfo.setParameters(jsonParameters);
        }

        // A single execution id covers every package in the group.
        ReportExecutionId reportExecutionId = ReportExecutionId.newId();

        List<SharingConfig> sharingConfigs = savedReportGroup.getSharingConfig();
        // A scheduler thread has no incoming HTTP request, so the callback gets no URI
        // information.
        UriInfo uriInfo = null;
        LiveActionUser liveActionUser = new LiveActionUser(username);
        // The group counts as shared as soon as it has at least one sharing config. The same flag
        // goes to both the callback and the execution spec.
        boolean isShared = !sharingConfigs.isEmpty();
        RestReportExecutionResultCallback reportExecutionResultCallback = new ScheduledRestReportExecutionResultCallback(
                notificationService,
                jobResultsService,
                scheduledGroupInfo,
                isShared,
                subject,
                liveActionUser,
                uriInfo,
                reportResultFileGeneratorService
        );
        String name = savedReportGroup.getName();

        // All built packages run as one execution at priority P5. If every report was skipped, the
        // list passed here is empty.
        RestReportExecutionSpec reportExecutionSpec = new RestReportExecutionSpec(name, reportPackages, ReportExecutionPriority.P5, isShared, serverNameService);
        try {
            reportExecutionManager.performAsync(
                    ReportExecutionClassification.REST_API_SCHEDULED_REPORT,
                    liveActionUser,
                    reportExecutionId,
                    reportExecutionSpec,
                    reportExecutionResultCallback
            );
        } catch (ReportExecutionValidationException e) {
            LOGGER.error("Problem running the report", e);
        }
    }

    /**
     * Keeps only the entries whose type is in the required set, preserving their values. An empty
     * required set yields an empty container. uncheckedPut is used because the wildcard types of
     * the entries can't satisfy a typed put.
     */
    private static QueryParametersContainer filterToRequireParameters(QueryParametersContainer queryParameters, Set<QueryParameterType<?>> requiredParameterTypes) {
        ValidationUtils.checkNull(queryParameters);
        ValidationUtils.checkNull(requiredParameterTypes);

        QueryParametersContainer requiredQueryParameters = new QueryParametersContainer();
        for (Map.Entry<QueryParameterType<?>, QueryParameter<?, ?>> entry : queryParameters.getValues().entrySet()) {
            QueryParameterType<?> type = entry.getKey();
            if (requiredParameterTypes.contains(type)) {
                QueryParameter<?, ?> value = entry.getValue();
                requiredQueryParameters.uncheckedPut(type, value);
            }
        }

        return requiredQueryParameters;
    }

    /**
     * Builds a window that ends at the fire time. Hourly, daily and weekly schedules take a fixed
     * duration from their frequency. Monthly schedules cover the previous calendar month in the
     * group's time zone and also add a monthly comparison parameter. Any other schedule type gets
     * an empty container.
     */
    public static QueryParametersContainer generateTimeParameters(Frequency frequency, Date supposedFireTime, TimeZoneConfig timeZone) {
        ValidationUtils.checkNull(frequency);
        ValidationUtils.checkNull(supposedFireTime);
        ValidationUtils.checkNull(timeZone);

        ReportScheduleType scheduleType = frequency.getType();
        switch (scheduleType) {
            case HOURLY:
                HourlyFrequency hourlyFrequency = (HourlyFrequency) frequency;
                return generateDateParameters(supposedFireTime, hourlyFrequency.getDuration());
            case DAILY:
                DailyFrequency dailyFrequency = (DailyFrequency) frequency;
                return generateDateParameters(supposedFireTime, dailyFrequency.getDuration());
            case WEEKLY:
                WeeklyFrequency weeklyFrequency = (WeeklyFrequency) frequency;
                return generateDateParameters(supposedFireTime, weeklyFrequency.getDuration());
            case MONTHLY:
                MonthlyFrequency monthlyFrequency = (MonthlyFrequency) frequency;
                // The zone matters near month boundaries, because the same instant can fall in
                // different months in different zones.
                ZonedDateTime zonedSupposedFireTime = ZonedDateTime.ofInstant(supposedFireTime.toInstant(), timeZone.getId());
                // The previous month is reported: a fire time in March in the configured zone
                // gives February. The duration is then that month's length, so the window's start
                // moves with months of different lengths.
                YearMonth yearMonth = YearMonth.of(zonedSupposedFireTime.getYear(), zonedSupposedFireTime.getMonth()).minusMonths(1);
                long duration = monthlyFrequency.getDuration(yearMonth);

                QueryParametersContainer container = new QueryParametersContainer();
                MonthlyComparisonParameter monthlyParameter = new MonthlyComparisonParameter(null, yearMonth);
                container.put(QueryParameterType.MONTHLY_COMPARISON, monthlyParameter);
                // The date parameters are added to the same container as the monthly comparison.
                // The caller therefore receives the month, the start date and the end date
                // together.
                container.putAll(generateDateParameters(supposedFireTime, duration));

                return container;
        }
        // Reports on such schedules keep whatever dates their own parameters carry, because
        // nothing is merged over them.
        return new QueryParametersContainer();
    }

    /**
     * The end is the fire time in epoch milliseconds and the start is that minus duration, so
     * duration must be in milliseconds. For example, end 10,000,000 with duration 3,600,000 gives
     * start 6,400,000.
     */
    private static QueryParametersContainer generateDateParameters(Date endDate, long duration) {
        ValidationUtils.checkNull(endDate);

        QueryParametersContainer startAndEndTimes = new QueryParametersContainer();
        long endTime = endDate.getTime();
        long startTime = endTime - duration;
        StartDateParameter startDateParameter = new StartDateParameter(startTime, null);
        EndDateParameter endDateParameter = new EndDateParameter(endTime, null);
        startAndEndTimes.put(QueryParameterType.START_DATE, startDateParameter);
        startAndEndTimes.put(QueryParameterType.END_DATE, endDateParameter);
        return startAndEndTimes;
    }

    /**
     * Returns the mapped value only when the key exists and the value is an instance of the
     * requested type; otherwise it logs which check failed and returns null. The isAssignableFrom
     * test is what makes the unchecked cast below hold.
     */
    private static <U> U grabObjectOrNull(JobDataMap jobDataMap, String key, Class<? extends U> type) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(jobDataMap);

        if (jobDataMap.containsKey(key)) {
            Object value = jobDataMap.get(key);
            if (type.isAssignableFrom(value.getClass())) {
                @SuppressWarnings("unchecked")
                U desiredValue = (U) value;
                return desiredValue;
            } else {
                LOGGER.error("Found object type " + value.getClass().getSimpleName() + " was not of provided type " + type.getSimpleName());
            }
        } else {
            LOGGER.error("Could not find mapped value for key " + key);
        }
        return null;
    }

    /**
     * For each config, the global parameters are merged with that report's local ones and the
     * factory builds the package. A config whose parameters the factory rejects is logged and left
     * out rather than failing the group. The result keeps config order and holds at most one
     * package per config.
     */
    private static List<ReportPackageDto> createReportPackageDtos(List<ReportConfig> reportConfigs, Map<String, Object> globalReportParams, ReportFactory reportFactory, String username) {
        ValidationUtils.checkAllNull(new Object[]{reportConfigs, reportFactory, username});

        List<ReportPackageDto> reportPackageDtos = new ArrayList<>();
        for (ReportConfig reportConfig : reportConfigs) {
            ReportId reportId = reportConfig.getReportId();
            Map<String, Object> localReportParams = reportConfig.getReportParams();
            Map<String, Object> reportParams = ParameterUtils.mergeGlobalAndLocalReportParams(globalReportParams, localReportParams);
            try {
                ReportPackageDto dto = reportFactory.getReportWithParameters(
                        reportId.getReportCategory(),
                        reportId.getId(),
                        username,
                        reportParams,
                        false
                );
                reportPackageDtos.add(dto);
            } catch (InvalidParametersException e) {
                LOGGER.error("Skipping scheduled report from group due to invalid parameters", e);
            }
        }
        return reportPackageDtos;
    }
}
