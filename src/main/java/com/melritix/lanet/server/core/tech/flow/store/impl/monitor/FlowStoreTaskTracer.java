/*
 * Wraps the shared event monitor and all ten task monitors in tracing probes and switches them on
 * or off together. It implements the standard MBean interface FlowStoreTaskTracerMBean, so Enabled
 * is its only JMX attribute. Unlike the profiler it also covers exporterSegmentsIterator. It
 * gathers no statistics and has no reset.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.monitor;

import com.melritix.commons.monitor.EventMonitor;
import com.melritix.commons.monitor.EventProbe;
import com.melritix.commons.monitor.EventTracer;
import com.melritix.commons.monitor.MonitorProbe;
import com.melritix.commons.monitor.TaskMonitor;
import com.melritix.commons.monitor.TaskProbe;
import com.melritix.commons.monitor.TaskTracer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStoreTaskTracer implements FlowStoreTaskTracerMBean {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;
    /**
     * Starts false; only a real change of value reaches the probes.
     */
    private final AtomicBoolean enabled = new AtomicBoolean();

    private final List<MonitorProbe<?>> probes;

    public FlowStoreTaskTracer(String name, Monitors monitors) {
        if (name == null)
            throw new IllegalArgumentException("name is null");

        if (monitors == null)
            throw new IllegalArgumentException("monitors is null");

        this.name = name;
        // The list is typed MonitorProbe<?> so the EventProbe wrapper and the TaskProbe wrappers
        // can share it; setEnabled needs only the common MonitorProbe API.
        probes = Arrays.<MonitorProbe<?>> asList(
            createEventTracer(monitors.exporterSegmentsIterator, "exporterSegmentsIterator"),
            createTaskTracer(monitors.insertPackets, "insertPackets"),
            createTaskTracer(monitors.queryNodePaths, "queryNodePaths"),
            createTaskTracer(monitors.queryBandPaths, "queryBandPaths"),
            createTaskTracer(monitors.exporterSegmentsIteratorNext, "exporterSegmentsIteratorNext"),
            createTaskTracer(monitors.getStoredSize, "getStoredSize"),
            createTaskTracer(monitors.getPurgeableStoredSize, "getPurgeableStoredSize"),
            createTaskTracer(monitors.backup, "backup"),
            createTaskTracer(monitors.purge, "purge"),
            createTaskTracer(monitors.closeSegment, "closeSegment"),
            createTaskTracer(monitors.closeFile, "closeFile"));
    }

    @Override
    public boolean isEnabled() {
        return enabled.get();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // compareAndSet succeeds only when the value flips, so redundant calls skip both the log
        // line and the probe loop.
        if (this.enabled.compareAndSet(!enabled, enabled)) {
            LOGGER.info(String.format("%s flowstore task tracing for %s", enabled ? "enabling" : "disabling", name));

            for (MonitorProbe<?> probe : probes) {
                probe.setEnabled(enabled);
            }
        }
    }

    /**
     * Pairs an EventMonitor with an EventTracer named by the given name.
     */
    private static MonitorProbe<EventProbe> createEventTracer(EventMonitor monitor, String name) {
        return new MonitorProbe<EventProbe>(monitor, new EventTracer(name));
    }

    private static MonitorProbe<TaskProbe> createTaskTracer(TaskMonitor monitor, String name) {
        return new MonitorProbe<TaskProbe>(monitor, new TaskTracer(name));
    }
}
