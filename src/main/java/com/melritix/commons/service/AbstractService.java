/*
 * Runs a lifecycle of stopped, started and shut-down states, tracking the requested state apart
 * from the state actually reached. start, stop and shutDown record the request under stateLock and
 * submit a task to the executor. That task calls the matching subclass hook only if the service is
 * not already in the target state. It then records the new state and wakes threads blocked in the
 * matching waitFor method. Once shut-down has been requested, later requests are ignored.
 */
package com.melritix.commons.service;

import com.melritix.commons.concurrent.SkipToLastSerialExecutor;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public abstract class AbstractService implements Service {
	private static enum ServiceState {
		STOPPED,
		STARTED,
		SHUT_DOWN
	}

	/**
	 * State last reached by a completed hook; the waitFor loops read it, and it is changed only
	 * through setCurrentState.
	 */
	@GuardedBy(value = "stateLock")
	private ServiceState currentState = ServiceState.STOPPED;
	/**
	 * State most recently asked for; once it is SHUT_DOWN it never changes again.
	 */
	@GuardedBy(value = "stateLock")
	private ServiceState requestedState = ServiceState.STOPPED;

	private final Lock stateLock = new ReentrantLock();
	private final Condition stoppedCondition = this.stateLock.newCondition();
	private final Condition startedCondition = this.stateLock.newCondition();
	private final Condition shutDownCondition = this.stateLock.newCondition();
	private final SkipToLastSerialExecutor executor = new SkipToLastSerialExecutor(
			String.format("%s.StateChangeTask", getClass().getSimpleName()));

	private ServiceState getCurrentState() {
		this.stateLock.lock();
		try {
			return this.currentState;
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * Each state has its own condition, so signalling here wakes only the waiters for the state
	 * just reached.
	 */
	private void setCurrentState(ServiceState state) {
		this.stateLock.lock();
		try {
			this.currentState = state;
			switch (state) {
				case STARTED:
					this.startedCondition.signalAll();
					break;
				case STOPPED:
					this.stoppedCondition.signalAll();
					break;
				case SHUT_DOWN:
					this.shutDownCondition.signalAll();
					break;
				default:
					throw new RuntimeException("unhandled service state: " + state);
			}
		} finally {
			this.stateLock.unlock();
		}
	}

	private void transitionToState(final ServiceState state) {
		this.stateLock.lock();
		try {
			if (this.requestedState != ServiceState.SHUT_DOWN) {
				this.requestedState = state;
				this.executor.execute(new Runnable() {
					@Override
					public void run() {
						// The state is read under a brief lock and the hook runs without stateLock
						// held, so waiters and new requests are not blocked meanwhile. A request
						// for the state already reached does nothing.
						if (getCurrentState() != state) {
							switch (state) {
								case STARTED:
									doStart();
									break;
								case STOPPED:
									doStop();
									break;
								case SHUT_DOWN:
									doShutDown();
									break;
								default:
									throw new RuntimeException("unhandled service state: " + state);
							}
							// Reached only if the hook returns normally; if it throws, the state
							// stays unchanged and its waiters keep blocking.
							setCurrentState(state);
						}
					}
				});
			}
		} finally {
			this.stateLock.unlock();
		}
	}

	@Override
	public final void start() {
		transitionToState(ServiceState.STARTED);
	}

	@Override
	public final void stop() {
		transitionToState(ServiceState.STOPPED);
	}

	@Override
	public final void shutDown() {
		transitionToState(ServiceState.SHUT_DOWN);
	}

	/**
	 * Holding the reentrant lock across both calls works because awaiting the condition inside
	 * waitForShutDown releases the lock until it is signalled.
	 */
	@Override
	public final void shutDownAndWait() {
		this.stateLock.lock();
		try {
			shutDown();
			waitForShutDown();
		} finally {
			this.stateLock.unlock();
		}
	}

	@Override
	public final void waitForStart() {
		this.stateLock.lock();
		try {
			// A loop rather than a single await guards against spurious wake-ups and wake-ups that
			// see another state.
			while (this.currentState != ServiceState.STARTED) {
				this.startedCondition.awaitUninterruptibly();
			}
		} finally {
			this.stateLock.unlock();
		}
	}

	@Override
	public final void waitForStop() {
		this.stateLock.lock();
		try {
			while (this.currentState != ServiceState.STOPPED) {
				this.stoppedCondition.awaitUninterruptibly();
			}
		} finally {
			this.stateLock.unlock();
		}
	}

	@Override
	public final void waitForShutDown() {
		this.stateLock.lock();
		try {
			while (this.currentState != ServiceState.SHUT_DOWN) {
				this.shutDownCondition.awaitUninterruptibly();
			}
		} finally {
			this.stateLock.unlock();
		}
	}

	protected abstract void doStart();

	protected abstract void doStop();

	protected abstract void doShutDown();
}
