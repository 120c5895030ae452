package com.melritix.lanet.server.core.dns;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Executor interface. Allows for tasks to be scheduled immediately before
 * or after existing tasks.
 *
 */
public interface RateLimitedExecutor extends Executor {

    /**
     * Submit a command to be run before all tasks currently
     * in the queue.
     *
     * @param command task to be run before those currently in the queue
     */
    void executeBefore(Runnable command);

    /**
     * Queues the command behind every task already waiting.
     */
    void executeAfter(Runnable command);

    /**
     * A plain execute is queued at the tail, like executeAfter.
     */
    default void execute(@Nonnull Runnable command) {
        ValidationUtils.checkNull(command);
        executeAfter(command);
    }

    List<Runnable> shutdownNow();

    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
}
