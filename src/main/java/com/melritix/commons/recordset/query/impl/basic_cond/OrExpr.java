/*
 * Combines child conditions so that a row matches when any child matches. resolve rebuilds the OR
 * from the resolved children. simplify flattens nested ORs, drops false children and stops at any
 * true child. It also merges the pairs that simpleOr or equality can combine. negate applies De
 * Morgan's law, and hashing ignores the order of the children.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Logical OR expression.
 */
@Immutable
public final class OrExpr extends CompoundExpr {

    public OrExpr(Expr... exprs) {
        super(exprs);
    }

    public OrExpr(Collection<? extends Expr> exprs) {
        super(exprs);
    }

    @Override
    public Expr resolve(List<RecordsetWithAlias> recordsets, RecordsetProviderImpl provider, Iterator<Object> parameters) throws RecordsetException {
        return new OrExpr(getResolvedExprs(recordsets, provider, parameters));
    }

    @Override
    public AndExpr negate() {
        // By De Morgan, not (a or b) is (not a) and (not b), so each child is negated and the list
        // becomes an AndExpr.
        return new AndExpr(exprs.stream().map(Expr::negate).collect(ImmutableCollectors.toImmutableList()));
    }

    @Override
    public Expr simplify() {
        List<Expr> exprs = new ArrayList<>();
        // Recursively simplify expressions, if the result is an "or", then its
        // expressions are directly extracted so they are not simplified several
        // times
        for (Expr expr : this.exprs) {
            expr = expr.simplify();
            // One true child makes the whole OR true, so the remaining children are not examined.
            if (expr instanceof TrueExpr) {
                return expr;
            } else if (expr instanceof FalseExpr) {
                // False adds nothing to an OR, so it is dropped, and if every child is false the
                // list ends up empty.
                continue;
            } else if (expr instanceof OrExpr) {
                exprs.addAll(((OrExpr) expr).getExprs());
            } else {
                exprs.add(expr);
            }
        }
        // Compute all possible "simple" ORs
        for (int i = 0; i < exprs.size() - 1; ++i) {
            Expr expr1 = exprs.get(i);
            for (int j = i + 1; j < exprs.size(); ++j) {
                Expr expr2 = exprs.get(j);
                Expr expr = expr1.simpleOr(expr2);
                // When simpleOr finds no combination, identical children still collapse to one.
                if ((expr == null) && (expr1.equals(expr2))) {
                    expr = expr1;
                }
                if (expr != null) {
                    if (expr instanceof TrueExpr) {
                        // The total expression becomes "true"
                        return expr;
                    }
                    // "Or" has been simplified
                    expr1 = expr;
                    exprs.set(i, expr1);
                    // The merged result replaces the first child and the second is removed, and
                    // j-- makes the next pass look at the element that slid into slot j. For
                    // example, [a, a, b] with i=0 and j=1 merges to [a, b]; j is then 1 again and
                    // compares a with b.
                    exprs.remove(j--);
                }
            }
        }
        // return the resulting expression
        switch (exprs.size()) {
        // An OR of nothing is false, which agrees with accept and format on an empty list.
        case 0:
            return FalseExpr.getInstance();
        case 1:
            return exprs.get(0);
        default:
            return new OrExpr(exprs);
        }
    }

    @Override
    public boolean accept(List<InternalRecordReader> readers) {
        for (Expr expr : exprs) {
            // Evaluation stops at the first matching child.
            if (expr.accept(readers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String format(boolean subexpression) {
        if (exprs.isEmpty()) {
            return "false";
        }
        String formatted = exprs.stream().map(expr -> expr.format(true)).collect(Collectors.joining(" or "));
        if (subexpression) {
            formatted = String.format("(%s)", formatted);
        }
        return formatted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrExpr)) {
            return false;
        }
        OrExpr expr = (OrExpr) o;
        return (exprs.equals(expr.exprs) || CollectionUtils.setEquals(exprs, expr.exprs));
    }

    @Override
    public int hashCode() {
        // The hash is taken over a HashSet of the children, so neither child order nor repeats
        // change it.
        return Objects.hash(563657616, new HashSet<>(exprs));
    }

    @Override
    public String toString() {
        return "OrExpr[exprs=" + exprs + "]";
    }
}
