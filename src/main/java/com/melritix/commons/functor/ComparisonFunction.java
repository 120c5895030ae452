/*
 * Enumerates binary comparison operators, each pairing a display name and symbol with an evaluate
 * implementation that tests only the sign of a Comparator result. Callers either pass their own
 * Comparator or use the two-argument evaluate, which uses a single shared ComparableComparator.
 * ALWAYS ignores its operands and comparator, returns true, and has an empty symbol.
 */
package com.melritix.commons.functor;

import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.util.Labeled;

import java.util.Comparator;

public enum ComparisonFunction implements Labeled {
    /**
     * Only the sign of compare matters: a result of -7 makes LT, NEQ and LT_EQ true and GT, EQ and
     * GT_EQ false.
     */
    LT("less than", "<") {
        @Override
        public <A extends Comparable<A>> boolean evaluate(A a1, A a2, Comparator<A> comparator) {
            return comparator.compare(a1, a2) < 0;
        }
    },
    GT("greater than", ">") {
        @Override
        public <A extends Comparable<A>> boolean evaluate(A a1, A a2, Comparator<A> comparator) {
            return comparator.compare(a1, a2) > 0;
        }
    },
    EQ("equal to", "=") {
        @Override
        public <A extends Comparable<A>> boolean evaluate(A a1, A a2, Comparator<A> comparator) {
            return comparator.compare(a1, a2) == 0;
        }
    },
    NEQ("not equal to", "!=") {
        @Override
        public <A extends Comparable<A>> boolean evaluate(A a1, A a2, Comparator<A> comparator) {
            return comparator.compare(a1, a2) != 0;
        }
    },
    LT_EQ("less than or equal to", "<=") {
        @Override
        public <A extends Comparable<A>> boolean evaluate(A a1, A a2, Comparator<A> comparator) {
            return comparator.compare(a1, a2) <= 0;
        }
    },
    GT_EQ("greater than or equal to", ">=") {
        @Override
        public <A extends Comparable<A>> boolean evaluate(A a1, A a2, Comparator<A> comparator) {
            return comparator.compare(a1, a2) >= 0;
        }
    },
    /**
     * The comparator is never called here, so any operands, null included, yield true.
     */
    ALWAYS("any value", "") {
        @Override
        public <A extends Comparable<A>> boolean evaluate(A a1, A a2, Comparator<A> comparator) {
            return true;
        }
    };

    private final String displayName;
    private final String symbol;

    private ComparisonFunction(String displayName, String symbol) {
        this.displayName = displayName;
        this.symbol = symbol;
    }

    public abstract <A extends Comparable<A>> boolean evaluate(A a1, A a2, Comparator<A> comparator);

    /**
     * One shared instance backs every two-argument evaluate call on every constant.
     */
    private static final ComparableComparator COMPARATOR = new ComparableComparator();

    /**
     * Delegates to the three-argument form, so the result depends on how COMPARATOR orders a1 and
     * a2.
     */
    public <A extends Comparable<A>> boolean evaluate(A a1, A a2) {
        return evaluate(a1, a2, COMPARATOR);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The symbol is an empty string for ALWAYS.
     */
    public String getSymbol() {
        return symbol;
    }
}
