/*
 * Decides when the recovery log is written and deleted for segments that have started but not yet
 * been persisted. Segments are queued in start order and only the oldest is dumped: a scheduled
 * task fires after the write interval and starts a background write, and when that finishes
 * another write is scheduled if the same segment is still oldest; otherwise the file is deleted on
 * another background thread and writing resumes for the next segment. Every state change happens
 * under lock. The write and delete threads never run together, since one is started only in
 * WRITING and the other only in DELETING.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class SegmentRecoveryLogWriteManager<N, B, V, M> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Timer for write tasks, shared with the rest of the process.
     */
    private static final ScheduledExecutorService SCHEDULER =
            ThreadManagement.getSharedScheduledExecutorService();

    /**
     * Pause between attempts while the log file still exists but cannot be deleted.
     */
    private static final long FILE_DELETE_RETRY_INTERVAL_MILLIS = 100;

    private final String instanceName;
    private final DataManager<N, B, V, M> dataManager;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;
    private final File file;
    private final long segmentRecoveryLogWriteIntervalMillis;
    private final int flushInterval;

    @GuardedBy("lock")
    private State state = State.IDLE;
    @GuardedBy("lock")
    private final List<SegmentWriterImpl<N, B, V, M>> segments = new ArrayList<>();
    /**
     * The segment whose data the current log file holds; while set, the file must be deleted
     * before another segment can be written.
     */
    @GuardedBy("lock")
    private SegmentWriterImpl<N, B, V, M> writtenSegment;
    @GuardedBy("lock")
    private boolean shutdownRequested;
    @GuardedBy("lock")
    private ScheduledWriteTask scheduledWriteTask;

    private final Object lock = new Object();
    /**
     * Released exactly once, on reaching SHUT_DOWN; close waits on it.
     */
    private final CountDownLatch shutdown = new CountDownLatch(1);
    /**
     * Volatile because it is created on a write thread and cleared on a delete thread.
     */
    private volatile SegmentRecoveryLogFileWriter<?, ?, ?, ?> fileWriter;

    public SegmentRecoveryLogWriteManager(String instanceName, DataManager<N, B, V, M> dataManager,
            int compressionTypeId, UnitOptions unitOptions, File file,
            long segmentRecoveryLogWriteIntervalMillis, int flushInterval) {
        if (instanceName == null) throw new IllegalArgumentException("instanceName is null");
        if (dataManager == null) throw new IllegalArgumentException("dataManager is null");
        if (unitOptions == null) throw new IllegalArgumentException("unitOptions is null");
        if (file == null) throw new IllegalArgumentException("file is null");
        if (segmentRecoveryLogWriteIntervalMillis <= 0) {
            throw new IllegalArgumentException(
                    "segmentRecoveryLogWriteIntervalMillis must be greater than zero");
        }
        if (flushInterval < 0)
            throw new IllegalArgumentException("flushInterval is negative: " + flushInterval);

        this.instanceName = instanceName;
        this.dataManager = dataManager;
        this.compressionTypeId = compressionTypeId;
        this.unitOptions = unitOptions;
        this.file = file;
        this.segmentRecoveryLogWriteIntervalMillis = segmentRecoveryLogWriteIntervalMillis;
        this.flushInterval = flushInterval;
    }

    /**
     * From IDLE the first started segment also starts the write timer; in the other live states it
     * is only queued behind the current work.
     */
    public void segmentStarted(SegmentWriterImpl<N, B, V, M> segmentWriter) {
        if (segmentWriter == null) throw new IllegalArgumentException("segmentWriter is null");

        synchronized (lock) {
            switch (state) {
                case IDLE: {
                    segments.add(segmentWriter);
                    scheduledWriteTask = new ScheduledWriteTask();
                    state = State.WRITE_SCHEDULED;
                    break;
                }
                case WRITE_SCHEDULED:
                case WRITING:
                case DELETING: {
                    segments.add(segmentWriter);
                    break;
                }
                case SHUT_DOWN: {
                    throw new IllegalStateException("segment recovery log write manager is closed");
                }
                default: {
                    throw new RuntimeException("unhandled state: " + state);
                }
            }
        }
    }

    /**
     * Always removes the oldest queued segment, so segments must be reported persisted in the
     * order they started.
     */
    public void segmentPersisted() {
        synchronized (lock) {
            switch (state) {
                case IDLE: {
                    throw new IllegalStateException("unexpected state for segmentPersisted: " + state);
                }
                case WRITE_SCHEDULED: {
                    if (segments.isEmpty()) throw new IllegalStateException("no started segments");
                    segments.remove(0);

                    // cancel(false) does not stop a run already waiting on the lock; clearing the
                    // field makes that run ignore itself.
                    scheduledWriteTask.cancel();
                    scheduledWriteTask = null;

                    // The log holds data from the segment just persisted, so it is deleted before
                    // anything is written for the next one.
                    if (writtenSegment != null) {
                        writtenSegment = null;
                        deleteSegmentRecoveryLogAsync();
                        state = State.DELETING;
                    } else if (!segments.isEmpty()) {
                        scheduledWriteTask = new ScheduledWriteTask();
                    } else {
                        state = State.IDLE;
                    }
                    break;
                }
                // Only dequeues; writeComplete or deleteComplete sees the shorter queue and picks
                // the next state.
                case WRITING:
                case DELETING: {
                    if (segments.isEmpty()) throw new IllegalStateException("no started segments");
                    segments.remove(0);
                    break;
                }
                case SHUT_DOWN: {
                    throw new IllegalStateException("segment recovery log write manager is closed");
                }
                default: {
                    throw new RuntimeException("unhandled state: " + state);
                }
            }
        }
    }

    /**
     * In WRITING or DELETING only the flag is set and the background threads finish the shutdown.
     * Example: WRITING, then writeComplete sees the flag and starts a delete, then deleteComplete
     * moves to SHUT_DOWN and releases the latch.
     */
    public void close() {
        synchronized (lock) {
            switch (state) {
                case IDLE: {
                    shutdownRequested = true;
                    shutdown.countDown();
                    state = State.SHUT_DOWN;
                    break;
                }
                case WRITE_SCHEDULED: {
                    shutdownRequested = true;
                    scheduledWriteTask.cancel();
                    scheduledWriteTask = null;

                    if (writtenSegment != null) {
                        writtenSegment = null;
                        deleteSegmentRecoveryLogAsync();
                        state = State.DELETING;
                    } else {
                        segments.clear();
                        shutdown.countDown();
                        state = State.SHUT_DOWN;
                    }
                    break;
                }
                case WRITING:
                case DELETING: {
                    shutdownRequested = true;
                    break;
                }
                case SHUT_DOWN: {
                    break;
                }
                default: {
                    throw new RuntimeException("unhandled state: " + state);
                }
            }
        }

        // Waits outside the lock so the background threads can take it to reach SHUT_DOWN.
        ThreadUtils.awaitUninterruptibly(shutdown);
    }

    private void scheduledWriteTriggered(ScheduledWriteTask writeTask) {
        if (writeTask == null) throw new IllegalArgumentException("writeTask is null");

        synchronized (lock) {
            // Ignores runs of a task that was cancelled or replaced after it fired.
            if (scheduledWriteTask == writeTask) {
                scheduledWriteTask = null;

                assertState(State.WRITE_SCHEDULED);
                // Every path that enters WRITE_SCHEDULED leaves the queue non-empty, so index 0
                // exists here.
                writtenSegment = segments.get(0);
                writeSegmentDumpAsync(writtenSegment);
                state = State.WRITING;
            }
        }
    }

    private void writeComplete() {
        synchronized (lock) {
            assertState(State.WRITING);

            // The log is deleted on shutdown or when the dumped segment was persisted during the
            // write (no longer first); otherwise another incremental dump of the same segment is
            // scheduled.
            if (shutdownRequested || segments.isEmpty() || writtenSegment != segments.get(0)) {
                writtenSegment = null;
                deleteSegmentRecoveryLogAsync();
                state = State.DELETING;
            } else {
                scheduledWriteTask = new ScheduledWriteTask();
                state = State.WRITE_SCHEDULED;
            }
        }
    }

    private void deleteComplete() {
        synchronized (lock) {
            assertState(State.DELETING);

            // A close during the delete takes priority over queued segments, which are dropped.
            if (shutdownRequested) {
                segments.clear();
                shutdown.countDown();
                state = State.SHUT_DOWN;
            } else if (!segments.isEmpty()) {
                scheduledWriteTask = new ScheduledWriteTask();
                state = State.WRITE_SCHEDULED;
            } else {
                state = State.IDLE;
            }
        }
    }

    private void writeSegmentDumpAsync(SegmentWriterImpl<N, B, V, M> segmentWriter) {
        ThreadManagement.performInThread(() -> {
            writeSegmentDump(segmentWriter);
        }, "SegmentRecoveryLogWriter.WriteTask");
    }

    private void writeSegmentDump(SegmentWriterImpl<N, B, V, M> segmentWriter) {
        if (segmentWriter == null) throw new IllegalArgumentException("segmentWriter is null");

        // A new file writer is bound to the segment given here; it is reused for later dumps of
        // that segment until a delete clears it.
        if (fileWriter == null) {
            fileWriter =
                    new SegmentRecoveryLogFileWriter<>(segmentWriter, dataManager, compressionTypeId,
                            unitOptions, file, flushInterval);
        }
        try {
            if (fileWriter.writeSegmentDump()) {
            }
        } catch (Exception e) {
            LOGGER.error(String.format("[%s] failed to write segment dump", instanceName), e);
        }
        writeComplete();
    }

    private void deleteSegmentRecoveryLogAsync() {
        ThreadManagement.performInThread(this::deleteSegmentRecoveryLog,
                "SegmentRecoveryLogWriter.DeleteTask");
    }

    private void deleteSegmentRecoveryLog() {
        try {
            // Close errors are logged and the file is deleted regardless.
            fileWriter.close();
        } catch (Exception e) {
            LOGGER.error(String.format("[%s] error closing segment recovery log file writer", instanceName),
                    e);
        }
        fileWriter = null;
        // Retries with no limit until the file is gone, holding this thread and keeping the state
        // in DELETING.
        while (file.exists()) {
            if (file.delete()) break;
            ThreadUtils.sleepUninterruptibly(FILE_DELETE_RETRY_INTERVAL_MILLIS);
        }
        deleteComplete();
    }

    private void assertState(State expectedState) {
        if (expectedState == null) throw new IllegalArgumentException("state is null");
        if (state != expectedState) {
            throw new IllegalStateException(
                    String.format("illegal state; expected %s but was %s", expectedState, state));
        }
    }

    private enum State {
        IDLE, WRITE_SCHEDULED, WRITING, DELETING, SHUT_DOWN
    }

    /**
     * Creating an instance schedules it immediately, so constructing one is what starts the write
     * timer.
     */
    private class ScheduledWriteTask implements Runnable {

        private ScheduledFuture<?> future;

        public ScheduledWriteTask() {
            future = SCHEDULER.schedule(this, segmentRecoveryLogWriteIntervalMillis,
                    TimeUnit.MILLISECONDS);
        }

        public void cancel() {
            future.cancel(false);
        }

        @Override
        public void run() {
            scheduledWriteTriggered(this);
        }
    }

}
