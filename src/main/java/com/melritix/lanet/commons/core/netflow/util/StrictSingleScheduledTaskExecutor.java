/*
 * Runs one periodic task by giving each execution its own java.util.Timer and a one-shot
 * TimerTask, timed on a grid of firstExecutionTime plus whole periods. Each constructor starts a
 * monitor loop on a single-thread executor. The loop wakes every sleep period and, while holding
 * this instance's monitor, compares the wall clock with its last reading and with the due time.
 * After a completed run, a clock jump or an overrun, it builds a fresh ScheduledTask copy, cancels
 * the old one and schedules the copy. The public synchronized methods and that loop share
 * currentTask and lastCurrentTime, while the Timer thread writes the run flags.
 */
package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.text.Formats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scheduled executor class that executes only one scheduled task.
 *
 * Unlike the {@link java.util.concurrent.ScheduledExecutorService}, instances of this class enforce the following requirements at each execution:
 *
 * 1. Processing occurs at the specified execution time for the next task run by agreement with the system clock and is not permitted to drift.
 * 2. Overlapping executions are not permitted.
 * 3. Moving the clock ahead or backward does not impact when the next execution will occur in agreement with the system clock and along with #1.
 * 4. If the next execution was missed because the system clock was moved ahead, the task will be executed and then rescheduled.
 * 5. If strict scheduling is enabled and the task execution is not completed at the point the next one is supposed to run, it will be
 * cancelled and the next one scheduled.  If the task completes normally then execution continues.
 */
public class StrictSingleScheduledTaskExecutor {

    /**
     * Holds one scheduled execution: its own Timer, the wrapped TimerTask and the state flags. A
     * TimerTask can be scheduled only once, so each further run needs a new instance built by the
     * copying newInstance.
     */
    private static class ScheduledTask {

        /**
         * Non-static inner class, so run() sets the flags of the enclosing ScheduledTask that the
         * monitor loop reads.
         */
        private class TimerTaskRunnableWrapper extends TimerTask {
            private final Runnable command;

            public TimerTaskRunnableWrapper(Runnable command) {
                ValidationUtils.checkNull(command);
                this.command = command;
            }

            /**
             * The Timer thread calls this exactly once, because scheduleTask uses the one-shot
             * Timer.schedule(TimerTask, Date).
             */
            @Override
            public void run() {
                // These volatile flags are written on the Timer thread and read by the clock sync
                // thread. If the command throws, the two later writes still happen, so the run
                // counts as completed and the next one is scheduled.
                isTaskRunning = true;
                try {
                    command.run();
                } finally {
                    taskCompleted = true;
                    isTaskRunning = false;
                }
            }

            /**
             * TimerTask.cancel alone only stops a pending execution. Interrupting a run already in
             * progress works only when the command is a RunnableFuture. For a plain Runnable, a
             * run in progress keeps going.
             */
            @Override
            public boolean cancel() {
                if (command instanceof RunnableFuture<?>)
                    ((RunnableFuture<?>) command).cancel(true);

                return super.cancel();
            }
        }

        /**
         * Set for the duration of command.run(). The monitor uses it to choose between running the
         * task inline and cancelling it.
         */
        private volatile boolean isTaskRunning = false;
        /**
         * Once true, it stays true for this instance, so the instance cannot be scheduled again
         * and the monitor schedules a copy instead.
         */
        private volatile boolean taskCompleted = false;
        private volatile boolean taskCancelled = false;
        private final Timer timer;
        private final TimerTask timerTask;
        private final Runnable task;
        private final long period;
        private final boolean enforcePeriod;
        /**
         * A mutable Date whose time scheduleTask overwrites. The getter returns this same object,
         * not a copy.
         */
        private final Date nextScheduledExec = new Date();
        private final long firstExecutionTime;
        /**
         * Interval between monitor checks while this task is current. It is derived from the
         * period in the constructor.
         */
        private final long sleepPeriod;

