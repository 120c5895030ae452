package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.util.ValidationUtils;

/**
 * Base for expressions whose AND or OR with another expression can sometimes be folded into a
 * single SimpleExpr.
 */
public abstract class SimpleExpr extends Expr
{
    @Override
    public abstract SimpleExpr negate();


    /**
     * Returns a simpler expression that denotes the OR'd expression "this" OR
     * "expr" by testing the subexpressions for subexpressions that are
     * based on logical equations that can be resolved. The reductions are:
     *
     * a OR a = a
     * a OR TRUE = TRUE
     * a OR FALSE = a
     *
     * @param expr a SimpleExpr
     * @return null if no reduction is possible between the expressions, this if
     *         expr is equal (.equals) to this, the sole non-boolean
     *         subexpression, or a/the boolean expression if this and expr are
     *         boolean.
     */
    public SimpleExpr simpleOr(SimpleExpr expr)
            throws IllegalStateException
    {
        ValidationUtils.checkNull(expr);

        /*
         * Test first whether either expression is a boolean expression.
         */
        SimpleExpr expr1 = this;
        SimpleExpr expr2 = expr;
        // TRUE is tested before FALSE, so TRUE OR FALSE yields TRUE.
        if (expr1 instanceof TrueExpr) {
            return expr1;
        } else if (expr2 instanceof TrueExpr) {
            return expr2;
        } else if (expr1 instanceof FalseExpr) {
            return expr2;
        } else if (expr2 instanceof FalseExpr) {
            return expr1;
        }

        /*
         * Is this expression the same thing as expr?
         */
        if (this.equals(expr)) {
            return this;
        }

        /*
         * Ask them to reduce themselves and return whatever they return.
         */
        if (expr1 instanceof FieldExpr && expr2 instanceof FieldExpr) {
            return ((FieldExpr) expr1).simpleOr((FieldExpr) expr2);
        }

        /*
         * No other reduction is possible.
         */
        return null;
    }

    /**
     * Returns a simpler expression that denotes the expression of this logical
     * conjunction "this" AND "expr" by testing the subexpressions for
     * subexpressions that are based on logical equations that can be resolved.
     * The reductions are:
     *
     * a AND a = a
     * a AND TRUE = a
     * a AND FALSE = FALSE
     *
     * @param expr a SimpleExpr
     * @return null if no reduction is possible between the expressions, this if
     *         expr is equal (.equals) to this, the sole non-boolean
     *         subexpression, or a/the boolean expression if this and expr are
     *         boolean.
     */
    public SimpleExpr simpleAnd(SimpleExpr expr)
            throws IllegalStateException
    {
        ValidationUtils.checkNull(expr);

        /*
         * Test first whether either expression is a boolean expression.
         */
        SimpleExpr expr1 = this;
        SimpleExpr expr2 = expr;
        // FALSE is tested before TRUE, so FALSE AND TRUE yields FALSE.
        if (expr1 instanceof FalseExpr) {
            return expr1;
        } else if (expr2 instanceof FalseExpr) {
            return expr2;
        } else if (expr1 instanceof TrueExpr) {
            return expr2;
        } else if (expr2 instanceof TrueExpr) {
            return expr1;
        }

        /*
         * Is this expression the same thing as expr?
         */
        if (this.equals(expr)) {
            return this;
        }

        /*
         * Ask them to reduce themselves and return whatever they return.
         */
        if (expr1 instanceof FieldExpr && expr2 instanceof FieldExpr) {
            return ((FieldExpr) expr1).simpleAnd((FieldExpr) expr2);
        }

        /*
         * No other reduction is possible.
         */
        return null;
    }
}
