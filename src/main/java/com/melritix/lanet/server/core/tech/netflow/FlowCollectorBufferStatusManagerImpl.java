/*
 * Keeps the latest buffer overflow statistics and packet queue status of the flow collector on one
 * node and tells listeners when the statistics change. setNetFlowStatus only stores the new value
 * and raises a flag. A task on the shared scheduler checks that flag every five seconds and
 * dispatches the current value, so several changes within one interval collapse into a single
 * event carrying the latest statistics. Each public accessor first acquires the
 * ShutdownSynchronizer, throws IllegalStateException if that fails and releases it in a finally
 * block. The packet queue status is stored and read back but never broadcast.
 */
package com.melritix.lanet.server.core.tech.netflow;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferStatus;
import com.melritix.lanet.commons.core.netflow.NodeFlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.server.core.tech.netflow.collector.PacketQueueStatus;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FlowCollectorBufferStatusManagerImpl implements FlowCollectorBufferStatusManager {

    /**
     * Starts as an all-zero status so that getPacketQueueStatus has a non-null value before the
     * first set; volatile because it is written and read on different threads.
     */
    private volatile PacketQueueStatus status = new PacketQueueStatus(0, 0, 0, 0, Duration.ZERO);
    /**
     * Always replaced as a whole by setNetFlowStatus; it is never changed in place in this class.
     */
    private FlowCollectorBufferOverflowStats netflowStatus;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final EventDispatcher<FlowCollectorBufferStatusListener> eventDispatcher;
    private final ScheduledExecutorService bufferStatusChangeExecutor;
    private final ScheduledFuture<?> bufferStatusCheckFuture;
    /**
     * Set by setNetFlowStatus and cleared by checkNetFlowStatusChanged; it marks a change that has
     * not yet been dispatched.
     */
    private final AtomicBoolean bufferStatusChanged = new AtomicBoolean(false);

    public FlowCollectorBufferStatusManagerImpl(NodeId nodeId) {

        ValidationUtils.checkNull(nodeId);

        // Starts with overall status DOWN and a single entry for this node, which is NORMAL with a
        // count of 0.
        netflowStatus = new FlowCollectorBufferOverflowStats(FlowCollectorBufferStatus.DOWN,
                Collections.singletonMap(nodeId, new NodeFlowCollectorBufferOverflowStats(nodeId, FlowCollectorBufferStatus.NORMAL, 0)));
        eventDispatcher = EventDispatcher.makeDispatcher(FlowCollectorBufferStatusListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

        bufferStatusChangeExecutor = ThreadManagement.getSharedScheduledExecutorService();
        final int initialDelaySeconds = 5;
        final int intervalSeconds = 5;
        // The first check runs 5 seconds after construction and then every 5 seconds; shutdown
        // cancels only this future, not the shared executor.
        bufferStatusCheckFuture = bufferStatusChangeExecutor.scheduleAtFixedRate(() -> checkNetFlowStatusChanged(), initialDelaySeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    private void checkNetFlowStatusChanged() {
        // compareAndSet lets one run consume each raised flag. If two changes arrive within one
        // 5-second period, only one event is sent, carrying the second value.
        if (bufferStatusChanged.compareAndSet(true, false)) {
            fireNetFlowStatusChanged(netflowStatus);
        }
    }

    @Override
    public FlowCollectorBufferOverflowStats getNetFlowsStatus() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow collector buffer status manager is closed");
        }
        try {
            return netflowStatus;
        } finally {
            shutdownSynchronizer.release();
        }

    }

    @Override
    public void setNetFlowStatus(FlowCollectorBufferOverflowStats newStatus) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow collector buffer status manager is closed");
        }
        try {
            // Null and values that are equal to the current one are ignored, so they never
            // schedule an event.
            if ((newStatus == null) || newStatus.equals(netflowStatus)) {
                return;
            }
            netflowStatus = newStatus;
            bufferStatusChanged.set(true);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addListener(FlowCollectorBufferStatusListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow collector buffer status manager is closed");
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeListener(FlowCollectorBufferStatusListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow collector buffer status manager is closed");
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void fireNetFlowStatusChanged(FlowCollectorBufferOverflowStats status) {
        eventDispatcher.getDispatchingProxy().netFlowStatusChanged(status);
    }

    @Override
    public void fireInitialState() {
        // Sends the current statistics at once, without waiting for the periodic check. It does
        // not clear the pending flag, so a change not yet dispatched may still be sent again. It
        // throws after shutdown because getNetFlowsStatus does.
        eventDispatcher.getDispatchingProxy().netFlowStatusChanged(getNetFlowsStatus());
    }

    public void syncListeners() {
        eventDispatcher.syncListeners();
    }

    /**
     * Acts only when shutdownSynchronizer.shutdown() returns true. cancel(false) lets a check that
     * is already running finish, and the dispatcher is closed before waitForShutdown is called.
     */
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            bufferStatusCheckFuture.cancel(false);
            eventDispatcher.close();
            shutdownSynchronizer.waitForShutdown();
        }
    }

    @Override
    public PacketQueueStatus getPacketQueueStatus() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow collector buffer status manager is closed");
        }
        try {
            return status;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setPacketQueueStatus(PacketQueueStatus status) {
        // The argument is validated before the synchronizer is acquired.
        ValidationUtils.checkNull(status);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow collector buffer status manager is closed");
        }
        try {
            // Only stored; no event is sent, so readers see it only through getPacketQueueStatus.
            this.status = status;
        } finally {
            shutdownSynchronizer.release();
        }

    }
}
