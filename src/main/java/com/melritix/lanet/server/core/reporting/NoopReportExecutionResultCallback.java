/*
 * Result callback that ignores every outcome: the finished, cancelled, error and timed-out
 * notifications all return without any effect.
 */
package com.melritix.lanet.server.core.reporting;

/**
 * S is bound to ReportExecutionSpec<T>, so the spec type and the result type T passed to each
 * method must agree.
 */
public class NoopReportExecutionResultCallback<S extends ReportExecutionSpec<T>, T> implements ReportExecutionResultCallback<S, T> {
    @Override
    public void finished(final ReportExecutionId reportExecutionId, final S reportExecutionSpec, final T result) {
        // Do nothing
    }

    @Override
    public void cancelled(final ReportExecutionId reportExecutionId, final S reportExecutionSpec, final T result) {
        // Do nothing
    }

    @Override
    public void error(final ReportExecutionId reportExecutionId, final S reportExecutionSpec, final Exception exception) {
        // Do nothing
    }

    @Override
    public void timedOut(final ReportExecutionId reportExecutionId, final S reportExecutionSpec, final T result) {
        // Do nothing
    }
}
