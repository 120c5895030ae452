package com.melritix.commons.concurrent;

import java.util.concurrent.Executor;

/**
 * Like an {@link Executor}, but requires that all commands sent to it be executed serially, in the order that they were received. The idea is that
 * a class can be made thread-safe merely by scheduling all of its routines as operations on a shared SerialExecutor.
 */
public interface SerialExecutor extends Executor {

	/**
	 * Checks to see if the calling thread is currently executing a task from this executor. Note that this does not return true merely because the
	 * calling thread happens to be the underlying thread of this executor; that's just an implementation detail. Thus, for most executor
	 * implementations, this routine is usually just implemented by comparing the calling thread with the thread that's currently executing a
	 * submitted task.
	 *
	 * @return true if the calling thread is executing a submitted task, false otherwise.
	 */
	public boolean isInExecutorThread();

	/**
	 * Causes the calling thread to block until all commands sent to this executor prior to the call are processed. This call is safe to invoke
	 * from any thread other than an executor thread (else we'd hang).
	 *
	 * @throws IllegalStateException if the calling thread is an executor thread
	 */
	public void sync() throws IllegalStateException;

	/**
	 * Causes all further commands sent to this executor to be rejected. Commands that were already accepted are still processed.
	 */
	public void shutdown();

	/**
	 * Blocks the calling thread until this executor has been shut down and all commands accepted by it are processed.
	 *
	 * @throws IllegalStateException if the calling thread is an executor thread
	 */
	public void waitForShutdown() throws IllegalStateException;

	/**
	 * Invokes {@link #shutdown()}, then {@link #waitForShutdown()}.
	 *
	 * @throws IllegalStateException if the calling thread is an executor thread
	 */
	public void shutdownAndWait() throws IllegalStateException;

}
