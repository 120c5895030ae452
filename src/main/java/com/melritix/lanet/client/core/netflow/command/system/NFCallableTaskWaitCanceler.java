/*
 * Runs one task on a background thread and waits for it while polling a cancel flag that the
 * subclass defines. Each getResult overload submits the task and checks every 10 ms whether the
 * task has finished or isCanceled has become true. It returns the task's result, or null when
 * canceled. The executor is shut down at the end of either call, so an instance serves one
 * getResult call, and any later submit is rejected.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NFCallableTaskWaitCanceler<T> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Each instance has one single-thread executor, which the first getResult call shuts down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public abstract boolean isCanceled();

    /**
     * The body is empty, so the message suppliers passed in are never evaluated.
     */
    private void logDebuggingMessage(Supplier<String> message) {
        // Debug logging is disabled.
    }

    public T getResult(Cancellable<T> cancellable)
            throws RejectedExecutionException, CancellationException, InterruptedException, ExecutionException {
        logDebuggingMessage(() -> "getResult() invoked");
        ValidationUtils.checkNull(cancellable);

        T result = null;

        try {
            Future<T> future = executor.submit(cancellable);

            // Waits in 10 ms steps. An interrupt during the sleep ends the wait with
            // InterruptedException, after the executor has been shut down.
            while (!future.isDone() && !isCanceled()) {
                Thread.sleep(10L);
            }

            // On cancel, the future is not cancelled and null is returned. Otherwise get returns
            // the task's result or rethrows its failure as ExecutionException.
            if (!isCanceled()) {
                result = future.get();
            }

        } finally {
            // shutdown lets a task that is still running finish in the background.
            executor.shutdown();
        }
        logDebuggingMessage(() -> "getResult() invocation completed");
        return result;
    }

    public T getResult(Callable<T> callable)
            throws RejectedExecutionException, CancellationException, InterruptedException, ExecutionException {
        logDebuggingMessage(() -> "run() invoked");
        ValidationUtils.checkNull(callable);

        T result = null;

        try {
            Future<T> future = executor.submit(callable);

            while (!future.isDone() && !isCanceled()) {
                Thread.sleep(10L);
            }

            if (!isCanceled()) {
                result = future.get();
            }

        } finally {
            // Unlike the Cancellable overload, shutdownNow interrupts a task that is still
            // running.
            executor.shutdownNow();
        }

        logDebuggingMessage(() -> "getResult() invocation completed");
        return result;
    }
}
