/*
 * Keeps report groups scheduled on a Quartz scheduler and keeps their notification registrations
 * in step with the scheduled jobs. The constructor starts the scheduler. schedule first calls
 * unschedule for the group, then builds one cron trigger and job per frequency and registers the
 * group's sharing recipients with the notification service. The scheduled triggers and registered
 * subject/recipient pairs are remembered per group id, so a later unschedule can remove both. All
 * map access and scheduling happen under one lock object, so schedule and unschedule calls for any
 * group are serialized.
 */
package com.melritix.lanet.server.core.schedulereports.scheduler;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.notifications.AttachmentRecipient;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.Recipient;
import com.melritix.lanet.server.core.notifications.ReportStatusSubject;
import com.melritix.lanet.server.core.notifications.Subject;
import com.melritix.lanet.server.core.notifications.UnresolvedSharingRecipient;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.rest.TimeZoneConfig;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.scheduler.JobSchedulerImpl;
import com.melritix.lanet.server.core.scheduler.JobSchedulerUtils;
import com.melritix.lanet.server.core.schedulereports.SavedReportGroup;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.Frequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.ScheduleConfig;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.SharingConfig;
import com.melritix.lanet.server.rest.reports.SharingConfigUtils;

import java.io.InputStream;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.utils.Key;

/**
 * The report scheduler is responsible for building and triggering report execution on saved report groups with
 * a defined schedule.
 */
public class ReportScheduler {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Not final because shutdown clears it. If the constructor fails to start the scheduler, it is
     * never assigned.
     */
    private JobScheduler jobScheduler;

    private final ReportFactory reportFactory;
    private final ReportExecutionManager reportExecutionManager;
    private final NotificationService notificationService;
    private final JobResultsService jobResultsService;
    private final ReportResultFileGeneratorService reportResultFileGeneratorService;
    private final ServerNameService serverNameService;
    /**
     * Maps a group id to the triggers that were successfully scheduled for it. unschedule reads
     * this list to remove jobs.
     */
    private final Map<String, List<CronTrigger>> triggerMap;
    /**
     * Maps a group id to the notification registrations made for its scheduled jobs. unschedule
     * uses it to cancel them.
     */
    private final Map<String, Collection<Pair<Subject, Recipient>>> subjectRecipientMap;

    /**
     * A private monitor guards both maps and the scheduler calls. Java monitors are reentrant, so
     * schedule can call unschedule while holding it.
     */
    private final Object lockObject;

