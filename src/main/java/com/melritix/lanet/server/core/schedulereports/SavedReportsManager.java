/*
 * Keeps each user's saved and scheduled report groups in memory. load reads them from per-user
 * storage under the application data directory, and save writes a user's whole set back after a
 * change. Most public operations first pass a ShutdownSynchronizer gate, then work on the shared
 * SavedReportGroups under configLock, persist with save, and hand groups that have a schedule
 * config to the ReportScheduler. License changes unschedule, reschedule or prune groups, and a
 * nested listener deletes or trims groups when users or devices are removed. Loading also repairs
 * stored data: expired end-by dates, unsupported or converted flow report types, and unavailable
 * chart types.
 */
package com.melritix.lanet.server.core.schedulereports;

import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportParameterUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.rest.ReportConfig;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.ScheduleConfig;
import com.melritix.lanet.server.core.schedulereports.scheduler.ReportScheduler;
import com.melritix.lanet.server.core.schedulereports.storage.SavedReportStorageConverter;
import com.melritix.lanet.server.core.schedulereports.storage.SavedReportsPersistence;
import com.melritix.lanet.server.core.schedulereports.storage.SavedReportsStorageConfiguration;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.parameters.ExecutionTypeParameter;
import com.melritix.lanet.server.rest.qos.comparison.QosRestReportType;
import com.melritix.lanet.server.rest.reports.AlertReportFactory;
import com.melritix.lanet.server.rest.reports.IpslaReportFactory;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.SharingConfig;
import com.melritix.lanet.server.rest.reports.SharingConfigUtils;
import com.melritix.lanet.server.rest.reports.StatusHealthReportFactory;
import com.melritix.lanet.server.rest.reports.TestingReportFactory;
import com.melritix.lanet.server.rest.reports.ViptelaReportFactory;
import com.melritix.lanet.server.rest.requests.reporting.saved.SavedReportGroupAssignmentRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;

/**
 * Implements the license listener so a license change can alter scheduled groups. The constructor
 * registers it and close removes it again.
 */
public class SavedReportsManager implements LicensePropertiesChangeListener {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Message of the IllegalStateException thrown whenever the shutdown gate refuses entry.
     */
    private static final String ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED = "Saved Reports Manager is closed";
    /**
     * Key in a flow report's parameter map that holds its execution (chart) type as text.
     * getAdjustedSavedFlowReport reads it and may rewrite it.
     */
    private static final String EXECUTION_TYPE_PROPERTY_NAME = "executionType";

    /**
     * Gates the public operations: each one acquires it first and releases it in a finally block.
     * close calls shutdown and, when that returns true, waitForShutdown.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Reads every user's stored configuration in load and writes one user's configuration in save,
     * both under fileLocation's application data directory.
     */
    private final SavedReportsPersistence configPersistence;
    /**
     * Created and owned by this manager. Groups reach it only through addToScheduler and leave
     * only through removeFromScheduler, and both log scheduler failures instead of throwing.
     */
    private final ReportScheduler reportScheduler;
    private final ReportFactory reportFactory;
    private final UserIdManager userIdManager;
    private final UserManager userManager;
    private final SavedReportsManagerListener savedReportsManagerListener;
    private final ServerLicensePropertiesService serverLicensePropertiesService;
    private final FileLocations fileLocation;

    /**
     * Groups of every user, stored per username. Each read or write in this class happens inside
     * synchronized(configLock), either directly or in a caller that holds it.
     */
    @GuardedBy("configLock")
    private final SavedReportGroups savedGroups = new SavedReportGroups();
    /**
     * Monitor guarding savedGroups. Java monitors are reentrant, so locked methods such as
     * createScheduleGroup can call save, getSavedGroups or updateSavedReportGroupOwner, which lock
     * it again on the same thread without deadlocking.
     */
    private final Object configLock = new Object();

    /**
     * Builds the persistence and scheduler objects it owns, then registers the inner listener with
     * the user manager and itself with the license service, so events can arrive as soon as
     * construction ends. close undoes both registrations.
     */
    public SavedReportsManager(FileLocations fileLocation, ReportFactory reportFactory, ReportExecutionManager reportExecutionManager,
                               NotificationService notificationService, JobResultsService jobResultsService,
                               UserIdManager userIdManager, UserManager userManager,
                               ServerLicensePropertiesService serverLicensePropertiesService,
                               ReportResultFileGeneratorService reportResultFileGeneratorService,
                               ServerNameService serverNameService) {
        ValidationUtils.checkAllNull(fileLocation, reportFactory, reportExecutionManager, jobResultsService, userIdManager,
                userManager);
        this.fileLocation = fileLocation;
        this.configPersistence = new SavedReportsPersistence();
        this.userIdManager = userIdManager;
        this.reportFactory = reportFactory;
        this.reportScheduler = new ReportScheduler(reportFactory, reportExecutionManager, notificationService, jobResultsService,
                reportResultFileGeneratorService, serverNameService);
        this.userManager = userManager;
        // The inner listener needs the enclosing instance, so it is created here.
        // getSavedReportsManagerListener also hands it out, but only its user events are wired up
        // in this constructor.
        savedReportsManagerListener = new SavedReportsManagerListener();
        this.userManager.addUserManagerListener(savedReportsManagerListener);

        this.serverLicensePropertiesService = serverLicensePropertiesService;
        this.serverLicensePropertiesService.addListener(this);
    }

