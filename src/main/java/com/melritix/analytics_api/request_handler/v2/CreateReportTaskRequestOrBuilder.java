package com.melritix.analytics_api.request_handler.v2;

/**
 * An unset limit reads as 0 and cannot be told apart from an explicit 0. The Value getters keep
 * enum numbers this schema does not name.
 */
public interface CreateReportTaskRequestOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return The enum numeric value on the wire for id.
   */
  int getIdValue();
  /**
   * @return The id.
   */
  com.melritix.analytics_api.request_handler.v2.ReportId getId();

  /**
   * @return The enum numeric value on the wire for aggregationType.
   */
  int getAggregationTypeValue();
  /**
   * @return The aggregationType.
   */
  com.melritix.analytics_api.request_handler.v2.AggregationType getAggregationType();

  /**
   * @return Whether the orderBy field is set.
   */
  boolean hasOrderBy();
  /**
   * @return The orderBy.
   */
  com.melritix.analytics_api.request_handler.v2.OrderBy getOrderBy();
  /**
   * Read-only view that avoids building a nested message; works on a message or a builder.
   */
  com.melritix.analytics_api.request_handler.v2.OrderByOrBuilder getOrderByOrBuilder();

  /**
   * @return Whether the parameters field is set.
   */
  boolean hasParameters();
  /**
   * @return The parameters.
   */
  com.melritix.analytics_api.request_handler.v2.DataRequestFilterParameters getParameters();
  com.melritix.analytics_api.request_handler.v2.DataRequestFilterParametersOrBuilder getParametersOrBuilder();

  /**
   * @return Whether the startTime field is set.
   */
  boolean hasStartTime();
  /**
   * @return The startTime.
   */
  com.google.protobuf.Timestamp getStartTime();
  /**
   * Check hasStartTime first, because an unset timestamp reads as the default instance, not null.
   */
  com.google.protobuf.TimestampOrBuilder getStartTimeOrBuilder();

  /**
   * @return Whether the endTime field is set.
   */
  boolean hasEndTime();
  /**
   * @return The endTime.
   */
  com.google.protobuf.Timestamp getEndTime();
  com.google.protobuf.TimestampOrBuilder getEndTimeOrBuilder();

  /**
   * @return The limit.
   */
  int getLimit();
}
