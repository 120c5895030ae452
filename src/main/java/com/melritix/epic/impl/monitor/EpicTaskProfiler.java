/*
 * Attaches a TaskProfiler probe to each of ten task monitors and publishes their statistics
 * through six JMX dynamic MBeans. One controller bean holds an Enabled attribute and a reset
 * operation. Five statistics beans cover counts, total and average times in nanoseconds, and total
 * and average times as text. Each statistics bean has an All attribute summed over every probe,
 * followed by one attribute per task named by capitalizing the task name. The constructor builds
 * the probes list, setEnabled and reset walk it, and the All attributes read it again on every
 * query.
 */
package com.melritix.epic.impl.monitor;

import com.melritix.commons.management.AbstractJmxAttribute;
import com.melritix.commons.management.AbstractJmxOperation;
import com.melritix.commons.management.JmxAttribute;
import com.melritix.commons.management.JmxOperation;
import com.melritix.commons.management.SimpleDynamicMBean;
import com.melritix.commons.monitor.MonitorProbe;
import com.melritix.commons.monitor.TaskMonitor;
import com.melritix.commons.monitor.TaskProfiler;
import com.melritix.commons.text.MetricSystemFormat;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.DynamicMBean;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EpicTaskProfiler {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used only in the log line written when profiling is switched on or off.
     */
    private final String name;
    private final DynamicMBean controllerBean;
    private final DynamicMBean taskCountBean;
    private final DynamicMBean totalTimeNanosBean;
    private final DynamicMBean averageTimeNanosBean;
    private final DynamicMBean totalTimeStringBean;
    private final DynamicMBean averageTimeStringBean;
    /**
     * Fixed list of ten probes, in the same order as the per-task attributes that follow All in
     * each statistics bean.
     */
    private final List<MonitorProbe<TaskProfiler>> probes;
    /**
     * Starts false; setEnabled acts only when the requested value differs from it.
     */
    private final AtomicBoolean enabled = new AtomicBoolean();

    @SuppressWarnings("unchecked")
    public EpicTaskProfiler(String name, Monitors monitors) {
        if (name == null) throw new IllegalArgumentException("name is null");
        if (monitors == null) throw new IllegalArgumentException("monitors is null");

        this.name = name;

        // Each TaskProfiler takes the string given here as its name, which later becomes the
        // attribute name and the description text, so changing a string here renames the JMX
        // attribute.
        this.probes = Arrays.asList(
                createTaskProfiler(monitors.insertSamples, "insertSamples"),
                createTaskProfiler(monitors.queryNodes, "queryNodes"),
                createTaskProfiler(monitors.queryBands, "queryBands"),
                createTaskProfiler(monitors.bandSegmentsIteratorNext, "bandSegmentsIteratorNext"),
                createTaskProfiler(monitors.getStoredSize, "getStoredSize"),
                createTaskProfiler(monitors.getPurgeableStoredSize, "getPurgeableStoredSize"),
                createTaskProfiler(monitors.backup, "backup"),
                createTaskProfiler(monitors.purge, "purge"),
                createTaskProfiler(monitors.closeSegment, "closeSegment"),
                createTaskProfiler(monitors.closeFile, "closeFile"));

        // Each list starts with its All attribute so that it comes first, and the loop below then
        // appends one attribute per probe.
        List<JmxAttribute<?>> taskCountAttributes = new ArrayList<>(Arrays.asList(new AllTaskCountAttribute()));
        List<JmxAttribute<?>> totalTimeNanosAttributes = new ArrayList<>(Arrays.asList(new AllTaskTotalTimeNanosAttribute()));
        List<JmxAttribute<?>> averageTimeNanosAttributes = new ArrayList<>(Arrays.asList(new AllTaskAverageTimeNanosAttribute()));
        List<JmxAttribute<?>> totalTimeStringAttributes = new ArrayList<>(Arrays.asList(new AllTaskTotalTimeStringAttribute()));
        List<JmxAttribute<?>> averageTimeStringAttributes = new ArrayList<>(Arrays.asList(new AllTaskAverageTimeStringAttribute()));
        // All five per-task attributes for one probe wrap the same TaskProfiler instance, so they
        // read the same live counters.
        for (MonitorProbe<TaskProfiler> mp : this.probes) {
            TaskProfiler probe = mp.getProbe();
            taskCountAttributes.add(new TaskCountAttribute(probe));
            totalTimeNanosAttributes.add(new TaskTotalTimeNanosAttribute(probe));
            averageTimeNanosAttributes.add(new TaskAverageTimeNanosAttribute(probe));
            totalTimeStringAttributes.add(new TaskTotalTimeStringAttribute(probe));
            averageTimeStringAttributes.add(new TaskAverageTimeStringAttribute(probe));
        }

        // Bean names are formed from this package, e.g.
        // "com.melritix.epic.impl.monitor.TaskProfilerController".
        controllerBean = new SimpleDynamicMBean(
                createSiblingClassName("TaskProfilerController"),
                "A profiler for measuring epic operations.",
                Arrays.<JmxAttribute<?>>asList(new EnabledAttribute()),
                Arrays.<JmxOperation<?>>asList(new ResetOperation()));
        // The five statistics beans take no operations; reset is reachable only through the
        // controller bean.
        taskCountBean = new SimpleDynamicMBean(
                createSiblingClassName("ProfilerTaskCounts"),
                "The task counts measured by the profiler.",
                taskCountAttributes,
                Collections.emptyList());
        totalTimeNanosBean = new SimpleDynamicMBean(
                createSiblingClassName("ProfilerTotalTimesNanos"),
                "The total task times measured by the profiler.",
                totalTimeNanosAttributes,
                Collections.emptyList());
        averageTimeNanosBean = new SimpleDynamicMBean(
                createSiblingClassName("ProfilerAverageTimesNanos"),
                "The average task times measured by the profiler.",
                averageTimeNanosAttributes,
                Collections.emptyList());
        totalTimeStringBean = new SimpleDynamicMBean(
                createSiblingClassName("ProfilerTotalTimesString"),
                "The total task times measured by the profiler.",
                totalTimeStringAttributes,
                Collections.emptyList());
        averageTimeStringBean = new SimpleDynamicMBean(
                createSiblingClassName("ProfilerAverageTimesString"),
                "The average task times measured by the profiler.",
                averageTimeStringAttributes,
                Collections.emptyList());
    }

    /**
     * Prefixes the simple name with this class's package to form the bean's name.
     */
    private static String createSiblingClassName(String simpleName) {
        return EpicTaskProfiler.class.getPackage().getName() + "." + simpleName;
    }

    /**
     * Pairs a monitor with a new TaskProfiler named after the task; enabling the probe is left to
     * setEnabled.
     */
    private static MonitorProbe<TaskProfiler> createTaskProfiler(TaskMonitor monitor, String name) {
        return new MonitorProbe<>(
                monitor,
                new TaskProfiler(name));
    }

    /**
     * The six getters return the beans built in the constructor; nothing here registers them with
     * an MBean server.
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
     * The compare-and-set succeeds only when the flag actually changes. Repeated calls with the
     * same value therefore neither log nor touch the probes, and of two concurrent callers asking
     * for the same value only one walks the list. For example, starting from the initial false,
     * setEnabled(false) does nothing, while setEnabled(true) logs enabling and enables all ten
     * probes.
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
     * Clears every profiler's statistics whether or not profiling is enabled, and leaves the
     * enabled flag unchanged.
     */
    public void reset() {
        LOGGER.info("resetting profiling statistics");
        for (MonitorProbe<TaskProfiler> mp : this.probes) {
            mp.getProbe().reset();
        }
    }

    /**
     * JMX action operation with no parameters that delegates to reset and returns null as its Void
     * result.
     */
    private class ResetOperation extends AbstractJmxOperation<Void> {
        public ResetOperation() {
            super("reset",
                    "Resets all data collected by this profiler.",
                    new MBeanParameterInfo[]{},
                    Void.class,
                    MBeanOperationInfo.ACTION);
        }

        @Override
        public Void perform(Object[] parameters) {
            EpicTaskProfiler.this.reset();
            return null;
        }
    }

    /**
     * Exposes the enabled flag on the controller bean; unlike the statistic attributes it passes
     * true for both flags and overrides set.
     */
    private class EnabledAttribute extends AbstractJmxAttribute<Boolean> {
        public EnabledAttribute() {
            super("Enabled", "Whether the profiler is enabled",
                    Boolean.class, true, true);
        }

        @Override
        public void set(Boolean value) {
            // A null Boolean fails with NullPointerException when it is unboxed for setEnabled.
            EpicTaskProfiler.this.setEnabled(value);
        }

        @Override
        public Boolean get() {
            return EpicTaskProfiler.this.isEnabled();
        }
    }

    /**
     * Upper-cases only the first character and keeps the rest: queryNodes becomes QueryNodes, and
     * an empty or already capitalized string comes back unchanged.
     */
    private static String capitalize(String s) {
        if (s.isEmpty()) {
            return s;
        } else if (Character.isUpperCase(s.charAt(0))) {
            return s;
        } else {
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
    }

    /**
     * Aggregate count named All, the sum of the total task counts of all ten probes.
     */
    private class AllTaskCountAttribute extends AbstractJmxAttribute<Integer> {
        public AllTaskCountAttribute() {
            super("All",
                    "The number of times that all tasks has been performed",
                    Integer.class, true, false);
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

    private class AllTaskTotalTimeNanosAttribute extends AbstractJmxAttribute<Long> {
        public AllTaskTotalTimeNanosAttribute() {
            super("All",
                    "The total elapsed time of all tasks, in nanoseconds.",
                    Long.class, true, false);
        }

        @Override
        public Long get() {
            // Adds up every task's total time; for example, totals of 400 and 200 ns across two
            // tasks give 600.
            long timeNanos = 0;
            for (MonitorProbe<TaskProfiler> mp : probes) {
                timeNanos += mp.getProbe().getTotalTimeNanos();
            }
            return timeNanos;
        }
    }

    private class AllTaskTotalTimeStringAttribute extends AbstractJmxAttribute<String> {
        public AllTaskTotalTimeStringAttribute() {
            super("All",
                    "The total elapsed time of all tasks.",
                    String.class, true, false);
        }

        @Override
        public String get() {
            long timeNanos = 0;
            for (MonitorProbe<TaskProfiler> mp : probes) {
                timeNanos += mp.getProbe().getTotalTimeNanos();
            }
            // %,d inserts the default locale's grouping separators, so 1234567 becomes 1,234,567
            // ns in an English locale.
            return String.format("%,d ns", timeNanos);
        }
    }

    private class AllTaskAverageTimeNanosAttribute extends AbstractJmxAttribute<Long> {
        public AllTaskAverageTimeNanosAttribute() {
            super("All",
                    "The average elapsed time of all tasks, in nanoseconds.",
                    Long.class, true, false);
        }

        /**
         * The result is weighted by task count rather than taken as a mean of per-task averages.
         * For example, 3 tasks totalling 400 ns plus 1 task of 200 ns give 600 / 4 = 150 ns,
         * whereas the mean of the two task averages would be about 166.67. The count check returns
         * 0 instead of dividing by zero before any task has run, and integer division truncates.
         */
        @Override
        public Long get() {
            int count = 0;
            long timeNanos = 0;
            for (MonitorProbe<TaskProfiler> mp : probes) {
                TaskProfiler profiler = mp.getProbe();
                count += profiler.getTotalTaskCount();
                timeNanos += profiler.getTotalTimeNanos();
            }
            return (count > 0) ? (timeNanos / count) : 0L;
        }
    }

    private class AllTaskAverageTimeStringAttribute extends AbstractJmxAttribute<String> {
        public AllTaskAverageTimeStringAttribute() {
            super("All",
                    "The average elapsed time of all tasks.",
                    String.class, true, false);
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
            // Same count-weighted average and zero guard as the nanosecond attribute, returned as
            // text with grouping separators.
            long average = (count > 0) ? (timeNanos / count) : 0;
            return String.format("%,d ns", average);
        }
    }

    /**
     * Per-task count named by the capitalized task name, so each task's attribute sits beside All
     * in the counts bean.
     */
    private static class TaskCountAttribute extends AbstractJmxAttribute<Integer> {
        private final TaskProfiler taskProfiler;

        public TaskCountAttribute(TaskProfiler taskProfiler) {
            super(EpicTaskProfiler.capitalize(taskProfiler.getName()),
                    String.format("The number of times that the %s task has been performed", taskProfiler.getName()),
                    Integer.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public Integer get() {
            return taskProfiler.getTotalTaskCount();
        }
    }

    /**
     * Per-task total in nanoseconds, read straight from the profiler on each query.
     */
    private static class TaskTotalTimeNanosAttribute extends AbstractJmxAttribute<Long> {
        private final TaskProfiler taskProfiler;

        public TaskTotalTimeNanosAttribute(TaskProfiler taskProfiler) {
            super(EpicTaskProfiler.capitalize(taskProfiler.getName()),
                    String.format("The total elapsed time of all %s tasks, in nanoseconds.", taskProfiler.getName()),
                    Long.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public Long get() {
            return taskProfiler.getTotalTimeNanos();
        }
    }

    /**
     * Returns the same total as TaskTotalTimeNanosAttribute, but as grouped text with an ns
     * suffix, for example 2,500 ns.
     */
    private static class TaskTotalTimeStringAttribute extends AbstractJmxAttribute<String> {
        private final TaskProfiler taskProfiler;
        private final Format format = new MetricSystemFormat("s", false);

        public TaskTotalTimeStringAttribute(TaskProfiler taskProfiler) {
            super(EpicTaskProfiler.capitalize(taskProfiler.getName()),
                    String.format("The total elapsed time of all %s tasks.", taskProfiler.getName()),
                    String.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public String get() {
            return String.format("%,d ns", taskProfiler.getTotalTimeNanos());
        }
    }

    /**
     * Per-task average taken from the profiler's own getAverageTimeNanos rather than computed
     * here, unlike the All average.
     */
    private static class TaskAverageTimeNanosAttribute extends AbstractJmxAttribute<Long> {
        private final TaskProfiler taskProfiler;

        public TaskAverageTimeNanosAttribute(TaskProfiler taskProfiler) {
            super(EpicTaskProfiler.capitalize(taskProfiler.getName()),
                    String.format("The average elapsed time of all %s tasks, in nanoseconds.", taskProfiler.getName()),
                    Long.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public Long get() {
            return taskProfiler.getAverageTimeNanos();
        }
    }

    /**
     * Text form of the profiler's average, for example 150 ns, using the same grouping as the
     * other string attributes.
     */
    private static class TaskAverageTimeStringAttribute extends AbstractJmxAttribute<String> {
        private final TaskProfiler taskProfiler;

        public TaskAverageTimeStringAttribute(TaskProfiler taskProfiler) {
            super(EpicTaskProfiler.capitalize(taskProfiler.getName()),
                    String.format("The average elapsed time of all %s tasks.", taskProfiler.getName()),
                    String.class, true, false);

            this.taskProfiler = taskProfiler;
        }

        @Override
        public String get() {
            return String.format("%,d ns", taskProfiler.getAverageTimeNanos());
        }
    }
}
