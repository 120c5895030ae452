package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.util.ValidationUtils;

import java.util.stream.Stream;

/**
 * Each operator is a bitmap of the comparison outcomes it accepts: 1 = less, 2 = equal, 4 =
 * greater. So LE is 3 (1|2), NE is 5 (1|4), GE is 6 (2|4), and 7 would mean every outcome.
 */
public enum RelationOp
{
    LT("<", 1), LE("<=", 3), EQ("=", 2), NE("<>", 5), GE(">=", 6), GT(">", 4);

    private final String symbol;
    private int bitmap;

    /**
     * Scans all values in turn, and throws on an unknown symbol rather than returning null.
     */
    public static RelationOp getEnumForSymbol(String symbol)
    {
        ValidationUtils.checkNull(symbol);
        for (RelationOp relationOp : RelationOp.values()) {
            if (relationOp.getSymbol().equals(symbol)) {
                return relationOp;
            }
        }
        throw new IllegalArgumentException("no such relation op for symbol: " + symbol);
    }

    private RelationOp(String symbol, int bitmap)
    {
        ValidationUtils.checkNull(symbol);
        this.symbol = symbol;
        this.bitmap = bitmap;
    }

    public String getSymbol()
    {
        return this.symbol;
    }

    /**
     * Returns true if the operator holds for the result of the comparator's
     * evaluation of two objects o1 and o2, i.e. for c = comparator.compare(o1,
     * o2), evaluates (c op 0).
     *
     * @param compare value returned by a comparator
     * @return true if compare <operator> 0
     */
    public boolean evaluateCompare(int compare)
    {
        switch (this) {
            case LT:
                return compare < 0;
            case LE:
                return compare <= 0;
            case EQ:
                return compare == 0;
            case NE:
                return compare != 0;
            case GE:
                return compare >= 0;
            case GT:
                return compare > 0;
            default:
                throw new RuntimeException("unhandled relational operator: " + this);
        }
    }

    /**
     * Returns the relation operator that holds exactly when both this relation
     * and the given one hold.
     *
     * @param op a relation operator
     * @return the conjoined relation operator, or null if no comparison result
     *         satisfies both relations
     */
    public RelationOp and(RelationOp op)
    {
        ValidationUtils.checkNull(op);
        // Example: LE & GE = 3 & 6 = 2, which is EQ. LT & GT = 0, which has no operator.
        int bitmap = this.bitmap & op.bitmap;
        return bitmap == 0 ? null : BITMAP_MAPPING[bitmap];
    }

    /**
     * Returns the relation operator that holds exactly when either this
     * relation or the given one holds.
     *
     * @param op a relation operator
     * @return the disjoined relation operator, or null if every comparison
     *         result satisfies either relation
     */
    public RelationOp or(RelationOp op)
    {
        ValidationUtils.checkNull(op);
        int bitmap = this.bitmap | op.bitmap;
        // Example: LT | GT = 1 | 4 = 5, which is NE. Bitmap 7 has no slot in BITMAP_MAPPING, so it
        // must be caught before indexing.
        return bitmap == TRUE_BITMAP ? null : BITMAP_MAPPING[bitmap];
    }

    /**
     * Returns the negation or logical inverse of this relation operator, i.e.,
     * the operator that holds exactly when this one does not.
     */
    public RelationOp negate()
    {
        // Negation is the complement within 7; for example, LT (1) becomes GE (6).
        switch (this) {
            case LT:
                return GE;
            case LE:
                return GT;
            case EQ:
                return NE;
            case NE:
                return EQ;
            case GE:
                return LT;
            case GT:
                return LE;
            default:
                throw new RuntimeException("unhandled relational operator: " + this);
        }
    }


    private static final int TRUE_BITMAP = 7;
    private static final int FALSE_BITMAP = 0;

    private static final RelationOp[] BITMAP_MAPPING;
    static {
        // The array has size 7 (largest bitmap 6, plus 1), and slot 0 stays null. The enum
        // constants are built before this block runs, so values() is complete.
        int maxBitmap = Stream.of(RelationOp.values()).mapToInt(op -> op.bitmap).max().getAsInt();
        RelationOp[] mapping = new RelationOp[maxBitmap + 1];
        for (RelationOp op : RelationOp.values()) {
            mapping[op.bitmap] = op;
        }
        BITMAP_MAPPING = mapping;
    }
}
