/*
 * Runs one dashboard query every 15 minutes for a single key and pushes each result to the
 * listeners registered under that key. start puts a periodic task on a one-thread executor. Each
 * run clears the shared cache, then calls doQuery to build and schedule a job carrying the
 * request, services, cache, a latch and a forwarding listener, and then waits on the latch before
 * returning. The listener map is shared between callers that add and remove listeners and the
 * forwarding listener that reads it when events fire. stop shuts the executor down, and isRunning
 * reports which of start or stop ran last.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard;

import static com.melritix.commons.concurrent.ThreadUtils.awaitUninterruptibly;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static org.quartz.JobBuilder.newJob;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.dto.ipsla.dashboard.IpslaDashboardEvent;
import com.melritix.lanet.commons.remote.ipsla.request.IpslaDashboardRequest;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.server.core.tech.ipsla.IpslaServices;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.query.IpslaDashboardCache;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.query.IpslaDashboardJob;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaJobParams;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaReportQueryUtils;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class IpslaDashboardScheduler {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Period between runs; 15 minutes becomes 900000 ms when passed to scheduleAtFixedRate in
     * start.
     */
    private static final int SCHEDULED_INTERVAL_MINUTES = 15;

    /**
     * Single-threaded, so runs never overlap: a run that blocks on its latch delays the next run
     * instead of running beside it.
     */
    private final ScheduledExecutorService executor;

    /**
     * Data listeners registered per dashboard key
     */
    @SuppressWarnings("unchecked")
    private Map<IpslaDashboardSSPKey, List<DataListener<IpslaDashboardEvent>>> dataListenerMap = LazyMap.decorate(new HashMap<>(),
                                                                                                                  new Factory() {
                                                                                                                      // LazyMap calls create whenever get finds no entry,
                                                                                                                      // storing and returning a new empty list, so get
                                                                                                                      // never returns null here.
                                                                                                                      @Override
                                                                                                                      public Object create() {
                                                                                                                          return new ArrayList<DataListener<IpslaDashboardEvent>>();
                                                                                                                      }
                                                                                                                  });

    private final IpslaDashboardSSPKey ipslaDashboardSSPKey;
    private final IpslaServices services;
    private final IpslaDashboardCache ipslaDashboardCache;

    /**
     * Set by start and cleared by stop; it reflects only which of them was called last, not
     * whether a run is executing.
     */
    private boolean isRunning = false;

    private final Object queryLock = new Object();

    public IpslaDashboardScheduler(final IpslaDashboardSSPKey ipslaDashboardSSPKey,
            final IpslaDashboardCache ipslaDashboardCache,
            final IpslaServices services) {
        checkNull(services);
        checkNull(ipslaDashboardSSPKey);

        this.ipslaDashboardSSPKey = ipslaDashboardSSPKey;
        this.services = services;
        this.ipslaDashboardCache = ipslaDashboardCache;
        this.executor = ThreadManagement.createScheduledExecutorService(1,
                                                                        "Ipsla Dashboard Query - " + ipslaDashboardSSPKey.getReportRange() +
                                                                                ", " +
                                                                                ipslaDashboardSSPKey.getRestrictedViewAccessUsername());
    }

    public void start() {
        LOGGER.debug(() -> "starting scheduled ipsla dashboard query for "
                + ipslaDashboardSSPKey.getReportRange() +
                ", username: " + ipslaDashboardSSPKey.getRestrictedViewAccessUsername());

        long now = System.currentTimeMillis();
        // The first run is aligned to the value roundUpToNearestMinute returns for a 15-minute
        // step. For example, if that value is 120000 ms after now, the first run starts after 2
        // minutes and later runs follow every 900000 ms.
        long next = IpslaReportQueryUtils.roundUpToNearestMinute(SCHEDULED_INTERVAL_MINUTES, now);
        long initialDelay = next - now;

        executor.scheduleAtFixedRate(
                new Runnable() {

                    @Override
                    public void run() {
                        services.getConfigManager().getDeviceSerials();
                        try {
                            LOGGER.debug(() -> "running scheduled ipsla dashboard query for "
                                    + ipslaDashboardSSPKey.getReportRange() +
                                    ", username: " + ipslaDashboardSSPKey.getRestrictedViewAccessUsername());

                            // Clearing here means the job starts each period with an empty cache.
                            ipslaDashboardCache.clear();

                            // doQuery only schedules the job and returns; the run waits here until
                            // the latch is counted down, either by whatever receives it through
                            // the job data map or by doQuery itself when the user is unknown.
                            CountDownLatch doneLatch = new CountDownLatch(1);
                            doQuery(ipslaDashboardSSPKey, doneLatch);
                            awaitUninterruptibly(doneLatch);
                            LOGGER.debug(() -> "running scheduled ipsla dashboard query for "
                                    + ipslaDashboardSSPKey.getReportRange() +
                                    ", username: " + ipslaDashboardSSPKey.getRestrictedViewAccessUsername()
                                    + " -- done.");
                        } catch (SchedulerException e) {
                            // A scheduling failure is logged and the run ends normally, so the
                            // periodic task stays scheduled for the next period.
                            LOGGER.error("Failed to execute dashboard query", e);
                        }

                    }
                }, initialDelay, TimeUnit.MINUTES.toMillis(SCHEDULED_INTERVAL_MINUTES),
                TimeUnit.MILLISECONDS);

        isRunning = true;
    }

    /**
     * The key argument, not the scheduler's own field, decides both the report range of the
     * request and whose device access the job runs with.
     */
    public void doQuery(final IpslaDashboardSSPKey ipslaDashboardSSPKey, final CountDownLatch doneLatch) throws
            SchedulerException {
        // Forwards query results to the listeners registered for this key
        DataListener<IpslaDashboardEvent> listener = new DataListener<IpslaDashboardEvent>() {
            @Override
            public void dataFired(IpslaDashboardEvent event) {
                // Every map entry is scanned, and only lists whose key equals the given key
                // receive the event, so listeners added under other keys are skipped.
                for (Map.Entry<IpslaDashboardSSPKey, List<DataListener<IpslaDashboardEvent>>> entry : dataListenerMap
                        .entrySet()) {
                    if (entry.getKey().equals(ipslaDashboardSSPKey)) {
                        for (final DataListener<IpslaDashboardEvent> listener : entry.getValue()) {
                            listener.dataFired(event);
                        }
                    }
                }
            }
        };

        IpslaDashboardRequest request = new IpslaDashboardRequest(ipslaDashboardSSPKey.getReportRange());

        Class<? extends Job> jobClass = IpslaDashboardJob.class;
        // A random UUID suffix gives each scheduled job its own name within the group, so jobs
        // from successive runs do not collide.
        String jobName = jobClass.getName() + '-' + UUID.randomUUID().toString();

        JobDetail jobDetail = newJob(jobClass)
                .withIdentity(jobName, "Ipsla Dashboard Report Jobs")
                .build();

        // The entries below are stored under the parameter names of IpslaJobParams and
        // NFJobParams, plus the literal name NotifiedListener for the forwarding listener.
        final JobDataMap jobDataMap = jobDetail.getJobDataMap();
        jobDataMap.put(IpslaJobParams.REQUEST.getName(), request);
        jobDataMap.put(IpslaJobParams.SERVICES.getName(), services);
        jobDataMap.put(IpslaJobParams.SESSION_ID.getName(), new SessionId(""));
        jobDataMap.put(IpslaJobParams.DASHBOARD_CACHE.getName(), ipslaDashboardCache);
        jobDataMap.put(IpslaJobParams.DONE_LATCH.getName(), doneLatch);
        jobDataMap.put("NotifiedListener", listener);

        try {

            String restrictedViewAccessUsername = ipslaDashboardSSPKey.getRestrictedViewAccessUsername();

            // A null username means no restricted view, so the job runs with the admin account's
            // device access; otherwise it runs with that user's access.
            if (restrictedViewAccessUsername == null) {
                UserDeviceAccess adminAccount = UserAccountManagerUtil.getAdminAccount(services.getUserAccountManager());
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), adminAccount);
                services.getJobScheduler().schedule(jobDetail);
            } else {
                UserDeviceAccess userDeviceAccess;
                // Looking up an unknown user throws NoSuchUserException before schedule is
                // reached, which sends control to the catch below.
                userDeviceAccess = services.getUserAccountManager()
                                           .getUserDeviceAccess(restrictedViewAccessUsername);
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);
                services.getJobScheduler().schedule(jobDetail);
            }
        } catch (NoSuchUserException e) {
            // For an unknown user the job is never scheduled; the error is logged and the latch
            // is released so the waiting run can finish.
            LOGGER.error("user not found", e);
            doneLatch.countDown();
        }
    }

    public void stop() {
        LOGGER.debug(() -> "stopping scheduled ipsla dashboard query for "
                + ipslaDashboardSSPKey.getReportRange() +
                ", username: " + ipslaDashboardSSPKey.getRestrictedViewAccessUsername());

        // shutdown does not interrupt a run already in progress, so a run waiting on its latch
        // still finishes.
        executor.shutdown();
        isRunning = false;
    }

    public void addListener(final IpslaDashboardSSPKey ipslaDashboardKey,
            final DataListener<IpslaDashboardEvent> listener) {
        checkNull(ipslaDashboardKey);
        checkNull(listener);

        // The lazy map creates the list on first use of a key, so the first listener for any key
        // needs no setup.
        dataListenerMap.get(ipslaDashboardKey).add(listener);
    }

    public void removeListener(final IpslaDashboardSSPKey ipslaDashboardKey,
            final DataListener<IpslaDashboardEvent> listener) {
        checkNull(ipslaDashboardKey);
        checkNull(listener);

        // For a key with no entry, the lazy map creates an empty list; nothing is removed, and the
        // emptiness check below drops the key again.
        List<DataListener<IpslaDashboardEvent>> listeners = dataListenerMap.get(ipslaDashboardKey);

        listeners.remove(listener);
        // Dropping emptied keys keeps hasListeners accurate, since it tests only whether the map
        // has any key.
        if (listeners.isEmpty()) {
            dataListenerMap.remove(ipslaDashboardKey);
        }
    }

    public boolean hasListeners() {
        // True while any key still holds at least one listener, given that removeListener deletes
        // keys whose lists become empty.
        return !dataListenerMap.isEmpty();
    }

    public boolean isRunning() {
        return this.isRunning;
    }

}
