/*
 * Checks that JobResultsServiceImpl filters results by priority before it applies the result
 * limit. Three results for one user are stored with priorities P1, P5 and P1, and a query for the
 * single most recent P5 result must find one. If the limit came first, it would pick the newest
 * result, which is P1, and the filter would leave nothing. result builds completed, private ad hoc
 * report metadata with a fresh id that expires an hour after now.
 */
package com.melritix.lanet.server.core.resultstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;

import java.io.File;
import java.time.Instant;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobResultsServiceImplTest {

    @Test
    void mostRecentResultsApplyPriorityFilterBeforeLimit(@TempDir File parent) throws Exception {
        JobResultsServiceImpl service = new JobResultsServiceImpl(parent, new InMemoryPropNodeStore());
        // initialize must run before any result is stored, and shutdown in finally closes the
        // service.
        service.initialize();
        try {
            // Both ends of the insertion order have a priority that the query filters out.
            service.setResult(result(ReportExecutionPriority.P1), "user");
            service.setResult(result(ReportExecutionPriority.P5), "user");
            service.setResult(result(ReportExecutionPriority.P1), "user");

            // The limit is 1 and the priority set is {P5}; the other filters are null.
            assertEquals(1, service.findMostRecentResults(1, null, "user", null,
                    Collections.singleton(ReportExecutionPriority.P5), null).size());
        } finally {
            service.shutdown();
        }
    }

    private static BufferedResult result(ReportExecutionPriority priority) {
        Instant now = Instant.now();
        ResultMetadata metadata = new ResultMetadata(5, UUID.randomUUID(), "report", now, now, now, now.plusSeconds(3600), "user",
                ResultVisibility.PRIVATE, ReportExecutionQueueState.COMPLETED, null, priority, ResultType.AD_HOC_REPORT, null);
        return new BufferedResult(metadata, Collections.singletonMap("key", "value"));
    }
}