        private ScheduledTask(final String executorThreadName, final long taskInvocationNumber, final Runnable task,
                final long period, final TimeUnit unit, final boolean enforcePeriod, final long firstExecutionTime) {
            ValidationUtils.checkNull(executorThreadName);
            ValidationUtils.checkNull(task);
            ValidationUtils.checkNull(unit);

            // The period is checked after conversion to milliseconds. For example, 999 ms or 0
            // SECONDS throws before any Timer is created.
            if (unit.toMillis(period) < 1000) {
                throw new IllegalArgumentException("period must be no smaller than 1 second");
            }
            // new Timer(String) starts a non-daemon thread at once. It ends only through
            // cancelTask, which calls timer.cancel().
            this.timer = new Timer(executorThreadName + "-Timer" + taskInvocationNumber);
            this.task = task;
            this.timerTask = new TimerTaskRunnableWrapper(task);
            this.period = unit.toMillis(period);
            // The check interval is a tenth of the period, capped at one minute. A period of 30 s
            // gives 3000 ms. A period of one hour gives 360000, which is capped to 60000.
            long sleepPeriodMillis = this.period / 10;

            if (sleepPeriodMillis > 60000) {
                sleepPeriodMillis = 60000;
            }
            this.sleepPeriod = sleepPeriodMillis;

            this.enforcePeriod = enforcePeriod;
            this.firstExecutionTime = firstExecutionTime;
            this.nextScheduledExec.setTime(this.firstExecutionTime);
        }

        public static ScheduledTask newInstance(final String executorThreadName, final long invocationNumber,
                final Runnable task, final long period, final TimeUnit unit, final boolean enforcePeriod,
                final long firstExecutionTime) {

            return new ScheduledTask(executorThreadName, invocationNumber, task, period, unit, enforcePeriod,
                    firstExecutionTime);
        }

        /**
         * Copies the task, period, enforcement flag and first execution time. The run flags start
         * fresh and a new Timer is created. Passing MILLISECONDS keeps the stored period
         * unchanged.
         */
        public static ScheduledTask newInstance(final String executorThreadName, final long invocationNumber,
                final ScheduledTask task) {

            return new ScheduledTask(executorThreadName, invocationNumber, task.getTask(), task.getPeriod(),
                    TimeUnit.MILLISECONDS, task.isPeriodEnforced(), task.getFirstExecutionTime());
        }

        public boolean isPeriodEnforced() {
            return this.enforcePeriod;
        }

        public long getFirstExecutionTime() {
            return this.firstExecutionTime;
        }

        public Date getNextScheduledExec() {
            return this.nextScheduledExec;
        }

        public void setNextScheduledExec(long nextScheduledExec) {
            this.nextScheduledExec.setTime(nextScheduledExec);
        }

        public long getPeriod() {
            return this.period;
        }

        public Runnable getTask() {
            return task;
        }

        public TimerTask getTimerTask() {
            return timerTask;
        }

        public long getSleepPeriod() {
            return this.sleepPeriod;
        }

        public boolean isTaskRunning() {
            return isTaskRunning;
        }

        public boolean isTaskCompleted() {
            return taskCompleted;
        }

        public boolean isTaskCancelled() {
            return taskCancelled;
        }


        /**
         * Idempotent: the flag makes a second call a no-op. That lets scheduleTask and
         * cancelTaskImpl both call it on the same instance.
         */
        public void cancelTask() {
            if (!this.taskCancelled) {
                this.timerTask.cancel();
                this.timer.cancel();

                this.taskCancelled = true;
            }
        }

        /**
         * Skipped once the task is cancelled or completed. This prevents an IllegalStateException
         * from a cancelled Timer or an already-scheduled TimerTask.
         */
        public void scheduleTask() {
            if (!taskCancelled && !taskCompleted) {
                // The due time is recomputed from the current clock at scheduling time, so a copy
                // made after a missed slot lands on the next grid point.
                setNextScheduledExec(getNextScheduledExecTime(getFirstExecutionTime(), System.currentTimeMillis(), getPeriod()));
                this.timer.schedule(getTimerTask(), getNextScheduledExec());
            }
        }
    }

