/*
 * Runs a periodic disk health check on the node's application data directory and raises an error
 * advisory to all users when a step fails. doStart creates a two-thread scheduler and schedules a
 * DiskCheckTask with fixed delay, first after one minute and then every configured interval. Each
 * check writes a 256 MiB file, reads it back and deletes it, running each step on a separate
 * thread via performInThread while the scheduler arms a one-minute timeout, so a hung disk call
 * becomes an IOException instead of stalling the check. The first failing step sends the advisory
 * and ends that run.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.util.bridge.SettableFutureValue;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.concurrent.ThreadManagement.performInThread;
import static com.melritix.commons.io.FileUtils.deleteOrThrow;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.node.service.NodeServicesSids.*;
import static java.lang.String.format;

/**
 * Periodically checks disk access in Node and raises an advisory on disk access failure.
 */
public final class NodeDiskMonitorActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Default of 3,600,000 ms, passed as the fallback to the diskmonitor.check-interval-millis
     * lookup below.
     */
    private static final long DEFAULT_MONITOR_INTERVAL_MILLIS = Duration.ofHours(1).toMillis();
    private static final long MONITOR_INITIAL_DELAY_MILLIS = Duration.ofMinutes(1).toMillis();
    /**
     * Also used as the advisory expiration, so a raised advisory lasts one check interval.
     */
    private static final long MONITOR_INTERVAL_MILLIS = ApplicationProperties.getIntProperty("diskmonitor.check-interval-millis", (int) DEFAULT_MONITOR_INTERVAL_MILLIS);

    private static final String TEST_FILENAME = "diskcheck";
    /**
     * 256 * 1024 * 1024 = 268,435,456 bytes, computed in int arithmetic and still below
     * Integer.MAX_VALUE.
     */
    private static final long FILE_WRITE_SIZE_BYTES = 256 * 1024 * 1024;

    /**
     * The limit applies per step, not per run: a check that reaches all three steps can wait up to
     * three minutes.
     */
    private static final long IO_TASK_TIMEOUT_MILLIS = Duration.ofMinutes(1).toMillis();

    // needed to schedule timeout task since the threads we submit tasks to may be busy with io operations we need to timeout
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the periodic check, kept so doStop can cancel it.
     */
    private ScheduledFuture<?> scheduledTask;


    public NodeDiskMonitorActivator() {
        super(
                sids(FILE_LOCATIONS_SID, NODE_ID_SID, ADVISORY_FORWARDER_SID),
                sids()
        );
    }


    @Override
    public void doStart(BundleContext context) throws Exception {
        final FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        final NodeId nodeId = get(NODE_ID_SID);
        final AdvisoryForwarder advisoryForwarder = get(ADVISORY_FORWARDER_SID);

        // Two threads, named so they can be told apart in thread dumps. They run each disk check and
        // the timeout tasks that checks schedule, so a timeout can fire while a check is blocked.
        scheduler = new ScheduledThreadPoolExecutor(2, new FixedNameThreadFactory("NodeDiskMonitor-Scheduler"));
        final File dataDir = fileLocations.getAppDataDir();
        Runnable task = new DiskCheckTask(nodeId, advisoryForwarder, dataDir, scheduler);
        // Fixed delay counts from the end of each run, so a slow check postpones the next one
        // instead of overlapping it.
        scheduledTask = scheduler.scheduleWithFixedDelay(task, MONITOR_INITIAL_DELAY_MILLIS, MONITOR_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }


    @Override
    public void doStop(BundleContext context) throws Exception {
        if (scheduledTask != null) {
            // cancel(false) lets a check that is already running finish and only stops future
            // runs.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        if (scheduler != null) {
            // shutdown does not interrupt running work, and under the executor's default policy
            // delayed timeout tasks already scheduled still fire after it.
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * One disk check; it holds the scheduler only to arm timeouts, not to reschedule itself.
     */
    private static class DiskCheckTask implements Runnable {

        private final NodeId nodeId;
        private final AdvisoryForwarder advisoryForwarder;
        private final File rootDir;
        private final ScheduledExecutorService scheduler;


        public DiskCheckTask(NodeId nodeId, AdvisoryForwarder advisoryForwarder, File rootDir, ScheduledExecutorService scheduler) {
            checkNull(nodeId);
            checkNull(advisoryForwarder);
            checkNull(rootDir);
            checkNull(scheduler);

            this.nodeId = nodeId;
            this.advisoryForwarder = advisoryForwarder;
            this.rootDir = rootDir;
            this.scheduler = scheduler;
        }

        @Override
        public void run() {
            // The same file name is reused every run, so FileOutputStream truncates any copy left
            // by an earlier run whose delete failed.
            final File file = new File(rootDir, TEST_FILENAME);

            try {
                performWithTimeout(() -> writeFile(file, FILE_WRITE_SIZE_BYTES));
            } catch (Exception e) {
                generateWarning("Failed to write file: " + file, e);
                // Returning here means a failed write yields one advisory and the read and delete
                // are not attempted.
                return;
            }

            try {
                performWithTimeout(() -> readFile(file));
            } catch (Exception e) {
                generateWarning("Failed to read file: " + file, e);
                return;
            }

            try {
                performWithTimeout(() -> deleteOrThrow(file));
            } catch (Exception e) {
                generateWarning("Failed to delete file: " + file, e);
            }
        }


        /**
         * Runs task on a separate thread and waits in result.get for an outcome: null on success,
         * the task's own IOException, or the timeout exception set by the scheduler after
         * IO_TASK_TIMEOUT_MILLIS. For example, a write blocked on a stalled disk ends the wait at
         * about 60,000 ms with the timeout message, while the blocked thread itself keeps running.
         * Only IOException is captured from the task.
         */
        private void performWithTimeout(final IoTask task) throws IOException {
            checkNull(task);

            final SettableFutureValue<IOException> result = new SettableFutureValue<>();

            performInThread(() -> {
                try {
                    task.perform();
                    result.set(null);
                } catch (IOException ioe) {
                    result.set(ioe);
                }
            });

            // Built on the calling thread; in an English locale the message reads "io operation
            // timed out after 60,000 ms".
            final IOException ioe = new IOException(String.format("io operation timed out after %,d ms", IO_TASK_TIMEOUT_MILLIS));
            scheduler.schedule(() -> result.set(ioe), IO_TASK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

            final IOException failure = result.get();
            if (failure != null) {
                throw failure;
            }
        }


        private void generateWarning(final String failureMessage, final Exception cause) {
            checkNull(failureMessage);
            checkNull(cause);

            final String title = "Disk access failure";
            final String message = String.format("%s.  There may be a problem accessing the disk.  To ensure that LiveNX continues to function properly and prevent loss of data, please make sure that the disk device is accessible/readable/writable, that the application data directory and its subdirectories are readable/writable, and that there is ample free space on the disk.", failureMessage);
            // The full stack trace of the failure travels as the advisory payload.
            final String payload = DebugUtils.getStackTraceString(cause);
            final AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asError().asDurableRepeating().withExpiration(MONITOR_INTERVAL_MILLIS).withPayload(payload).finish();
            // Sent to all users and tagged with this node's id.
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS, nodeId);
            // do the logging from another thread just in case the logging is also hung due to disk access problems
            performInThread(() -> LOGGER.error("disk access failure", cause), "NodeDiskMonitorActivator-LogTask");
        }


        private static void writeFile(final File file, final long sizeBytes) throws IOException {
            checkNull(file);

            try (OutputStream fout = new FileOutputStream(file);
                 OutputStream bout = new BufferedOutputStream(fout)) {

                // With a 4096-byte buffer the default size takes 268,435,456 / 4096 = 65,536 full
                // writes; the min covers a size that is not a multiple of 4096.
                final byte[] buffer = new byte[4096];
                // A size of zero or less writes nothing and leaves an empty file.
                for (long bytesRemaining = sizeBytes; bytesRemaining > 0; ) {
                    final int bytesWritten = (int) Math.min(buffer.length, bytesRemaining);
                    bout.write(buffer, 0, bytesWritten);
                    bytesRemaining -= bytesWritten;
                }
                // This log call is made inside the try, so it is issued before the streams are
                // closed and the buffer is flushed.
                performInThread(() -> LOGGER.info(format("wrote %s to %s", new MetricSystemFormat("b", true).format(sizeBytes), file)), "NodeDiskMonitorActivator-LogTask");
            }
        }


        private static void readFile(final File file) throws IOException {
            checkNull(file);

            try (InputStream fin = new FileInputStream(file);
                 InputStream bin = new BufferedInputStream(fin)) {

                // An int is enough for the 256 MiB default; the total is only logged, never
                // compared with the written size.
                int totalBytesRead = 0;

                final byte[] buffer = new byte[4096];
                for (int bytesRead; (bytesRead = bin.read(buffer)) != -1; ) {
                    totalBytesRead += bytesRead;
                }
                // Effectively final copy so the lambda below can capture the count.
                final int totalBytesReadFinal = totalBytesRead;
                performInThread(() -> LOGGER.info(format("read %s from %s", new MetricSystemFormat("b", true).format(totalBytesReadFinal), file)), "NodeDiskMonitorActivator-LogTask");
            }
        }

    }

    /**
     * Like Runnable but allowed to throw IOException, so the IO steps can be passed to
     * performWithTimeout as lambdas.
     */
    private interface IoTask {
        void perform() throws IOException;
    }

}
