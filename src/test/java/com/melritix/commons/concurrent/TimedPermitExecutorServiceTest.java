package com.melritix.commons.concurrent;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimedPermitExecutorServiceTest {

    /**
     * A task cancelled while it waits for a permit holds none, so cancelling it must not let
     * another waiting task start beside the running one.
     */
    @Test
    void cancellingAWaitingTaskDoesNotStartAnotherOne() throws Exception {
        TimedPermitExecutorService executor = new TimedPermitExecutorService(1, 60_000);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch secondStarted = new CountDownLatch(1);
        try {
            executor.submit(() -> ThreadUtils.awaitUninterruptibly(release));
            executor.submit(secondStarted::countDown);
            Future<?> third = executor.submit(() -> { });

            third.cancel(false);

            assertFalse(secondStarted.await(500, TimeUnit.MILLISECONDS));
        } finally {
            release.countDown();
            executor.shutdown();
        }
    }
}
