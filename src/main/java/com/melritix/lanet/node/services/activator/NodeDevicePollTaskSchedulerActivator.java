/*
 * Creates a DevicePollTaskScheduler driven by the system clock, the config manager and a shared
 * scheduled executor, registers it under NODE_DEVICE_POLL_TASK_SCHEDULER, and shuts it down on
 * stop.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.poller.DevicePollTaskScheduler;

import java.time.Duration;

public class NodeDevicePollTaskSchedulerActivator extends AutoBundleActivator {

    /**
     * Thirty seconds expressed in milliseconds, 30 x 1000 = 30000, passed to the scheduler as its
     * minimum poll interval gap.
     */
    private static final long MIN_POLL_INTERVAL_GAP_MILLIS = Duration.ofSeconds(30).toMillis();

    private DevicePollTaskScheduler scheduler;

    public NodeDevicePollTaskSchedulerActivator() {
        super(sids(NodeServicesSids.CONFIG_MANAGER_SID),
                sids(NodeServicesSids.NODE_DEVICE_POLL_TASK_SCHEDULER));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);

        scheduler = new DevicePollTaskScheduler(new SystemClock(),
                configManager,
                ThreadManagement.getSharedScheduledExecutorService(),
                MIN_POLL_INTERVAL_GAP_MILLIS);

        register(scheduler, NodeServicesSids.NODE_DEVICE_POLL_TASK_SCHEDULER);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the scheduler is shut down; the executor came from ThreadManagement's shared getter
        // and is not shut down here.
        scheduler.shutdown();
    }
}
