/*
 * Describes the sort order of a query as an ordered list of terms. Each term pairs a field name
 * with ascending or descending order. The public constructor accepts any collection of terms. The
 * factories cover three cases: no ordering, a single descending field, and a primary plus a
 * secondary field. Every entry point rejects null arguments. Equality and hashing depend only on
 * the term list.
 */
package com.melritix.lanet.commons.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class OrderBy {

    /**
     * A shared instance with no terms, which noOrder returns every time. Sharing it is possible
     * because the class is immutable.
     */
    private static final OrderBy NO_ORDER = new OrderBy(CollectionUtils.emptyImmutableList());

    private final ImmutableList<Term> terms;

    /**
     * A null collection is rejected. An empty collection is accepted and gives an ordering with no
     * terms.
     */
    public OrderBy(Collection<Term> terms) {
        ValidationUtils.checkNull(terms);

        this.terms = CollectionUtils.toImmutableList(terms);
    }

    public static OrderBy noOrder() {
        return NO_ORDER;
    }

    public static OrderBy descending(String field) {
        ValidationUtils.checkNull(field);

        // Builds a list with one term. For example, descending("total_bytes") gives the single
        // term total_bytes DESCENDING.
        return new OrderBy(CollectionUtils.toImmutableList(new Term(field, SortOrder.DESCENDING)));
    }

    public static OrderBy two(String primaryField, SortOrder primarySort, String secondaryField, SortOrder secondarySort) {
        ValidationUtils.checkNull(primaryField);
        ValidationUtils.checkNull(primarySort);
        ValidationUtils.checkNull(secondaryField);
        ValidationUtils.checkNull(secondarySort);

        // Order matters here: the primary term is first in the list and the secondary term second.
        return new OrderBy(Arrays.asList(new Term(primaryField, primarySort), new Term(secondaryField, secondarySort)));
    }

    public ImmutableList<Term> getTerms() {
        return terms;
    }

    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }

    @Immutable
    public static final class Term {

        private final String field;
        private final SortOrder sortOrder;

        public Term(String field, SortOrder sortOrder) {
            ValidationUtils.checkNull(field);
            ValidationUtils.checkNull(sortOrder);

            this.field = field;
            this.sortOrder = sortOrder;
        }

        public String getField() {
            return field;
        }

        public SortOrder getSortOrder() {
            return sortOrder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Term term = (Term) o;
            // Terms are equal when both the field name and the sort order match, so the same field
            // ascending and descending gives two different terms.
            return Objects.equals(field, term.field) &&
                    sortOrder == term.sortOrder;
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, sortOrder);
        }

        @Override
        public String toString() {
            return "Term{" +
                    "field='" + field + '\'' +
                    ", sortOrder=" + sortOrder +
                    '}';
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderBy orderBy = (OrderBy) o;
        return Objects.equals(terms, orderBy.terms);
    }

    @Override
    public int hashCode() {
        return Objects.hash(terms);
    }

    @Override
    public String toString() {
        return "OrderBy{" +
                "terms=" + terms +
                '}';
    }
}
