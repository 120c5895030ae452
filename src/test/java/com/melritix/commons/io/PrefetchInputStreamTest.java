package com.melritix.commons.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.concurrent.ThreadUtils;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PrefetchInputStreamTest {

    @Test
    void synchronousCloseReturnsWhenTheReadThreadRefillsTheQueue() throws Exception {
        CountDownLatch secondRead = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger reads = new AtomicInteger();
        InputStream in = new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (reads.incrementAndGet() == 2) {
                    secondRead.countDown();
                    ThreadUtils.awaitUninterruptibly(release);
                }
                b[off] = 1;
                return 1;
            }
        };
        // One batch fills the queue; the read thread is then inside its second read.
        PrefetchInputStream prefetch = new PrefetchInputStream(in, 1, 1, true);
        assertTrue(secondRead.await(5, TimeUnit.SECONDS));

        Thread closer = new Thread(prefetch::close);
        closer.setDaemon(true);
        closer.start();
        // close has drained the queue and waits for the read thread.
        while (closer.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // The read thread queues its second batch, filling the queue again, then sees the close.
        release.countDown();

        closer.join(5000);
        assertFalse(closer.isAlive(), "close still waiting for the read thread");
    }
}
