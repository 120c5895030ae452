/*
 * Represents one comparison of a named field against a parameter value inside a recordset
 * condition. An instance is built unresolved from a field name and an operator. resolve then takes
 * the next query parameter, locates the field, checks the parameter's class against the field's
 * data type, and returns a resolved copy that carries the indices and the type's comparator, or a
 * null-check expression instead. Resolved instances test rows in accept, invert through negate,
 * and can be merged with another comparison by simpleOr and simpleAnd. These use the operator's
 * own or/and when the parameters compare equal, and the two static reduction tables when they
 * differ. acceptNull decides the result for a null field value and is combined alongside the
 * operator in each of these steps.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.DataType;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.RecordsetImplUtils;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RelationExpr extends FieldExpr
{
    /**
     * Applied as "compare(fieldValue, parameter) op 0" in accept, so the field value is always the
     * left operand.
     */
    private final RelationOp relationOp;
    /**
     * Null until resolve supplies it; the full constructor rejects null once fieldIndex is
     * non-negative.
     */
    private final Object parameter;
    /**
     * Result of accept when the row's field value is null, since the operator is never applied to
     * null; negate inverts it together with the operator.
     */
    private final boolean acceptNull;

    /*
     * The following fields are available/set after resolution.
     */
    private final Comparator<Object> comparator;


    /**
     * Unresolved form with no parameter yet; resolve later pulls the value from the parameter
     * iterator.
     */
    public RelationExpr(String fieldName, RelationOp relationOp)
    {
        this(fieldName, relationOp, null, false, -1, -1, null);
    }

    public RelationExpr(String fieldName, RelationOp relationOp, Object parameter, boolean acceptNull)
    {
        this(fieldName, relationOp, parameter, acceptNull, -1, -1, null);
    }

    /**
     * Used by resolve and the with-methods. A non-negative fieldIndex marks the expression as
     * resolved, which is why parameter must then be non-null; the unresolved constructors pass -1
     * indices and a null comparator.
     */
    public RelationExpr(String fieldName, RelationOp relationOp, Object parameter, boolean acceptNull, int recordsetIndex, int fieldIndex, Comparator<Object> comparator)
    {
        super(fieldName, recordsetIndex, fieldIndex);
        ValidationUtils.checkNull(relationOp);
        if (fieldIndex >= 0 && parameter == null) {
            throw new IllegalArgumentException("parameter value may not be null for a resolved relation");
        }
        this.relationOp = relationOp;
        this.parameter = parameter;
        this.acceptNull = acceptNull;
        this.comparator = comparator;
    }

    @Override
    public RelationExpr withRecordsetIndex(int recordsetIndex)
    {
        // Only the recordset index changes; the field index and comparator are kept as they are.
        return new RelationExpr(this.fieldName, this.relationOp, this.parameter, this.acceptNull, recordsetIndex,
                this.fieldIndex, this.comparator);
    }

    public RelationOp getRelationOp()
    {
        return this.relationOp;
    }

    public boolean isAcceptNull()
    {
        return this.acceptNull;
    }

    public RelationExpr withAcceptNull(boolean acceptNull)
    {
        // Returning the same instance when nothing changes lets simpleOr and simpleAnd hand back
        // an operand unchanged.
        if (this.acceptNull == acceptNull) {
            return this;
        }
        return new RelationExpr(this.fieldName, this.relationOp, this.parameter, acceptNull, this.recordsetIndex,
                this.fieldIndex, this.comparator);
    }

    @Override
    public Expr resolve(List<RecordsetWithAlias> recordsets, RecordsetProviderImpl provider,
                        Iterator<Object> parameters)
            throws RecordsetException
    {
        // This method may return an expression of any type.
        ValidationUtils.checkNull(recordsets);
        ValidationUtils.checkNull(provider);
        ValidationUtils.checkNull(parameters);

        // One parameter is taken from the iterator here for this expression; running out is a
        // query error rather than a null comparison.
        if (!parameters.hasNext()) {
            throw new RecordsetException("not enough parameters");
        }
        Object parameter = parameters.next();
        // A null parameter cannot be compared, so only = and <> have a meaning and become null
        // checks on the field; for example "F < null" throws.
        if (parameter == null) {
            switch (this.relationOp) {
                case EQ:
                    /*
                     * Replace this expression with an IsNullExpr.
                     */
                    return new IsNullExpr(this.fieldName)
                            .resolve(recordsets, provider, parameters);
                case NE:
                    /*
                     * Replace this expression with an IsNotNullExpr.
                     */
                    return new IsNotNullExpr(this.fieldName)
                            .resolve(recordsets, provider, parameters);
                default:
                    throw new RecordsetException(
                                    String.format("invalid expression: \"%s %s null\"", this.fieldName,
                                            this.relationOp.getSymbol()));
            }
        }

        /*
         * Resolve the field, then check the type of the parameter and load the
         * comparator for the field's type.
         */
        ImmutablePair<String, Integer> field = RecordsetImplUtils.resolveField(this.fieldName, recordsets);
        // resolveField yields the simple field name and the index of the recordset in the list
        // that holds it; field index and data type are then looked up by that name.
        String simpleFieldName = field.getFirst();
        int recordsetIndex = field.getSecond();
        int fieldIndex = recordsets.get(recordsetIndex).getRecordset().getFieldIndex(simpleFieldName);
        String dataTypeName = recordsets.get(recordsetIndex).getRecordset().getField(simpleFieldName).getDataType();
        // The provider maps the field's data type name to a DataType, which supplies both the
        // expected Java class and the comparator.
        DataType<?> dataType = provider.getDataType(dataTypeName);
        // The classes must be equal, so a subclass or another numeric class (an Integer parameter
        // for a field whose type class is Long) is rejected rather than converted.
        if (parameter != null && ! dataType.getClazz().equals(parameter.getClass())) {
            throw new RecordsetException(String.format(
                            "cannot compare value of type %s with field of type %s (%s) for field %s",
                            parameter.getClass().getName(), dataTypeName, dataType.getClazz().getName(),
                            simpleFieldName));
        }
        // The unchecked cast is needed because the comparator is stored as Comparator<Object>; the
        // class check above makes sure the parameter side matches the type's class.
        @SuppressWarnings("unchecked")
        Comparator<Object> comparator = (Comparator<Object>) dataType.getComparator();
        /*
         * For a not-equal comparison, put an "or is-null" in front of the
         * relational comparison expression, so that its negation yields
         * "F = val and F is not null".
         */
        if (this.relationOp == RelationOp.NE) {
            return new OrExpr(new IsNullExpr(this.fieldName, recordsetIndex, fieldIndex),
                    new RelationExpr(this.fieldName, this.relationOp, parameter, this.acceptNull,
                                                     recordsetIndex, fieldIndex, comparator));
        } else {
            return new RelationExpr(this.fieldName, this.relationOp, parameter, this.acceptNull,
                                                    recordsetIndex, fieldIndex, comparator);
        }
    }

    @Override
    public RelationExpr negate()
    {
        // Both the operator and acceptNull flip: "F < 5" rejecting nulls becomes "F >= 5"
        // accepting nulls, so each row, null or not, is matched by exactly one of the two.
        return new RelationExpr(this.fieldName, this.relationOp.negate(), this.parameter, !this.acceptNull,
                this.recordsetIndex, this.fieldIndex, this.comparator);
    }



    /**
     * Merges "this OR expr" into one expression, or returns null when no reduction applies,
     * including when hasSameField is false. Both expressions must be resolved, because the
     * comparator is used.
     */
    public SimpleExpr simpleOr(RelationExpr expr)
            throws IllegalStateException
    {
        ValidationUtils.checkNull(expr);

        if (! hasSameField(expr)) {
            return null;
        }

        /*
         * Both expressions are relational comparisons with the same field.
         */
        int compare = this.comparator.compare(this.parameter, expr.parameter);
        // Equal parameters: RelationOp.or merges the operators, so "F < 5 OR F = 5" gives "F <=
        // 5", while "F < 5 OR F >= 5" covers every non-null value and or returns null.
        if (compare == 0) {

            /*
             * The parameters are equal by value, so the combination reduces to
             * a single expression.
             */
            RelationOp op = this.relationOp.or(expr.relationOp);
            // A null value matches the disjunction if either side accepts null.
            boolean acceptNull = this.acceptNull || expr.acceptNull;

            if (op == null) {
                /*
                 * The (or) disjoined comparisons allow for any value. We should
                 * instead return a field null check.
                 */
                return (acceptNull) ? TrueExpr.getInstance() : new IsNotNullExpr(this.fieldName,
                        this.recordsetIndex, this.fieldIndex);
            } else {
                /*
                 * Compose a new relational comparison expression for this field
                 * with the new relational operator and the new acceptNull
                 * value.
                 */
                return new RelationExpr(this.fieldName, op, this.parameter, acceptNull,
                        this.recordsetIndex, this.fieldIndex, this.comparator);
            }
        }

        /*
         * The parameters differ: expr1 has the smaller parameter, expr2 the
         * larger one, and the table gives the reduction for their operators.
         */
        RelationExpr expr1 = (compare < 0) ? this : expr;
        // compare is non-zero here, so one of expr1 and expr2 is this and the other is expr; the
        // table is keyed by (operator with the smaller parameter, operator with the larger one).
        RelationExpr expr2 = (compare > 0) ? this : expr;
        // For example, "F > 3 OR F < 7" looks up (>, <) and gives TRUE, and "F < 3 OR F < 7" looks
        // up (<, <) and gives RIGHT, that is "F < 7".
        Reduction reduction = NOT_EQUAL_OR_REDUCTION_TABLE.get(new ImmutablePair<>(expr1.getRelationOp(), expr2.getRelationOp()));
        // Pairs absent from the table, such as (<, >) or (=, =), have no single-expression
        // equivalent, so no reduction is reported.
        if (reduction == null) {
            return null;
        }

        switch (reduction) {
            case LEFT:
                /*
                 * The left expression includes all possibilities of both
                 * expressions.
                 */
                return expr1.withAcceptNull(this.acceptNull || expr.acceptNull);
            case RIGHT:
                /*
                 * The right expression includes all possibilities of both
                 * expressions.
                 */
                return expr2.withAcceptNull(this.acceptNull || expr.acceptNull);
            case TRUE:
                /*
                 * The two expressions together include all possibilities of the
                 * field.
                 */
                boolean acceptNull = this.acceptNull || expr.acceptNull;
                // Every non-null value matches, so the result is TRUE only if nulls are accepted
                // too; otherwise it reduces to a non-null check on the field.
                return (acceptNull) ? TrueExpr.getInstance() : new IsNotNullExpr(this.fieldName, this.recordsetIndex,
                        this.fieldIndex);
            default:
                // Reached only for a Reduction not handled above; FALSE does not occur in the OR
                // table.
                throw new RuntimeException("unhandled reduction: " + reduction);
        }
    }

    /**
     * Merges "this AND expr" the same way as simpleOr, with acceptNull combined by AND instead of
     * OR.
     */
    public SimpleExpr simpleAnd(RelationExpr expr)
            throws IllegalStateException
    {
        ValidationUtils.checkNull(expr);

        if (! hasSameField(expr)) {
            return null;
        }

        /*
         * Both expressions are relational comparisons with the same field.
         */
        int compare = this.comparator.compare(this.parameter, expr.parameter);
        // Equal parameters: RelationOp.and gives "F = 5" for "F <= 5 AND F >= 5", while "F < 5 AND
        // F > 5" shares no comparison result and yields null.
        if (compare == 0) {

            /*
             * The parameters are equal by value, so the combination reduces to
             * a single expression.
             */
            RelationOp op = this.relationOp.and(expr.relationOp);
            // A null value matches the conjunction only if both sides accept null.
            boolean acceptNull = this.acceptNull && expr.acceptNull;

            if (op == null) {
                /*
                 * The (and) conjoined comparisons cannot be satisfied by any
                 * value, so only a null value can still match.
                 */
                return (acceptNull) ? new IsNullExpr(this.fieldName, this.recordsetIndex, this.fieldIndex) :
                        FalseExpr.getInstance();
            } else {
                /*
                 * Compose a new relational comparison expression for this field
                 * with the new relational operator and the new acceptNull
                 * value.
                 */
                return new RelationExpr(this.fieldName, op, this.parameter, acceptNull, this.recordsetIndex,
                        this.fieldIndex, this.comparator);
            }
        }

        /*
         * The parameters differ: expr1 has the smaller parameter, expr2 the
         * larger one, and the table gives the reduction for their operators.
         */
        RelationExpr expr1 = (compare < 0) ? this : expr;
        // For example, "F < 3 AND F < 7" gives LEFT ("F < 3"), "F < 3 AND F > 7" gives FALSE, and
        // "F > 3 AND F < 7" is absent and is not reduced.
        RelationExpr expr2 = (compare > 0) ? this : expr;
        Reduction reduction = NOT_EQUAL_AND_REDUCTION_TABLE.get(new ImmutablePair<>(expr1.getRelationOp(), expr2.getRelationOp()));
        if (reduction == null) {
            return null;
        }

        switch (reduction) {
            case LEFT:
                /*
                 * The left expression is contained in both expressions.
                 */
                return expr1.withAcceptNull(this.acceptNull && expr.acceptNull);
            case RIGHT:
                /*
                 * The right expression is contained in both expressions.
                 */
                return expr2.withAcceptNull(this.acceptNull && expr.acceptNull);
            case FALSE:
                /*
                 * The two expressions together include no possibilities of the
                 * field.
                 */
                boolean acceptNull = this.acceptNull && expr.acceptNull;
                // No non-null value matches, so only the null case can still pass.
                return (acceptNull) ? new IsNullExpr(this.fieldName, this.recordsetIndex, this.fieldIndex) :
                        FalseExpr.getInstance();
            default:
                // Reached only for a Reduction not handled above; TRUE does not occur in the AND
                // table.
                throw new RuntimeException("unhandled reduction: " + reduction);
        }
    }


    /**
     * Built once at class initialization; each key pairs the operator of the smaller-parameter
     * expression with that of the larger one.
     */
    private static final Map<ImmutablePair<RelationOp, RelationOp>, Reduction> NOT_EQUAL_OR_REDUCTION_TABLE =
            makeNotEqualOrReductionTable();

    private static final Map<ImmutablePair<RelationOp, RelationOp>, Reduction> NOT_EQUAL_AND_REDUCTION_TABLE =
            makeNotEqualAndReductionTable();

    /**
     * LEFT and RIGHT select the smaller- or larger-parameter expression, and TRUE and FALSE mean
     * that all or no non-null values match.
     */
    private enum Reduction { LEFT, RIGHT, TRUE, FALSE }

    private static ImmutableMap<ImmutablePair<RelationOp, RelationOp>, Reduction> makeNotEqualOrReductionTable()
    {
        // For example, (<=, <>) RIGHT says "F <= 3 OR F <> 7" equals "F <> 7", since every value
        // up to 3 differs from 7.
        return makeReductionTable(Arrays.asList(
                Arrays.asList("<", "<", Reduction.RIGHT),
                Arrays.asList("<", "<=", Reduction.RIGHT),
                Arrays.asList("<", "<>", Reduction.RIGHT),
                Arrays.asList("<=", "<", Reduction.RIGHT),
                Arrays.asList("<=", "<=", Reduction.RIGHT),
                Arrays.asList("<=", "<>", Reduction.RIGHT),
                Arrays.asList("=", "<", Reduction.RIGHT),
                Arrays.asList("=", "<=", Reduction.RIGHT),
                Arrays.asList("=", "<>", Reduction.RIGHT),

                Arrays.asList(">=", "<", Reduction.TRUE),
                Arrays.asList(">=", "<=", Reduction.TRUE),
                Arrays.asList(">=", "=", Reduction.LEFT),
                Arrays.asList(">=", ">=", Reduction.LEFT),
                Arrays.asList(">=", ">", Reduction.LEFT),
                Arrays.asList(">=", "<>", Reduction.TRUE),

                Arrays.asList(">", "<", Reduction.TRUE),
                Arrays.asList(">", "<=", Reduction.TRUE),
                Arrays.asList(">", "=", Reduction.LEFT),
                Arrays.asList(">", ">=", Reduction.LEFT),
                Arrays.asList(">", ">", Reduction.LEFT),
                Arrays.asList(">", "<>", Reduction.TRUE),

                Arrays.asList("<>", "<", Reduction.TRUE),
                Arrays.asList("<>", "<=", Reduction.TRUE),
                Arrays.asList("<>", "=", Reduction.LEFT),
                Arrays.asList("<>", ">=", Reduction.LEFT),
                Arrays.asList("<>", ">", Reduction.LEFT),
                Arrays.asList("<>", "<>", Reduction.TRUE)));
    }

    private static ImmutableMap<ImmutablePair<RelationOp, RelationOp>, Reduction> makeNotEqualAndReductionTable()
    {
        // For example, (=, <>) LEFT says "F = 3 AND F <> 7" equals "F = 3", and (<>, =) RIGHT says
        // "F <> 3 AND F = 7" equals "F = 7".
        return makeReductionTable(Arrays.asList(
                Arrays.asList("<", "<", Reduction.LEFT),
                Arrays.asList("<", "<=", Reduction.LEFT),
                Arrays.asList("<", "=", Reduction.FALSE),
                Arrays.asList("<", ">=", Reduction.FALSE),
                Arrays.asList("<", ">", Reduction.FALSE),
                Arrays.asList("<", "<>", Reduction.LEFT),
                Arrays.asList("<=", "<", Reduction.LEFT),
                Arrays.asList("<=", "<=", Reduction.LEFT),
                Arrays.asList("<=", "=", Reduction.FALSE),
                Arrays.asList("<=", ">=", Reduction.FALSE),
                Arrays.asList("<=", ">", Reduction.FALSE),
                Arrays.asList("<=", "<>", Reduction.LEFT),
                Arrays.asList("=", "<", Reduction.LEFT),
                Arrays.asList("=", "<=", Reduction.LEFT),
                Arrays.asList("=", "=", Reduction.FALSE),
                Arrays.asList("=", ">=", Reduction.FALSE),
                Arrays.asList("=", ">", Reduction.FALSE),
                Arrays.asList("=", "<>", Reduction.LEFT),
                Arrays.asList(">=", "=", Reduction.RIGHT),
                Arrays.asList(">=", ">=", Reduction.RIGHT),
                Arrays.asList(">=", ">", Reduction.RIGHT),
                Arrays.asList(">", "=", Reduction.RIGHT),
                Arrays.asList(">", ">=", Reduction.RIGHT),
                Arrays.asList(">", ">", Reduction.RIGHT),
                Arrays.asList("<>", "=", Reduction.RIGHT),
                Arrays.asList("<>", ">=", Reduction.RIGHT),
                Arrays.asList("<>", ">", Reduction.RIGHT)));
    }

    private static ImmutableMap<ImmutablePair<RelationOp, RelationOp>, Reduction> makeReductionTable(
                List<List<Object>> list)
    {
        ValidationUtils.checkNull(list);
        // Each row is [smaller-parameter symbol, larger-parameter symbol, Reduction];
        // getEnumForSymbol throws on an unknown symbol, so a mistyped row fails class
        // initialization.
        return list.stream().map(entry -> new ImmutablePair<>(
                new ImmutablePair<>(RelationOp.getEnumForSymbol((String) entry.get(0)), RelationOp.getEnumForSymbol((String) entry.get(1))),
                (Reduction) entry.get(2))).collect(ImmutableCollectors.toImmutableMap(ImmutablePair::getFirst, ImmutablePair::getSecond));
    }

    public Object getParameter()
    {
        return this.parameter;
    }

    @Override
    public boolean accept(List<InternalRecordReader> readers)
    {
        // Unresolved expressions carry recordset index -1 and have no comparator or parameter to
        // evaluate.
        if (this.recordsetIndex < 0) {
            throw new IllegalStateException("expression has not been resolved");
        }
        Object fieldValue = readers.get(this.recordsetIndex).getFieldValue(this.fieldIndex);
        // For "F < 5" and a value of 3, compare(3, 5) is negative and LT accepts it; a null value
        // skips the comparator and returns acceptNull.
        return (fieldValue == null) ? this.acceptNull : this.relationOp.evaluateCompare(this.comparator
                .compare(fieldValue, this.parameter));
    }

    @Override
    public String format(boolean subexpression)
    {
        // Renders, for example, "F null-or-<= 5", or "F < ?" before a parameter is resolved;
        // subexpression is not used.
        return String.format("%s %s%s %s", this.fieldName, (this.acceptNull) ? "null-or-" : "", this.relationOp.getSymbol(),
                (this.parameter != null) ? this.parameter : "?");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelationExpr)) {
            return false;
        }
        RelationExpr re = (RelationExpr) o;
        // Indices and comparator are left out, so a resolved copy equals an unresolved one with
        // the same parameter; hashCode uses the same four fields to stay consistent.
        return this.fieldName.equals(re.fieldName) && this.relationOp.equals(re.relationOp)
                && Objects.equals(this.parameter, re.parameter) && this.acceptNull == re.acceptNull;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.fieldName, this.relationOp, this.parameter, this.acceptNull);
    }

    @Override
    public String toString()
    {
        return "RelationExpr[fieldName=" + this.fieldName + ",relationOp=" + this.relationOp
                + ",parameter=" + this.parameter + ",acceptNull=" + this.acceptNull + ",recordsetIndex="
                + this.recordsetIndex + ",fieldIndex=" + this.fieldIndex + "]";
    }
}
