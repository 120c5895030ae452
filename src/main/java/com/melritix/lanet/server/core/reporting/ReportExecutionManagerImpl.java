/*
 * Front end for running reports: each request becomes a queue entry, is given an estimate, and is
 * handed to a coordinator built over a priority queue and an executor with per-priority time
 * limits. The asynchronous path returns job details at once, while the synchronous path blocks the
 * caller until one of the result callbacks fires. Cancellation, queue listeners, queue snapshots
 * and shutdown all go straight to that one coordinator. Apart from the estimator and the task
 * factory, this class keeps no queue state of its own.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.concurrent.ThreadUtils;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of a ReportExecutionManager
 */
public class ReportExecutionManagerImpl implements ReportExecutionManager {
	private static final Logger LOGGER = LogManager.getLogger();

	private final ReportExecutionCoordinator coordinator;

	/**
	 * Created here rather than injected, so every request goes through the same estimator, and its
	 * estimate decides the priority bucket the entry lands in.
	 */
	private final ReportExecutionEstimator estimator = new ReportExecutionEstimatorImpl();

	/**
	 * The same factory object passed to the coordinator is kept here, so factories registered
	 * later through registerExecutionTaskFactory land on the instance the coordinator was built
	 * with.
	 */
	private final ReportExecutionTaskFactory taskFactory;

	public ReportExecutionManagerImpl(final ReportExecutionTaskFactory taskFactory, final List<ReportExecutionSlot> slots, final int fastLaneTimeoutMinutes,
			final int normalTimeoutHours) {
		checkNull(slots);
		checkNull(taskFactory);

		// Every priority gets a timeout in milliseconds, so the executor never meets a priority
		// without a limit.
		final Map<ReportExecutionPriority, Long> priorityToTimeoutDurations = new HashMap<>();
		for (final ReportExecutionPriority priority : ReportExecutionPriority.values()) {
			// Enum comparison goes by ordinal, and P1 has the highest ordinal, so P3, P2 and P1
			// count as fast lane and P6, P5 and P4 get the long limit.
			if (priority.compareTo(ReportExecutionPriority.FASTLANE_THRESHOLD) >= 0) {
				// For example, 10 minutes becomes 600000 ms.
				priorityToTimeoutDurations.put(priority, Duration.of(fastLaneTimeoutMinutes, ChronoUnit.MINUTES).toMillis());
			} else {
				// For example, 24 hours becomes 86400000 ms.
				priorityToTimeoutDurations.put(priority, Duration.of(normalTimeoutHours, ChronoUnit.HOURS).toMillis());
			}
		}

		this.coordinator = new ReportExecutionCoordinatorImpl(new ReportExecutionPriorityQueueImpl(), taskFactory,
				new ReportExecutionExecutorImpl(slots, priorityToTimeoutDurations));
		this.taskFactory = taskFactory;
	}

	/**
	 * Uses the executor's default slot list with a 10 minute fast-lane limit and a 24 hour normal
	 * limit.
	 */
	public static ReportExecutionManagerImpl testInstance(ReportExecutionTaskFactory taskFactory) {
		checkNull(taskFactory);

		return new ReportExecutionManagerImpl(taskFactory, ReportExecutionExecutorImpl.DEFAULT_AVAILABLE_SLOTS, 10, 24);
	}

	@Override
	public void registerExecutionTaskFactory(ReportExecutionTaskFactory reportExecutionTaskFactory) {
		checkNull(reportExecutionTaskFactory);

		this.taskFactory.registerFactory(reportExecutionTaskFactory);
	}

	@Override
	public <S extends ReportExecutionSpec<R>, R> ReportExecutionJobDetails performAsync(ReportExecutionClassification classification,
			LiveActionUser liveActionUser, ReportExecutionId reportExecutionId, S reportExecutionSpec,
			ReportExecutionResultCallback<S, R> reportExecutionResultCallback) {
		checkNull(classification);
		checkNull(liveActionUser);
		checkNull(reportExecutionId);
		checkNull(reportExecutionSpec);
		checkNull(reportExecutionResultCallback);

		final ReportExecutionQueueEntry<S, ?> entry = new ReportExecutionQueueEntry<>(classification, liveActionUser, reportExecutionId, reportExecutionSpec,
				reportExecutionResultCallback);

		final ReportExecutionEstimate estimate = this.estimator.estimate(entry);

		// The job details get a fresh status object and are built before queueing, so they
		// describe the request even if the coordinator starts work on it at once.
		final ReportExecutionJobDetails reportExecutionJobDetails = new ReportExecutionJobDetails(reportExecutionId, reportExecutionSpec,
				estimate, new ReportExecutionJobStatus());

		// The method returns right after queueing, and the outcome reaches the caller only through
		// the supplied callback.
		coordinator.queue(new ReportExecutionEstimatedQueueEntry(entry, estimate));

		return reportExecutionJobDetails;
	}

