/*
 * Resolves a normalized filter expression into a FilterAndContainer that carries whatever
 * condition is left to evaluate, the record container an index already narrowed, and that index's
 * definition. getFilterAndContainer settles constants, disjunctions and tiny stores itself. It
 * passes a single field condition, or an AND of them, to filter. filter tries the hashed indexes
 * first, then picks the best sorted index, and otherwise hands the conditions back unresolved.
 * Whenever an index produces a container, it is registered on the RecordStore through
 * addPartialContainer before being returned.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.query.impl.FilterAndContainer;
import com.melritix.commons.recordset.query.impl.basic_cond.AndExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.Expr;
import com.melritix.commons.recordset.query.impl.basic_cond.FalseExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.FieldExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.IsNotNullExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.IsNullExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.OrExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.RelationExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.RelationOp;
import com.melritix.commons.recordset.query.impl.basic_cond.TrueExpr;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

final class FilterUtils {
    /**
     * Stores with this many records or fewer skip index lookup. At zero only an empty store does,
     * so any store holding one record or more tries its indexes.
     */
    private static final int RESOLVE_INDEX_RECORD_COUNT_THRESHOLD = 0;

    private FilterUtils() {
        // this type is not constructible
    }

    /**
     * Raw types let the AndExpr's List<Expr> go where filter expects List<FieldExpr>. The stream
     * check in the AndExpr branch has already proved every member is a FieldExpr.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static FilterAndContainer getFilterAndContainer(final Expr resolvedExpr, final RecordStore records) {
        ValidationUtils.checkNull(resolvedExpr);
        ValidationUtils.checkNull(records);

        // A FalseExpr yields null instead of a container, while a TrueExpr yields a container with
        // no expression, no records and no index.
        if (resolvedExpr instanceof FalseExpr) {
            return null;
        } else if (resolvedExpr instanceof TrueExpr) {
            return new FilterAndContainer(null, null, null);
        }

        // At or below the threshold, the whole expression comes back unchanged as the condition
        // still to apply, and no index is consulted.
        if (records.size() <= RESOLVE_INDEX_RECORD_COUNT_THRESHOLD) {
            return new FilterAndContainer(resolvedExpr, null, null);
        } else if (resolvedExpr instanceof FieldExpr) {
            return filter(records, Arrays.asList((FieldExpr) resolvedExpr));
        } else if (resolvedExpr instanceof AndExpr) {
            final AndExpr andExpr = (AndExpr) resolvedExpr;
            // Only a flat conjunction of field conditions can be matched against indexes. The
            // class of the first member that is not a FieldExpr is named in the exception.
            final Optional<Expr> nonFieldExpr = andExpr.getExprs().stream()
                    .filter(expr -> !(expr instanceof FieldExpr))
                    .findFirst();
            if (nonFieldExpr.isPresent()) {
                throw new RecordsetException(String.format(
                        "resolved expression was not normalized! (AndExpr contains non-FieldExpr: %s)",
                        nonFieldExpr.get().getClass().getName()
                ));
            }
            return filter(records, (List) andExpr.getExprs());
        } else if (resolvedExpr instanceof OrExpr) {
            // A disjunction is never resolved through an index; it is returned whole as the
            // remaining condition.
            return new FilterAndContainer(resolvedExpr, null, null);
        } else {
            // Every expression type not matched by the branches above is rejected as not
            // normalized.
            throw new RecordsetException(String.format(
                    "resolved expression was not normalized! (unhandled expression type: %s)",
                    resolvedExpr.getClass().getName()
            ));
        }
    }

    /**
     * Each result either carries an index-filtered container with no remaining expression, or the
     * conditions as an expression with no container; the two never mix here.
     */
    private static FilterAndContainer filter(final RecordStore records, final List<FieldExpr> exprs) {
        ValidationUtils.checkNull(records);
        ValidationUtils.checkEmptyCollection(exprs);

        final Collection<Index> hashedIndexes = records.getHashedIndexes();
        // The hashed pass runs only when at least one condition is IS NULL or equality. The first
        // index, in getHashedIndexes order, whose hashFilter returns non-null wins outright.
        if (!hashedIndexes.isEmpty() && exprs.stream().anyMatch(FilterUtils::canUseHashedIndex)) {
            for (Index index : hashedIndexes) {
                final RecordContainer filtered = index.getContainer().hashFilter(exprs);
                if (filtered != null) {
                    records.addPartialContainer(filtered);
                    return new FilterAndContainer(null, filtered, index.getIndexDef());
                }
            }
        }

        final Collection<Index> sortedIndexes = records.getSortedIndexes();
        // The same kind of gate applies to sorted indexes, which are tried unless every condition
        // is IS NOT NULL or inequality.
        if (!sortedIndexes.isEmpty() && exprs.stream().anyMatch(FilterUtils::canUseSortedIndex)) {
            IndexDef bestIndex = null;
            IndexedContainer.SortedFilter bestFilter = null;
            // A sorted filter needing no post-filter ends the search at once. Otherwise the one
            // scanning the fewest records is kept, and an earlier index wins a tie. E.g. two
            // indexes that scan 500 and 120 records, both with post-filters, leave the 120 one
            // chosen, unless a later index needs no post-filter.
            for (Index index : sortedIndexes) {
                final IndexedContainer.SortedFilter sortedFilter = index.getContainer().sortedFilter(exprs);
                if (sortedFilter == null) {
                    continue;
                } else if (!sortedFilter.hasPostFilter()) {
                    // found one without a post-filter! (ideal case)
                    bestIndex = index.getIndexDef();
                    bestFilter = sortedFilter;
                    break;
                } else if ((bestFilter == null) || (sortedFilter.getScannedRecordCount() < bestFilter.getScannedRecordCount())) {
                    bestIndex = index.getIndexDef();
                    bestFilter = sortedFilter;
                }
            }

            // bestFilter stays null when every sortedFilter call returned null, which falls
            // through to the unresolved result below.
            if (bestFilter != null) {
                final RecordContainer filtered = bestFilter.getFilteredContainer();
                records.addPartialContainer(filtered);
                return new FilterAndContainer(null, filtered, bestIndex);
            }
        }

        // no index filtering possible
        final Expr expr = (exprs.size() == 1 ? exprs.get(0) : new AndExpr(exprs));
        // The expression handed back is the lone condition itself, or a fresh AndExpr over
        // several, so the caller always receives one Expr.
        return new FilterAndContainer(expr, null, null);
    }

    /**
     * Passing this check only lets filter try the hashed indexes; each index's hashFilter still
     * decides whether it can serve the conditions.
     */
    private static boolean canUseHashedIndex(final FieldExpr expr) {
        ValidationUtils.checkNull(expr);
        return ((expr instanceof IsNullExpr) ||
                (expr instanceof RelationExpr && ((RelationExpr) expr).getRelationOp() == RelationOp.EQ));
    }

    /**
     * Everything except IsNotNullExpr and NE relations passes, including IS NULL and equality, so
     * a condition can qualify for both index kinds.
     */
    private static boolean canUseSortedIndex(final FieldExpr expr) {
        ValidationUtils.checkNull(expr);
        return (!(expr instanceof IsNotNullExpr) &&
                !(expr instanceof RelationExpr && ((RelationExpr) expr).getRelationOp() == RelationOp.NE));
    }
}
