package com.melritix.lanet.commons.core.replication;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This is a generic utility class for <b>out-of-band</b> replication.
 * It must be subclassed to provide the appropriate implementation-specific code to process replication states and updates.
 * <p>
 * A concrete subclass must implement the two abstract methods:
 * <ol>
 * 		<li>processState - process a state compatible with the generic types specified by the subclass</li>
 * 		<li>processUpdate - process an update compatible with the generic types specified by the subclass</li>
 * </ol>
 * This class will automatically manage all threads and synchronization, guaranteeing that calls to the two
 * abstract methods will be thread-safe.
 * <p>
 * Calling the start method will cause this replicate to obtain the concerned state as well as any updates that occur
 * to that state in a thread-safe manner.  In other words, processState will be called to process the replicable's
 * state and then any subsequent events that occur will then result in processUpdate being invoked.  Events whose
 * sequence number is not greater than the sequence number of the obtained state are dropped.
 *
 * @see OobReplicable
 */
public abstract class AbstractOobReplicate<S, U> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final OobReplicable<S, U> replicable;
	private final AbstractOobReplicate<S, U>.Listener listener = new Listener();

	/**
	 * Events are wrapped because a BlockingQueue rejects null elements. A wrapper holding null can
	 * therefore serve as the stop marker.
	 */
	private final BlockingQueue<ImmutableSingleton<ReplicableEvent<S, U>>> eventQueue = new LinkedBlockingQueue<>();
	private final AtomicBoolean starting = new AtomicBoolean();
	private final AtomicBoolean stopping = new AtomicBoolean();

	private final CountDownLatch startedLatch = new CountDownLatch(1);
	private final CountDownLatch stoppedLatch = new CountDownLatch(1);

	public AbstractOobReplicate(final OobReplicable<S, U> replicable) {
		if (replicable == null) {
			throw new IllegalArgumentException("replicable is null");
		}

		this.replicable = replicable;
	}

	/**
	 * Start this replicate.  When this method is invoked, a separate thread obtains the replicable's state while
	 * registering this replicate's listener, processes that state through processState and then processes any
	 * subsequent events with a greater sequence number.  This method will <b>not</b> block, so a call to
	 * {@link #waitForStart} should follow if blocking is required.  The replicate is considered started once the
	 * obtained state has been processed.
	 * <p>
	 * Note that it is safe to invoke this method more than once; only the first invocation has an effect.
	 */
	protected void start() {
		// Only the first call has an effect. The state is fetched on its own thread so the caller
		// is not blocked.
		if (starting.compareAndSet(false, true)) {
			ThreadManagement.performInThread(new Runnable() {
				@Override
				public void run() {
					// The listener is registered as part of obtaining the state. Events delivered
					// meanwhile queue up, and the sequence filter later removes those already
					// covered by this state.
					ReplicableState<S> state = replicable.getOobReplicableState(listener);
					// A stop that ran before the listener was registered could not remove it.
					if (stopping.get()) {
						replicable.removeOobReplicableListener(listener);
					}
					try {
						LOGGER.debug("Received state {}", state);
						processState(state.getState());
					} catch (Exception e) {
						LOGGER.error("error in processState; replicate will be out of sync", e);
					}
					// The latch is released before event processing begins. A returning
					// waitForStart means the state is applied, not that queued updates are.
					startedLatch.countDown();
					startEventProcessing(state.getSequenceNumber());
				}
			}, getClass().getSimpleName() + ".StartTask");
		}
	}

	/**
	 * Wait until this replicate is started.
	 */
	protected void waitForStart() {
		if (starting.get()) {
			ThreadUtils.awaitUninterruptibly(startedLatch);
		}
	}

	/**
	 * Convenience method to start and block until initialized.
	 */
	protected void startAndWait() {
		start();
		waitForStart();
	}

	/**
	 * Stop this replicate.  This implements a "soft" stop, in that the replicable will not signal any more notifications
	 * to this replicate, but any notifications that are currently pending (including notifications on the outbound
	 * queue) will still be processed.
	 */
	protected void stop() {
		// Does nothing before start, and queues the stop marker only once. The listener is removed
		// first so no event can land behind the marker.
		if (starting.get() && stopping.compareAndSet(false, true)) {
			replicable.removeOobReplicableListener(listener);
			eventQueue.add(new ImmutableSingleton<>(null));
		}
	}

	/**
	 * Wait until this replicate is stopped.
	 */
	protected void waitForStop() {
		if (starting.get()) {
			ThreadUtils.awaitUninterruptibly(stoppedLatch);
		}
	}

	/**
	 * Convenience method to stop and block until stopped.
	 */
	protected void stopAndWait() {
		stop();
		waitForStop();
	}

	protected abstract void processState(S state);

	protected abstract void processUpdate(U update);

	/**
	 * The threshold stays fixed at the initial state's number and is not raised by later events.
	 * With a state at 10, queued events 9 and 10 are dropped, while 11 and 12 are applied in queue
	 * order.
	 */
	private void startEventProcessing(final long startSequenceNumber) {
		ThreadManagement.performInThread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					ImmutableSingleton<ReplicableEvent<S, U>> item = ThreadUtils.takeUninterruptibly(eventQueue);
					if (item == null || item.get() == null) {
						// test for null must occur before anything else, since that is the signal to stop.
						stoppedLatch.countDown();
						return;
					}
					ReplicableEvent<S, U> event = item.get();
					if (event.getSequenceNumber() > startSequenceNumber) {
						try {
							// Unlike the in-band replicate, a later state event is applied through
							// processState rather than dropped.
							if (event.isState()) {
								processState(event.getState());
							} else {
								processUpdate(event.getUpdate());
							}
						} catch (Exception e) {
							LOGGER.error("error in processUpdate; replicate will be out of sync", e);
						}
					} else {
						LOGGER.debug(() -> "Dropping out of order update event with sequence number=" + event.getSequenceNumber() + "."
								+ " Expecting sequence number > " + startSequenceNumber + ": " + item.get());
					}
				}
			}
		}, getClass().getSimpleName() + ".EventProcessor");
	}

	/**
	 * A null event is refused here because a wrapper holding null is the stop marker and would end
	 * the processing thread.
	 */
	private class Listener implements ReplicableListener<S, U> {
		@Override
		public void replicableEvent(final ReplicableEvent<S, U> event) {
			if (event != null) {
				eventQueue.add(ImmutableSingleton.makeSingleton(event));
			} else {
				LOGGER.warn("received null event");
			}
		}
	}

}
