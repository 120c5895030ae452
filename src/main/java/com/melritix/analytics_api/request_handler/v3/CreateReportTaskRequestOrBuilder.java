package com.melritix.analytics_api.request_handler.v3;

/**
 * Read view shared by the request and its builder. Both enum fields come in pairs. The Value
 * getter returns the raw wire number. The typed getter maps numbers this code does not know to
 * UNRECOGNIZED, so read the number when passing a value through unchanged. Message fields never
 * return null: when unset they return the default instance. Check hasOrderBy, hasParameters,
 * hasStartTime or hasEndTime before treating a value as supplied. The two time bounds are optional
 * and independent, so either may be present without the other. Limit has no presence check, so
 * zero cannot be told apart from an unset limit.
 */
public interface CreateReportTaskRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * The ID of the report to generate.
   * </pre>
   *
   * @return The enum numeric value on the wire for id.
   */
  int getIdValue();
  /**
   * <pre>
   * The ID of the report to generate.
   * </pre>
   *
   * @return The id.
   */
  com.melritix.analytics_api.request_handler.v3.ReportId getId();

  /**
   * <pre>
   *  The type of aggregation to apply to the data used to generate the report. Consult the definition of AggregationType to see the supported values.
   * </pre>
   *
   * @return The enum numeric value on the wire for aggregationType.
   */
  int getAggregationTypeValue();
  /**
   * <pre>
   *  The type of aggregation to apply to the data used to generate the report. Consult the definition of AggregationType to see the supported values.
   * </pre>
   *
   * @return The aggregationType.
   */
  com.melritix.analytics_api.request_handler.v3.AggregationType getAggregationType();

  /**
   * <pre>
   * The criterion by which report entities should be sorted.
   * </pre>
   *
   * @return Whether the orderBy field is set.
   */
  boolean hasOrderBy();
  /**
   * <pre>
   * The criterion by which report entities should be sorted.
   * </pre>
   *
   * @return The orderBy.
   */
  com.melritix.analytics_api.request_handler.v3.OrderBy getOrderBy();
  /**
   * <pre>
   * The criterion by which report entities should be sorted.
   * </pre>
   */
  com.melritix.analytics_api.request_handler.v3.OrderByOrBuilder getOrderByOrBuilder();

  /**
   * <pre>
   * A container for all the filtering parameters to fetch the data used to generate the report.
   * </pre>
   *
   * @return Whether the parameters field is set.
   */
  boolean hasParameters();
  /**
   * <pre>
   * A container for all the filtering parameters to fetch the data used to generate the report.
   * </pre>
   *
   * @return The parameters.
   */
  com.melritix.analytics_api.request_handler.v3.DataRequestFilterParameters getParameters();
  /**
   * <pre>
   * A container for all the filtering parameters to fetch the data used to generate the report.
   * </pre>
   */
  com.melritix.analytics_api.request_handler.v3.DataRequestFilterParametersOrBuilder getParametersOrBuilder();

  /**
   * <pre>
   * The beginning of the time range of data that should be used to generate the report. This is an optional parameter.
   * </pre>
   *
   * @return Whether the startTime field is set.
   */
  boolean hasStartTime();
  /**
   * <pre>
   * The beginning of the time range of data that should be used to generate the report. This is an optional parameter.
   * </pre>
   *
   * @return The startTime.
   */
  com.google.protobuf.Timestamp getStartTime();
  /**
   * <pre>
   * The beginning of the time range of data that should be used to generate the report. This is an optional parameter.
   * </pre>
   */
  com.google.protobuf.TimestampOrBuilder getStartTimeOrBuilder();

  /**
   * <pre>
   * The end of the time range of data that should be used to generate the report. This is an optional parameter.
   * </pre>
   *
   * @return Whether the endTime field is set.
   */
  boolean hasEndTime();
  /**
   * <pre>
   * The end of the time range of data that should be used to generate the report. This is an optional parameter.
   * </pre>
   *
   * @return The endTime.
   */
  com.google.protobuf.Timestamp getEndTime();
  /**
   * <pre>
   * The end of the time range of data that should be used to generate the report. This is an optional parameter.
   * </pre>
   */
  com.google.protobuf.TimestampOrBuilder getEndTimeOrBuilder();

  /**
   * <pre>
   * Maximum number of filtered entities to consider for the generation of the report.
   * </pre>
   *
   * @return The limit.
   */
  int getLimit();
}
