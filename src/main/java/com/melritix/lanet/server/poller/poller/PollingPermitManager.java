package com.melritix.lanet.server.poller.poller;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * This class controls device polling concurrency by guaranteeing there is only
 * a single thread polling a device at a single moment.
 * <p>
 * This class should be threadsafe.
 */
public class PollingPermitManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Duration warningInterval;
    private final Clock clock;
    private final ScheduledExecutorService scheduler;
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * One semaphore per device, created lazily with a single permit. Entries are removed only by
     * shutdown.
     */
    private final ConcurrentMap<DeviceSerial, Semaphore> permitMap = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param warningInterval Interval at which warnings regarding blocked polling permit should be logged.
     * @param clock           {@link Clock} impl providing current time.
     * @param scheduler       {@link ScheduledExecutorService} to schedule blocked acquire warnings at a fixed interval.
     */
    public PollingPermitManager(Duration warningInterval, Clock clock, ScheduledExecutorService scheduler) {
        ValidationUtils.checkNull(warningInterval);
        ValidationUtils.checkNull(clock);
        ValidationUtils.checkNull(scheduler);

        this.warningInterval = warningInterval;
        this.clock = clock;
        this.scheduler = scheduler;
    }

    /**
     * Obtains exclusive device polling permit for the given {@link DeviceSerial}
     * if no permit is already given out. Blocks until a permit becomes free.
     *
     * @param serial Device serial of the device being polled. Must not be {@code null}.
     * @throws IllegalStateException If {@code this} is shut down.
     */
    public void acquirePollPermit(DeviceSerial serial) {

        // Ensure this class is not shutdown to safely acquire the permit.
        if (!this.shutdown.acquire()) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " is shut down.");
        }

        try {

            // Initiate periodic warning if permit is not obtained after some time.
            ScheduledFuture<?> future = this.scheduler.scheduleAtFixedRate(
                    new BlockedPollPermitWarningLoggingTask(this.clock, serial),
                    this.warningInterval.toMillis(),
                    this.warningInterval.toMillis(),
                    TimeUnit.MILLISECONDS);
            try {
                // Interrupts do not end this wait. Only a releasePollPermit for the same serial or
                // the draining in shutdown unblocks it.
                getPollPermitSemaphore(serial).acquireUninterruptibly();
            }
            finally {
                // Cancelling in finally stops the warnings even if acquiring throws. Passing false
                // lets a warning already being logged finish.
                future.cancel(false);
            }
        }
        finally {
            // Paired with the acquire above, on every path.
            this.shutdown.release();
        }
    }

    /**
     * Releases the polling permit for the given device.
     * This method must be called only once with the paired {@link #acquirePollPermit(DeviceSerial)} call.
     *
     * @param serial Device serial of the device being polled. Must not be {@code null}.
     * @throws IllegalStateException If {@code this} is shut down.
     */
    public void releasePollPermit(DeviceSerial serial) {

        // Ensure this class is not shutdown to safely release the permit.
        if (!this.shutdown.acquire()) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " is shut down.");
        }

        try {
            // Semaphore release does not check the owner. A release with no matching acquire
            // raises the count to two permits, so two threads could then poll the device at once.
            this.getPollPermitSemaphore(serial).release();
        }
        finally {
            this.shutdown.release();
        }
    }

    /**
     * Shuts down this class and release all permits. This method doesn't ensure
     * that no thread is holding a permit.
     */
    public void shutdown() {

        // Shut down first so no new acquire or release can start while waiters are drained below.
        this.shutdown.shutdown();

        this.permitMap.values().forEach(semaphore -> {
            try {
                // Hands out one permit per queued thread until none is waiting. Each woken thread
                // returns from acquirePollPermit as if it held the permit.
                while (semaphore.hasQueuedThreads()) {
                    semaphore.release();
                }
            }
            catch (Exception ex) {
                LOGGER.error("Error occurred while releasing semaphores.", ex);
            }
        });

        // After clearing, acquire and release already throw, so no new semaphore is created for a
        // serial.
        this.permitMap.clear();
    }

    //
    // Helper methods
    //

    private Semaphore getPollPermitSemaphore(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        // computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent first callers for a
        // serial share one semaphore.
        return this.permitMap.computeIfAbsent(serial, deviceSerial -> new Semaphore(1));
    }

    /**
     * Logs a warning for a blocked permit acquisition, each time with the same
     * stack trace of the acquiring caller.
     */
    private static class BlockedPollPermitWarningLoggingTask implements Runnable {

        private final Clock clock;
        private final DeviceSerial deviceSerial;
        private final long startTime;
        private final Exception callerException;

        public BlockedPollPermitWarningLoggingTask(Clock clock, DeviceSerial deviceSerial) {

            ValidationUtils.checkNull(clock);
            ValidationUtils.checkNull(deviceSerial);

            this.clock = clock;
            this.deviceSerial = deviceSerial;
            // Captured when the wait starts, so each warning reports the total time blocked so
            // far.
            this.startTime = clock.currentTimeMillis();

            // Grab current stack trace and drop the frames up to and including the permit acquisition
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

            // Never thrown. It only carries the caller's stack trace into the log.
            this.callerException = new Exception("");
            // Frame 0 is getStackTrace, 1 this constructor and 2 acquirePollPermit. The offset of
            // 3 holds only while this is constructed directly inside acquirePollPermit.
            this.callerException.setStackTrace(Arrays.copyOfRange(stackTrace, 3, stackTrace.length));
        }

        @Override
        public void run() {
            // Suppliers defer the work, so the elapsed time is computed when the warning is
            // actually logged.
            LOGGER.warn(
                    "Unable to obtain polling permit for {} for {}ms: {}",
                    new Supplier[]{
                            () -> this.deviceSerial.getSerialString(),
                            () -> this.clock.currentTimeMillis() - this.startTime,
                            () -> this.callerException});
        }
    }
}
