/*
 * Checks that RunnableFutureExecutor goes on to a queued task after the running task throws, by
 * waiting at most five seconds for the queued task's result.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.ui.netflow.RunnableFutureExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AbstractRunnableFutureExecutorTest {

    @Test
    void waitingTaskRunsAfterRunningTaskFails() throws Exception {
        RunnableFutureExecutor executor = RunnableFutureExecutor.newInstance("test");
        CountDownLatch release = new CountDownLatch(1);
        // FutureTask keeps the thrown exception for get, so its run method returns normally.
        FutureTask<Void> failing = new FutureTask<>(() -> {
            release.await();
            throw new IllegalStateException("task failed");
        });
        FutureTask<Void> waiting = new FutureTask<>(() -> null);

        // Both tasks are queued before the first is released, so the second waits behind the
        // failing one.
        executor.addTask(failing);
        executor.addTask(waiting);
        release.countDown();

        // The waiting task starts once the failed task is done.
        waiting.get(5, TimeUnit.SECONDS);
        executor.shutdown();
    }
}
