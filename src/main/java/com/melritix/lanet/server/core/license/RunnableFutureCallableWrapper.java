/*
 * Adapts a Callable to the RunnableFuture interface by submitting it lazily to a private
 * single-thread executor the first time either get method is called, and keeping the resulting
 * Future in a volatile field. run restarts the work: it cancels any earlier submission, clears the
 * state, then blocks in get until a fresh submission finishes. A volatile canceled flag records
 * cancel requests as well as interrupted, failed or cancelled waits, and it decides isCancelled
 * while no Future exists yet.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a <code>Callable</code> such that it can be treated as a <code>RunnableFuture</code>.
 */
public class RunnableFutureCallableWrapper<T> implements RunnableFuture<T> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each wrapper creates its own single-thread executor, so every submission of the callable
     * runs on that one worker thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Callable<T> callable;

    /**
     * Null until a get call submits the callable; reset puts it back to null so the next get
     * submits a new run.
     */
    private volatile Future<T> task;
    private volatile boolean canceled = false;

    /**
     *
     * @param callable Callable task.
     */
    public RunnableFutureCallableWrapper(Callable<T> callable) {
        ValidationUtils.checkNull(callable);

        this.callable = callable;
    }

    public void reset(){
        // cancel(true) interrupts a still-running earlier submission before it is dropped; it also
        // sets canceled, which the next step clears again.
        cancel(true);

        canceled = false;

        task = null;
    }

    @Override
    public void run() {
        reset();

        try {
            get();
        }
        catch (InterruptedException ie) {
            // An interrupt while waiting is recorded as cancellation and logged at debug level
            // only.
            canceled = true;
            LOGGER.debug("", ie);
        }
        catch (ExecutionException ee) {
            // The callable threw: marking canceled makes isDone report true, while isCancelled
            // still reports false because the Future completed rather than being cancelled.
            canceled = true;
            LOGGER.error("", ee);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Set even when nothing is running, so before any submission both isDone and isCancelled
        // return true after this call.
        canceled = true;

        // Returns false when there is no submission yet or it has already finished.
        if (task != null && !task.isDone()) {
            return task.cancel(mayInterruptIfRunning);
        }

        return false;
    }

    @Override
    public boolean isCancelled() {
        // Once a Future exists its own status wins over the flag.
        if (task != null) {
            return task.isCancelled();
        }

        return canceled;
    }

    @Override
    public boolean isDone() {
        // we return true if the task was canceled

        return canceled || (task != null && task.isDone());
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {

        T result = null;

        try {
            // Only the first call submits; later calls wait on the same Future and so return the
            // same result.
            if (task == null) {
                task = executor.submit(callable);
            }
            result = task.get();

        }
        catch (CancellationException e) {
            // A cancelled submission yields null instead of throwing, and sets canceled.
            canceled = true;
        }
        return result;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        ValidationUtils.checkNull(unit);

        T result = null;

        try {
            if (task == null) {
                task = executor.submit(callable);
            }
            // A TimeoutException reaches the caller and leaves task in place, so a later get waits
            // on the same submission.
            result = task.get(timeout, unit);
        }
        catch (CancellationException ce) {
            canceled = true;
        }

        return result;
    }
}
