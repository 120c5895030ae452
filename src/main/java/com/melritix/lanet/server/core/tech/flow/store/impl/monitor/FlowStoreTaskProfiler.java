/*
 * Builds TaskProfiler probes over ten of the shared task monitors and publishes their statistics
 * through six JMX dynamic beans. One bean is a controller with a read/write Enabled attribute and
 * a reset operation; the other five are read-only, each holding an "All" aggregate followed by one
 * attribute per task. The constructor must create the probes first, because every statistics
 * attribute is bound to a probe when the beans are assembled. The beans are handed out by getters
 * for registration elsewhere. Attributes query the probes on every read, so JMX clients see
 * current values rather than snapshots taken at construction.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.monitor;

import com.melritix.commons.management.AbstractJmxAttribute;
import com.melritix.commons.management.AbstractJmxOperation;
import com.melritix.commons.management.JmxAttribute;
import com.melritix.commons.management.JmxOperation;
import com.melritix.commons.management.SimpleDynamicMBean;
import com.melritix.commons.monitor.MonitorProbe;
import com.melritix.commons.monitor.TaskMonitor;
import com.melritix.commons.monitor.TaskProfiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.DynamicMBean;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStoreTaskProfiler {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;

    private final DynamicMBean controllerBean;

    private final DynamicMBean taskCountBean;

    private final DynamicMBean totalTimeNanosBean;

    private final DynamicMBean averageTimeNanosBean;

    private final DynamicMBean totalTimeStringBean;

    private final DynamicMBean averageTimeStringBean;

    private final List<MonitorProbe<TaskProfiler>> probes;

    /**
     * Starts false, and setEnabled only forwards a value that differs from the current one, so the
     * first setEnabled(true) reaches the probes while an initial setEnabled(false) does nothing.
     */
    private final AtomicBoolean enabled = new AtomicBoolean();

    public FlowStoreTaskProfiler(String name, Monitors monitors) {
        // Both arguments are rejected up front; name is used only in the enable/disable log
        // message.
        if (name == null)
            throw new IllegalArgumentException("name is null");

        if (monitors == null)
            throw new IllegalArgumentException("monitors is null");

        this.name = name;

        // Only the TaskMonitor fields are profiled; the EventMonitor in Monitors is not. This
        // order decides the order of the per-task attributes in every statistics bean, after
        // "All". The list is fixed-size and is only iterated after this point.
        probes = Arrays.asList(
            createTaskProfiler(monitors.insertPackets, "insertPackets"),
            createTaskProfiler(monitors.queryNodePaths, "queryNodePaths"),
            createTaskProfiler(monitors.queryBandPaths, "queryBandPaths"),
            createTaskProfiler(monitors.exporterSegmentsIteratorNext, "exporterSegmentsIteratorNext"),
            createTaskProfiler(monitors.getStoredSize, "getStoredSize"),
            createTaskProfiler(monitors.getPurgeableStoredSize, "getPurgeableStoredSize"),
            createTaskProfiler(monitors.backup, "backup"),
            createTaskProfiler(monitors.purge, "purge"),
            createTaskProfiler(monitors.closeSegment, "closeSegment"),
            createTaskProfiler(monitors.closeFile, "closeFile"));

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, so the
        // per-task add calls below would throw UnsupportedOperationException on it.
        List<JmxAttribute<?>> taskCountAttributes = new ArrayList<JmxAttribute<?>>(
            Arrays.asList(
                new AllTaskCountAttribute()));

        List<JmxAttribute<?>> totalTimeNanosAttributes = new ArrayList<JmxAttribute<?>>(
            Arrays.asList(
                new AllTaskTotalTimeNanosAttribute()));

        List<JmxAttribute<?>> averageTimeNanosAttributes = new ArrayList<JmxAttribute<?>>(
            Arrays.asList(
                new AllTaskAverageTimeNanosAttribute()));

        List<JmxAttribute<?>> totalTimeStringAttributes = new ArrayList<JmxAttribute<?>>(
            Arrays.asList(
                new AllTaskTotalTimeStringAttribute()));

        List<JmxAttribute<?>> averageTimeStringAttributes = new ArrayList<JmxAttribute<?>>(
            Arrays.asList(
                new AllTaskAverageTimeStringAttribute()));

        // Each probe adds one attribute to each of the five lists. With "All" already first, every
        // statistics bean ends up with eleven attributes, named from the capitalized task name,
        // e.g. "InsertPackets".
        for (MonitorProbe<TaskProfiler> mp : probes) {
            TaskProfiler probe = mp.getProbe();

            taskCountAttributes.add(new TaskCountAttribute(probe));
            totalTimeNanosAttributes.add(new TaskTotalTimeNanosAttribute(probe));
            averageTimeNanosAttributes.add(new TaskAverageTimeNanosAttribute(probe));
            totalTimeStringAttributes.add(new TaskTotalTimeStringAttribute(probe));
            averageTimeStringAttributes.add(new TaskAverageTimeStringAttribute(probe));
        }

        // Enabled and reset are the only writable parts of the profiler; every other bean passes
        // an empty operation list and read-only attributes.
        controllerBean = new SimpleDynamicMBean(
            createSiblingClassName("TaskProfilerController"),
            "A profiler for measuring flowstore operations.",
            Arrays.<JmxAttribute<?>> asList(
                new EnabledAttribute()),
            Arrays.<JmxOperation<?>> asList(
                new ResetOperation()));

        taskCountBean = new SimpleDynamicMBean(
            createSiblingClassName("ProfilerTaskCounts"),
            "The task counts measured by the profiler.",
            taskCountAttributes,
            Arrays.<JmxOperation<?>> asList());

        totalTimeNanosBean = new SimpleDynamicMBean(
            createSiblingClassName("ProfilerTotalTimesNanos"),
            "The total task times measured by the profiler.",
            totalTimeNanosAttributes,
            Arrays.<JmxOperation<?>> asList());

        averageTimeNanosBean = new SimpleDynamicMBean(
            createSiblingClassName("ProfilerAverageTimesNanos"),
            "The average task times measured by the profiler.",
            averageTimeNanosAttributes,
            Arrays.<JmxOperation<?>> asList());

        totalTimeStringBean = new SimpleDynamicMBean(
            createSiblingClassName("ProfilerTotalTimesString"),
            "The total task times measured by the profiler.",
            totalTimeStringAttributes,
            Arrays.<JmxOperation<?>> asList());

        averageTimeStringBean = new SimpleDynamicMBean(
            createSiblingClassName("ProfilerAverageTimesString"),
            "The average task times measured by the profiler.",
            averageTimeStringAttributes,
            Arrays.<JmxOperation<?>> asList());
    }

    /**
     * Prefixes this class's package, e.g. "ProfilerTaskCounts" becomes
     * "com.melritix.lanet.server.core.tech.flow.store.impl.monitor.ProfilerTaskCounts".
     */
    private static String createSiblingClassName(String simpleName) {
        return FlowStoreTaskProfiler.class.getPackage().getName() + "." + simpleName;
    }

    /**
     * The name given to the TaskProfiler is what the per-task attributes later read back through
     * getName() for their JMX names and descriptions.
     */
    private static MonitorProbe<TaskProfiler> createTaskProfiler(TaskMonitor monitor, String name) {
        return new MonitorProbe<TaskProfiler>(monitor, new TaskProfiler(name));
    }

    /**
     * Each getter returns the same bean instance built in the constructor, so repeated calls never
     * create new beans.
     */
    public DynamicMBean getControllerBean() {
        return controllerBean;
    }

    public DynamicMBean getTaskCountBean() {
        return taskCountBean;
    }

    public DynamicMBean getTaskTotalTimeNanosBean() {
        return totalTimeNanosBean;
    }

    public DynamicMBean getTaskAverageTimeNanosBean() {
        return averageTimeNanosBean;
    }

    public DynamicMBean getTaskTotalTimeStringBean() {
        return totalTimeStringBean;
    }

    public DynamicMBean getTaskAverageTimeStringBean() {
        return averageTimeStringBean;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * compareAndSet(!enabled, enabled) succeeds only when the stored value actually flips, so
     * repeated calls with the same value neither log nor touch the probes, and of two racing calls
     * with the same value only one propagates.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled.compareAndSet(!enabled, enabled)) {
            LOGGER.info(String.format("%s profiling for %s", enabled ? "enabling" : "disabling", name));

            for (MonitorProbe<?> probe : probes) {
                probe.setEnabled(enabled);
            }
        }
    }

    /**
     * Does not check or change Enabled; it clears each profiler in list order, so a read of an
     * "All" attribute during the loop can combine reset and not-yet-reset probes.
     */
    public void reset() {
        LOGGER.info("resetting profiling statistics");

        for (MonitorProbe<TaskProfiler> mp : probes) {
            TaskProfiler profiler = mp.getProbe();
            profiler.reset();
        }
    }

    /**
     * A parameterless ACTION operation named "reset"; perform ignores its parameters and returns
     * null as its Void result.
     */
    private class ResetOperation extends AbstractJmxOperation<Void> {
        public ResetOperation() {
            super("reset", "Resets all data collected by this profiler.", new MBeanParameterInfo[] {}, Void.class, MBeanOperationInfo.ACTION);
        }

        @Override
        public Void perform(Object[] parameters) {
            FlowStoreTaskProfiler.this.reset();
            return null;
        }
    }

    /**
     * The only attribute built with true, true and the only one that overrides set; it reads and
     * writes the outer profiler's AtomicBoolean through isEnabled and setEnabled.
     */
    private class EnabledAttribute extends AbstractJmxAttribute<Boolean> {
        public EnabledAttribute() {
            super("Enabled", "Whether the profiler is enabled", boolean.class,
                  true, true);
        }

        @Override
        public void set(Boolean value) {
            FlowStoreTaskProfiler.this.setEnabled(value);
        }

        @Override
        public Boolean get() {
            return FlowStoreTaskProfiler.this.isEnabled();
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest intact, e.g. "getStoredSize"
     * becomes "GetStoredSize"; an empty string or one already starting upper-case is returned as
     * is.
     */
    private static String capitalize(String s) {
        if (s.isEmpty() || Character.isUpperCase(s.charAt(0))) {
            return s;
        }

        return Character.toUpperCase(s.charAt(0)) + s.substring(1, s.length());
    }

    /**
     * Sums the int task counts of every probe at the moment of the call.
     */
    private class AllTaskCountAttribute extends AbstractJmxAttribute<Integer> {
        public AllTaskCountAttribute() {
            super("All", "The number of times that all tasks has been performed", Integer.class,
                  true, false);
        }

        @Override
        public Integer get() {
            int count = 0;

            for (MonitorProbe<TaskProfiler> mp : probes) {
                count += mp.getProbe().getTotalTaskCount();
            }

            return count;
        }
    }

    /**
     * Sums getTotalTimeNanos over every probe into a long at read time.
     */
    private class AllTaskTotalTimeNanosAttribute extends AbstractJmxAttribute<Long> {
        public AllTaskTotalTimeNanosAttribute() {
            super("All", "The total elapsed time of all tasks, in nanoseconds.", Long.class,
                  true, false);
        }

        @Override
        public Long get() {
            long timeNanos = 0;

            for (MonitorProbe<TaskProfiler> mp : probes) {
                timeNanos += mp.getProbe().getTotalTimeNanos();
            }

            return timeNanos;
        }
    }

    /**
     * Same sum as the nanosecond total, formatted with "%,d", which groups digits per the default
     * locale, e.g. 1234567 becomes "1,234,567 ns" in an English locale.
     */
    private class AllTaskTotalTimeStringAttribute extends AbstractJmxAttribute<String> {
        public AllTaskTotalTimeStringAttribute() {
            super("All", "The total elapsed time of all tasks.", String.class,
                  true, false);
        }

        @Override
        public String get() {
            long timeNanos = 0;

            for (MonitorProbe<TaskProfiler> mp : probes) {
                timeNanos += mp.getProbe().getTotalTimeNanos();
            }

            return String.format("%,d ns", timeNanos);
        }
    }

    /**
     * A count-weighted mean, total time over total count, not a mean of per-task averages.
     * Example: task A ran once for 1,000 ns, task B three times for 300 ns in total, so (1,000 +
     * 300) / 4 = 325 ns, while averaging the two per-task means would give 550. Integer division
     * truncates.
     */
    private class AllTaskAverageTimeNanosAttribute extends AbstractJmxAttribute<Long> {
        public AllTaskAverageTimeNanosAttribute() {
            super("All", "The average elapsed time of all tasks, in nanoseconds.", Long.class,
                  true, false);
        }

        @Override
        public Long get() {
            int count = 0;
            long timeNanos = 0;

            for (MonitorProbe<TaskProfiler> mp : probes) {
                TaskProfiler profiler = mp.getProbe();

                count += profiler.getTotalTaskCount();
                timeNanos += profiler.getTotalTimeNanos();
            }

            // With no tasks recorded the result is 0 instead of a division by zero.
            return count > 0 ? timeNanos / count : 0;
        }
    }

    /**
     * Same count-weighted calculation as the nanosecond average, returning 0 when nothing was
     * counted, then formatted with locale digit grouping and an "ns" suffix.
     */
    private class AllTaskAverageTimeStringAttribute extends AbstractJmxAttribute<String> {
        public AllTaskAverageTimeStringAttribute() {
            super("All", "The average elapsed time of all tasks.", String.class,
                  true, false);
        }

        @Override
        public String get() {
            int count = 0;
            long timeNanos = 0;

            for (MonitorProbe<TaskProfiler> mp : probes) {
                TaskProfiler profiler = mp.getProbe();

                count += profiler.getTotalTaskCount();
                timeNanos += profiler.getTotalTimeNanos();
            }

            return String.format("%,d ns", count > 0 ? timeNanos / count : 0);
        }
    }

    /**
     * Static nested attributes hold their own TaskProfiler reference instead of reaching the outer
     * instance. Name and description are fixed at construction from the profiler's name.
     */
    private static class TaskCountAttribute extends AbstractJmxAttribute<Integer> {
        private final TaskProfiler taskProfiler;

        public TaskCountAttribute(TaskProfiler taskProfiler) {
            super(FlowStoreTaskProfiler.capitalize(taskProfiler.getName()), String.format("The number of times that the %s task has been performed", taskProfiler.getName()), Integer.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public Integer get() {
            return taskProfiler.getTotalTaskCount();
        }
    }

    /**
     * Reads the profiler's running total each time; the value is returned as is, without
     * formatting.
     */
    private static class TaskTotalTimeNanosAttribute extends AbstractJmxAttribute<Long> {
        private final TaskProfiler taskProfiler;

        public TaskTotalTimeNanosAttribute(TaskProfiler taskProfiler) {
            super(FlowStoreTaskProfiler.capitalize(taskProfiler.getName()), String.format("The total elapsed time of all %s tasks, in nanoseconds.", taskProfiler.getName()), Long.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public Long get() {
            return taskProfiler.getTotalTimeNanos();
        }
    }

    /**
     * Uses the same "%,d ns" formatting as the aggregate string attributes, so values from both
     * are laid out alike.
     */
    private static class TaskTotalTimeStringAttribute extends AbstractJmxAttribute<String> {
        private final TaskProfiler taskProfiler;

        public TaskTotalTimeStringAttribute(TaskProfiler taskProfiler) {
            super(FlowStoreTaskProfiler.capitalize(taskProfiler.getName()), String.format("The total elapsed time of all %s tasks.", taskProfiler.getName()), String.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public String get() {
            return String.format("%,d ns", taskProfiler.getTotalTimeNanos());
        }
    }

    /**
     * The per-task average is whatever TaskProfiler.getAverageTimeNanos reports; unlike the "All"
     * average it is not computed here.
     */
    private static class TaskAverageTimeNanosAttribute extends AbstractJmxAttribute<Long> {
        private final TaskProfiler taskProfiler;

        public TaskAverageTimeNanosAttribute(TaskProfiler taskProfiler) {
            super(FlowStoreTaskProfiler.capitalize(taskProfiler.getName()), String.format("The average elapsed time of all %s tasks, in nanoseconds.", taskProfiler.getName()), Long.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public Long get() {
            return taskProfiler.getAverageTimeNanos();
        }
    }

    /**
     * Formats the profiler's own average with locale digit grouping and an "ns" suffix.
     */
    private static class TaskAverageTimeStringAttribute extends AbstractJmxAttribute<String> {
        private final TaskProfiler taskProfiler;

        public TaskAverageTimeStringAttribute(TaskProfiler taskProfiler) {
            super(FlowStoreTaskProfiler.capitalize(taskProfiler.getName()), String.format("The average elapsed time of all %s tasks.", taskProfiler.getName()), String.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public String get() {
            return String.format("%,d ns", taskProfiler.getAverageTimeNanos());
        }
    }
}
