package com.melritix.analytics_api.request_handler.v3;

/**
 * Read view shared by the filter parameters and their builder. Each of the three parts has its own
 * presence check. The getters return the default instance rather than null when a part is unset.
 * Test hasEntityFilter, hasDirectionFilter or hasFilterExpression first, or an empty default will
 * be read as a real filter.
 */
public interface DataRequestFilterParametersOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.melritix.analytics_api.request_handler.v3.DataRequestFilterParameters)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * Entity filter, to choose what's the filter should apply on.
   * </pre>
   *
   * @return Whether the entityFilter field is set.
   */
  boolean hasEntityFilter();
  /**
   * <pre>
   * Entity filter, to choose what's the filter should apply on.
   * </pre>
   *
   * @return The entityFilter.
   */
  com.melritix.analytics_api.request_handler.v3.EntityFilter getEntityFilter();
  /**
   * <pre>
   * Entity filter, to choose what's the filter should apply on.
   * </pre>
   */
  com.melritix.analytics_api.request_handler.v3.EntityFilterOrBuilder getEntityFilterOrBuilder();

  /**
   * <pre>
   * Optional filter on the direction of traffic.
   * </pre>
   *
   * @return Whether the directionFilter field is set.
   */
  boolean hasDirectionFilter();
  /**
   * <pre>
   * Optional filter on the direction of traffic.
   * </pre>
   *
   * @return The directionFilter.
   */
  com.melritix.analytics_api.request_handler.v3.DirectionFilter getDirectionFilter();
  /**
   * <pre>
   * Optional filter on the direction of traffic.
   * </pre>
   */
  com.melritix.analytics_api.request_handler.v3.DirectionFilterOrBuilder getDirectionFilterOrBuilder();

  /**
   * <pre>
   * Optional filter expression to specify extra filtering conditions.
   * </pre>
   *
   * @return Whether the filterExpression field is set.
   */
  boolean hasFilterExpression();
  /**
   * <pre>
   * Optional filter expression to specify extra filtering conditions.
   * </pre>
   *
   * @return The filterExpression.
   */
  com.melritix.protobuf.filter_expression.v2.Expression getFilterExpression();
  /**
   * <pre>
   * Optional filter expression to specify extra filtering conditions.
   * </pre>
   */
  com.melritix.protobuf.filter_expression.v2.ExpressionOrBuilder getFilterExpressionOrBuilder();
}