    /**
     * Initializes the report scheduler
     */
    public ReportScheduler(final ReportFactory reportFactory, final ReportExecutionManager reportExecutionManager, final NotificationService notificationService,
                           final JobResultsService jobResultsService, final ReportResultFileGeneratorService reportResultFileGeneratorService,
                           final ServerNameService serverNameService)
    {
        // Every collaborator is required, because each is handed to scheduled jobs through their
        // data map.
        ValidationUtils.checkAllNull(new Object[]{reportFactory, reportExecutionManager, notificationService, jobResultsService, reportResultFileGeneratorService, serverNameService});
        this.lockObject = new Object();
        this.reportExecutionManager = reportExecutionManager;
        this.reportFactory = reportFactory;
        this.notificationService = notificationService;
        this.jobResultsService = jobResultsService;
        this.reportResultFileGeneratorService = reportResultFileGeneratorService;
        this.serverNameService = serverNameService;

        // The properties stream is closed by try-with-resources once the factory has read it.
        try (InputStream config = JobSchedulerUtils.getJobSchedulerProperties()) {
            final StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
            schedulerFactory.initialize(config);
            this.jobScheduler = new JobSchedulerImpl(schedulerFactory);
            this.jobScheduler.startScheduler();
        } catch (Exception e) {
            // Startup failures are only logged, and construction continues without rethrowing.
            LOGGER.error("Unable to start the scheduler", e);
            // TODO handle this exception
        }
        // The maps are created under the lock so that other threads which later take the same lock
        // see them initialized.
        synchronized (this.lockObject) {
            this.triggerMap = new HashMap<>();
            this.subjectRecipientMap = new HashMap<>();
        }
    }
    /**
     * Schedules a report. Cancels any previous report execution if necessary.
     *
     * @param group The report group to generate
     * @param user  The user which requested the generation
     * @throws ParseException
     * @throws SchedulerException
     */
    public void schedule(final SavedReportGroup group, final String user)
            throws ParseException, SchedulerException {
        ValidationUtils.checkNull(group);
        ValidationUtils.checkNull(user);

        // Dropping the group's previous triggers and notification registrations first means a
        // reschedule replaces the old jobs rather than adding to them.
        synchronized (this.lockObject) {
            // try to unschedule previously scheduled jobs
            this.unschedule(group);

            final ScheduleConfig scheduleConfig = group.getScheduleConfig();
            final List<CronTrigger> triggers = new ArrayList<>();
            final Collection<Pair<Subject, Recipient>> subjectRecipientPairs = new ArrayList<>();
            SchedulerException schedulingFailure = null;
            for (Frequency frequency: scheduleConfig.getFrequencies()) {
                // The job name is the schedule type and the group name joins user, report name and
                // id. For example, user "ann" with report "Traffic" and id "42" gives group
                // "ann-Traffic-42" and job "DAILY". The trigger and the job share this identity.
                final String jobName = frequency.getType().toString();  // .DAILY, .WEEKLY, ...
                final String groupName = user + "-" + group.getName() + "-" + group.getId();
                final TimeZoneConfig userTimeZone = scheduleConfig.getTimeZone();
                // Each trigger starts now and shares the config's time zone and end time. A
                // ParseException from build leaves this method at once.
                final CronTrigger trigger = CronTriggerBuilder.build(jobName, groupName, userTimeZone, frequency, Instant.now(), scheduleConfig.getEndBy());

                final JobDetail jobDetail = JobBuilder.newJob(ScheduleReportJob.class).withIdentity(jobName, groupName).build();
                final Key key = jobDetail.getKey();
                // The notification subject is keyed by the job key's string form, so notifications
                // for this job are tied to that identity.
                final Subject subject = new ReportStatusSubject(key.toString());

                // The job receives its services and inputs through this map, under the string keys
                // defined by ReportSchedulerParameters.
                final JobDataMap jobDataMap = jobDetail.getJobDataMap();
                jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId("")); // placeholder session id
                jobDataMap.put(ReportSchedulerParameters.SCHEDULING_GROUP.getName(), group);
                jobDataMap.put(ReportSchedulerParameters.USER.getName(), user);
                jobDataMap.put(ReportSchedulerParameters.EXECUTION_MANAGER.getName(), this.reportExecutionManager);
                jobDataMap.put(ReportSchedulerParameters.SCHEDULE_FREQUENCY.getName(), frequency);
                jobDataMap.put(ReportSchedulerParameters.SUBJECT.getName(), subject);
                jobDataMap.put(ReportSchedulerParameters.REPORT_FACTORY.getName(), this.reportFactory);
                jobDataMap.put(ReportSchedulerParameters.NOTIFICATION_SERVICE.getName(), this.notificationService);
                jobDataMap.put(ReportSchedulerParameters.RESULTS_SERVICES.getName(), this.jobResultsService);
                jobDataMap.put(ReportSchedulerParameters.REPORT_RESULT_FILE_GENERATOR.getName(), this.reportResultFileGeneratorService);
                jobDataMap.put(ReportSchedulerParameters.SERVER_NAME_SERVICE.getName(), this.serverNameService);

                final List<SharingConfig> sharingConfigs = group.getSharingConfig();
                Recipient nonAttachmentRecipient = null;
                Recipient attachmentRecipient = null;
                if (sharingConfigs != null && !sharingConfigs.isEmpty()) {
                    final List<SharingConfig> attachmentConfigs = new ArrayList<>();
                    final List<SharingConfig> nonAttachmentConfigs = new ArrayList<>();
                    // Sharing configs are split into attachment and non-attachment ones. Each
                    // non-empty side becomes its own recipient and is registered with the
                    // notification service before the job is scheduled.
                    SharingConfigUtils.separateAttachmentConfigs(sharingConfigs, attachmentConfigs, nonAttachmentConfigs);
                    if (!attachmentConfigs.isEmpty()) {
                        attachmentRecipient = new AttachmentRecipient(attachmentConfigs, group.getResultUrl());
                        this.notificationService.requestNotifications(subject, attachmentRecipient);
                    }
                    if (!nonAttachmentConfigs.isEmpty()) {
                        nonAttachmentRecipient = new UnresolvedSharingRecipient(nonAttachmentConfigs, group.getResultUrl());
                        this.notificationService.requestNotifications(subject, nonAttachmentRecipient);
                    }
                }
                try {
                    // A pair is recorded, and its trigger added, only after scheduling succeeds.
                    // unschedule therefore only touches jobs and registrations that actually went
                    // through.
                    this.jobScheduler.schedule(jobDetail, trigger);
                    triggers.add(trigger);

                    if(nonAttachmentRecipient != null) {
                        subjectRecipientPairs.add(new ImmutablePair<>(subject, nonAttachmentRecipient));
                    }
                    if(attachmentRecipient != null) {
                        subjectRecipientPairs.add(new ImmutablePair<>(subject, attachmentRecipient));
                    }
                } catch (SchedulerException e) {
                    // On failure, the registrations made for this frequency are cancelled so they
                    // are not left behind for a job that never runs.
                    if (nonAttachmentRecipient != null) {
                        this.notificationService.cancelNotifications(subject, nonAttachmentRecipient);
                    }
                    if (attachmentRecipient != null) {
                        this.notificationService.cancelNotifications(subject, attachmentRecipient);
                    }
                    LOGGER.error("Unable to schedule job {} for group {}", jobName, groupName, e);
                    // Only the first failure is kept. The loop still tries the remaining
                    // frequencies, and the stored failure is thrown after the maps are updated.
                    if (schedulingFailure == null) {
                        schedulingFailure = e;
                    }
                }
            }
            // The stored lists contain only the successes, so a partial failure still leaves those
            // jobs tracked for a later unschedule.
            triggerMap.put(group.getId(), triggers);
            subjectRecipientMap.put(group.getId(), subjectRecipientPairs);
            if (schedulingFailure != null) {
                throw schedulingFailure;
            }
        }
    }

    /**
     * Cancels an ongoing and pending report execution for the given report.
     *
     * @param group The report group to cancel
     * @throws SchedulerException
     */
    public void unschedule(final SavedReportGroup group) throws SchedulerException {
        // A group that was never scheduled has no entries, so the call does nothing beyond the
        // removals.
        ValidationUtils.checkNull(group);

        synchronized (lockObject) {
            final String groupId = group.getId();
            final List<CronTrigger> triggers = triggerMap.get(groupId);
            if (triggers != null) {
                for (CronTrigger trigger : triggers) {
                    // Each stored trigger is removed from the Quartz scheduler. Its job key group
                    // and name match the identity set in schedule.
                    this.jobScheduler.unschedule(trigger);
                    LOGGER.info("unscheduling a job for group: {}, job: {}.{}.", group.getName(),
                            trigger.getJobKey().getGroup(), trigger.getJobKey().getName());
                }
            }
            triggerMap.remove(groupId);
            // Notification registrations are cancelled pair by pair, covering both the attachment
            // and the non-attachment recipients.
            final Collection<Pair<Subject, Recipient>> subjectRecipientPairs = subjectRecipientMap.get(groupId);
            if(subjectRecipientPairs != null) {
                for( Pair<Subject, Recipient> subjectRecipientPair : subjectRecipientPairs) {
                    Subject subject = subjectRecipientPair.getFirst();
                    Recipient recipient = subjectRecipientPair.getSecond();
                    notificationService.cancelNotifications(subject, recipient);
                }
            }
        }
    }

    /**
     * Shuts down the scheduler (e.g. on the server shutdown).
     */
    public void shutdown() {
        try {
            // Shutdown failures are logged, not thrown.
            this.jobScheduler.shutdownScheduler ();
        } catch (SchedulerException e) {
            LOGGER.error("Failed to shut down scheduler", e);
        } finally {
            // The reference is cleared even if shutdown throws, so this instance is not used again
            // after shutdown.
            this.jobScheduler = null;
        }
    }
}
