/*
 * Checks how ReportExecutionExecutorImpl reports a task that ends only when it is force-cancelled.
 * P1 is given a limit of 50, so the executor cancels the running task. cancel opens the cancelled
 * latch, which makes call throw CancelledException, and then waits for the outcome to be reported.
 * The callback records whether cancelled or timedOut was called, and the test expects timedOut.
 */
package com.melritix.lanet.server.core.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ReportExecutionExecutorImplTest {

    static class Spec implements ReportExecutionSpec<Object> {
        public String getName() {
            return "spec";
        }
    }

    @Test
    void taskStoppingAtTheForcedCancelIsReportedTimedOut() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        CountDownLatch reported = new CountDownLatch(1);
        AtomicReference<String> outcome = new AtomicReference<>();
        ReportExecutionExecutorImpl executor = new ReportExecutionExecutorImpl(
                ReportExecutionExecutorImpl.DEFAULT_AVAILABLE_SLOTS, Map.of(ReportExecutionPriority.P1, 50L));
        try {
            executor.execute(new LiveActionUser("user"), ReportExecutionId.newId(), ReportExecutionPriority.P1, new Spec(),
                    new ReportExecutionTask<Spec, Object>() {
                        public Object call(LiveActionUser user, Spec spec) throws Exception {
                            // Blocks until cancel is called, so the task outlives the P1 limit.
                            cancelled.await();
                            // As soon as it is cancelled, the task ends by throwing
                            // CancelledException with a partial result.
                            throw new CancelledException("partial");
                        }

                        public void cancel() {
                            cancelled.countDown();
                            // The task stops at once: its outcome is reported before cancel returns.
                            try {
                                // Waiting at most ten seconds keeps a missing report from blocking
                                // the cancelling thread forever.
                                reported.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // Restoring the interrupt flag lets the caller of cancel see the
                                // interruption.
                                Thread.currentThread().interrupt();
                            }
                        }

                        public String getReportInfo() {
                            return "stops when cancelled";
                        }
                    },
                    new NoopReportExecutionResultCallback<Spec, Object>() {
                        public void cancelled(ReportExecutionId id, Spec spec, Object result) {
                            outcome.set("cancelled");
                            reported.countDown();
                        }

                        public void timedOut(ReportExecutionId id, Spec spec, Object result) {
                            outcome.set("timedOut");
                            reported.countDown();
                        }
                    });

            // A false result here means neither callback ran within ten seconds.
            assertTrue(reported.await(10, TimeUnit.SECONDS));
            assertEquals("timedOut", outcome.get());
        } finally {
            // Shutdown runs in finally, so the executor threads stop even on failure.
            executor.shutdown();
        }
    }
}
