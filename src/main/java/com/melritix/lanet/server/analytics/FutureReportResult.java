/*
 * Handle to a report result computed elsewhere: a UUID identifies it, and get returns the result
 * or throws on cancellation, a missing object or an execution failure.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.analytics.ReportResult;

import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public interface FutureReportResult {
    UUID getId();

    ReportResult get() throws CancellationException, NoSuchObjectException, ExecutionException;
}
