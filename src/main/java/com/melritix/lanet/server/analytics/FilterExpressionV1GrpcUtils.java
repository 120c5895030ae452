/*
 * Converts an internal flex-search expression tree into the v1 filter-expression protobuf sent
 * over gRPC. createExpressionFilter dispatches on each node's class, and createCompoundExpression
 * calls back into it for every child, so the tree is rebuilt node by node with the same shape.
 * Operators and identifiers are mapped value by value. Anything without a v1 counterpart throws
 * IllegalArgumentException, which aborts the whole conversion.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.AnalyticsAcceptAllExpression;
import com.melritix.lanet.commons.analytics.AnalyticsStandardExpression;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.CompoundExpression;
import com.melritix.protobuf.filter_expression.v1.BooleanOperator;
import com.melritix.protobuf.filter_expression.v1.Expression;
import com.melritix.protobuf.filter_expression.v1.FilterIdentifier;
import com.melritix.protobuf.filter_expression.v1.RelationalOperator;
import com.melritix.protobuf.filter_expression.v1.StandardExpression;

import java.util.ArrayList;
import java.util.List;

public class FilterExpressionV1GrpcUtils {

   /**
    * Only static helpers; the private constructor blocks instantiation.
    */
   private FilterExpressionV1GrpcUtils() { }

   public static Expression createExpressionFilter(
         com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression expression) {
      // An accept-all node becomes the default, empty Expression, with neither a standard nor a
      // compound part set. A standard or compound node fills exactly one part. A node of any other
      // class is rejected, including a plain flex-search standard expression that is not an
      // AnalyticsStandardExpression.
      ValidationUtils.checkNull(
            expression); if (expression instanceof AnalyticsAcceptAllExpression) { return Expression.getDefaultInstance(); } else if (expression instanceof AnalyticsStandardExpression) {
         var standardExpression = (AnalyticsStandardExpression) expression;
         return Expression.newBuilder()
               .setStandardExpression(createStandardExpression(standardExpression))
               .build(); } else if (expression instanceof CompoundExpression) {
         var compoundExpression = (CompoundExpression) expression;
         return Expression.newBuilder()
               .setCompoundExpression(createCompoundExpression(compoundExpression))
               .build(); } throw new IllegalArgumentException("Unsupported expression type: "+ expression.getClass());

   }

   /**
    * Children are converted in iteration order, so nesting and order match the source tree. A
    * compound with no children becomes a message with only its operator set.
    */
   private static com.melritix.protobuf.filter_expression.v1.CompoundExpression createCompoundExpression(CompoundExpression compoundExpression) {
      ValidationUtils.checkNull(compoundExpression);
      final BooleanOperator booleanOperator = createBooleanOperator(compoundExpression.getBooleanOperator());
      final List<Expression> grpcExpressions = new ArrayList<>();
      for (
            com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression internalExpression
            : compoundExpression.getExpressions()) {
         final Expression expressionFilter = createExpressionFilter(internalExpression);
         grpcExpressions.add(expressionFilter);
      }
      return com.melritix.protobuf.filter_expression.v1.CompoundExpression.newBuilder()
            .setOperator(booleanOperator)
            .addAllExpressions(grpcExpressions)
            .build();
   }

   /**
    * Maps AND and OR one to one; any other value throws.
    */
   private static BooleanOperator createBooleanOperator(
         com.melritix.lanet.commons.core.flexsearch.filter.expressions.BooleanOperator booleanOperator) {
      ValidationUtils.checkNull(booleanOperator);
      switch(booleanOperator) {
         case AND:
            return BooleanOperator.AND;
         case OR:
            return BooleanOperator.OR;
         default:
            throw new IllegalArgumentException("Unsupported operator: " + booleanOperator);
      }
   }

   /**
    * Identifier and operator are converted before build, so an unsupported one throws and no
    * partial message is produced.
    */
   private static StandardExpression createStandardExpression(AnalyticsStandardExpression standardExpression) {
      ValidationUtils.checkNull(standardExpression);
      return StandardExpression.newBuilder()
            .setIdentifier(createIdentifier(standardExpression.getIdentifier()))
            .setOperator(createRelationalOperator(standardExpression.getRelationalOperator()))
            .setValue(standardExpression.getValue())
            .build();
   }

   /**
    * Only EQUALS has a v1 counterpart; every other relational operator throws.
    */
   private static RelationalOperator createRelationalOperator(
         com.melritix.lanet.commons.core.flexsearch.filter.expressions.RelationalOperator relationalOperator) {
      ValidationUtils.checkNull(relationalOperator);
      switch(relationalOperator) {
         case EQUALS:
            return RelationalOperator.EQUALS;
         default:
            throw new IllegalArgumentException("Unsupported operator: " + relationalOperator);
      }
   }

   /**
    * Four identifiers are mapped. Any other, DSCP included, throws, so a filter on DSCP cannot be
    * sent in the v1 format.
    */
   private static FilterIdentifier createIdentifier(
         com.melritix.lanet.commons.analytics.FilterIdentifier identifier) {
      ValidationUtils.checkNull(identifier);
      switch(identifier) {
         case APPLICATION:
            return FilterIdentifier.APPLICATION;
         case SOURCE_OR_DESTINATION_IP_ADDRESS:
            return FilterIdentifier.SOURCE_OR_DESTINATION_IP_ADDRESS;
         case SOURCE_IP_ADDRESS:
            return FilterIdentifier.SOURCE_IP_ADDRESS;
         case DESTINATION_IP_ADDRESS:
            return FilterIdentifier.DESTINATION_IP_ADDRESS;
         default:
            throw new IllegalArgumentException("Unsupported identifier: " + identifier);
      }
   }
}
