/*
 * Outcome callbacks for one report execution: finished, cancelled and timedOut each carry a
 * result, while error carries the exception; performSync waits until one of them is called.
 */
package com.melritix.lanet.server.core.reporting;

/**
 * Callbacks for report execution task
 *
 * @param <S>
 * @param <T>
 */
public interface ReportExecutionResultCallback<S extends ReportExecutionSpec<T>, T> {
	void finished(ReportExecutionId reportExecutionId, S reportExecutionSpec, T result);

	void cancelled(ReportExecutionId reportExecutionId, S reportExecutionSpec, T result);

	void timedOut(ReportExecutionId reportExecutionId, S reportExecutionSpec, T result);

	void error(ReportExecutionId reportExecutionId, S reportExecutionSpec, Exception exception);
}
