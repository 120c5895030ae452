/*
 * Manages live IP SLA dashboard streams and one-off dashboard jobs. addDataStream groups client
 * listeners by report range and, for users without effective all-view access, also by username.
 * Each group gets one recipient list, one DataListener that sends to that list, and one started
 * scheduler, and every scheduler shares the single dashboard cache. removeDataStream and the
 * recipientRemoved callback tear a group down once its recipient list is empty. For one-off
 * requests, queue builds a Quartz JobDetail holding the request and listener, and
 * getDataCancellable must then fill in services, cache, session and user access before scheduling
 * it.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender.RecipientList;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.dto.ipsla.dashboard.IpslaDashboardEvent;
import com.melritix.lanet.commons.remote.ipsla.request.IpslaDashboardRequest;
import com.melritix.lanet.commons.remote.ipsla.request.IpslaDashboardStreamRequest;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.remote.service.IpslaDashboardService;
import com.melritix.lanet.server.core.node.services.SSPJobService;
import com.melritix.lanet.server.core.tech.ipsla.IpslaServices;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.query.IpslaDashboardCache;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.query.IpslaDashboardJob;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaJobParams;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class SSPIpslaDashboardManager extends SSPJobService implements IpslaDashboardService, RecipientListCallback {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These three maps share the same keys and are filled and emptied together; the plain HashMap
     * below is only touched inside synchronized methods of this class.
     */
    private final Map<IpslaDashboardSSPKey, RecipientList> recipientListMap = new ConcurrentHashMap<>();
    private final Map<IpslaDashboardSSPKey, DataListener<IpslaDashboardEvent>> dataListenerMap = new ConcurrentHashMap<>();
    private final Map<IpslaDashboardSSPKey, IpslaDashboardScheduler> schedulerMap = new HashMap<>();
    /**
     * One cache instance is handed to every scheduler and every job created here, so they all read
     * and write the same results.
     */
    private final IpslaDashboardCache ipslaDashboardCache = new IpslaDashboardCache();

    private final IpslaServices services;
    private final ClientStreamSender sender;


    /**
     * Both arguments are checked for null; the sender also goes to the superclass.
     */
    public SSPIpslaDashboardManager(final IpslaServices ipslaServices, final ClientStreamSender sender) {
        super(sender);
        ValidationUtils.checkNull(ipslaServices);
        ValidationUtils.checkNull(sender);

        this.services = ipslaServices;
        this.sender = sender;
    }

    /**
     * Subscribes the request's listener to the shared stream for its key, creating the stream's
     * list, listener and scheduler on first use.
     */
    @Override
    public synchronized void addDataStream(final IpslaDashboardStreamRequest ipslaDashboardStreamRequest) {
        ValidationUtils.checkNull(ipslaDashboardStreamRequest);

        final SessionId sessionId = CurrentSession.getSessionIdOrNull();
        final String usernameOrNull = CurrentSession.getUsernameOrNull();

        // A call with no session or no username does nothing.
        if ((sessionId != null) && (usernameOrNull != null)) {
            try {
                final UserDeviceAccess userDeviceAccess = services.getUserAccountManager().getUserDeviceAccess(usernameOrNull);

                // A null username in the key means all-view access, so all such users share one
                // group per report range, while each restricted user gets a separate group.
                String restrictedViewAccessUsername = null;
                if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                    restrictedViewAccessUsername = userDeviceAccess.getUsername();
                }

                final IpslaDashboardSSPKey ipslaDashboardKey = new IpslaDashboardSSPKey(ipslaDashboardStreamRequest.getReportRange(), restrictedViewAccessUsername);

                RecipientList recipientList = recipientListMap.get(ipslaDashboardKey);
                // Only the first subscriber for a key creates the list, registers this manager for
                // recipientRemoved and stores the list's DataListener, which the scheduler below
                // uses.
                if (recipientList == null) {
                    recipientList = sender.createRecipientList();

                    recipientListMap.put(ipslaDashboardKey, recipientList);

                    recipientList.addRecipientCallback(this);

                    final DataListener<IpslaDashboardEvent> dataListener = recipientList.getBeanInvocationSender(DataListener.class);
                    dataListenerMap.put(ipslaDashboardKey, dataListener);
                }

                IpslaDashboardScheduler scheduler = schedulerMap.get(ipslaDashboardKey);
                // The scheduler is created and started once per key, and later subscribers only
                // join the recipient list.
                if (scheduler == null) {
                    scheduler = new IpslaDashboardScheduler(ipslaDashboardKey, ipslaDashboardCache, services);

                    scheduler.addListener(ipslaDashboardKey, dataListenerMap.get(ipslaDashboardKey));
                    scheduler.start();

                    schedulerMap.put(ipslaDashboardKey, scheduler);
                }

                final ClientStreamId streamId = sender.getClientStreamId(ipslaDashboardStreamRequest.getListener());

                recipientList.addRecipient(streamId);
            }
            catch (final NoSuchUserException e1) {
                LOGGER.error("", e1);
            }
        }
    }

    /**
     * Rebuilds the key from the current session the same way addDataStream does, so the caller's
     * view access must match what it was when the stream was added.
     */
    @Override
    public synchronized void removeDataStream(final IpslaDashboardStreamRequest ipslaDashboardStreamRequest) {
        ValidationUtils.checkNull(ipslaDashboardStreamRequest);

        final SessionId sessionId = CurrentSession.getSessionIdOrNull();
        final String usernameOrNull = CurrentSession.getUsernameOrNull();
        if ((sessionId != null) && (usernameOrNull != null)) {

            try {
                final UserDeviceAccess userDeviceAccess = services.getUserAccountManager().getUserDeviceAccess(usernameOrNull);

                String restrictedViewAccessUsername = null;
                if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                    restrictedViewAccessUsername = userDeviceAccess.getUsername();
                }

                final IpslaDashboardSSPKey ipslaDashboardKey = new IpslaDashboardSSPKey(ipslaDashboardStreamRequest.getReportRange(), restrictedViewAccessUsername);

                // An unknown key is ignored.
                if (recipientListMap.containsKey(ipslaDashboardKey)) {
                    final RecipientList recipientList = recipientListMap.get(ipslaDashboardKey);
                    final ClientStreamId streamId = sender.getClientStreamId(ipslaDashboardStreamRequest.getListener());
                    recipientList.removeRecipient(streamId);

                    // When the last recipient leaves, the scheduler is stopped, its listener
                    // detached and all three entries dropped, so the next addDataStream for this
                    // key starts fresh.
                    if (recipientList.size() == 0) {
                        final IpslaDashboardScheduler scheduler = schedulerMap.remove(ipslaDashboardKey);
                        if (scheduler != null) {
                            scheduler.stop();

                            scheduler.removeListener(ipslaDashboardKey, dataListenerMap.remove(ipslaDashboardKey));
                        }

                        recipientListMap.remove(ipslaDashboardKey);
                    }
                }
            }
            catch (final NoSuchUserException e1) {
                LOGGER.error("", e1);
            }
        }
    }

    /**
     * A random UUID in the job name keeps each job's identity unique within the "Ipsla Dashboard
     * Job" group.
     */
    private JobDetail createDetail(final IpslaDashboardRequest ipslaDashboardRequest) {
        final Class<? extends Job> jobClass = IpslaDashboardJob.class;
        final String jobName = jobClass.getName() + "-" + UUID.randomUUID().toString();

        final JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName, "Ipsla Dashboard Job").build();
        final JobDataMap jobDataMap = jobDetail.getJobDataMap();

        jobDataMap.put(IpslaJobParams.REQUEST.getName(), ipslaDashboardRequest);

        return jobDetail;
    }

    /**
     * Builds an unscheduled job for a single request; the caller passes the result to
     * getDataCancellable to run it or to cancel to stop it.
     */
    @Override
    public JobDetail queue(final IpslaDashboardStreamRequest request) {
        ValidationUtils.checkNull(request);

        final JobDetail detail = createDetail(request);
        final JobDataMap jobDataMap = detail.getJobDataMap();

        // The listener is stored under ACTUAL_LISTENER before the detail is passed to
        // prepareNotifyingJobDetail with the DataListener type.
        jobDataMap.put(IpslaJobParams.ACTUAL_LISTENER.getName(), request.getListener());

        prepareNotifyingJobDetail(detail, request.getListener(), DataListener.class);

        return detail;
    }

    /**
     * Adds the runtime objects a job needs and schedules it.
     */
    @Override
    public void getDataCancellable(final JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        final JobDataMap jobDataMap = jobDetail.getJobDataMap();

        // Services, the shared cache and this manager are put in at scheduling time, not in queue.
        jobDataMap.put(IpslaJobParams.SERVICES.getName(), services);
        jobDataMap.put(IpslaJobParams.DASHBOARD_CACHE.getName(), ipslaDashboardCache);
        jobDataMap.put(IpslaJobParams.SSP_DASHBOARD.getName(), this);

        final SessionId sessionId = CurrentSession.getSessionIdOrNull();
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);
        // A missing session is replaced by a SessionId built from an empty string.
        if (sessionId == null) {
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }

        final String usernameOrNull = CurrentSession.getUsernameOrNull();

        // With neither a session nor a username, the job runs with the admin account's device
        // access.
        if ((sessionId == null) && (usernameOrNull == null)) {
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), UserAccountManagerUtil.getAdminAccount(services.getUserAccountManager()));
        } else {
            try {
                final UserDeviceAccess userDeviceAccess = services.getUserAccountManager().getUserDeviceAccess(usernameOrNull);
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);
            } catch (final NoSuchUserException e1) {
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), null);

                LOGGER.error("", e1);
            }
        }

        try {
            loadPreparedNotifyingJobDetail(jobDetail);

            services.getJobScheduler().schedule(jobDetail);
        }
        catch (final SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the job to the scheduler's cancel and wraps any SchedulerException in a
     * RuntimeException.
     */
    @Override
    public void cancel(final JobDetail jobDetail) {

        try {
            services.getJobScheduler().cancel(jobDetail);
        }
        catch (final SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Callback from a recipient list that this manager registered with in addDataStream. It is
     * synchronized with add and remove, so it does not interleave with them.
     */
    @Override
    public synchronized void recipientRemoved(final RecipientRemovedEvent event) {
        final RecipientList recipientList = event.getRecipientList();
        if (recipientList.size() == 0) {
            // The key is found by inverting the map, which takes time linear in the number of keys
            // and assumes each list belongs to only one key.
            final Map<RecipientList, IpslaDashboardSSPKey> invertedMap = MapUtils.invertMap(recipientListMap);

            final IpslaDashboardSSPKey ipslaDashboardKey = invertedMap.get(recipientList);

            final IpslaDashboardScheduler scheduler = schedulerMap.remove(ipslaDashboardKey);
            if (scheduler != null) {
                scheduler.stop();

                scheduler.removeListener(ipslaDashboardKey, dataListenerMap.remove(ipslaDashboardKey));
            }

            recipientListMap.remove(ipslaDashboardKey);
        }
    }

}
