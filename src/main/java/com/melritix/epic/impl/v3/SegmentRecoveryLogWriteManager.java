/*
 * Decides when recovery log dumps are written for started segments and when the log file is
 * removed, using a lock-guarded state machine. Three kinds of events drive it: segment start and
 * persist calls from outside, a one-shot timer, and completion callbacks from background write and
 * delete threads. Only the oldest unpersisted segment is ever dumped, into a single file through a
 * lazily created SegmentRecoveryLogFileWriter. Once that segment is persisted or shutdown is
 * requested, the file writer is closed and the file deleted before any other segment is dumped,
 * and close blocks until the machine reaches SHUT_DOWN.
 */
package com.melritix.epic.impl.v3;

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
    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();
    private static final long FILE_DELETE_RETRY_INTERVAL_MILLIS = 100L;

    private final DataManager<N, B, V, M> dataManager;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;
    private final File file;
    /**
     * Delay of each one-shot write timer, both before the first dump of a segment and between
     * later dumps.
     */
    private final long segmentRecoveryLogWriteIntervalMillis;
    private final int flushInterval;

    /**
     * IDLE has no segments and no timer; WRITE_SCHEDULED has a pending timer and at least one
     * segment; WRITING and DELETING have a background thread running, which calls writeComplete or
     * deleteComplete to move on.
     */
    @GuardedBy("lock") private State state = State.IDLE;
    /**
     * Started but not yet persisted segments in start order; segmentPersisted removes index 0, so
     * it treats each persist as that of the oldest started segment.
     */
    @GuardedBy("lock") private final List<SegmentWriterImpl<N, B, V, M>> segments = new ArrayList<>();
    /**
     * The segment whose dumps are in the current log file, or null when nothing has been written
     * since the last delete.
     */
    @GuardedBy("lock") private SegmentWriterImpl<N, B, V, M> writtenSegment;
    @GuardedBy("lock") private boolean shutdownRequested;
    /**
     * The only timer whose firing counts; scheduledWriteTriggered compares by identity against it.
     */
    @GuardedBy("lock") private ScheduledWriteTask scheduledWriteTask;

    private final Object lock = new Object();
    /**
     * Released once SHUT_DOWN is entered, which is what close waits for.
     */
    private final CountDownLatch shutdown = new CountDownLatch(1);

    /**
     * Volatile because it is created on a write thread and closed and cleared on a delete thread;
     * the state machine keeps those threads from overlapping.
     */
    private volatile SegmentRecoveryLogFileWriter<?, ?, ?, ?> fileWriter;

    public SegmentRecoveryLogWriteManager(
            DataManager<N, B, V, M> dataManager,
            int compressionTypeId,
            UnitOptions unitOptions,
            File file,
            long segmentRecoveryLogWriteIntervalMillis,
            int flushInterval) {

        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (unitOptions == null) {
            throw new IllegalArgumentException("unitOptions is null");
        }
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (segmentRecoveryLogWriteIntervalMillis <= 0) {
            throw new IllegalArgumentException("segmentRecoveryLogWriteIntervalMillis must be greater than zero");
        }
        if (flushInterval < 0) {
            throw new IllegalArgumentException("flushInterval is negative: " + flushInterval);
        }

        this.dataManager = dataManager;
        this.compressionTypeId = compressionTypeId;
        this.unitOptions = unitOptions;
        this.file = file;
        this.segmentRecoveryLogWriteIntervalMillis = segmentRecoveryLogWriteIntervalMillis;
        this.flushInterval = flushInterval;
    }

    public void segmentStarted(SegmentWriterImpl<N, B, V, M> segmentWriter) {
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }

        synchronized (lock) {
            switch (state) {
                case IDLE:
                    // The first segment after IDLE arms the timer; in every other live state the
                    // segment just queues behind the oldest one.
                    segments.add(segmentWriter);
                    scheduledWriteTask = new ScheduledWriteTask();
                    state = State.WRITE_SCHEDULED;
                    break;

                case WRITE_SCHEDULED:
                case WRITING:
                case DELETING:
                    segments.add(segmentWriter);
                    break;

                case SHUT_DOWN:
                    throw new IllegalStateException("segment recovery log write manager is closed");

                default:
                    throw new RuntimeException("unhandled state: " + state);
            }
        }
    }

    public void segmentPersisted() {
        synchronized (lock) {
            switch (state) {
                case IDLE:
                    throw new IllegalStateException("unexpected state for segmentPersisted: " + state);

                case WRITE_SCHEDULED:
                    if (segments.isEmpty()) {
                        throw new IllegalStateException("no started segments");
                    }
                    // Removes the oldest segment, the one any existing log file belongs to.
                    segments.remove(0);
                    scheduledWriteTask.cancel();
                    scheduledWriteTask = null;
                    // A log exists for the removed segment, so it is deleted before the next
                    // segment can be dumped; deleteComplete arms the next timer.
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

                case WRITING:
                case DELETING:
                    if (segments.isEmpty()) {
                        throw new IllegalStateException("no started segments");
                    }
                    // A running write or delete sees the removal when it completes, since
                    // writeComplete compares writtenSegment with the new head.
                    segments.remove(0);
                    break;

                case SHUT_DOWN:
                    throw new IllegalStateException("segment recovery log write manager is closed");

                default:
                    throw new RuntimeException("unhandled state: " + state);
            }
        }
    }

    /**
     * Blocks without responding to interrupts until SHUT_DOWN is reached; while a write or delete
     * is running only the flag is set, and the background thread finishes the shutdown through
     * writeComplete and deleteComplete.
     */
    public void close() {
        synchronized (lock) {
            switch (state) {
                case IDLE:
                    shutdownRequested = true;
                    shutdown.countDown();
                    state = State.SHUT_DOWN;
                    break;

                case WRITE_SCHEDULED:
                    shutdownRequested = true;
                    scheduledWriteTask.cancel();
                    scheduledWriteTask = null;
                    // A written log is removed first, and deleteComplete then releases the latch.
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

                case WRITING:
                case DELETING:
                    shutdownRequested = true;
                    break;

                // Already shut down: the latch is open, so the wait below returns at once.
                case SHUT_DOWN:
                    break;

                default:
                    throw new RuntimeException("unhandled state: " + state);
            }
        }

        ThreadUtils.awaitUninterruptibly(shutdown);
    }

    private void scheduledWriteTriggered(ScheduledWriteTask writeTask) {
        if (writeTask == null) {
            throw new IllegalArgumentException("writeTask is null");
        }

        synchronized (lock) {
            // cancel(false) cannot stop a task that has already started and is waiting for the
            // lock, so a timer that was cancelled or replaced is ignored here.
            if (scheduledWriteTask != writeTask) {
                return;
            }

            scheduledWriteTask = null;

            assertState(State.WRITE_SCHEDULED);

            // Always dumps the oldest segment; WRITE_SCHEDULED is only entered or kept with a
            // non-empty list.
            writtenSegment = segments.get(0);
            writeSegmentDumpAsync(writtenSegment);

            state = State.WRITING;
        }
    }

    private void writeComplete() {
        synchronized (lock) {
            assertState(State.WRITING);

            // The log is kept and another dump scheduled only while the same segment is still the
            // oldest and no shutdown is pending; otherwise the file is deleted, which also lets
            // the next segment start a fresh file.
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

            // Shutdown wins over queued segments, which are dropped; otherwise a queued segment
            // gets a new timer and a fresh file on its first dump.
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
        ThreadManagement.performInThread(() -> writeSegmentDump(segmentWriter), "SegmentRecoveryLogWriter.WriteTask");
    }

    private void writeSegmentDump(SegmentWriterImpl<N, B, V, M> segmentWriter) {
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }

        // Created on the first dump after a delete and bound to that segment writer; later dumps
        // reuse it, which holds because a change of head always leads to a delete first.
        if (fileWriter == null) {
            fileWriter = new SegmentRecoveryLogFileWriter<>(
                    segmentWriter,
                    dataManager,
                    compressionTypeId,
                    unitOptions,
                    file,
                    flushInterval);
        }

        // Failures are logged and swallowed so that writeComplete still runs and the state machine
        // leaves WRITING.
        try {
            if (fileWriter.writeSegmentDump()) {
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }

        writeComplete();
    }

    private void deleteSegmentRecoveryLogAsync() {
        ThreadManagement.performInThread(this::deleteSegmentRecoveryLog, "SegmentRecoveryLogWriter.DeleteTask");
    }

    private void deleteSegmentRecoveryLog() {
        try {
            fileWriter.close();
        } catch (Exception e) {
            LOGGER.error("error closing segment recovery log file writer", e);
        }

        // Cleared before deleting so the next write creates a new file writer, which writes a new
        // header.
        fileWriter = null;

        // Retries every 100 ms until the file is gone; a file that was never created ends the loop
        // at once.
        while (file.exists() && !file.delete()) {
            ThreadUtils.sleepUninterruptibly(FILE_DELETE_RETRY_INTERVAL_MILLIS);
        }

        deleteComplete();
    }

    private void assertState(State expectedState) {
        if (expectedState == null) {
            throw new IllegalArgumentException("state is null");
        }
        if (state != expectedState) {
            throw new IllegalStateException(String.format("illegal state; expected %s but was %s", expectedState, state));
        }
    }

    private enum State {
        IDLE,
        WRITE_SCHEDULED,
        WRITING,
        DELETING,
        SHUT_DOWN
    }

    /**
     * One-shot timer on the shared scheduler, armed in its constructor; the manager creates a new
     * one each time instead of reusing it.
     */
    private class ScheduledWriteTask implements Runnable {

        private final ScheduledFuture<?> future;

        public ScheduledWriteTask() {
            future = SCHEDULER.schedule(this, segmentRecoveryLogWriteIntervalMillis, TimeUnit.MILLISECONDS);
        }

        public void cancel() {
            // false lets an already running trigger continue; scheduledWriteTriggered then ignores
            // it.
            future.cancel(false);
        }

        @Override
        public void run() {
            scheduledWriteTriggered(this);
        }
    }
}
