package com.melritix.protobuf.filter_expression.v1;

/**
 * Read-only view shared by the message and its builder, so code can read either without copying.
 */
public interface ExpressionOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>.liveaction.protobuf.filter_expression.v1.StandardExpression standard_expression = 1;</code>
   * @return Whether the standardExpression field is set.
   */
  boolean hasStandardExpression();
  /**
   * <code>.liveaction.protobuf.filter_expression.v1.StandardExpression standard_expression = 1;</code>
   * @return The standardExpression.
   */
  StandardExpression getStandardExpression();
  /**
   * <code>.liveaction.protobuf.filter_expression.v1.StandardExpression standard_expression = 1;</code>
   */
  StandardExpressionOrBuilder getStandardExpressionOrBuilder();

  /**
   * <code>.liveaction.protobuf.filter_expression.v1.CompoundExpression compound_expression = 2;</code>
   * @return Whether the compoundExpression field is set.
   */
  boolean hasCompoundExpression();
  /**
   * <code>.liveaction.protobuf.filter_expression.v1.CompoundExpression compound_expression = 2;</code>
   * @return The compoundExpression.
   */
  CompoundExpression getCompoundExpression();
  /**
   * <code>.liveaction.protobuf.filter_expression.v1.CompoundExpression compound_expression = 2;</code>
   */
  CompoundExpressionOrBuilder getCompoundExpressionOrBuilder();

  /**
   * Standard and compound expressions are alternatives; this reports which one is set, or that
   * neither is, so callers can switch once instead of testing both has-methods.
   */
  public Expression.ValueCase getValueCase();
}
