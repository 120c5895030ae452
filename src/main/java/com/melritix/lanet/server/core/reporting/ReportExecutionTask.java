package com.melritix.lanet.server.core.reporting;

import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

/**
 * A report execution task is responsible for generating a report. This task can be explicitly cancelled allowing for a proper shutdown.
 *
 * @param <S> the report spec type
 * @param <T> the result type
 */
public interface ReportExecutionTask<S extends ReportExecutionSpec<T>, T> {
  /**
   * May throw CancelledException after cancel() to hand back whatever was produced so far.
   */
  T call(LiveActionUser liveActionUser, S reportSpec) throws CancelledException, Exception;

  void cancel();

  /**
   * To be implemented by all ReportExecutionTask objects, this method should provide specific information as to what
   * the task is doing.
   *
   * @return a description of the task
   */
  String getReportInfo();

  class CancelledException extends Exception {
    private final Object partialResult;

    public CancelledException(Object partialResult) {
      this.partialResult = partialResult;
    }

    /**
     * The unchecked cast is erased, so a wrong T raises ClassCastException at the caller's
     * assignment, not inside this method.
     */
    public <T> T getPartialResult() throws ClassCastException {
      return (partialResult != null) ? (T) partialResult : null;
    }
  }
}
