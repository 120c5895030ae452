/*
 * Common contract for filter expressions that render themselves as filter text. The or and and
 * defaults build a two-child CompoundExpression with this expression on the left.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.expressions;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public interface Expression {
    String format();

    /**
     * Chaining nests rather than flattens: a.or(b).or(c) formats as "(a | b) | c".
     */
    default CompoundExpression or(Expression expression) {
        ValidationUtils.checkNull(expression);
        return new CompoundExpression(BooleanOperator.OR, this, expression);
    }

    default CompoundExpression and(Expression expression) {
        ValidationUtils.checkNull(expression);
        return new CompoundExpression(BooleanOperator.AND, this, expression);
    }
}
