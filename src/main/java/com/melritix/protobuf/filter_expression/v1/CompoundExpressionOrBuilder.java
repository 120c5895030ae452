package com.melritix.protobuf.filter_expression.v1;

/**
 * Read view shared by the message and its builder; getOperatorValue keeps unknown wire numbers
 * that getOperator cannot map, and the OrBuilder getters read nested expressions without building
 * them.
 */
public interface CompoundExpressionOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * Boolean operator
   * </pre>
   *
   * @return The enum numeric value on the wire for operator.
   */
  int getOperatorValue();
  /**
   * <pre>
   * Boolean operator
   * </pre>
   *
   * @return The operator.
   */
  BooleanOperator getOperator();

  /**
   * <pre>
   * List of expressions
   * </pre>
   */
  java.util.List<Expression>
      getExpressionsList();
  /**
   * <pre>
   * List of expressions
   * </pre>
   */
  Expression getExpressions(int index);
  /**
   * <pre>
   * List of expressions
   * </pre>
   */
  int getExpressionsCount();
  /**
   * <pre>
   * List of expressions
   * </pre>
   */
  java.util.List<? extends ExpressionOrBuilder>
      getExpressionsOrBuilderList();
  /**
   * <pre>
   * List of expressions
   * </pre>
   */
  ExpressionOrBuilder getExpressionsOrBuilder(
      int index);
}