	@Override
	public <T> T performSync(ReportExecutionClassification classification, LiveActionUser liveActionUser, ReportExecutionId reportExecutionId,
			ReportExecutionSpec<T> reportExecutionSpec)
					throws ReportExecutionException {
		checkNull(classification);
		checkNull(liveActionUser);
		checkNull(reportExecutionId);
		checkNull(reportExecutionSpec);

		// Atomic references carry the callback's outcome from whichever thread runs it back to the
		// waiting caller.
		final AtomicReference<T> returnResult = new AtomicReference<>();
		final AtomicReference<ReportExecutionException> exceptionResult = new AtomicReference<>();

		// A count of one releases the caller on the first outcome callback, and any later callback
		// changes nothing the caller sees.
		final CountDownLatch latch = new CountDownLatch(1);

		final ReportExecutionResultCallback<ReportExecutionSpec<T>, T> reportExecutionCallback = new ReportExecutionResultCallback<ReportExecutionSpec<T>, T>() {

			@Override
			public void finished(ReportExecutionId reportExecutionId, ReportExecutionSpec<T> reportExecutionSpec, T result) {
				returnResult.set(result);

				latch.countDown();
			}

			@Override
			public void error(ReportExecutionId reportExecutionId, ReportExecutionSpec<T> reportExecutionSpec, Exception exception) {
				exceptionResult.set(ReportExecutionException.newInstance("Error occurred processing report: " + reportExecutionId.getIdentifierString(),
						exception));

				latch.countDown();
			}

			@Override
			public void cancelled(ReportExecutionId reportExecutionId, ReportExecutionSpec<T> reportExecutionSpec, T result) {
				// Null return result and exception result does not indicate it was cancelled.
				returnResult.set(result);

				latch.countDown();
			}

			@Override
			public void timedOut(ReportExecutionId reportExecutionId, ReportExecutionSpec<T> reportExecutionSpec, T result) {
				// A timeout is reported as an exception rather than returning the partial result
				// handed to this callback.
				exceptionResult.set(ReportExecutionException.newTimeoutInstance());

				latch.countDown();
			}
		};

		final ReportExecutionQueueEntry<ReportExecutionSpec<T>, T> entry = new ReportExecutionQueueEntry<>(classification, liveActionUser, reportExecutionId,
				reportExecutionSpec, reportExecutionCallback);

		final ReportExecutionEstimate estimate = this.estimator.estimate(entry);

		coordinator.queue(new ReportExecutionEstimatedQueueEntry(entry, estimate));

		// The caller blocks here until a callback counts the latch down, and the latch's await
		// gives visibility of the values set before countDown.
		ThreadUtils.awaitUninterruptibly(latch);

		// The exception check comes first, so an error or timeout is always thrown; finished and
		// cancelled reach the return instead.
		final ReportExecutionException reportExecutionException = exceptionResult.get();
		if (reportExecutionException != null) {
			throw reportExecutionException;
		}

		final T result = returnResult.get();
		return result;
	}

	@Override
	public void cancel(ReportExecutionId reportExecutionId) {
		checkNull(reportExecutionId);

		coordinator.cancel(reportExecutionId);
	}

	@Override
	public boolean cancel(LiveActionUser liveActionUser, ReportExecutionId reportExecutionId) {
		checkNull(liveActionUser);
		checkNull(reportExecutionId);

		try {
			// The coordinator's authorization failure is turned into a logged false result, so
			// callers cannot tell a denied cancel from any other false.
			return coordinator.cancel(liveActionUser, reportExecutionId);
		} catch (AuthorizationException e) {
			LOGGER.info("{} attempted to cancel {} but does not have authorization to do so", liveActionUser, reportExecutionId);

			return false;
		}
	}

	@Override
	public void addQueueListener(final ReportExecutionQueueListener listener) {
		checkNull(listener);

		coordinator.addListener(listener);
	}

	@Override
	public List<ReportExecutionQueueEntryState> getQueuedItems() {
		return coordinator.elements();
	}

	@Override
	public void removeQueueListener(final ReportExecutionQueueListener listener) {
		checkNull(listener);

		coordinator.removeListener(listener);
	}

	@Override
	public void shutdown() {
		coordinator.shutdown();
	}
}
