/*
 * Attaches tracing probes to all eleven monitors: an EventTracer on the band segments iterator
 * event monitor and a TaskTracer on each of the ten task monitors. It is exposed to JMX through
 * the EpicTaskTracerMBean interface, which follows the standard MBean naming pattern. Its single
 * Enabled attribute switches every probe together.
 */
package com.melritix.epic.impl.monitor;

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

public class EpicTaskTracer implements EpicTaskTracerMBean {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;
    /**
     * Starts false and is the only state that changes after construction.
     */
    private final AtomicBoolean enabled = new AtomicBoolean();
    private final List<MonitorProbe<?>> probes;

    public EpicTaskTracer(String name, Monitors monitors) {
        if (name == null) throw new IllegalArgumentException("name is null");
        if (monitors == null) throw new IllegalArgumentException("monitors is null");

        this.name = name;
        // Unlike EpicTaskProfiler, this list also covers the bandSegmentsIterator event monitor,
        // so it holds eleven probes of mixed types, which is why it is typed MonitorProbe<?>.
        this.probes = Arrays.<MonitorProbe<?>>asList(
                createEventTracer(monitors.bandSegmentsIterator,
                        "bandSegmentsIterator"),
                createTaskTracer(monitors.insertSamples,
                        "insertSamples"),
                createTaskTracer(monitors.queryNodes,
                        "queryNodes"),
                createTaskTracer(monitors.queryBands,
                        "queryBands"),
                createTaskTracer(monitors.bandSegmentsIteratorNext,
                        "bandSegmentsIteratorNext"),
                createTaskTracer(monitors.getStoredSize,
                        "getStoredSize"),
                createTaskTracer(monitors.getPurgeableStoredSize,
                        "getPurgeableStoredSize"),
                createTaskTracer(monitors.backup,
                        "backup"),
                createTaskTracer(monitors.purge,
                        "purge"),
                createTaskTracer(monitors.closeSegment,
                        "closeSegment"),
                createTaskTracer(monitors.closeFile,
                        "closeFile"));
    }

    @Override
    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Flips the flag with compare-and-set, so only a real change logs and enables or disables all
     * eleven probes; asking for the current state does nothing.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (this.enabled.compareAndSet(!enabled, enabled)) {
            LOGGER.info(String.format("%s epic task tracing for %s", enabled ? "enabling" : "disabling", name));
            for (MonitorProbe<?> probe : probes) {
                probe.setEnabled(enabled);
            }
        }
    }

    /**
     * Event monitors get an EventTracer and task monitors get a TaskTracer; each tracer carries
     * the task name passed here.
     */
    private static MonitorProbe<EventProbe> createEventTracer(EventMonitor monitor, String name) {
        return new MonitorProbe<>(
                monitor,
                new EventTracer(name));
    }

    private static MonitorProbe<TaskProbe> createTaskTracer(TaskMonitor monitor, String name) {
        return new MonitorProbe<>(
                monitor,
                new TaskTracer(name));
    }
}
