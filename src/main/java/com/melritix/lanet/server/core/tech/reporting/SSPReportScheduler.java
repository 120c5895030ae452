/*
 * Turns the stored report schedule into Quartz cron jobs, one job per scheduled custom report for
 * each time frame and licensed technology. When enabled, it also emails a summary once every
 * report of a time frame has completed. schedule() first unschedules everything the previous call
 * created, then reads the schedule from the config manager and schedules each licensed technology.
 * It then refills the per-frame lists of report names and registers a job-completion listener that
 * ticks names off those lists. The name lists and calendar map are shared between schedule() and
 * the listener, which both lock on this instance. Scheduling runs again when license validity or
 * features change, and when custom reports are deleted, in which case the inner config listener
 * first rewrites the stored schedule.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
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
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.remote.service.ReportScheduleService;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.node.services.SSPNFService;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.listeners.JobListenerSupport;

public class SSPReportScheduler implements ReportScheduleService, LicensePropertiesChangeListener {
    /**
     * Collation group name written into the job data of every job when the schedule collates all
     * reports together.
     */
    public final static String COLLATE_ALL_GROUP = "All";
    private static final Logger LOGGER = LogManager.getLogger();
    private final ReportScheduleServices services;
    /**
     * Holds every trigger scheduled since the last unschedule; unscheduleAllReports relies on it,
     * so a trigger not added here would outlive a reschedule.
     */
    private final List<Trigger> triggers = new ArrayList<>();
    /**
     * The four name lists hold the reports of each frame still awaiting completion in the current
     * cycle; the email listener empties them one name at a time and refills them after sending a
     * summary.
     */
    private final List<String> hourlyReportNames = new ArrayList<>();
    private final List<String> dailyReportNames = new ArrayList<>();
    private final List<String> weeklyReportNames = new ArrayList<>();
    private final List<String> monthlyReportNames = new ArrayList<>();
    /**
     * Calendar taken from the last completed job of each frame, handed to the summary email for
     * that frame.
     */
    private final Map<ReportScheduleType, Calendar> typeToCalendar = new HashMap<>();
    private final SdfConfigManager configManager;
    /**
     * Stays null until schedule() runs with email enabled; unscheduleAllReports detaches it from
     * the job scheduler.
     */
    private JobListener emailListener = null;

    public SSPReportScheduler(ReportScheduleServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
        configManager = this.services.getConfigManager();
        // Registered in the constructor, so a report removal reschedules even if schedule() has
        // not yet been called.
        this.configManager.addSdfConfigListener(new ReportSchedulerListener(this.configManager));
    }

    /**
     * Removes every recorded trigger and the email listener, so a reschedule starts from nothing.
     * A SchedulerException is rethrown unchecked, so schedule() and the license callback need no
     * throws clause.
     */
    private void unscheduleAllReports() {
        try {
            JobScheduler jobScheduler = this.services.getScheduler();

            for (Trigger trigger : this.triggers) {
                jobScheduler.unschedule(trigger);
            }

            // Cleared only after the loop. If unschedule throws partway, the list still holds
            // every trigger, including those already removed.
            this.triggers.clear();

            if (emailListener != null) {
                jobScheduler.removeJobCompletionListener(emailListener);
            }

        } catch (SchedulerException e) {
            throw new RuntimeException("A problem occurred while either unscheduling the job or removing the e-mail notifier listener to the job scheduler.", e);
        }
    }

    @Override
    public synchronized void schedule() {
        // Runs before the isScheduled check, so switching scheduling off still removes the jobs
        // that already exist.
        unscheduleAllReports();

        ReportSchedule reportSchedule = this.services.getConfigManager().getReportSchedule();
        JobScheduler jobScheduler = this.services.getScheduler();

        // Returning here leaves the name lists unfilled and registers no email listener.
        if (!reportSchedule.isScheduled()) {
            return;
        }

        // Each technology is gated by its own license flag. Each scheduleXxx method logs its own
        // exceptions, so a failure in one technology does not stop the ones after it.
        LicenseFeatures licenseFeatures = this.services.getLicensePropertiesService().getLicenseFeatures();

        if (licenseFeatures.isHistoricalFlowSupported()) {
            scheduleNetflowReports();
        }

        if (licenseFeatures.isIpSlaEnabled()) {
            scheduleIpslaReports();
        }

        if (licenseFeatures.isQosMonitoringEnabled()) {
            scheduleQosReports();
        }

        if (licenseFeatures.isLanEnabled()) {
            scheduleLanReports();
        }

        if (licenseFeatures.isRoutingEnabled()) {
            scheduleRoutingReports();
        }

        // Filled after the jobs are scheduled, from the full frame lists filtered by
        // isCustomReportSupported. These are the names the email listener waits for before a
        // summary goes out.
        this.populateReportNames(hourlyReportNames, ReportScheduleType.HOURLY);
        LOGGER.debug("Hourly: {}", this.hourlyReportNames);
        this.populateReportNames(dailyReportNames, ReportScheduleType.DAILY);
        LOGGER.debug("Daily: {}", this.dailyReportNames);
        this.populateReportNames(weeklyReportNames, ReportScheduleType.WEEKLY);
        LOGGER.debug("Weekly: {}", this.weeklyReportNames);
        this.populateReportNames(this.monthlyReportNames, ReportScheduleType.MONTHLY);
        LOGGER.debug("Monthly: {}", this.monthlyReportNames);

        // Without email the name lists are still filled, but nothing consumes them.
        if (!reportSchedule.isEmailEnabled()) {
            return;
        }

        // Reads the report and schedule type that scheduleReport stored in each job's data map,
        // and counts the report as done for its frame.
        emailListener = new JobListenerSupport() {

            @Override
            public String getName() {
                return "Email Sender Listener";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
                JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
                CustomReport report = (CustomReport) jobDataMap.get(ReportScheduleJobParams.REPORT.getName());
                // SCHEDULE_TYPE is stored as the enum itself; it is turned back into a
                // ReportScheduleType through its string form.
                String scheduleType = jobDataMap.get(ReportScheduleJobParams.SCHEDULE_TYPE.getName()).toString();
                ReportScheduleType type = ReportScheduleType.getReportScheduleTypeFromDisplayName(scheduleType);
                Job jobInstance = context.getJobInstance();

                // Only a ReportScheduleJob supplies the report calendar; any other job is logged
                // and not counted.
                if (jobInstance instanceof ReportScheduleJob) {
                    ReportScheduleJob job = (ReportScheduleJob) jobInstance;
                    Calendar calendar = job.getReportCalendar();

                    // Same monitor that schedule() holds, so a completion cannot interleave with
                    // schedule() refilling the lists.
                    synchronized (SSPReportScheduler.this) {
                    if (type != null) {
                        // Overwritten on every completion, so the summary carries the calendar of
                        // the job that completed last in the frame.
                        typeToCalendar.put(type, calendar);
                    }

                    // Example for DAILY with list [A, B]: A completes, leaving [B] and sending
                    // nothing. B completes, leaving [], which sends the summary and refills [A,
                    // B]. remove drops only the first occurrence, so a name listed twice needs two
                    // completions. A name not in the list leaves it unchanged.
                    switch (type) {
                        case HOURLY:
                            hourlyReportNames.remove(report.getName());

                            if (hourlyReportNames.isEmpty()) {
                                services.getEmailNotifier().sendSummaryEmail(type, typeToCalendar.get(type));
                                // The addresses logged come from the schedule read when schedule()
                                // ran, not from a later one.
                                LOGGER.info("Send hourly report summaries to: " + reportSchedule.getEmailAddresses());
                                populateReportNames(hourlyReportNames, ReportScheduleType.HOURLY);
                            }

                            break;
                        case DAILY:
                            dailyReportNames.remove(report.getName());

                            if (dailyReportNames.isEmpty()) {
                                services.getEmailNotifier().sendSummaryEmail(type, typeToCalendar.get(type));
                                LOGGER.info("Send daily report summaries to: " + reportSchedule.getEmailAddresses());
                                populateReportNames(dailyReportNames, ReportScheduleType.DAILY);
                            }

                            break;
                        case WEEKLY:
                            weeklyReportNames.remove(report.getName());

                            if (weeklyReportNames.isEmpty()) {
                                services.getEmailNotifier().sendSummaryEmail(type, typeToCalendar.get(type));
                                LOGGER.info("Send weekly report summaries to: " + reportSchedule.getEmailAddresses());
                                populateReportNames(weeklyReportNames, ReportScheduleType.WEEKLY);
                            }

                            break;
                        case MONTHLY:
                            monthlyReportNames.remove(report.getName());

                            if (monthlyReportNames.isEmpty()) {
                                services.getEmailNotifier().sendSummaryEmail(type, typeToCalendar.get(type));
                                LOGGER.info("Send monthly report summaries to: " + reportSchedule.getEmailAddresses());
                                populateReportNames(monthlyReportNames, ReportScheduleType.MONTHLY);
                            }

                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported report schedule type: " + type);
                    }
                    }

                } else {
                    LOGGER.error("The scheduled job wasn't of type ReportScheduleJob!");
                }
            }
        };

        try {
            // Added only after the lists are filled, so no completion is counted against a list
            // that is still empty.
            jobScheduler.addJobCompletionListener(emailListener);

        } catch (SchedulerException e) {
            throw new RuntimeException("A problem occurred while adding the e-mail notifier listener to the job scheduler.", e);
        }
    }

    /**
     * Builds one cron string for the frame and schedules one job and trigger per report of the
     * given technology; a null cron string schedules nothing for that frame. Reports of other
     * technologies are skipped, so each technology's call picks out only its own reports from the
     * shared list.
     */
    private void scheduleReport(ReportScheduleType reportScheduleType, ReportSchedule reportSchedule, List<CustomReport> reports, String groupName, TechnologyType technologyType, Class<? extends Job> jobClass) throws SchedulerException, ParseException {
        String cronString = ReportScheduleUtils.createCronString(reportScheduleType, reportSchedule);
        if (cronString != null) {
            for (CustomReport customReport : reports) {
                if (!technologyType.equals(customReport.getTechnology())) {
                    continue;
                }
                // A random UUID suffix keeps job and trigger identities unique within the group,
                // even when the same report is scheduled again after a reschedule.
                String jobName = jobClass.getName() + "-" + UUID.randomUUID().toString();
                JobDetail jobDetail = JobBuilder.newJob(jobClass)
                        .withIdentity(jobName, groupName)
                        .build();

                JobDataMap jobDataMap = jobDetail.getJobDataMap();
                // These entries are what the job reads when it runs; REPORT and SCHEDULE_TYPE are
                // also read back by the email listener.
                jobDataMap.put("SessionId", new SessionId(""));
                jobDataMap.put(ReportScheduleJobParams.SERVICES.getName(), this.services);
                jobDataMap.put(ReportScheduleJobParams.REPORT_NAME.getName(), customReport.getName());
                jobDataMap.put(ReportScheduleJobParams.REPORT.getName(), customReport);
                jobDataMap.put(ReportScheduleJobParams.SCHEDULE_TYPE.getName(), reportScheduleType);

                // For CUSTOM, every group containing a report of the same name is checked, and put
                // overwrites, so the last matching group wins. A report in no group gets no
                // collation key. ALL uses the shared group name, and TECHHOLOGY uses the report's
                // technology string.
                if (reportSchedule.isUseCollate()) {
                    switch (reportSchedule.getCollationType()) {
                        case CUSTOM:
                            List<CollationGroup> collationGroups = reportSchedule.getCollationGroups();
                            for (CollationGroup group : collationGroups) {
                                for (CustomReport report : group.getReports()) {
                                    if (report.getName().equals(customReport.getName())) {
                                        jobDataMap.put(ReportScheduleJobParams.COLLATION_GROUP.getName(), group.getGroupName());
                                    }
                                }
                            }
                            break;
                        case ALL:
                            jobDataMap.put(ReportScheduleJobParams.COLLATION_GROUP.getName(), COLLATE_ALL_GROUP);
                            break;
                        case TECHHOLOGY:
                            jobDataMap.put(ReportScheduleJobParams.COLLATION_GROUP.getName(), customReport.getTechnology().toString());
                            break;
                        default:
                            break;
                    }
                }

                // The trigger uses the job's identity and the frame's cron expression.
                Trigger trigger = TriggerBuilder.newTrigger()
                        .withIdentity(jobName, groupName)
                        .withSchedule(CronScheduleBuilder.cronSchedule(cronString))
                        .build();
                // Recorded before scheduling, so unscheduleAllReports also covers a trigger whose
                // schedule call then throws.
                this.triggers.add(trigger);

                this.services.getScheduler().schedule(jobDetail, trigger);
            }
        }
    }

    /**
     * Frames are scheduled in hourly, daily, weekly, monthly order. An exception propagates out,
     * so a failure in one frame skips the later frames for that technology.
     */
    private void scheduleAllTimeFramesReports(ReportSchedule reportSchedule, String groupName, TechnologyType technologyType, Class<? extends Job> jobClass) throws SchedulerException, ParseException {
        LOGGER.info("schedule " + groupName + " HOURLY");
        scheduleReport(ReportScheduleType.HOURLY, reportSchedule, reportSchedule.getHourlyReports(), groupName, technologyType, jobClass);
        LOGGER.info("schedule " + groupName + " DAILY");
        scheduleReport(ReportScheduleType.DAILY, reportSchedule, reportSchedule.getDailyReports(), groupName, technologyType, jobClass);
        LOGGER.info("schedule " + groupName + " WEEKLY");
        scheduleReport(ReportScheduleType.WEEKLY, reportSchedule, reportSchedule.getWeeklyReports(), groupName, technologyType, jobClass);
        LOGGER.info("schedule " + groupName + " MONTHLY");
        scheduleReport(ReportScheduleType.MONTHLY, reportSchedule, reportSchedule.getMonthlyReports(), groupName, technologyType, jobClass);
    }

    /**
     * Exceptions are logged rather than thrown, so schedule() continues with the next technology;
     * the other technology methods below follow the same pattern.
     */
    private void scheduleIpslaReports() {
        try {
            ReportSchedule reportSchedule = this.services.getConfigManager().getReportSchedule();
            String groupName = "Ipsla Scheduled Report Jobs";
            Class<? extends Job> jobClass = IpslaReportScheduleJob.class;
            TechnologyType technologyType = TechnologyType.IPSLA;

            scheduleAllTimeFramesReports(reportSchedule, groupName, technologyType, jobClass);

        } catch (SchedulerException e) {
            LOGGER.warn("Failed to schedule report", e);
        } catch (ParseException e) {
            LOGGER.warn("Failed to create trigger", e);
        }
    }

    private void scheduleQosReports() {
        try {
            ReportSchedule reportSchedule = this.services.getConfigManager().getReportSchedule();
            String groupName = "Qos Scheduled Report Jobs";
            Class<? extends Job> jobClass = QosReportScheduleJob.class;
            TechnologyType technologyType = TechnologyType.QOS;

            scheduleAllTimeFramesReports(reportSchedule, groupName, technologyType, jobClass);

        } catch (SchedulerException e) {
            LOGGER.warn("Failed to schedule report", e);
        } catch (ParseException e) {
            LOGGER.warn("Failed to create trigger", e);
        }
    }

    private void scheduleRoutingReports() {
        try {
            ReportSchedule reportSchedule = this.services.getConfigManager().getReportSchedule();
            String groupName = "Routing Scheduled Report Jobs";
            Class<? extends Job> jobClass = RoutingReportScheduleJob.class;
            TechnologyType technologyType = TechnologyType.ROUTING;

            scheduleAllTimeFramesReports(reportSchedule, groupName, technologyType, jobClass);

        } catch (SchedulerException e) {
            LOGGER.warn("Failed to schedule report", e);
        } catch (ParseException e) {
            LOGGER.warn("Failed to create trigger", e);
        }
    }

    /**
     * Besides the four frames, hands the schedule to the long-term report manager, but only when
     * the flow service is an SSPNFService and every frame was scheduled without an exception.
     */
    private void scheduleNetflowReports() {
        try {
            ReportSchedule reportSchedule = this.services.getConfigManager().getReportSchedule();
            String groupName = "Netflow Scheduled Report Jobs";
            Class<? extends Job> jobClass = NFReportScheduleJob.class;
            TechnologyType technologyType = TechnologyType.FLOW;

            scheduleAllTimeFramesReports(reportSchedule, groupName, technologyType, jobClass);

            LongTermReportConfigurationManager ltrcm = null;
            if (services.getNfService() instanceof SSPNFService) {
                ltrcm = ((SSPNFService) services.getNfService()).getLongTermReportConfigurationManager();
                ltrcm.addLongTermReportsFromSchedule(reportSchedule);
            }

        } catch (SchedulerException e) {
            LOGGER.warn("Failed to schedule report", e);
        } catch (ParseException e) {
            LOGGER.warn("Failed to create trigger", e);
        }
    }

    private void scheduleLanReports() {
        try {
            ReportSchedule reportSchedule = this.services.getConfigManager().getReportSchedule();
            String groupName = "LAN Scheduled Report Jobs";
            Class<? extends Job> jobClass = LanReportScheduleJob.class;
            TechnologyType technologyType = TechnologyType.LAN;

            scheduleAllTimeFramesReports(reportSchedule, groupName, technologyType, jobClass);

        } catch (SchedulerException e) {
            LOGGER.warn("Failed to schedule report.", e);
        } catch (ParseException e) {
            LOGGER.warn("Failed to create trigger.", e);
        }
    }

    /**
     * Clears the target list, then fills it with the names of the frame's reports that the license
     * supports. Any type other than the four frames throws IllegalArgumentException.
     */
    private void populateReportNames(List<String> reportNames, ReportScheduleType type) {
        ValidationUtils.checkNull(reportNames);
        ValidationUtils.checkNull(type);

        reportNames.clear();

        ReportSchedule reportSchedule = this.services.getConfigManager().getReportSchedule();
        List<CustomReport> scheduledReports;

        switch (type) {
            case HOURLY:
                // Copied so the loop below iterates a snapshot rather than the schedule's own
                // list.
                scheduledReports = new ArrayList<>(reportSchedule.getHourlyReports());
                break;
            case DAILY:
                scheduledReports = new ArrayList<>(reportSchedule.getDailyReports());
                break;
            case WEEKLY:
                scheduledReports = new ArrayList<>(reportSchedule.getWeeklyReports());
                break;
            case MONTHLY:
                scheduledReports = new ArrayList<>(reportSchedule.getMonthlyReports());
                break;
            default:
                throw new IllegalArgumentException("only hourly, daily, weekly, monthly reports are supported");
        }

        for (CustomReport report : scheduledReports) {
            if (ReportScheduleUtils.isCustomReportSupported(this.services.getLicensePropertiesService(), report)) {
                reportNames.add(report.getName());
            }
        }
    }

    @Override
    public byte[] getReportResourcesZip() throws IOException {
        File resourcesZip = new File(this.services.getFileLocations().getAppResourceDir() + "/LiveActionWebServer/public/resources.zip");
        return Files.readAllBytes(resourcesZip.toPath());
    }

    @Override
    public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures, LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {

        // Invalid license: the jobs and email listener are removed, but the name lists are left
        // untouched. License becoming valid: full schedule. Valid before and after with different
        // features: reschedule, so newly licensed technologies are added and dropped ones removed.
        // Valid with equal features: nothing happens.
        if (!newLicenseMiscProperties.isLicenseValid()) {
            this.unscheduleAllReports();

        } else if (!oldLicenseMiscProperties.isLicenseValid() && newLicenseMiscProperties.isLicenseValid()) {
            this.schedule();

        } else if (!oldLicenseFeatures.equals(newLicenseFeatures)) {
            this.schedule();
        }
    }

    /**
     * Config listener that reacts only to custom reports being removed; every other configuration
     * event is ignored.
     */
    private class ReportSchedulerListener implements SdfConfigListener {

        /**
         * Serializes this listener's removal handling, so two removal events cannot rewrite the
         * stored schedule at the same time.
         */
        private Object eventLock = new Object();
        private SdfConfigManager configManager;

        public ReportSchedulerListener(SdfConfigManager configManager) {
            ValidationUtils.checkNull(configManager);
            this.configManager = configManager;
        }

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            // not used
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            // not used
        }

        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
            // not used
        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
            // not used
        }

        @Override
        public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
            // not used
        }

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
            // not used
        }

        @Override
        public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
            // not used
        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
            // not used
        }

        @Override
        public void customReportEvent(CustomReportEvent event) {
            ValidationUtils.checkNull(event);

            synchronized (this.eventLock) {
                // Only REMOVE has a case; any other action matches no case and does nothing.
                switch (event.getReportAction()) {
                    case REMOVE:
                        this.rescheduleReportsAfterRemoval(Arrays.asList(event.getReport()));
                        break;
                }
            }
        }

        @Override
        public void customReportBulkEvent(CustomReportBulkEvent event) {
            ValidationUtils.checkNull(event);

            synchronized (this.eventLock) {
                switch (event.getReportAction()) {
                    case REMOVE:
                        this.rescheduleReportsAfterRemoval(event.getReports());
                        break;
                }
            }
        }

        @Override
        public void ipslaThresholdEvent(IpslaThresholdEvent event) {
            // not used
        }

        @Override
        public void reportScheduleEvent(ReportScheduleEvent event) {
            // not used
        }

        @Override
        public void nodeConfigEvent(NodeConfigEvent event) {
            // not used
        }

        @Override
        public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
            // not used
        }

        /**
         * Builds a schedule without the removed reports, saves it, then reschedules so no job
         * still refers to a deleted report.
         */
        private void rescheduleReportsAfterRemoval(Collection<CustomReport> reportsToBeRemoved) {
            ValidationUtils.checkNull(reportsToBeRemoved);

            ReportSchedule newSchedule = ReportScheduleUtils.getNewScheduleAfterRemovingReports(reportsToBeRemoved, this.configManager.getReportSchedule());

            // Must precede schedule(), which reads the schedule back from the config manager; the
            // reverse order would reschedule the old reports.
            this.configManager.setReportSchedule(newSchedule);

            SSPReportScheduler.this.schedule();
        }
    }
}