    /**
     * The logger uses the calling class's name.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Monitor check interval used while no task is current.
     */
    private static final long DEFAULT_SLEEP_PERIOD = 1000;
    /**
     * Grace margin in milliseconds before a late or jumped clock counts as a time change.
     */
    private static final long DEFAULT_CLOCK_ADJUSTMENT_LEEWAY = 5000;

    /**
     * Shared by all instances so that default thread names differ per executor.
     */
    private static final AtomicInteger executorInvocationNumber = new AtomicInteger(0);
    /**
     * Handed to the thread factory only to create a throwaway thread and read the name the factory
     * assigns.
     */
    private static final Runnable EMPTY_RUNNABLE = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Used only inside the synchronized scheduleAtFixedRate to log the first execution date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss.SSS aa");

    private final String threadFactoryName;
    private final ExecutorService executor;

    /**
     * Wall-clock reading from the previous monitor check. The delta to the next reading reveals
     * clock jumps.
     */
    private volatile long lastCurrentTime = System.currentTimeMillis();

    /**
     * Suffix for Timer thread names. It is reset to 0 for each new schedule, so names may repeat.
     */
    private volatile int taskInvocationNumber = 0;

    @GuardedBy("this")
    private volatile ScheduledTask currentTask = null;

    @GuardedBy("this")
    private boolean shutDown = false;

    private StrictSingleScheduledTaskExecutor() {
        final String baseThreadName = "SingleScheduledTaskExecutor-" + getNextExecutorInvocationNumber();
        final SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);
        // The created thread is never started. Only its name is kept as the base name for Timer
        // threads.
        this.threadFactoryName = threadFactory.newThread(EMPTY_RUNNABLE).getName();
        this.executor = Executors.newSingleThreadExecutor(threadFactory);

