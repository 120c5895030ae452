package com.melritix.lanet.server.viptela;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ServerApiPollManagerTest {

    /**
     * A poll that fails once, as during a brief outage of the polled endpoint, must not end the
     * polling: the next runs still go ahead.
     */
    @Test
    void pollingGoesOnAfterARunThrows() throws Exception {
        ServerApiPollManager manager = new ServerApiPollManager();
        AtomicInteger polls = new AtomicInteger();
        CountDownLatch laterRuns = new CountDownLatch(2);
        try {
            manager.addNewJob(() -> {
                if (polls.getAndIncrement() == 0) {
                    throw new IllegalStateException("endpoint unavailable");
                }
                return "data";
            }, Function.identity(), data -> laterRuns.countDown(), 20, 0);

            assertTrue(laterRuns.await(10, TimeUnit.SECONDS), "polls after the failed one: " + (polls.get() - 1));
        } finally {
            manager.close();
        }
    }
}
