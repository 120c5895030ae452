/*
 * Checks that a flush of ThreadedOutputStream ends with an IOException, instead of waiting
 * forever, when it waits on a batch queued behind a write that later fails. The sink's write
 * blocks on a latch, so the test can start the flush while the writer thread is stuck and then let
 * that write fail.
 */
package com.melritix.commons.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ThreadedOutputStreamTest {

    @Test
    void flushQueuedBeforeAWriteFailsReportsTheFailureInsteadOfHanging() throws Exception {
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch fail = new CountDownLatch(1);
        // Single-byte writes are ignored; the array write signals that it has started, blocks
        // until released, then throws.
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                writing.countDown();
                ThreadUtils.awaitUninterruptibly(fail);
                throw new IOException("disk full");
            }
        };
        ThreadedOutputStream tos = new ThreadedOutputStream(out, 4, 4);
        // A full batch goes to the writer thread, whose write then waits.
        tos.write(new byte[4], 0, 4);
        assertTrue(writing.await(5, TimeUnit.SECONDS));

        // Carries the flush's exception out of the flusher thread to the assertion.
        AtomicReference<IOException> flushFailure = new AtomicReference<>();
        Thread flusher = new Thread(() -> {
            try {
                tos.flush();
            } catch (IOException e) {
                flushFailure.set(e);
            }
        });
        // Daemon, so a flush that never returns cannot keep the test JVM alive.
        flusher.setDaemon(true);
        flusher.start();
        // The flush batch is queued and the flusher waits for it.
        while (flusher.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Releases the blocked write, which now throws.
        fail.countDown();

        flusher.join(5000);
        assertFalse(flusher.isAlive(), "flush still waiting after the write failed");
        assertNotNull(flushFailure.get(), "flush did not report the write failure");
    }
}
