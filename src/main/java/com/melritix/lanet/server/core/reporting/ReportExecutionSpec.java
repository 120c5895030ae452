package com.melritix.lanet.server.core.reporting;

/**
 * Represents an interface for providing a name for a report execution spec.
 *
 * @param <T> The type of report to execute.
 */
public interface ReportExecutionSpec<T> {
  /**
   * Gets a display name for this report spec.
   *
   * @return a name for this report spec.
   */
  String getName();
}
