package com.melritix.analytics_api.request_handler.v2;

/**
 * Every filter here is optional. Check the has methods first, because unset getters return default
 * instances rather than null.
 */
public interface DataRequestFilterParametersOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return Whether the entityFilter field is set.
   */
  boolean hasEntityFilter();
  /**
   * @return The entityFilter.
   */
  com.melritix.analytics_api.request_handler.v2.EntityFilter getEntityFilter();
  com.melritix.analytics_api.request_handler.v2.EntityFilterOrBuilder getEntityFilterOrBuilder();

  /**
   * @return Whether the directionFilter field is set.
   */
  boolean hasDirectionFilter();
  /**
   * @return The directionFilter.
   */
  com.melritix.analytics_api.request_handler.v2.DirectionFilter getDirectionFilter();
  com.melritix.analytics_api.request_handler.v2.DirectionFilterOrBuilder getDirectionFilterOrBuilder();

  /**
   * @return Whether the filterExpression field is set.
   */
  boolean hasFilterExpression();
  /**
   * @return The filterExpression.
   */
  com.melritix.protobuf.filter_expression.v1.Expression getFilterExpression();
  /**
   * Expression comes from the filter_expression v1 package, not this v2 package.
   */
  com.melritix.protobuf.filter_expression.v1.ExpressionOrBuilder getFilterExpressionOrBuilder();
}
