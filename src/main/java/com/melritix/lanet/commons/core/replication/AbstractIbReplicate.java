/*
 * Replicates a source in band. start registers the listener and asks the source for its state in
 * one call, the listener queues each incoming event, and one background thread takes the events in
 * order. Events are dropped until a state event arrives; that first state goes to processState and
 * releases waitForStart, after which updates go to processUpdate and later states are dropped.
 * stop unregisters the listener and queues a stop marker, which makes the thread release both
 * latches and exit.
 */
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
 * @see AbstractOobReplicate for more descriptions
 */
public abstract class AbstractIbReplicate<S, U> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IbReplicable<S, U> replicable;
	private final AbstractIbReplicate<S, U>.Listener listener = new Listener();

	/**
	 * Each event is wrapped so that a wrapper holding null can serve as the stop marker, since
	 * LinkedBlockingQueue refuses null elements.
	 */
	private final BlockingQueue<ImmutableSingleton<ReplicableEvent<S, U>>> eventQueue = new LinkedBlockingQueue<>();
	private final AtomicBoolean starting = new AtomicBoolean();
	private final AtomicBoolean stopping = new AtomicBoolean();

	private final CountDownLatch startedLatch = new CountDownLatch(1);
	private final CountDownLatch stoppedLatch = new CountDownLatch(1);

	public AbstractIbReplicate(final IbReplicable<S, U> replicable) {
		if (replicable == null) {
			throw new IllegalArgumentException("replicable is null");
		}

		this.replicable = replicable;
	}

	protected void start() {
		if (starting.compareAndSet(false, true)) {
			// Events sent in reply are only queued by the listener, so none are lost while the
			// processing thread is still starting.
			replicable.requestIbReplicableState(listener);
			startEventProcessing();
		}
	}

	protected void waitForStart() {
		// Returns at once if start was never called. Otherwise it blocks until the first state
		// event has been processed or event processing has stopped.
		if (starting.get()) {
			ThreadUtils.awaitUninterruptibly(startedLatch);
		}
	}

	protected void startAndWait() {
		start();
		waitForStart();
	}

	protected void stop() {
		// A stop before start does nothing, and the compare-and-set lets only one call queue the
		// stop marker.
		if (starting.get() && stopping.compareAndSet(false, true)) {
			replicable.removeIbReplicableListener(listener);
			eventQueue.add(new ImmutableSingleton<>(null));
		}
	}

	protected void waitForStop() {
		if (starting.get()) {
			ThreadUtils.awaitUninterruptibly(stoppedLatch);
		}
	}

	protected void stopAndWait() {
		stop();
		waitForStop();
	}

	protected abstract void processState(S state);

	protected abstract void processUpdate(U update);

	private void startEventProcessing() {
		ThreadManagement.performInThread(new Runnable() {
			@Override
			public void run() {
				boolean processedState = false;
				while (true) {
					ImmutableSingleton<ReplicableEvent<S, U>> item = ThreadUtils.takeUninterruptibly(eventQueue);
					if (item == null || item.get() == null) {
						// test for null must occur before anything else, since that is the signal to stop.
						startedLatch.countDown();
						// Both latches are released here, so a waitForStart caller is not left
						// blocked when stop arrives before any state event.
						stoppedLatch.countDown();
						return;
					}
					ReplicableEvent<S, U> event = item.get();
					// Example: the events update 1, state 2, update 3, state 4 call processState
					// for state 2 and processUpdate for update 3 only.
					if (!processedState) {
						if (event.isState()) {
							processState(event.getState());
							processedState = true;
							startedLatch.countDown();
						}
					} else if (!event.isState()) {
						// Otherwise drop states.
						processUpdate(event.getUpdate());
					}
				}
			}
		}, getClass().getSimpleName() + ".EventProcessor");
	}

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
