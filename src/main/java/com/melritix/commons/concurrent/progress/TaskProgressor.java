/*
 * Tracks the progress of a task split into nested groups of sub-tasks and reports each change to
 * ProgressListener instances. Subclasses call initTasking to reset, startTasks to push a group
 * onto a stack, and endTask to advance the innermost group or to pop it once it is done. Each
 * endTask recomputes the overall progress by folding the stack from the innermost group outward.
 * Groups weigh their tasks equally, by given proportions, or by task type, where average times
 * recorded by earlier endTask calls under the same stats key set the weights.
 */
package com.melritix.commons.concurrent.progress;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.AverageAggregator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.event.EventListenerList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A base class for {@code ProgressCallables} &amp; {@code ProgressRunnables} which subdivide
 * a task into multiple tasks, and then progress among sub-tasks.
 *
 * The subclasses should follow the general contract defined by this
 * base class in order to insure proper behavior: <blockquote>
 * <pre>
 * <nop>initTasking();
 * <nop>for (...) {
 * <nop>    setProgress(...);
 * <nop>    ...
 * <nop>    startTasks();
 * <nop>    // call another Progressor * or this Progressor.
 * <nop>    doSomething();
 * <nop>    ...
 * <nop>    endTask();
 * <nop>} // for
 * <nop>endTask();</pre>
 * </blockquote>
 *
 *
 *
 */
