/*
 * Checks that a report submitted with an id that is already running is rejected instead of leaving
 * its caller waiting. The registered task signals started and then blocks on release. The first,
 * asynchronous run therefore holds the id while the second, synchronous run with the same id is
 * tried. The finally block releases the task and shuts the manager down.
 */
package com.melritix.lanet.server.core.reporting;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class ReportExecutionCoordinatorImplTest {

    /**
     * Spec type the factory keys the blocking task on; its name is fixed.
     */
    static class BlockingSpec implements ReportExecutionSpec<Object> {
        public String getName() {
            return "spec";
        }
    }

    @Test
    void rejectedTaskReleasesItsWaitingCaller() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ReportExecutionTaskFactory factory = ReportExecutionTaskFactory.makeEmptyFactory();
        // Each task the factory creates counts down started and then blocks until release, so the
        // id stays in use for as long as the test needs.
        factory.registerTask(BlockingSpec.class, () -> new ReportExecutionTask<BlockingSpec, Object>() {
            public Object call(LiveActionUser user, BlockingSpec spec) throws Exception {
                started.countDown();
                release.await();
                return "done";
            }

            public void cancel() {
            }

            public String getReportInfo() {
                return "blocking";
            }
        });
        ReportExecutionManagerImpl manager = ReportExecutionManagerImpl.testInstance(factory);
        LiveActionUser user = new LiveActionUser("user");
        ReportExecutionId id = ReportExecutionId.newId();
        BlockingSpec spec = new BlockingSpec();
        try {
            manager.performAsync(ReportExecutionClassification.REST_API_SCHEDULED_REPORT, user, id, spec, new NoopReportExecutionResultCallback<>());
            // Waiting here makes sure the first task is running before the second call is made.
            started.await();

            // The executor still runs a task with this id, so it rejects the second one.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ReportExecutionException.class,
                    () -> manager.performSync(ReportExecutionClassification.REST_API_SCHEDULED_REPORT, user, id, spec)));
        } finally {
            // Release comes before shutdown so the blocked task thread can finish.
            release.countDown();
            manager.shutdown();
        }
    }
}
