/*
 * Calls ReportsControllerUtils.executeSyncAndGetResults with a report manager whose performSync
 * always throws a chosen ReportExecutionException, then checks the status in the
 * JsonRestApiException. A ticket already held by a running report gives 400 and leaves that report
 * registered, so cancelling by the ticket still returns it. A general failure gives 500.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ReportsControllerUtilsTest {

    private final LiveActionUser user = new LiveActionUser("analyst");
    /**
     * Every UriInfo method returns null.
     */
    private final UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UriInfo.class},
            (proxy, method, args) -> null);

    /** A report manager whose synchronous runs fail with the given exception. */
    private static ReportExecutionManager failingWith(ReportExecutionException failure) {
        return (ReportExecutionManager) Proxy.newProxyInstance(ReportsControllerUtilsTest.class.getClassLoader(),
                new Class<?>[] {ReportExecutionManager.class}, (proxy, method, args) -> {
                    // Only performSync throws; it rethrows the same exception instance on every
                    // call.
                    if (method.getName().equals("performSync")) {
                        throw failure;
                    }
                    // Every other method returns false for a boolean result and null otherwise.
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /**
     * Builds the call with the given ticket, which may be null, an empty list and a
     * ServerNameService backed by an in-memory store.
     */
    private Executable run(ReportExecutionManager executionManager, RunningReportsManager running, String ticket) {
        return () -> ReportsControllerUtils.executeSyncAndGetResults("report", user, running, executionManager, Collections.emptyList(),
                uriInfo, ticket, false, new ServerNameService(new InMemoryPropNodeStore()));
    }

    @Test
    void aDuplicateTicketLeavesTheRunningReportCancellable() throws Exception {
        ReportExecutionManager executionManager = failingWith(ReportExecutionException.newTimeoutInstance());
        RunningReportsManager running = new RunningReportsManager(executionManager);
        ReportExecutionId runningReport = ReportExecutionId.newId();
        // Registers the running report under the ticket for the same user the call uses, so the
        // call below reuses a taken ticket.
        running.add(user, "shared-ticket", runningReport);

        JsonRestApiException refused = assertThrows(JsonRestApiException.class, run(executionManager, running, "shared-ticket"));

        assertEquals(400, refused.getApiErrorResponse().getStatusCode());
        // cancel returns the id still held under the ticket, which shows the refused call neither
        // removed nor replaced it.
        assertEquals(runningReport, running.cancel(user, "shared-ticket"));
    }

    @Test
    void aReportThatFailsIsAnErrorRatherThanNoResults() {
        // A general failure with an IllegalStateException as its cause, unlike the timeout used
        // above.
        ReportExecutionManager executionManager = failingWith(ReportExecutionException.newInstance("failed", new IllegalStateException("store down")));

        JsonRestApiException failed = assertThrows(JsonRestApiException.class,
                run(executionManager, new RunningReportsManager(executionManager), null));

        // The failure is reported as 500 rather than as an empty result.
        assertEquals(500, failed.getApiErrorResponse().getStatusCode());
    }
}
