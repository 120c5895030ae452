/*
 * Runs one FlowRatesAsyncSample round against two JDK proxies: a UserAccountManager that answers
 * getUserDeviceAccess with an admin access, and a ReportExecutionManager that answers performAsync
 * in place. sampledNodeRateCounts makes one chosen query fail and lets every other query finish at
 * once with a node count for "n1". It turns each flowRateSampled event into a number, so the tests
 * compare whole lists such as [3].
 */
package com.melritix.lanet.server.telemetry.asyncsampled;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceResult;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionResultCallback;
import com.melritix.lanet.server.core.reporting.ReportExecutionValidationException;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.TelemetryStreamer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * One sampling round queries four flow types; the rates of the types that answered are sent even
 * when another type's query fails.
 */
class FlowRatesAsyncSampleTest {

    /**
     * Query 1 throws from performAsync itself and queries 2 to 4 finish, so the single event must
     * hold three rates for n1.
     */
    @Test
    void ratesAreSentWhenOneQueryFailsValidation() {
        assertEquals(Collections.singletonList(3), sampledNodeRateCounts(1, "validation"));
    }

    /**
     * Query 4 fails through the callback's cancelled path rather than by a throw, after queries 1
     * to 3 have finished, which again gives three rates.
     */
    @Test
    void ratesAreSentWhenTheLastQueryIsCancelled() {
        assertEquals(Collections.singletonList(3), sampledNodeRateCounts(4, "cancelled"));
    }

    /**
     * Runs one round in which the query with the given number (1 to 4) fails in the given way and
     * every other query reports node "n1". Returns, per "flowRateSampled" event, how many rates
     * node "n1" has.
     */
    @SuppressWarnings("unchecked")
    private static List<Integer> sampledNodeRateCounts(int failingQuery, String failure) {
        UserDeviceAccess admin = new UserDeviceAccess("admin", Role.ADMIN, Collections.emptySet(), Collections.emptySet(),
                Collections.emptySet(), true, true, new UserDeviceAccess.DefaultAccessSettings());
        // Any call other than getUserDeviceAccess throws, so the sample fails loudly if it asks
        // the user manager for anything else.
        UserAccountManager users = (UserAccountManager) Proxy.newProxyInstance(FlowRatesAsyncSampleTest.class.getClassLoader(),
                new Class<?>[] {UserAccountManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getUserDeviceAccess")) {
                        return admin;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // Numbers performAsync calls from 1 in call order; failingQuery picks its target by this
        // number, and the final check needs it to reach 4.
        AtomicInteger queries = new AtomicInteger();
        ReportExecutionManager reports = (ReportExecutionManager) Proxy.newProxyInstance(FlowRatesAsyncSampleTest.class.getClassLoader(),
                new Class<?>[] {ReportExecutionManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("performAsync")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    // The callback, execution id and spec are taken by position from
                    // performAsync's arguments, at indexes 4, 2 and 3. The callback is invoked
                    // before performAsync returns, so each result reaches the sample
                    // synchronously.
                    ReportExecutionResultCallback<ReportExecutionFlowSpec, CommandResult> callback =
                            (ReportExecutionResultCallback<ReportExecutionFlowSpec, CommandResult>) args[4];
                    ReportExecutionId id = (ReportExecutionId) args[2];
                    ReportExecutionFlowSpec spec = (ReportExecutionFlowSpec) args[3];
                    if (queries.incrementAndGet() != failingQuery) {
                        callback.finished(id, spec, new NFHistoricalPerformanceResult(Collections.emptyList(),
                                Collections.singletonList(NFHistoricalPerformanceDataCount.newNodeDataCount("n1", 1, 60, 60)),
                                NFHistoricalPerformanceDataCount.newSystemDataCount(60, 60)));
                    } else if (failure.equals("validation")) {
                        throw new ReportExecutionValidationException();
                    } else {
                        callback.cancelled(id, spec, null);
                    }
                    return null;
                });

        List<TelemetryEvent<?>> events = new ArrayList<>();
        List<TelemetryStreamer.StreamListener> listeners = Collections.singletonList(events::add);
        new FlowRatesAsyncSample(reports, users).takeSampleAsync(listeners);

        // Checked before the events are read, so a round that stopped issuing queries after the
        // failure fails here.
        assertEquals(4, queries.get());
        // One node yields its rate count. Any other node count yields that count negated: two
        // nodes give -2 and none gives 0. Neither can be confused with the expected 3.
        return events.stream().filter(event -> event.getType().equals("flowRateSampled"))
                .map(event -> ((MultipleFlowRateSampleData) event.getData()).getFlowRates())
                .map(nodes -> nodes.size() == 1 ? nodes.get(0).getNodeFlowRates().size() : -nodes.size())
                .collect(Collectors.toList());
    }
}
