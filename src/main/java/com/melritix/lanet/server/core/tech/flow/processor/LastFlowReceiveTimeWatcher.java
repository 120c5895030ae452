/*
 * Records the last time a flow arrived from each exporter and publishes immutable snapshots of
 * those times to listeners. flowReceived updates the mutable per-exporter time on the packet
 * thread. When listeners exist and at least five minutes of flow time have passed since the last
 * publish, it builds and dispatches a new snapshot. A task on the shared scheduler resends the
 * last snapshot once the wall clock shows ten minutes without a new one. The scheduler thread
 * reads only the volatile snapshot fields.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class LastFlowReceiveTimeWatcher {

    /**
     * 300000 ms; the resend task runs at, and checks against, twice this value, 600000 ms.
     */
    private static final long PUBLISH_INTERVAL_MILLIS = Duration.of(5, ChronoUnit.MINUTES).toMillis();

    // written only by the packet accepting thread.
    private volatile long lastCopyUpdateTime = 0;
    /**
     * Entries are added on the first flow from an exporter and never removed. MutableLong lets
     * later updates skip a put.
     */
    private final Map<ExporterId, MutableLong> lastReceiveTimeMap = new HashMap<ExporterId, MutableLong>();

    // will be accessed by multiple threads
    private volatile Map<ExporterId, Long> lastReceiveTimeMapLastCopy = Collections.emptyMap();
    private final EventDispatcher<LastFlowReceiveTimeListener> listenerDispatcher;

    private final ScheduledExecutorService scheduledExecutor = ThreadManagement.getSharedScheduledExecutorService();

    private final ScheduledFuture<?> ensureLastReceiveTimeSentTaskFuture;
    /**
     * Kept in a field so close can clear it; the future above is what actually stops the schedule.
     */
    private volatile EnsureLastReceiveTimeSentTask ensureLastReceiveTimeSentTask = new EnsureLastReceiveTimeSentTask();

    public LastFlowReceiveTimeWatcher() {
        this.listenerDispatcher = EventDispatcher.makeDispatcher(LastFlowReceiveTimeListener.class);
        // Initial delay is zero, so the first run happens immediately and sends nothing unless a
        // listener is already registered.
        this.ensureLastReceiveTimeSentTaskFuture = this.scheduledExecutor.scheduleAtFixedRate(ensureLastReceiveTimeSentTask, 0, 2 * PUBLISH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void flowReceived(ExporterId exporterId, long time) {
        ValidationUtils.checkNull(exporterId);

        // NOT thread-safe, called only from packet accepting thread.
        MutableLong lastSeenTime = lastReceiveTimeMap.get(exporterId);
        if (lastSeenTime == null) {
            lastSeenTime = new MutableLong();
            lastReceiveTimeMap.put(exporterId, lastSeenTime);
        }
        lastSeenTime.set(time);

        // if nobody is watching do not bother to build the map
        if (listenerDispatcher.getListenerCount() > 0) {
            // lastCopyUpdateTime starts at 0, so the first flow seen after a listener is added
            // publishes at once. For example, after a publish at time 1000000, a flow at 1299999
            // sends nothing and one at 1300000 publishes.
            if (time - lastCopyUpdateTime >= PUBLISH_INTERVAL_MILLIS) {
                final Map<ExporterId, Long> lastCopy = createLastReceiveTimeMapCopy();
                // The snapshot is stored before dispatch so the resend task always has the most
                // recent published map.
                this.lastReceiveTimeMapLastCopy = lastCopy;
                this.lastCopyUpdateTime = time;
                listenerDispatcher.getDispatchingProxy().acceptLastFlowReceiveTimeMap(lastCopy);
            }
        }
    }

    public void addListener(LastFlowReceiveTimeListener listener) {
        ValidationUtils.checkNull(listener);
        listenerDispatcher.addListener(listener);
    }

    public void removeListener(LastFlowReceiveTimeListener listener) {
        ValidationUtils.checkNull(listener);
        listenerDispatcher.removeListener(listener);
    }

    public void close() {
        listenerDispatcher.close();
        // cancel(true) may interrupt a run of the resend task that is in progress.
        this.ensureLastReceiveTimeSentTaskFuture.cancel(true);
        this.ensureLastReceiveTimeSentTask = null;
    }

    private Map<ExporterId, Long> createLastReceiveTimeMapCopy() {
        // Copies the long values, so later updates to the MutableLongs do not change a published
        // snapshot.
        ImmutableMapBuilder<ExporterId, Long> copy = new ImmutableMapBuilder<ExporterId, Long>(lastReceiveTimeMap.size());
        for (Map.Entry<ExporterId, MutableLong> entry : lastReceiveTimeMap.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().get());
        }
        return copy.freeze();
    }

    private final class EnsureLastReceiveTimeSentTask implements Runnable {
        @Override
        public void run() {
            if (listenerDispatcher.getListenerCount() > 0) {
                // Compares wall-clock time with the time last given to flowReceived. While no
                // flows arrive, every run resends the same stale snapshot, which is the empty map
                // if nothing was ever published.
                if (System.currentTimeMillis() - lastCopyUpdateTime >= 2 * PUBLISH_INTERVAL_MILLIS) {
                    listenerDispatcher.getDispatchingProxy().acceptLastFlowReceiveTimeMap(lastReceiveTimeMapLastCopy);
                }
            }
        }
    }
}
