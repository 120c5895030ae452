package com.melritix.commons.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * A basic shutdown synchronizer for use when spawning multiple threads, only some of which should be allowed to complete after a shutdown is
 * triggered. Important blocks of code can be enclosed between calls to {@link #acquire()} and {@link #release()}, and a shutdown request (made
 * by calling {@link #shutdown()}, or {@link #shutdownAndWait()} to block until completion) will be held off until later, once all critical
 * threads release their lock.
 */
@ThreadSafe
public class ShutdownSynchronizer {

	/**
	 * The number of permits. Odd until a shutdown is requested, even afterwards. We start with one so we can increment and decrement by two.
	 */
	private AtomicInteger permits = new AtomicInteger(1);

	/**
	 * True if {@link #shutdown()} has been called on this synchronizer, false if not.
	 */
	private AtomicBoolean shuttingDown = new AtomicBoolean();

	/**
	 * The latch that will be counted down when the last shutdown lock is released.
	 */
	private CountDownLatch shutdownLatch = new CountDownLatch(1);

	/**
	 * Attempts to acquire a lock to prevent shutdown of this synchronizer.
	 *
	 * @return true if this synchronizer has not yet been shut down and a lock has been obtained, or false if the synchronizer is already shutting
	 *         down.
	 */
	public boolean acquire() {
		// Try to acquire a lock (i.e., increase the number of permits by two).
		int count = permits.addAndGet(2);

		// If the new permits are odd, we're OK - we got a lock.
		if (count % 2 == 1) {
			// Starting from 1, one acquire gives 3. After shutdown drops the count to 2, a further
			// acquire reaches 4, which is even and so is refused.
			return true;
		}

		// Give back the lock we acquired - a shutdown has been requested.
		release();
		// The two permits just added are removed again. If this brings the count to 0, release
		// counts down the latch.
		return false;
	}

	/**
	 * Releases a lock on this synchronizer.
	 *
	 * @throws IllegalStateException if called without a matching call to {@link #acquire()}.
	 */
	public void release() {
		// Release one lock (i.e., decrement the permits by two).
		int count = permits.addAndGet(-2);

		// See if this was the last one.
		if (count == 0) {
			// Zero is reached only after shutdown and once every lock is released. For example,
			// the count is 3 with one lock, 2 after shutdown, and 0 after the release.
			shutdownLatch.countDown();
		} else if (count < 0) {
			// Put back the two permits, as it's no good for the count to run negative.
			permits.addAndGet(2);
			if (count == 0) {
				shutdownLatch.countDown();
			}
			// The count is restored before throwing, so an unmatched release does not upset later
			// acquire and release calls.
			throw new IllegalStateException("release() called without acquire()");
		}
	}

	/**
	 * Requests a shutdown of this synchronizer without waiting for it to complete.
	 *
	 * @return true if this call requested the shutdown, or false if a shutdown had already been requested.
	 */
	public boolean shutdown() {
		// Only the first caller requests the shutdown.
		if (shuttingDown.compareAndSet(false, true)) {
			// Drop the extra permit, making the count even so that no new locks can be acquired.
			int count = permits.decrementAndGet();

			// If there are no permits left, shut ourselves down. Note that the count can never be less than zero, as the minimum number of permits is
			// one.
			if (count == 0) {
				// This is reached when no lock is held: the count goes from 1 to 0, so waiters
				// wake at once.
				shutdownLatch.countDown();
			}
			return true;
		} else {
			// Someone else beat us to it.
			return false;
		}
	}

	/**
	 * Shuts down this synchronizer and blocks the calling thread until all locks have been released. Does nothing if a shutdown had already been
	 * requested.
	 *
	 * @return true if this call requested the shutdown, false if not.
	 */
	public boolean shutdownAndWait() {
		// See if we had something to shut down.
		if (shutdown()) {
			// Wait for the shutdown to complete.
			waitForShutdown();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Blocks the calling thread until a shutdown has been requested and all locks have been released.
	 */
	public void waitForShutdown() {
		// Wait for the shutdown to complete.
		ThreadUtils.awaitUninterruptibly(shutdownLatch);
	}

	/**
	 * @return true if this synchronizer has been asked to {@link #shutdown()}, false otherwise.
	 */
	public boolean isShuttingDown() {
		// True as soon as shutdown is requested, even while locks are still held; isShutDown
		// reports completion.
		return shuttingDown.get();
	}

	/**
	 * @return true if this synchronizer is shut down, false if not.
	 */
	public boolean isShutDown() {
		// If the latch has been counted down, we're good.
		return (shutdownLatch.getCount() == 0);
	}

}
