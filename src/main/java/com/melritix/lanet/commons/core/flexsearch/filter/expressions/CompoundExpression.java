/*
 * An immutable node that joins two or more expressions with AND or OR. format renders each child
 * and places the operator symbol between them. Nested compound children are wrapped in
 * parentheses, so the tree structure survives as text. Equality and hashing use the child list
 * together with the operator.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.expressions;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public final class CompoundExpression implements Expression {

    private final ImmutableList<Expression> expressions;
    private final BooleanOperator booleanOperator;

    public CompoundExpression(BooleanOperator booleanOperator, Expression... expressions) {
        this(booleanOperator, Arrays.asList(expressions));
    }

    public CompoundExpression(BooleanOperator booleanOperator, Collection<Expression> expressions) {
        ValidationUtils.checkNull(booleanOperator);
        ValidationUtils.checkEmptyCollection(expressions);

        // Callers must give two or more children, because a single child would format as the bare
        // child with no operator at all.
        if (expressions.size() < 2) {
            throw new IllegalArgumentException("At least 2 expressions must be provided");
        }
        // NOT is rejected because format only joins children with a binary separator and has no
        // way to render a prefix operator.
        if (!BooleanOperator.OR.equals(booleanOperator) && !BooleanOperator.AND.equals(booleanOperator)) {
            throw new IllegalArgumentException("Unsupported boolean operator: " + booleanOperator);
        }

        this.expressions = CollectionUtils.toImmutableList(expressions);
        this.booleanOperator = booleanOperator;
    }

    @Override
    public String format() {
        // Example: (a = b) OR (c = d AND e = f) formats as "a = b | (c = d & e = f)". Only
        // CompoundExpression children get parentheses, while StandardExpression children are
        // printed bare.
        return expressions.stream()
                .map(expression -> (expression instanceof CompoundExpression) ? "(" + expression.format() + ")" : expression.format())
                .collect(Collectors.joining(" " + booleanOperator.getOperatorString() + " "));
    }

    public List<Expression> getExpressions() {
        return expressions;
    }

    public BooleanOperator getBooleanOperator() {
        return booleanOperator;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CompoundExpression that = (CompoundExpression) o;
        // The children are compared as a list, so order matters: a OR b is not equal to b OR a,
        // even though both mean the same thing.
        return Objects.equals(expressions, that.expressions) &&
                booleanOperator == that.booleanOperator;
    }

    @Override
    public int hashCode() {
        return Objects.hash(expressions, booleanOperator);
    }

    @Override
    public String toString() {
        return "CompoundExpression{" +
                "expressions=" + expressions +
                ", booleanOperator=" + booleanOperator +
                '}';
    }
}