        startSystemClockSyncSchedulerThread();
    }

    /**
     * A null factory falls back to the same sequential naming as the no-argument constructor.
     */
    private StrictSingleScheduledTaskExecutor(ThreadFactory threadFactory) {

        if (threadFactory == null) {
            final String baseThreadName = "SingleScheduledTaskExecutor-" + getNextExecutorInvocationNumber();
            threadFactory = new SequentialNameThreadFactory(baseThreadName);
        }

        this.threadFactoryName = threadFactory.newThread(EMPTY_RUNNABLE).getName();
        this.executor = Executors.newSingleThreadExecutor(threadFactory);

        startSystemClockSyncSchedulerThread();
    }

    public static StrictSingleScheduledTaskExecutor newInstance() {
        return new StrictSingleScheduledTaskExecutor();
    }

    public static StrictSingleScheduledTaskExecutor newInstance(final ThreadFactory threadFactory) {
        return new StrictSingleScheduledTaskExecutor(threadFactory);
    }

    private static int getNextExecutorInvocationNumber() {
        return executorInvocationNumber.getAndIncrement();
    }

    /**
     * Returns the current value and then increments it. At Integer.MAX_VALUE the counter resets to
     * 0 and returns 0, so the next call also returns 0 before moving to 1.
     */
    private int getNextTaskInvocationNumber() {
        int nextInvocationNumber = 0;

        if (this.taskInvocationNumber == Integer.MAX_VALUE) {
            this.taskInvocationNumber = 0;
            nextInvocationNumber = this.taskInvocationNumber;
        } else {
            nextInvocationNumber = this.taskInvocationNumber++;
        }

        return nextInvocationNumber;
    }

    /**
     * Returns the grid point firstExecutionTime + k*period that is next due. When the first
     * execution is still ahead, the result can equal currentTime.
     */
    private static long getNextScheduledExecTime(final long firstExecutionTime,
            final long currentTime, final long period) {

        // Steps back from the future first time by whole periods. For first=10000, current=2500
        // and period=3000: iterations=2, giving 4000. For current=4000, the same steps return
        // exactly 4000.
        if (currentTime < firstExecutionTime) {
            final int iterations = (int) ((firstExecutionTime - currentTime) / period);
            return firstExecutionTime - (period * iterations);
        } else {
            // The +1 always moves strictly past now. For first=1000, current=8500 and period=3000:
            // 7500/3000=2, plus 1 gives 3, so the result is 10000. When current equals first, the
            // result is first+period.
            final int iterations = (int) ((currentTime - firstExecutionTime) / period) + 1;
            return firstExecutionTime + (period * iterations);
        }
    }

    /**
     * A negative delta between consecutive monitor readings means the wall clock was set back.
     */
    private boolean didClockMoveBackwards(long timeDelta) {
        final boolean clockMovedBackwards = (timeDelta < 0);

        if (clockMovedBackwards) {
            LOGGER.debug("Clock moved backwards by {} ms", () -> Math.abs(timeDelta));
        }

        return clockMovedBackwards;
    }

    /**
     * Catches a run that never started although it is more than 5 s past due. For a run due at
     * 12:00:00.000, a reading of 12:00:05.001 with the task neither running nor completed returns
     * true.
     */
    private boolean didClockMoveForwardsEnforcedPeriod(long currentTime) {
        final boolean clockMovedForwardAndScheduledEnforced =
                (currentTask.isPeriodEnforced() && !currentTask.isTaskRunning() && !currentTask.isTaskCompleted()
                        && (currentTime > currentTask.getNextScheduledExec().getTime() + DEFAULT_CLOCK_ADJUSTMENT_LEEWAY)
                        );

        if (clockMovedForwardAndScheduledEnforced) {
            LOGGER.debug("Clock moved forward in time {} ms and strict period enforcement is enabled",
                    () -> (currentTime - currentTask.getNextScheduledExec().getTime())
            );
        }

        return clockMovedForwardAndScheduledEnforced;
    }

    /**
     * For non-enforced tasks, the time between two checks is compared with the sleep period plus
     * leeway. For a 60 s period, that is 6000+5000, so a delta above 11000 ms counts as a jump.
     * The delta includes any wait for the monitor. Callers reach this only with currentTask set.
     */
    private boolean didClockMoveForwardsNotEnforcedPeriod(long timeDelta) {
        final boolean clockMovedForwardsAndScheduleNotEnforced =
                (!currentTask.isPeriodEnforced() && ((currentTask != null
                        && (timeDelta > currentTask.getSleepPeriod()
                        + DEFAULT_CLOCK_ADJUSTMENT_LEEWAY)) || (currentTask == null &&
                        (timeDelta > DEFAULT_SLEEP_PERIOD + DEFAULT_CLOCK_ADJUSTMENT_LEEWAY)))
                        );

        if (clockMovedForwardsAndScheduleNotEnforced) {
            LOGGER.debug("Clock moved forward in time {} ms and strict period enforcement is not enabled", timeDelta);
        }

        return clockMovedForwardsAndScheduleNotEnforced;
    }

    /**
     * Evaluated in order with short-circuiting, so a backward move is reported before the forward
     * checks run.
     */
    private boolean isTimeChangeDetected(final long currentTime, final long currentTimeDelta) {
        return (didClockMoveBackwards(currentTimeDelta)
                || didClockMoveForwardsEnforcedPeriod(currentTime)
                || didClockMoveForwardsNotEnforcedPeriod(currentTimeDelta)
        );
    }

    /**
     * The stored due time is when the running execution was scheduled, so adding the period gives
     * the following slot, with 900 ms of grace. For a run due at 10:00:00 with a 60 s period, a
     * reading of 10:01:00.901 or later returns true.
     */
    private boolean isTaskRunningLongerThanPeriod() {
        // Checks whether a task with an enforced period is still running past the time its next execution was due
        return (currentTask.isPeriodEnforced() && currentTask.isTaskRunning()
                && lastCurrentTime - 900 > currentTask.getNextScheduledExec().getTime() + currentTask.getPeriod());
    }

    /**
     * Returns true when it has already rescheduled, so the caller skips its completion handling.
     * Callers must hold this instance's monitor. lastCurrentTime is updated before the checks, so
     * the overrun test sees the fresh reading.
     */
    private boolean adjustNextScheduledTime() {
        if (currentTask != null && !currentTask.isTaskCancelled()) {
            final long currentTime = System.currentTimeMillis();
            final long currentTimeDelta = currentTime - lastCurrentTime;
            this.lastCurrentTime = currentTime;

            if (isTimeChangeDetected(currentTime, currentTimeDelta)) {
                // The system clock has moved backwards or forwards and it will prevent the next execution time from occuring.
                // In these situations the task will be executed (if it is not running) and then the next execution will be scheduled.
                final ScheduledTask taskCopy = ScheduledTask.newInstance(this.threadFactoryName, getNextTaskInvocationNumber(), currentTask);

                LOGGER.debug("System clock change detected--executing and then rescheduling the task");

                // A task that is not running is executed inline on the monitor thread while the
                // lock is held. Public synchronized calls therefore wait for it, and the old
                // instance's flags stay unchanged.
                if (!currentTask.isTaskRunning()) {
                    try {
                        // Only RuntimeException is caught here, and it is logged so that
                        // rescheduling still happens.
                        taskCopy.getTask().run();
                    } catch (RuntimeException e) {
                        LOGGER.warn("Scheduled task threw an exception", e);
                    }
                } else {
                    // A running task is interrupted if possible and currentTask is cleared before
                    // the copy replaces it.
                    cancelTaskImpl();
                }

                // Also cancels the old instance, if one is still current, so its pending Timer run
                // and thread stop.
                scheduleTask(taskCopy);
                return true;
            } else if (isTaskRunningLongerThanPeriod()) {
                LOGGER.debug("Strict period enforcement has canceled previous task and rescheduled the next one");

                // The running task has overrun its period: interrupt it and schedule the next execution
                LOGGER.debug(() -> "Expected time of next execution: " +
                        Formats.getStandardDateTimeFormat().format(new Date(this.currentTask.getNextScheduledExec().getTime() + (this.currentTask.isTaskRunning() ? this.currentTask.getPeriod() : 0L))) +
                        "  Current time: " + Formats.getStandardDateTimeFormat().format(new Date(this.lastCurrentTime))
                );

                final ScheduledTask taskCopy = ScheduledTask.newInstance(this.threadFactoryName, getNextTaskInvocationNumber(), currentTask);

                cancelTaskImpl();
                scheduleTask(taskCopy);
                return true;
            }
        }

        return false;
    }

    /**
     * Called from both constructors, so the loop runs from construction until shutdown. It holds
     * the monitor only while inspecting state and sleeps outside it, so public methods can get in.
     */
    private void startSystemClockSyncSchedulerThread() {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                while (!shutDown) {
                    try {
                        long sleepPeriod = 0;

                        synchronized (StrictSingleScheduledTaskExecutor.this) {
                            if (currentTask != null) {
                                // A completed run is followed by a copy scheduled for the next
                                // grid slot. The wait for that, at most one sleep period, causes
                                // no drift because the time comes from the grid.
                                if (!adjustNextScheduledTime()) {
                                    if (currentTask.isTaskCompleted()) {
                                        final ScheduledTask taskCopy =
                                                ScheduledTask.newInstance(threadFactoryName,
                                                        getNextTaskInvocationNumber(),
                                                        currentTask);

                                        scheduleTask(taskCopy);
                                    }
                                }

                                // Read after any rescheduling, so the value comes from the new
                                // current task.
                                sleepPeriod = currentTask.getSleepPeriod();
                            } else {
                                sleepPeriod = DEFAULT_SLEEP_PERIOD;
                            }
                        }

                        // An interrupt only ends the sleep early. The loop then stops if shutDown
                        // has been set, as shutdownNow does before interrupting.
                        Thread.sleep(sleepPeriod);
                    } catch (InterruptedException ie) {
                        LOGGER.debug("The system clock sync thread checker was interrupted");
                    }
                }
            }
        });
    }

    /**
     * Callers hold the monitor. A cancelled or completed instance is rejected with
     * IllegalArgumentException. Any existing current task is cancelled first, whatever its state,
     * so at most one Timer stays active.
     */
    private void scheduleTask(final ScheduledTask task) {
        ValidationUtils.checkNull(task);

        if (!task.isTaskCancelled() && !task.isTaskCompleted()) {
            if (currentTask != null) {
                final ScheduledTask existingTask = currentTask;

                if (existingTask.isTaskCompleted() || existingTask.isTaskCancelled()) {
                    LOGGER.debug("Scheduling a new task instance");
                } else {
                    if (existingTask.isTaskRunning) {
                        LOGGER.debug("Scheduling a new task instance and canceling the existing task that is still running");
                    } else {
                        LOGGER.debug("Scheduling a new task instance and canceling the existing task that was never exectuted");
                    }
                }

                existingTask.cancelTask();
            }

            // The new task becomes current before it is scheduled, so the monitor always tracks
            // the instance that owns the pending Timer run.
            this.currentTask = task;
            currentTask.scheduleTask();
        } else {
            throw new IllegalArgumentException("task has already been cancelled or completed--it cannot be scheduled");
        }
    }

    /**
     * Clearing currentTask makes the monitor idle at DEFAULT_SLEEP_PERIOD and stop updating
     * lastCurrentTime.
     */
    private void cancelTaskImpl() {
        if (currentTask != null) {
            if (!currentTask.isTaskCompleted()) {
                if (currentTask.isTaskRunning) {
                    LOGGER.debug("Scheduled task was cancelled before it completed");
                } else {
                    LOGGER.debug("Scheduled task was cancelled before it was executed");
                }
            }

            currentTask.cancelTask();
            currentTask = null;
        }
    }

    public synchronized void cancelTask() {
        cancelTaskImpl();
    }

    /**
     * initialDelay is added as milliseconds, and unit applies only to period. With period 60 s and
     * delay 5000 ms, the first run is at now+5000. With delay 0, the grid rule puts the first run
     * at now+60000.
     */
    public void scheduleAtFixedRate(final Runnable command, final long initialDelay, final long period, final TimeUnit unit, final boolean enforcePeriod) {
        scheduleAtFixedRate(command, new Date(System.currentTimeMillis() + initialDelay), period, unit, enforcePeriod);
    }

    /**
     * Calls after shutdown are silently ignored. An invalid period throws while the task is being
     * built, before the existing task is cancelled, so the existing task stays scheduled.
     */
    public synchronized void scheduleAtFixedRate(
            final Runnable command,
            final Date firstExecutionTime,
            final long period,
            final TimeUnit unit,
            final boolean enforcePeriod) {

        if (!shutDown) {
            LOGGER.debug("First Execution Date: {}", () -> dateFormat.format(firstExecutionTime));

            this.taskInvocationNumber = 0;

            final ScheduledTask task = ScheduledTask.newInstance(threadFactoryName, 0, command, period, unit,
                    enforcePeriod, firstExecutionTime.getTime());

            // Without this reset, the gap since the last check, which is not updated while no task
            // is current, could look like a forward clock jump on the first check.
            this.lastCurrentTime = System.currentTimeMillis();
            cancelTaskImpl();
            scheduleTask(task);
        }
    }

    /**
     * executor.shutdown does not interrupt, so the monitor loop exits only after its current
     * sleep, which can last up to one minute.
     */
    public synchronized void shutdown() {
        shutDown = true;
        cancelTaskImpl();

        executor.shutdown();
    }

    /**
     * Interrupts the monitor loop through the executor, so it exits promptly. The returned list
     * holds tasks the executor never started.
     */
    public synchronized List<Runnable> shutdownNow() {
        shutDown = true;
        cancelTaskImpl();

        return executor.shutdownNow();
    }

    /**
     * These three methods reflect only the monitor executor. Timer threads are ended separately
     * through cancelTaskImpl.
     */
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    public boolean isTerminated() {
        return executor.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

}