    /**
     * Rebuilds the in-memory groups from disk. For each stored user it converts the storage form
     * into groups, repairs each group, stores it under configLock, schedules it if it has a
     * schedule config, and rewrites that user's file if a repair changed the data. Errors are
     * caught per group and per user, so one failing entry doesn't stop the others.
     */
    public void load() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }
        try {
            // Map from username to that user's stored configuration, as read from the application
            // data directory.
            final Map<String, SavedReportsStorageConfiguration> storageConfigs = configPersistence.readFile(fileLocation.getAppDataDir());
            // Both helpers are created once per load and passed down to every report adjustment.
            final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
            final ExecutionTypeParameter.ExecutionTypeConverter executionTypeConverter = new ExecutionTypeParameter.ExecutionTypeConverter();

            for (Map.Entry<String, SavedReportsStorageConfiguration> storageConfig : storageConfigs.entrySet()) {
                String username = storageConfig.getKey();
                // Entries for users the user manager doesn't know are skipped. Nothing from them
                // is loaded, and their stored data is not rewritten here.
                if (!userManager.hasUser(username)) {
                    LOGGER.warn("Invalid username, skipping report configuration for user: " + username);
                    continue;
                }
                // Set by any repair in this user's groups. It decides whether save(username) runs
                // once all of the user's groups are processed.
                boolean configChange = false;
                try {
                    // If converting the user's whole configuration fails, control goes to the
                    // outer catch and the whole user is skipped.
                    final Set<SavedReportGroup> groups = SavedReportStorageConverter.convert(storageConfig.getValue());
                    for (SavedReportGroup group : groups) {
                        final String groupId = group.getId();
                        try {
                            // Sharing configs that fail validation against the user id manager are
                            // left out of the rebuilt group. Dropping them does not, by itself,
                            // set configChange.
                            final List<SharingConfig> validSharingConfigs = new ArrayList<>();
                            for (SharingConfig sharingConfig : group.getSharingConfig()) {
                                if (SharingConfigUtils.isValidConfig(sharingConfig, userIdManager)) {
                                    validSharingConfigs.add(sharingConfig);
                                } else {
                                    LOGGER.error("Invalid sharing config detected while loading config from disk. " +
                                            "Removing this specific sharing config: " + sharingConfig.toString());
                                }
                            }

                            ScheduleConfig groupScheduleConfig = group.getScheduleConfig();

                            try {
                                // Example: a schedule whose endBy lies one day in the past makes
                                // checkEndBy throw END_BY_INVALID. The catch then keeps the group
                                // as a plain saved report by clearing its schedule config, and
                                // marks the user for saving. A null endBy passes.
                                if (groupScheduleConfig != null) {
                                    checkEndBy(group.getScheduleConfig().getEndBy());
                                }
                            } catch (SavedReportsInvalidOperationException invalidOperationException) {
                                // group.getScheduleConfig() is non-null here, because checkEndBy
                                // runs only when it was.
                                LOGGER.info("End by time: " + group.getScheduleConfig().getEndBy().toString() + " is invalid or may have expired."
                                        + " Report with group ID: " + groupId + " will be unscheduled and saved as a saved report.");
                                groupScheduleConfig = null;
                                configChange = true;
                            }

                            final List<ReportConfig> groupReports = group.getReports();
                            final List<ReportConfig> updatedReports = new ArrayList<>();
                            for (ReportConfig groupReport : groupReports) {
                                ReportConfig adjustedGroupReport;

                                // Reports whose id parses as a UUID skip the support check and go
                                // straight to validation. Every other report must be recognised by
                                // getAdjustedSavedReport.
                                if (isDynamicReport(groupReport.getReportId())) {
                                    adjustedGroupReport = groupReport;
                                } else {
                                    AdjustedReportResult adjustedReportResult = getAdjustedSavedReport(groupId, groupReport, reportConfigurationManager, executionTypeConverter);
                                    if (adjustedReportResult.isReportAdjusted()) {
                                        // One of the reports in this group was changed or removed, need to save the config
                                        configChange = true;
                                    }
                                    adjustedGroupReport = adjustedReportResult.getReportConfig();
                                }
                                // A null config here means getAdjustedSavedReport dropped the
                                // report as unsupported.
                                if (adjustedGroupReport != null) {
                                    try {
                                        // The trailing false is passed through to the factory. Any
                                        // exception from validation is caught here, so a report
                                        // that fails is only logged and left out of
                                        // updatedReports; it doesn't reach the per-group catch.
                                        reportFactory.validateReportConfigurationOrThrowIllegalArgumentException(
                                                adjustedGroupReport.getReportId().getReportCategory(),
                                                adjustedGroupReport.getReportId().getId(),
                                                adjustedGroupReport.getReportParams(),
                                                false);
                                        updatedReports.add(adjustedGroupReport);
                                    } catch (Exception exception) {
                                        LOGGER.warn("Report with ID " + adjustedGroupReport.getReportId().getId()
                                                + " in group with ID " + groupId + " couldn't be validated because of this exception: ",
                                                exception);
                                    }
                                }
                            }

                            // The group is rebuilt with the filtered sharing configs, the possibly
                            // cleared schedule and the surviving reports. The loading username
                            // becomes the owner, whatever owner the stored group held.
                            final SavedReportGroup newGroup = new SavedReportGroup(group.getId(),
                                    group.getName(), group.getResultUrl(), validSharingConfigs, groupScheduleConfig,
                                    updatedReports, group.getVisibility(), group.getClientTimeParameters(),
                                    group.getGlobalReportParameters(), group.getReportFootNote(), group.getPresentationMode(),
                                    group.getLogo(), username);

                            synchronized (configLock) {
                                savedGroups.put(username, newGroup);
                            }

                            // Scheduling happens after the group is stored, and only for groups
                            // that still have a schedule after the end-by check.
                            if (newGroup.getScheduleConfig() != null) {
                                addToScheduler(newGroup, username);
                            }

                        } catch (IllegalArgumentException e) {
                            // An IllegalArgumentException from this group skips only this group.
                            // That includes a NumberFormatException from a report id that is
                            // neither a UUID nor numeric.
                            LOGGER.info("Report configuration is not valid for user: " + username + ", skipping.", e);
                        }
                    }
                } catch (Exception e) {
                    // eat the exception and try for next config, but log it.
                    LOGGER.info("Loading configuration failed for user: " + username, e);
                }
                // All repairs for this user are written in one save after the loop. save acquires
                // the shutdown gate a second time while load still holds it.
                if (configChange) {
                    save(username);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks that a saved report is still supported and, for flow reports, that its chart type is still available.
     *
     * @return the adjusted report result:
     *            - Report is supported and unchanged => adjusted = false, report = the given report
     *            - Flow report is supported but its chart type is not available any more => adjusted = true, report with an available chart type
     *            - Report not supported anymore => the report is removed (adjusted = true, report = null)
     */
    private AdjustedReportResult getAdjustedSavedReport(String groupId, ReportConfig reportConfig,
                                              ReportConfigurationManager reportConfigurationManager,
                                              ExecutionTypeParameter.ExecutionTypeConverter executionTypeConverter) {
        // Flow reports are handed to getAdjustedSavedFlowReport. For every other listed category,
        // the numeric id is looked up in that category's type table, and the report is kept
        // unchanged when it is found. A miss, an unlisted category, or an IPSLA single-test time
        // series without an "ipslaType" parameter falls through to the removal result.
        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(reportConfig);
        ValidationUtils.checkNull(reportConfigurationManager);
        ValidationUtils.checkNull(executionTypeConverter);

        final ReportId reportId = reportConfig.getReportId();
        final ReportCategory reportCategory = reportId.getReportCategory();
        // The id is parsed before the switch for every category, so a non-numeric id throws
        // NumberFormatException to the caller.
        final int reportIdIndex = Integer.parseInt(reportId.getId());
        switch (reportCategory) {
            case FLOW:
                return getAdjustedSavedFlowReport(groupId, reportConfig, reportConfigurationManager, executionTypeConverter);
            case QOS:
                // QOS, VIPTELA, STATUS_HEALTH and TEST look the id up with get on a static table,
                // while IPSLA and ALERT use getReportTypeForId. A null result in any of them means
                // the id is not supported.
                final QosRestReportType qosRestReportType = QosRestReportType.SUPPORTED_REPORTS.get(reportIdIndex);
                if (qosRestReportType != null) {
                    return new AdjustedReportResult(false, reportConfig);
                }
                break;
            case VIPTELA:
                final ViptelaReportFactory.ReportType viptelaRestReportType = ViptelaReportFactory.ReportType.VIEWABLE_REPORTS.get(reportIdIndex);
                if (viptelaRestReportType != null) {
                    return new AdjustedReportResult(false, reportConfig);
                }
                break;
            case IPSLA:
                final IpslaReportFactory.ReportType ipslaRestReportType = IpslaReportFactory.ReportType.getReportTypeForId(reportIdIndex);
                if (ipslaRestReportType != null) {
                    // Only SINGLE_TEST_TIME_SERIES has an extra rule: its params must hold a
                    // non-null "ipslaType". Without it, the report is logged with that reason,
                    // then breaks out and also passes through the general removal log below.
                    if(IpslaReportFactory.ReportType.SINGLE_TEST_TIME_SERIES == ipslaRestReportType) {
                        Map<String, Object> reportParams = reportConfig.getReportParams();
                        Object type = reportParams.get("ipslaType");
                        if(type != null) {
                            return new AdjustedReportResult(false, reportConfig);
                        } else {
                            // the report is removed because of missing required properties
                            logRemovedReport(groupId, reportId, "does not contain required IP SLA test type");
                        }
                    } else {
                        return new AdjustedReportResult(false, reportConfig);
                    }
                }
                break;
            case ALERT:
                final AlertReportFactory.ReportType alertRestReportType = AlertReportFactory.ReportType.getReportTypeForId(reportIdIndex);
                if (alertRestReportType != null) {
                    return new AdjustedReportResult(false, reportConfig);
                }
                break;
            case STATUS_HEALTH:
                final StatusHealthReportFactory.ReportType statusHealthRestReportType = StatusHealthReportFactory.ReportType.VIEWABLE_REPORTS.get(reportIdIndex);
                if (statusHealthRestReportType != null) {
                    return new AdjustedReportResult(false, reportConfig);
                }
                break;
            case TEST:
                final TestingReportFactory.ReportType testingRestReportType = TestingReportFactory.ReportType.ALL_REPORTS.get(reportIdIndex);
                if (testingRestReportType != null) {
                    return new AdjustedReportResult(false, reportConfig);
                }
                break;
            default:
                LOGGER.warn("Unsupported category {}", reportCategory);
        }

        // Reached through a break or the default branch. Returning (true, null) drops the report
        // and makes load mark the user for saving.
        logRemovedReport(groupId, reportId, "is not in the list of supported reports");
        return new AdjustedReportResult(true, null);
    }

    private AdjustedReportResult getAdjustedSavedFlowReport(String groupId, ReportConfig reportConfig,
                                                            ReportConfigurationManager reportConfigurationManager,
                                                            ExecutionTypeParameter.ExecutionTypeConverter executionTypeConverter) {
        // First resolves the flow report to a supported type, directly or through the conversion
        // table. Then it checks the stored execution type against the chart types that type
        // offers. The result is unchanged (false, original), converted or chart-fixed (true, new
        // config), or removed (true, null) when no supported type or no ReportTypeDto is found or
        // the id isn't numeric.
        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(reportConfig);
        ValidationUtils.checkNull(reportConfigurationManager);
        ValidationUtils.checkNull(executionTypeConverter);
        try {
            int reportIdIndex = parseReportIdToInt(reportConfig);
            FlowRestReportType flowRestReportType = FlowRestReportType.SUPPORTED_REPORTS.get(reportIdIndex);
            ReportConfig adjustedReportConfig = null;
            if (flowRestReportType == null) {
                // The report is not supported as is, but it may have been converted to a valid report type, let's check that.
                final ReportConfig convertedReportConfig = getConvertedReportConfig(reportIdIndex, reportConfig);
                if (convertedReportConfig != null) {
                    LOGGER.info("Report with ID {} in group with ID {} has been converted to report with ID {}",
                            reportIdIndex, groupId, convertedReportConfig.getReportId().getId());
                    adjustedReportConfig = convertedReportConfig; // report config is now the converted report
                    reportIdIndex = parseReportIdToInt(adjustedReportConfig); // update report id index to converted one
                    // If the converted id isn't itself supported, flowRestReportType stays null
                    // and the method ends with the removal result.
                    flowRestReportType = FlowRestReportType.SUPPORTED_REPORTS.get(reportIdIndex);
                } else {
                    logRemovedReport(groupId, reportConfig.getReportId(), "is not in the list of supported reports");
                }
            } else {
                adjustedReportConfig = reportConfig;
            }

            // A supported type that has no ReportTypeDto also falls through to the removal result.
            if (flowRestReportType != null) {
                final ReportTypeDto reportType = flowRestReportType.getReportTypeDto();
                if (reportType != null) {
                    final Map<String, Object> reportParams = adjustedReportConfig.getReportParams();
                    // With no parameter map, the chart check is skipped and only a conversion
                    // counts as an adjustment.
                    if (reportParams != null) {
                        String existingExecutionTypeString = null;
                        // A missing executionType is passed on to the converter as null rather
                        // than skipping the check.
                        Object existingExecutionTypeObject = reportParams.get(EXECUTION_TYPE_PROPERTY_NAME);
                        if (existingExecutionTypeObject != null) {
                            existingExecutionTypeString = existingExecutionTypeObject.toString();
                        }

                        // The stored string is turned into its chart-type form before asking
                        // ReportParameterUtils. A non-null answer is taken as the replacement
                        // chart type to store.
                        final ChartType chartType = ReportParameterUtils.getAdjustedReportChartTypeOrNull(reportType, reportConfigurationManager,
                                executionTypeConverter.convertInputToOutput(existingExecutionTypeString));
                        if (chartType != null) {
                            // Converted back to the string form so the parameter map keeps the
                            // representation it was read with.
                            final String chartTypeString = executionTypeConverter.convertOutputToInput(chartType);

                            // The chart type is not available any more, set a supported value instead
                            final Map<String, Object> adjustedReportParams = new HashMap<>(reportParams);
                            // A new HashMap is changed here, so the map returned by
                            // getReportParams is not written to.
                            adjustedReportParams.put(EXECUTION_TYPE_PROPERTY_NAME, chartTypeString);

                            // Built on top of the possibly converted config, so a conversion and a
                            // chart fix can both apply to the same report.
                            adjustedReportConfig = new ReportConfig(adjustedReportConfig.getReportId(), adjustedReportParams,
                                    adjustedReportConfig.getReportName(), adjustedReportConfig.getReportDescription());
                            return new AdjustedReportResult(true, adjustedReportConfig);
                        }
                    }
                    // Identity comparison: the flag is true only when a converted config replaced
                    // the original one.
                    return new AdjustedReportResult(adjustedReportConfig != reportConfig, adjustedReportConfig);
                }
            }
        } catch (NumberFormatException nfe) {
            // In order not to fail saved report loading process, only log a warning.
            LOGGER.warn("Unable to parse report ID \"{}\" as an integer in group ID {}. Ignoring....", reportConfig.getReportId().getId(), groupId);
        }

        return new AdjustedReportResult(true, null);
    }

    /**
     * Logs category display name, id, group and reason at warn level and changes nothing itself.
     * Callers decide the removal.
     */
    private static void logRemovedReport(String groupId, ReportId reportId, String reason) {
        LOGGER.warn("{} report with ID {} in group with ID {} {}...removing.",
                reportId.getReportCategory().getDisplayName(), reportId.getId(), groupId, reason);
    }

    /**
     * Check if the report is a dynamic report.
     * Any report whose ID is a UUID is considered as dynamic.
     */
    private boolean isDynamicReport(ReportId reportId) {
        ValidationUtils.checkNull(reportId);
        UUID uuid = null;
        try {
            // UUID.fromString throws IllegalArgumentException for text it can't parse, which
            // leaves uuid null. For example, id "12" gives false and a well-formed 36-character
            // UUID string gives true.
            uuid = UUID.fromString(reportId.getId());
        } catch (IllegalArgumentException e) {
            // Not a valid UUID
        }
        return uuid != null;
    }

    private int parseReportIdToInt(ReportConfig reportConfig) throws NumberFormatException {
        ValidationUtils.checkNull(reportConfig);

        final String id = reportConfig.getReportId().getId();
        // Integer.parseInt throws NumberFormatException for non-numeric or out-of-range ids such
        // as "abc" or "99999999999". getAdjustedSavedFlowReport catches it.
        return Integer.parseInt(id);
    }

    /**
     * Returns null when the id has no entry in CONVERTED_REPORTS. Otherwise it builds a config in
     * the same category pointing at the converted type's id, with the original parameters, name
     * and description.
     */
    private static ReportConfig getConvertedReportConfig(int reportIdIndex, ReportConfig reportConfig) {
        final FlowRestReportType flowRestReportType = FlowRestReportType.CONVERTED_REPORTS.get(reportIdIndex);
        if (flowRestReportType != null) {
            final ReportId reportId = new ReportId(reportConfig.getReportId().getReportCategory(),
                    Integer.toString(flowRestReportType.getReportId()));
            return new ReportConfig(
                    reportId,
                    reportConfig.getReportParams(),
                    reportConfig.getReportName(),
                    reportConfig.getReportDescription());
        }
        return null;
    }


    /**
     * Filters a group's reports by license while keeping their order. QOS reports stay only if
     * isQosMonitoringEnabled, FLOW reports only if isNetFlowEnabled, and reports of any other
     * category always stay. Example: with QoS on and isNetFlowEnabled false, [FLOW, QOS, ALERT]
     * becomes [QOS, ALERT].
     */
    private List<ReportConfig> getSupportedReportProperties(List<ReportConfig> reports, LicenseFeatures licenseFeatures) {
        List<ReportConfig> reportConfigs = new ArrayList<>();
        reports.forEach(reportConfig -> {
            if (reportConfig.getReportId().getReportCategory().equals(ReportCategory.QOS) && licenseFeatures.isQosMonitoringEnabled()) {
                reportConfigs.add(reportConfig);
            } else if (reportConfig.getReportId().getReportCategory().equals(ReportCategory.FLOW) && licenseFeatures.isNetFlowEnabled()) {
                reportConfigs.add(reportConfig);
            } else if (!reportConfig.getReportId().getReportCategory().equals(ReportCategory.QOS) &&
                    !reportConfig.getReportId().getReportCategory().equals(ReportCategory.FLOW)) {
                reportConfigs.add(reportConfig);
            }
        });
        return reportConfigs;
    }

    /**
     * Save the given username's schedule reports to the appropriate configuration file.
     *
     * @param username the client user for which to save the configuration.
     */
    public void save(String username) {
        ValidationUtils.checkNull(username);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }
        try {
            // Reads the user's current groups through getSavedGroups, which takes configLock
            // itself, and converts them to the storage form. The user's file is rewritten as a
            // whole each time.
            SavedReportsStorageConfiguration storageConfiguration = SavedReportStorageConverter.convert(getSavedGroups(username));
            configPersistence.writeFile(fileLocation.getAppDataDir(), username, storageConfiguration);
        } catch (Exception e) {
            // Failures are logged, not thrown, so callers that already changed the in-memory
            // groups are not told that the write failed.
            LOGGER.error("Unable to save the group for " + username, e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Return the set of groups that are scheduled for this specific user
     *
     * @param username the client user
     * @return a set of scheduled groups
     */
    public Set<SavedReportGroup> getScheduleGroups(String username) {
        // Builds a new set from getSavedGroups(username), so the shutdown gate and the lock are
        // taken through that call.
        return getSavedGroups(username).stream().filter(
                savedReportGroup -> savedReportGroup.getScheduleConfig() != null)
                .collect(Collectors.toSet());
    }

    /**
     * Return the set of saved groups that are known a.k.a scheduled or saved
     *
     * @return a set of saved groups for all users
     */
    public Set<SavedReportGroup> getSavedGroups() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                return savedGroups.getAllGroups();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Return the set of saved or scheduled groups for a specific username
     *
     * @param username the client username
     * @return a set of saved/ or scheduled groups for that user
     */
    public Set<SavedReportGroup> getSavedGroups(String username) {
        ValidationUtils.checkNull(username);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                return savedGroups.getGroups(username);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Return a specific saved group
     *
     * @param username the owner of the group
     * @param groupId  the group ID itself
     * @return a specific saved group
     * @throws SavedReportsInvalidOperationException if the group cannot be found
     */
    public SavedReportGroup getSavedGroup(String username, String groupId) throws SavedReportsInvalidOperationException {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(groupId);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // The existence check and the read run under the same lock, so the group can't be
                // removed between them. A missing id raises RESOURCE_NOT_FOUND.
                checkIfIdExist(username, groupId);
                return savedGroups.getGroup(username, groupId);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Return a specific saved group if it exists. Useful for executing saved/scheduled reports from other owners
     *
     * @param groupId the group ID itself
     * @return a specific saved group
     */
    public SavedReportGroup getSavedGroup(String groupId) {
        ValidationUtils.checkNull(groupId);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Searches across all owners. An unknown id raises no exception here; the result
                // is whatever SavedReportGroups returns.
                return savedGroups.getSavedGroup(groupId);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Return a list of a specific users viewable list of saved groups. This list of saved groups includes groups that the
     * user has created as well as any public groups that exist.
     *
     * @param username the owner of the group
     * @return the viewable saved groups
     */
    public List<SavedReportGroup> getViewableSavedReports(String username) {
        ValidationUtils.checkNull(username);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Example: if alice owns g1 and bob owns public g2 and private g3, alice gets [g1,
                // g2]. Her own groups come first, and the contains test keeps a public group she
                // owns from appearing twice.
                ArrayList<SavedReportGroup> savedReports = new ArrayList<>(savedGroups.getGroups(username));
                Set<SavedReportGroup> allGroups = savedGroups.getAllGroups();
                allGroups.stream().filter(report -> !savedReports.contains(report) && report.getVisibility().equals(ResultVisibility.PUBLIC))
                        .forEach(savedReports::add);
                return savedReports;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the listener created in the constructor. Its configuration-event handlers, such as
     * the device-removal ones, are reached through this object.
     */
    public SavedReportsManagerListener getSavedReportsManagerListener() {
        return savedReportsManagerListener;
    }

    /**
     * Add a new schedule group
     *
     * @param username the owner of the group
     * @param group    the group to add
     * @return the group that was added.
     * @throws SavedReportsInvalidOperationException if errors are found (e.g The group name already exist)
     */
    public SavedReportGroup createScheduleGroup(String username, SavedReportGroup group) throws SavedReportsInvalidOperationException {

        // The name and end-by checks run before anything changes, so a rejected group leaves
        // memory, disk and scheduler untouched. Then the group is stored, the user's file is
        // rewritten, and finally the group is scheduled.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                checkDuplicateGroupName(username, group.getName());
                if (group.getScheduleConfig() != null) {
                    checkEndBy(group.getScheduleConfig().getEndBy());
                }
                savedGroups.put(username, group);
                // save runs while configLock is held, and it acquires the gate and the lock again
                // on the same thread.
                save(username);
                if (group.getScheduleConfig() != null) {
                    addToScheduler(group, username);
                }
                return group;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Update a schedule group
     *
     * @param username the owner of the group
     * @param group    the group to add
     * @return the updated group
     * @throws SavedReportsInvalidOperationException if errors are found (e.g The group name already exist, group not found...)
     */
    public SavedReportGroup updateSavedReportGroup(String username, SavedReportGroup group, boolean save)
            throws SavedReportsInvalidOperationException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // The group id must exist among this user's groups. The duplicate-name check runs
                // only when the name changes, so a group keeping its own name doesn't clash with
                // itself.
                checkIfIdExist(username, group.getId());
                final SavedReportGroup oldGroup = savedGroups.getGroup(username, group.getId());

                final String oldGroupName = oldGroup.getName();
                if (!group.getName().equals(oldGroupName)) {
                    checkDuplicateGroupName(username, group.getName());
                }

                // If the new group has a schedule, its end-by is checked before the map changes,
                // and a failed check throws with no state changed. If the new group has no
                // schedule but the old one had, the old group is unscheduled first.
                if (group.getScheduleConfig() != null) {
                    checkEndBy(group.getScheduleConfig().getEndBy());
                } else if (oldGroup.getScheduleConfig() != null) {  // The group is removed from scheduler
                    removeFromScheduler(oldGroup);
                }
                savedGroups.put(username, group);

                // rescheduleAllReports passes false because it only re-registers schedules and has
                // nothing new to write.
                if (save) {
                    save(username);
                }

                if (group.getScheduleConfig() != null) {
                    addToScheduler(group, username);
                }
                // Returns the instance read back from the map rather than the argument.
                return savedGroups.getGroup(username, group.getId());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Update the owner of a group
     *
     * @param username     the current owner of the group
     * @param newOwnerName the username of the new owner of the group
     * @param groupId      the group
     * @return the updated group
     */
    public SavedReportGroup updateSavedReportGroupOwner(String username, String newOwnerName, String groupId) {
        // Moves a group, found by id among all users, to a new owner. Its scheduler entry is
        // replaced by one under the new owner, and it leaves username's groups and joins
        // newOwnerName's as the copy made by withOwner. Both users' files are then rewritten. An
        // unknown id returns null and changes nothing.
        ValidationUtils.checkAllNull(username, newOwnerName, groupId);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                final SavedReportGroup group = savedGroups.getSavedGroup(groupId);
                if (group == null) {
                    LOGGER.warn("Can't find the group to update " + groupId);
                    return null;
                }

                final SavedReportGroup newGroup = group.withOwner(newOwnerName);

                if (group.getScheduleConfig() != null) {
                    // Unscheduling uses the old group and scheduling uses the new one, so the
                    // scheduler sees the new owner.
                    removeFromScheduler(group);

                    addToScheduler(newGroup, newOwnerName);
                }

                // Removal uses the username argument, not the group's recorded owner.
                // updateTemplates passes group.getOwner() here.
                savedGroups.removeGroup(username, group.getId());
                savedGroups.put(newOwnerName, newGroup);

                // Persist the groups of both the previous and the new owner.
                save(username);
                save(newOwnerName);

                return newGroup;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Update the template ownership.
     *
     * @param templateList the list of templates to update
     * @return a map of groupId and new groupId owner
     */
    public Map<String, String> updateTemplates(List<SavedReportGroupAssignmentRequest.SavedReportGroupAssignmentElement> templateList) {

        // Reassigns ownership for each element in order. Unknown template ids are logged and
        // skipped. The returned map holds only groups actually moved, keyed by group id with the
        // new owner as value.
        ValidationUtils.checkNull(templateList);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                final Map<String, String> groupsToNewOwner = new HashMap<>();
                // Snapshot of all group ids taken once before the loop.
                final Set<String> savedGroupIds = savedGroups.getAllGroupIds();

                for (SavedReportGroupAssignmentRequest.SavedReportGroupAssignmentElement savedReportGroupAssignmentElement : templateList) {
                    final String groupId = savedReportGroupAssignmentElement.getTemplateId();
                    final String newOwner = savedReportGroupAssignmentElement.getOwner();
                    if (savedGroupIds.contains(groupId)) {
                        final SavedReportGroup group = savedGroups.getSavedGroup(groupId);
                        // The current owner is read from the group itself. The nested call
                        // acquires the gate again, re-enters configLock on this thread and saves
                        // both users for each element.
                        final SavedReportGroup newGroup = updateSavedReportGroupOwner(group.getOwner(), newOwner, group.getId());
                        if (newGroup == null) {
                            LOGGER.warn("Can't find the group for updating the owner " + groupId);
                        } else {
                            groupsToNewOwner.put(newGroup.getId(), newOwner);
                        }
                    } else {
                        LOGGER.warn("Unable to find the group ID to update " + groupId);
                    }
                }
                return groupsToNewOwner;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Delete a schedule group
     *
     * @param username the owner of the group
     * @param groupId  the group to delete.
     * @return the deleted ScheduleGroup
     * @throws SavedReportsInvalidOperationException if errors are found (e.g user or group not found)
     */
    public SavedReportGroup deleteScheduleGroup(String username, String groupId) throws SavedReportsInvalidOperationException {
        // Delegates to the bulk delete with a single id. The bulk method logs missing ids instead
        // of throwing, so an empty result is turned back into RESOURCE_NOT_FOUND here.
        ArrayList<SavedReportGroup> groups = deleteScheduleGroups(username, Collections.singletonList(groupId));
        if (groups.isEmpty()) {
            throw new SavedReportsInvalidOperationException(
                    SavedReportsInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        } else {
            return groups.get(0);
        }
    }

    /**
     * Delete multiple schedule groups. If any ID fails to be found during removal, only a warning is logged.
     *
     * @param username the owner of the group
     * @param groupIds the groups to delete
     * @return the deleted groups
     */
    public ArrayList<SavedReportGroup> deleteScheduleGroups(String username, Collection<String> groupIds) {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(groupIds);
        ValidationUtils.checkEmptyCollection(groupIds);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SCHEDULE_REPORTS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Collects removed groups in the order of groupIds. After the loop, the user's
                // file is rewritten once for the whole batch, even when no id was found.
                ArrayList<SavedReportGroup> removedGroups = new ArrayList<>();

                for (String groupId : groupIds) {
                    try {
                        // Each id is checked against this user's groups only. An id owned by
                        // another user, or already gone, is logged and skipped while the rest
                        // continue.
                        checkIfIdExist(username, groupId);
                        SavedReportGroup removedGroup = savedGroups.removeGroup(username, groupId);
                        removedGroups.add(removedGroup);
                        // Only groups with a schedule config are unscheduled. Plain saved groups
                        // just leave the map.
                        if (removedGroup.getScheduleConfig() != null) {
                            removeFromScheduler(removedGroup);
                        }
                    } catch (SavedReportsInvalidOperationException exception) {
                        // Just log the exception, do not throw since a resource not found is not so critical.
                        LOGGER.warn("While deleting a user, a resource could not be found and removed.", exception);
                    }
                }
                // a lot of things were removed, reflect that to disk
                save(username);
                return removedGroups;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Gets all reports which have been setup to execute on a schedule.
     *
     * @return All reports which are setup as scheduled reports.
     */
    public Set<ReportConfig> getAllScheduledReports() {
        // Filters under configLock but merges reports outside it, and takes only the lock, not the
        // shutdown gate. Reports repeated across groups collapse through ReportConfig's equals and
        // hashCode, so the result can be smaller than the sum of the group sizes.
        Set<SavedReportGroup> allScheduledGroups;
        synchronized (configLock) {
            allScheduledGroups = savedGroups.getAllGroups().stream().filter(
                    savedReportGroup -> savedReportGroup.getScheduleConfig() != null).collect(Collectors.toSet());
        }

        Set<ReportConfig> uniqueReports = new HashSet<>();
        for (SavedReportGroup group : allScheduledGroups) {
            uniqueReports.addAll(group.getReports());
        }
        return uniqueReports;
    }

    /**
     * Generate a new group ID not used by any existing group.
     */
    public String generateNewId() {
        // Draws random UUIDs until one is not the id of any group of any user, checking under
        // configLock. The id is not stored by this call; it becomes taken only when a group
        // carrying it is put.
        UUID uuid;
        synchronized (configLock) {
            do {
                uuid = UUID.randomUUID();
            } while (savedGroups.containsId(uuid.toString()));
        }
        return uuid.toString();
    }


    public void close() {
        // Once the gate is shut down and drained, both listener registrations made in the
        // constructor are removed.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
        userManager.removeUserManagerListener(savedReportsManagerListener);
        serverLicensePropertiesService.removeListener(this);

    }

    /**
     * Check the existence of the group associated to the username
     *
     * @throws SavedReportsInvalidOperationException if the group or the user doesn't exist
     */
    private void checkIfIdExist(String username, String groupId) throws SavedReportsInvalidOperationException {
        // Always called while configLock is held. The id is looked up within that user's groups,
        // so another user's group id also fails with RESOURCE_NOT_FOUND.
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(groupId);

        // is there any group associated to groupId ID.
        if (!savedGroups.containsId(username, groupId)) {
            throw new SavedReportsInvalidOperationException(SavedReportsInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }
    }

    private void removeFromScheduler(SavedReportGroup group) {
        ValidationUtils.checkNull(group);

        // remove from scheduler
        try {
            reportScheduler.unschedule(group);
        } catch (SchedulerException e) {
            // The exception is only logged; the caller goes on regardless.
            LOGGER.error("Error when trying to unschedule a group. groupID: " + group.getId(), e);
        }
    }

    /**
     * Every Exception from schedule is caught, so callers get no signal that scheduling failed.
     */
    private void addToScheduler(SavedReportGroup group, String username) {
        ValidationUtils.checkNull(group);
        ValidationUtils.checkNull(username);

        try {
            reportScheduler.schedule(group, username);
        } catch (Exception e) {
            // The exception is only logged; the group stays saved even if it could not be scheduled.
            LOGGER.error("Error when trying to schedule a group. groupID: " + group.getId() + " user: " + username, e);
        }
    }

    /**
     * Only called while configLock is held. Names are compared within one user's groups, so two
     * users may each have a group of the same name.
     */
    private void checkDuplicateGroupName(String username, String groupname) throws SavedReportsInvalidOperationException {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(groupname);

        // check for duplicate name. Group name must be unique for each given user
        if (savedGroups.containsGroupName(username, groupname)) {
            throw new SavedReportsInvalidOperationException(SavedReportsInvalidOperationException.ErrorType.GROUP_NAME_ALREADY_BEEN_USED);
        }
    }

    private void checkEndBy(Instant endBy) throws SavedReportsInvalidOperationException {
        // can be null
        if (endBy != null && endBy.isBefore(Instant.now())) {
            // Example: an endBy one minute in the past raises END_BY_INVALID, while an endBy one
            // day ahead passes.
            throw new SavedReportsInvalidOperationException(SavedReportsInvalidOperationException.ErrorType.END_BY_INVALID);
        }
    }

    @Override
    public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures, LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
        // The order of checks matters. An invalid new license unschedules everything, whatever
        // else changed. A license that turns valid reschedules the scheduled groups. Feature
        // changes prune reports only when the license was and stays valid. Example: both valid and
        // the flow feature switched off leads to updateScheduledReports dropping FLOW reports.
        if (!newLicenseMiscProperties.isLicenseValid()) {
            unscheduleAllReports();
        } else if (!oldLicenseMiscProperties.isLicenseValid() && newLicenseMiscProperties.isLicenseValid()) {
            rescheduleAllReports();
        } else if (!oldLicenseFeatures.equals(newLicenseFeatures)) {
            updateScheduledReports(newLicenseFeatures);
        }
    }

    /**
     * Calls updateSavedReportGroup with each stored scheduled group and save set to false. That
     * re-checks the end-by date and calls addToScheduler again. A group whose end-by has passed
     * meanwhile is logged and not handed to the scheduler.
     */
    private void rescheduleAllReports() {
        userManager.getUsers().forEach(
                userName ->
                        getScheduleGroups(userName).forEach(scheduleGroup -> {
                            try {
                                updateSavedReportGroup(userName, scheduleGroup, false);
                            } catch (SavedReportsInvalidOperationException e) {
                                LOGGER.error(String.format("Unable to update report for schedule group %s", scheduleGroup.getName()), e);
                            }
                        })
        );
    }

    /**
     * Removes scheduled groups from the scheduler only. Their schedule configs stay in memory and
     * on disk, which is what rescheduleAllReports uses to restore them.
     */
    private void unscheduleAllReports() {
        userManager.getUsers().forEach(
                userName -> getScheduleGroups(userName).forEach(scheduleGroup -> removeFromScheduler(scheduleGroup))
        );
    }

    /**
     * Users come from the user manager, so only groups of usernames it lists are visited.
     */
    private void updateScheduledReports(LicenseFeatures newLicenseFeatures) {
        userManager.getUsers().forEach(
                userName -> getScheduleGroups(userName).forEach(scheduleGroup -> updateGroup(scheduleGroup, userName, newLicenseFeatures))
        );
    }

    private void updateGroup(SavedReportGroup scheduleGroup, String userName, LicenseFeatures newLicenseFeatures) {
        // Rebuilds the group with only the reports the new license allows and saves it, so the
        // removed reports are gone from disk too.
        List<ReportConfig> reportConfigs = getSupportedReportProperties(scheduleGroup.getReports(), newLicenseFeatures);

        try {
            // The owner is the iterated username. A group whose reports are all filtered out is
            // kept with an empty report list.
            updateSavedReportGroup(userName, new SavedReportGroup(scheduleGroup.getId(),
                    scheduleGroup.getName(), scheduleGroup.getResultUrl(),
                    scheduleGroup.getSharingConfig(), scheduleGroup.getScheduleConfig(),
                    reportConfigs, scheduleGroup.getVisibility(), scheduleGroup.getClientTimeParameters(),
                    scheduleGroup.getGlobalReportParameters(), scheduleGroup.getReportFootNote(),
                    scheduleGroup.getPresentationMode(), scheduleGroup.getLogo(), userName), true);
        } catch (SavedReportsInvalidOperationException e) {
            LOGGER.error(String.format("Unable to update report for schedule group %s", scheduleGroup.getName()), e);
        }
    }

    /**
     * Checked exception for rejected operations. Callers read getErrorType to tell a missing
     * resource, a duplicate name and an expired end-by apart.
     */
    public static class SavedReportsInvalidOperationException extends Exception {

        private final ErrorType errorType;

        public enum ErrorType {
            RESOURCE_NOT_FOUND,
            GROUP_NAME_ALREADY_BEEN_USED,
            END_BY_INVALID
        }

        public SavedReportsInvalidOperationException(ErrorType errorType) {
            // The message is the enum constant's name, for example "END_BY_INVALID".
            super(errorType.toString());
            this.errorType = errorType;
        }

        public ErrorType getErrorType() {
            return errorType;
        }
    }

    /**
     * Listen for changes to UserManager which result in changes to existing {@link SavedReportGroups} and report
     * config changes.
     */
    private class SavedReportsManagerListener implements UserManagerListener, SdfConfigListener {

        /**
         * Single-user removal and device events are passed to this executor's execute.
         * userManagerBulkEvent doesn't use it and does its work in the calling thread.
         */
        private final SerializingExecutor executor = new SerializingExecutor("SavedReportsManagerListener");

        public SavedReportsManagerListener() {
        }

        @Override
        public void userManagerEvent(final UserManagerEvent event) {
            executor.execute(() -> {
                switch (event.getType()) {
                    case USER_REMOVED:
                        ValidationUtils.checkNull(event.getUsername(), "username is null");
                        // Deletes every group the removed user owns, scheduled or not, through
                        // deleteScheduleGroups, which unschedules and rewrites the file. An empty
                        // set is only logged, so an empty collection is never passed to that
                        // method.
                        Set<SavedReportGroup> groups = getSavedGroups(event.getUsername());
                        Collection<String> groupIds = groups.stream().map(group -> group.getId()).collect(Collectors.toList());

                        if (!groupIds.isEmpty()) {
                            deleteScheduleGroups(event.getUsername(), groupIds);
                        } else {
                            LOGGER.info("User being removed: " + event.getUsername() + " does not contain any scheduled or saved" +
                                    " report groups. No report groups will be removed.");
                        }
                        break;
                    default:
                        return;
                }
            });
        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            // Same cleanup as USER_REMOVED, repeated for each user in the list. Entries without a
            // username are skipped, and other event types do nothing.
            switch (event.getType()) {
                case USERS_REMOVED:
                    // Remove reports for all affected users
                    for (UserInfo userInfo : event.getUserInfoList()) {
                        if (userInfo.getUsername() != null) {
                            Set<SavedReportGroup> groups = getSavedGroups(userInfo.getUsername());
                            Collection<String> groupIds = groups.stream().map(group -> group.getId()).collect(Collectors.toList());

                            if (!groupIds.isEmpty()) {
                                deleteScheduleGroups(userInfo.getUsername(), groupIds);
                            } else {
                                LOGGER.info("User being removed: " + userInfo.getUsername() + " does not contain any scheduled or saved" +
                                        " report groups. No report groups will be removed.");
                            }
                        }
                    }
            }
        }

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            executor.execute(() -> {
                switch (event.getType()) {
                    case DEVICE_REMOVED:
                        // One removed device is wrapped in a one-element set so both device paths
                        // share removeReportsWithRemovedDeviceSerialStrings.
                        DeviceSerial removedDeviceSerial = event.getSerial();
                        removeReportsWithRemovedDeviceSerialStrings(
                                new HashSet<String>(Arrays.asList(removedDeviceSerial.getSerialString())));
                        break;
                    default:
                        return;
                }
            });
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            executor.execute(() -> {
                switch (event.getType()) {
                    case DEVICE_REMOVED:
                        Collection<DeviceSerial> removedDeviceSerials = event.getSerials();
                        // Serial strings are gathered into a set, so duplicates in the event
                        // collapse.
                        Collection<String> removedDeviceSerialStrings =
                                removedDeviceSerials.stream().map(removedDeviceSerial -> removedDeviceSerial.getSerialString()).collect(Collectors.toSet());
                        removeReportsWithRemovedDeviceSerialStrings(new HashSet<>(removedDeviceSerialStrings));
                        break;
                    default:
                        return;
                }
            });
        }

        /**
         * Scans every user's groups for reports whose "deviceSerial" parameter matches a removed
         * serial. Example: a group with reports on devices A and B, where A is removed, is updated
         * to keep only B's report. A group whose only report used A is deleted outright.
         */
        private void removeReportsWithRemovedDeviceSerialStrings(HashSet<String> removedDeviceSerialStrings) {
            // getSavedGroups() takes the gate and the lock on its own and returns a set to
            // iterate. Each change below takes them again separately.
            Set<SavedReportGroup> groups = getSavedGroups();
            for (SavedReportGroup group : groups) {
                boolean containedDevices = false;
                List<ReportConfig> reportConfigs = group.getReports();
                List<ReportConfig> newReportConfigs = new ArrayList<>();
                for (ReportConfig currentReportConfig : reportConfigs) {
                    // Set.contains compares by equals, so a report matches only when its parameter
                    // value equals one of the serial strings. A report without that parameter
                    // yields null and is kept.
                    if (!removedDeviceSerialStrings.contains(currentReportConfig.getReportParams().get("deviceSerial"))) {
                        newReportConfigs.add(currentReportConfig);
                    } else {
                        containedDevices = true;
                    }
                }
                if (containedDevices) {
                    // The owner is taken from the group itself.
                    String username = group.getOwner();

                    if (newReportConfigs.isEmpty()) {
                        try {
                            // deleteScheduleGroup unschedules the group if needed and rewrites the
                            // owner's file.
                            deleteScheduleGroup(username, group.getId());
                        } catch (SavedReportsInvalidOperationException e) {
                            LOGGER.error("Error deleting schedule group during removal of report due to device removal", e);
                        }
                    } else {
                        try {
                            // Passes save as true with the group's owner, so the trimmed group is
                            // written to disk and, if it has a schedule, handed to the scheduler
                            // again.
                            updateSavedReportGroup(username, new SavedReportGroup(
                                    group.getId(), group.getName(), group.getResultUrl(),
                                    group.getSharingConfig(), group.getScheduleConfig(),
                                    newReportConfigs, group.getVisibility(), group.getClientTimeParameters(),
                                    group.getGlobalReportParameters(), group.getReportFootNote(),
                                    group.getPresentationMode(), group.getLogo(), username), true);
                        } catch (SavedReportsInvalidOperationException e) {
                            LOGGER.error("Error updating schedule group during removal of report due to device removal", e);
                        }
                    }
                }
            }
        }

        /**
         * Configuration events other than device removals are accepted and ignored.
         */
        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {

        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {

        }

        @Override
        public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {

        }

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {

        }

        @Override
        public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {

        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {

        }

        @Override
        public void customReportEvent(CustomReportEvent event) {

        }

        @Override
        public void customReportBulkEvent(CustomReportBulkEvent event) {

        }

        @Override
        public void ipslaThresholdEvent(IpslaThresholdEvent event) {

        }

        @Override
        public void reportScheduleEvent(ReportScheduleEvent event) {

        }

        @Override
        public void nodeConfigEvent(NodeConfigEvent event) {

        }

        @Override
        public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
        }
    }

    /**
     * Pairs a possibly replaced report config with a flag that tells load whether the user's
     * stored data must be rewritten. A null config means the report is dropped.
     */
    @Immutable
    private final static class AdjustedReportResult {
        private final boolean reportAdjusted;
        private final ReportConfig reportConfig;

        public AdjustedReportResult(boolean reportAdjusted, ReportConfig reportConfig) {
            this.reportAdjusted = reportAdjusted;
            this.reportConfig = reportConfig;
        }

        public boolean isReportAdjusted() {
            return reportAdjusted;
        }

        public ReportConfig getReportConfig() {
            return reportConfig;
        }
    }
}
