/*
 * Checks that a task scheduled at a fixed one-second rate on StrictSingleScheduledTaskExecutor
 * keeps being run after a run throws.
 */
package com.melritix.lanet.commons.core.netflow.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StrictSingleScheduledTaskExecutorTest {

    @Test
    void aRunThatThrowsDoesNotStopTheNextRuns() throws InterruptedException {
        StrictSingleScheduledTaskExecutor executor = StrictSingleScheduledTaskExecutor.newInstance();
        CountDownLatch runs = new CountDownLatch(2);
        try {
            // Each run counts down and then throws. The latch reaching zero within five seconds
            // proves a second run started after the first failure.
            executor.scheduleAtFixedRate(() -> {
                runs.countDown();
                throw new IllegalStateException("failed run");
            }, 0, 1, TimeUnit.SECONDS, false);

            assertTrue(runs.await(5, TimeUnit.SECONDS));
        } finally {
            // Shutting down in finally stops further runs after the test, whether it passes or
            // fails.
            executor.shutdownNow();
        }
    }
}