public abstract class TaskProgressor implements Progressor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Default weight of one task; count groups, and typed groups with no recorded average, give
     * each task this weight.
     */
    private static final double STANDARD_PROPORTION = 1.0;

    /**
     * Unnamed task of standard weight shared by all count groups; its null type means
     * TaskGroup.endTask records no timing for it.
     */
    private static final ImmutablePair<String, Double> STANDARD_TASK
            = new ImmutablePair<String, Double>(null, STANDARD_PROPORTION);

    /**
     * Factory for the per-key running averages of task durations in milliseconds.
     */
    private static final Aggregator<Long, Long> AVERAGE_AGGREGATOR = new AverageAggregator<>(Long.class);

    private final EventListenerList listenerList = new EventListenerList();

    private volatile double progress;

    /**
     * Running average of elapsed milliseconds per task, keyed by stats key and task type; filled
     * by TaskGroup.endTask, read by the typed TaskGroup constructor and by the stats log in
     * endTask.
     */
    private final Map<ImmutablePair<Object, String>, Aggregate<Long, Long>> averageMap
            = new HashMap<ImmutablePair<Object, String>, Aggregate<Long, Long>>();

    /**
     * Stack of open groups: the first element is the outermost group, the last is the innermost
     * one, which endTask advances.
     */
    private final Deque<TaskGroup> taskGroups = new ArrayDeque<TaskGroup>();

    private boolean logTaskTrace;

    private boolean logTaskStats;

    /**
     * Stats key used when initTasking gets no id; as a private object it can never equal a string
     * id, so its averages stay apart from named ones.
     */
    private final Object privateStatsKey = new Object();

    /**
     * Key under which durations are recorded and looked up; typed groups and timings use whatever
     * value it holds when they run.
     */
    private Object statsKey;

    @Override
    public synchronized void addProgressListener(ProgressListener progressListener) {
        listenerList.add(ProgressListener.class, progressListener);
    }

    @Override
    public synchronized void removeProgressListener(ProgressListener progressListener) {
        listenerList.remove(ProgressListener.class, progressListener);
    }

    @Override
    public double getProgress() {
        return progress;
    }

    /**
     * Sets the task progression.
     * @param progress the task progression.
     */
    protected void setProgress(double progress) {
        // Equal values fire nothing, so repeating an unchanged progress sends no event.
        if (this.progress != progress) {
            this.progress = progress;
            fireProgressChanged(progress);
        }
    }

    protected void setProgress(double progress, String firstMsg, String secondMsg) {
        // Messages are only sent along with a change of progress; a call that alters only the
        // messages notifies nobody.
        if (this.progress != progress) {
            this.progress = progress;
            fireProgressChanged(progress, firstMsg, secondMsg);
        }
    }

    protected void setLogTaskTrace(boolean logTaskTrace) {
        this.logTaskTrace = logTaskTrace;
    }

    protected void setLogTaskStats(boolean logTaskStats) {
        this.logTaskStats = logTaskStats;
    }

    protected void initTasking() {
        initTasking(null);
    }

    protected void initTasking(String statsId) {
        this.statsKey = statsId == null ? privateStatsKey : statsId;
        // Clearing drops any groups left open by an earlier run; resetting to 0.0 notifies
        // listeners unless progress was already 0.0.
        taskGroups.clear();
        setProgress(0.0);
        if (logTaskTrace) {
            logTaskTrace(() -> "start global task");
        }
    }

    protected void startTasks(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count < 0");
        }
        taskGroups.addLast(new TaskGroup(count));
        if (logTaskTrace) {
            logTaskTrace(() -> "start sub task");
        }
    }

    protected void startTasks(String... taskTypes) {
        if (taskTypes.length < 0) {
            throw new IllegalArgumentException("taskTypes.length < 0");
        }
        taskGroups.addLast(new TaskGroup(taskTypes));
        if (logTaskTrace) {
            logTaskTrace(() -> "start sub task");
        }
    }

    protected void startTasks(double... taskProportions) {
        if (taskProportions.length < 0) {
            throw new IllegalArgumentException("taskProportions.length < 0");
        }
        taskGroups.addLast(new TaskGroup(taskProportions));
        if (logTaskTrace) {
            logTaskTrace(() -> "start sub task");
        }
    }

    protected void endTask() {

        if (logTaskTrace) {
            logTaskTrace(() -> "end task");
        }

        // An unfinished group moves on by one task, while a finished group is popped instead.
        // Closing a nested group therefore takes an extra endTask, and that call also advances
        // the enclosing group by one task. A group of zero tasks is popped by the first endTask.
        if (!taskGroups.isEmpty()) {
            TaskGroup tg = taskGroups.getLast();
            if (!tg.isCompleted()) {
                tg.endTask();
            } else {
                taskGroups.removeLast();
                if (!taskGroups.isEmpty()) {
                    taskGroups.getLast().endTask();
                }
            }
        }

        // Reached once the outermost group is popped, or when no group was ever started: the whole
        // task counts as done.
        if (taskGroups.isEmpty()) {
            setProgress(1.0);

            if (logTaskStats && !averageMap.isEmpty()) {
                LOGGER.debug("average task completion times:");
                for (Map.Entry<ImmutablePair<Object, String>, Aggregate<Long, Long>> entry
                        : averageMap.entrySet()) {
                    ImmutablePair<Object, String> averageKey = entry.getKey();
                    // Only averages recorded under the current stats key are printed; the
                    // millisecond values are divided by 1000 to show seconds.
                    if (Objects.equals(averageKey.getFirst(), statsKey)) {
                        String taskType = entry.getKey().getSecond();
                        long average = entry.getValue().getAggregate().longValue();
                        LOGGER.printf(Level.DEBUG, "task %s: %.5fs", taskType, average / 1000.0);
                    }
                }
            }

        } else {

            // Calculate progress.
            double progress = 0.0;
            // Walks from innermost to outermost: each level is its own completed share plus its
            // current task's share times the level below. With an outer group of 2 and an inner
            // group of 4 after one inner endTask, inner gives 1/4 = 0.25 and outer 0/2 + 1/2 *
            // 0.25 = 0.125. A completed level counts as 1.0, so after the fourth inner endTask the
            // outer gives 0.5, the same value it keeps when the next endTask pops the inner group
            // and ends the outer's first task.
            Iterator<TaskGroup> i = taskGroups.descendingIterator();
            while (i.hasNext()) {
                TaskGroup taskGroup = i.next();
                progress = taskGroup.isCompleted()
                        ? 1.0
                        : taskGroup.getProgress()
                                + (taskGroup.getCurrentTaskProportion() * progress);
            }
            setProgress(progress);

        }


    }

    private void logTaskTrace(Supplier<String> messageSupplier) {
        // The supplier runs only when debug logging is on, so no message is built otherwise;
        // levels print outermost first as index/count.
        if (LOGGER.isDebugEnabled()) {
            String message = messageSupplier.get();
            StringBuilder buf = new StringBuilder();
            buf.append("task trace: ");
            if (message != null) {
                buf.append(message).append(' ');
            }

            for (TaskGroup taskGroup : taskGroups) {
                buf.append(' ').append(taskGroup.getCurrentTaskIndex())
                        .append('/').append(taskGroup.getTaskCount());
            }
            LOGGER.debug(buf.toString());
        }

    }

    private void fireProgressChanged(double progress) {
        fireProgressChanged(progress, "", "");
    }

    private void fireProgressChanged(double progress, String firstMsg, String secondMsg) {
        final ProgressListener[] listeners;
        // The listener array is copied under the same monitor that add and remove use, then
        // delivered without holding it, so listeners run outside the lock.
        synchronized (this) {
            listeners = listenerList.getListeners(ProgressListener.class);
        }
        // No event is built when nobody listens; null messages are sent as empty strings.
        if (listeners.length > 0) {
            if (firstMsg == null) {
                firstMsg = "";
            }
            if (secondMsg == null) {
                secondMsg = "";
            }
            final ProgressEvent event = new ProgressEvent(this, progress, firstMsg, secondMsg);
            for (ProgressListener listener : listeners) {
                // A failing listener is logged and skipped, so the remaining listeners still get
                // the event.
                try {
                    listener.progressChanged(event);
                } catch (Exception e) {
                    LOGGER.warn(
                            "progress listener failed to process event", e);
                }
            }
        }
    }

    /**
     * One level of the stack: the weight of each task, the index of the current task, the weight
     * already ended and the start time of the current task.
     */
    private class TaskGroup {

        private final List<ImmutablePair<String, Double>> tasks;

        private int currentTaskIndex;

        private long currentTaskStart;

        private final double totalProportions;

        private double completedProportions;

        {
            // Timing of the first task starts when the group is built, that is at the startTasks
            // call.
            this.currentTaskStart = System.currentTimeMillis();
        }

        public TaskGroup(int count) {
            if (count < 0) {
                throw new IllegalArgumentException("count < 0");
            }
            List<ImmutablePair<String,Double>> tasks = Collections.nCopies(count, STANDARD_TASK);
            this.tasks = tasks;
            // Each task weighs 1.0, so the total equals the count.
            this.totalProportions = (double) count;
        }

        /**
         * Example: proportions 1.0 and 3.0 give a total of 4.0, so after the first endTask
         * progress is 0.25 and the second task's share is 0.75. Negative proportions count as
         * zero.
         */
        public TaskGroup(double... proportions) {
            List<ImmutablePair<String, Double>> tasks
                    = new ArrayList<ImmutablePair<String, Double>>(proportions.length);
            double totalProportions = 0.0;
            for (double proportion : proportions) {
                if (proportion < 0) {
                    proportion = 0;
                }
                totalProportions += proportion;
                tasks.add(new ImmutablePair<String, Double>(null, proportion));
            }
            this.tasks = Collections.unmodifiableList(tasks);
            this.totalProportions = totalProportions;
        }

        public TaskGroup(String... taskTypes) {

            long countAverages = 0;
            long sumAverages = 0;
            for (String taskType : taskTypes) {
                Aggregate<Long, Long> average = averageMap.get(new ImmutablePair<Object, String>(statsKey, taskType));
                if (average != null) {
                    ++countAverages;
                    sumAverages += average.getAggregate();
                }
            }

            // Task types with a recorded average share their weight in proportion to their average time.
            double averageWeight = STANDARD_PROPORTION * countAverages;
            List<ImmutablePair<String, Double>> tasks
                    = new ArrayList<ImmutablePair<String, Double>>(taskTypes.length);
            for (String taskType : taskTypes) {
                Aggregate<Long, Long> average = averageMap.get(new ImmutablePair<Object, String>(statsKey, taskType));
                // Example: A averaging 2000 ms, B 6000 ms and C with none give a weight of 2, so A
                // gets 2 * 2000 / 8000 = 0.5, B 1.5 and C 1.0; they sum to the task count 3,
                // matching totalProportions.
                double proportion = average != null && sumAverages > 0
                        ? averageWeight * average.getAggregate() / sumAverages
                        : STANDARD_PROPORTION;
                tasks.add(new ImmutablePair<String, Double>(taskType, proportion));
            }
            this.tasks = Collections.unmodifiableList(tasks);
            this.totalProportions = (double) taskTypes.length;
        }

        public boolean isCompleted() {
            // A group of zero tasks is completed as soon as it is built.
            return currentTaskIndex == tasks.size();
        }

        public double getProgress() {
            // Once completed this returns 1.0 whatever completedProportions holds.
            return currentTaskIndex == tasks.size()
                    ? 1.0
                    : completedProportions / totalProportions;
        }

        public double getCurrentTaskProportion() {
            if (currentTaskIndex == tasks.size()) {
                // Only valid while a task is open; the progress loop in the outer endTask tests
                // isCompleted before calling it.
                throw new IllegalStateException("no current task");
            }
            return tasks.get(currentTaskIndex).getSecond() / totalProportions;
        }

        public int getTaskCount() {
            return tasks.size();
        }

        public int getCurrentTaskIndex() {
            return currentTaskIndex;
        }

        public void endTask() {

            // Calls past the last task change nothing.
            if (currentTaskIndex < tasks.size()) {
                ImmutablePair<String, Double> task = tasks.get(currentTaskIndex);

                long now = System.currentTimeMillis();
                // Elapsed time runs from the previous endTask of this group or from its creation,
                // so it includes time spent in groups nested inside this task.
                long elapsed = now - currentTaskStart;
                currentTaskStart = now;
                String taskType = task.getFirst();
                if (taskType != null) {
                    ImmutablePair<Object, String> averageKey
                            = new ImmutablePair<Object, String>(statsKey, taskType);
                    Aggregate<Long, Long> average = averageMap.get(averageKey);
                    if (average == null) {
                        average = AVERAGE_AGGREGATOR.createAggregate();
                        averageMap.put(averageKey, average);
                    }
                    average.addElement(elapsed);
                }
                ++currentTaskIndex;
                if (currentTaskIndex == tasks.size()) {
                    // Once every task has ended this field is set to 1.0 instead of the total, and
                    // getProgress no longer reads it.
                    completedProportions = 1.0;
                } else {
                    completedProportions += task.getSecond();
                }
            }
        }

    }

}
