/*
 * Read-only view shared by the Expression message and its builder, exposing a choice between a
 * standard and a compound sub-expression. Each has method reports whether that alternative is set,
 * and each plain getter returns it. The OrBuilder getters let callers read a nested value without
 * forcing a nested builder into existence.
 */
package com.melritix.protobuf.filter_expression.v2;

public interface ExpressionOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>.liveaction.protobuf.filter_expression.v2.StandardExpression standard_expression = 1;</code>
   */
  boolean hasStandardExpression();
  /**
   * <code>.liveaction.protobuf.filter_expression.v2.StandardExpression standard_expression = 1;</code>
   */
  StandardExpression getStandardExpression();
  /**
   * <code>.liveaction.protobuf.filter_expression.v2.StandardExpression standard_expression = 1;</code>
   */
  StandardExpressionOrBuilder getStandardExpressionOrBuilder();

  /**
   * <code>.liveaction.protobuf.filter_expression.v2.CompoundExpression compound_expression = 2;</code>
   */
  boolean hasCompoundExpression();
  /**
   * <code>.liveaction.protobuf.filter_expression.v2.CompoundExpression compound_expression = 2;</code>
   */
  CompoundExpression getCompoundExpression();
  /**
   * <code>.liveaction.protobuf.filter_expression.v2.CompoundExpression compound_expression = 2;</code>
   */
  CompoundExpressionOrBuilder getCompoundExpressionOrBuilder();

  /**
   * Tells which of the two alternatives is currently populated, so callers can switch on it
   * instead of testing each has method in turn.
   */
  public Expression.ValueCase getValueCase();
}
