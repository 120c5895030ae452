/*
 * Builds a select query through a fluent chain in which each step writes into this query's fields
 * and returns a new inner expression object whose interfaces allow only the next legal steps:
 * select, then an optional where, order by, limit and offset, then execute. Every expression
 * object is an inner instance created with getQuery().new, so the whole chain mutates the one
 * enclosing query. Columns, conditions, sort keys, paging and the distinct flag build up here
 * until the subclass's execute reads them. Because the state is shared, calling further steps on
 * an earlier expression object adds to the same query.
 */
package com.melritix.commons.recordset.query;

import com.melritix.commons.function.Predicate3;
import com.melritix.commons.function.Predicate4;
import com.melritix.commons.function.SerializableBiFunction;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.function.SerializableFunction3;
import com.melritix.commons.function.SerializableFunction4;
import com.melritix.commons.recordset.QueryResult;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.query.impl.DerivedField;
import com.melritix.commons.recordset.query.impl.DirectField;
import com.melritix.commons.recordset.query.impl.ExtendedCondition;
import com.melritix.commons.recordset.query.impl.Field;
import com.melritix.commons.recordset.query.impl.basic_cond.BasicCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static java.util.Arrays.asList;

public abstract class BasicQuery {

    /**
     * Output columns in call order; plain names and computed fields both land here, and as()
     * renames whichever entry was added last.
     */
    protected final List<Field> selectFields = new ArrayList<>();
    /**
     * Sort keys in call order, so the first one added comes first; asc() and desc() change only
     * the last entry.
     */
    protected final List<Field> orderByFields = new ArrayList<>();
    /**
     * Filled by the string form of where, while the field-and-predicate forms fill
     * extendedCondition; WhereResult has no CanWhere, so one chain sets at most one of the two.
     */
    protected BasicCondition basicCondition;
    protected ExtendedCondition extendedCondition;
    /**
     * Null until limit() is called, otherwise zero or greater because CanLimit rejects negatives.
     */
    protected Integer limit;
    /**
     * Null unless offset() is called, and offset() is reachable only from LimitResult.
     */
    protected Integer offset;
    /**
     * Set to true by the distinct selects and to false by select(String...); selectAll and the
     * no-argument select leave it unchanged.
     */
    protected boolean distinct;

    /**
     * Implemented by a subclass to run the query from the collected state; every CanExecute method
     * ends here.
     */
    protected abstract QueryResult<RecordsetCursor> execute() throws RecordsetException;

    /**
     * Gives the nested interfaces a way to reach the enclosing query, since their default methods
     * have no BasicQuery.this of their own.
     */
    private interface Expr {

        /**
         * Internal use only
         */
        BasicQuery getQuery();
    }

    //------------------------------------------------------------------------------------------------------------------
    //									 	 	 	 	 	 	 	EXPRESSION
    //------------------------------------------------------------------------------------------------------------------

    private abstract class AbstractExpr implements Expr {
        @Override
        public BasicQuery getQuery() {
            // Returns the outer instance captured when this expression was created, which is how
            // every step in a chain shares one query.
            return BasicQuery.this;
        }
    }

    /**
     * Start of every chain; the only moves are the select variants.
     */
    public final class EmptyExpr extends AbstractExpr implements CanSelect {}

    public final class SimpleSelectResult extends AbstractExpr implements SelectResult {}

    /**
     * Returned right after a column is added, so as() can rename that column, more columns can
     * follow, or the chain can move on.
     */
    public final class SelectFieldResult extends AbstractExpr implements CanAs, CanSelectField, SelectResult {}

    /**
     * Has no CanAs, so each as() renames one field and another field() must come before the next
     * rename.
     */
    public final class AsResult extends AbstractExpr implements CanSelectField, SelectResult {}

    /**
     * Returned by the no-argument selects; it offers only field(), so at least one column must be
     * added before where, order by or execute become available.
     */
    public final class ComplexSelectResult extends AbstractExpr implements CanSelectField {}

    /**
     * Has no CanWhere, so a chain carries a single condition.
     */
    public final class WhereResult extends AbstractExpr implements CanOrderBy, CanLimit, CanExecute {}

    public final class SimpleOrderByResult extends AbstractExpr implements CanLimit, CanExecute {}

    /**
     * Follows an order-by field(): more keys, a direction for this key, or limit and execute.
     */
    public final class OrderByFieldResult extends AbstractExpr implements CanOrderByField, CanOrder, CanLimit, CanExecute {}

    /**
     * Like ComplexSelectResult, it allows only field(), so at least one sort key is added before
     * anything else.
     */
    public final class ComplexOrderByResult extends AbstractExpr implements CanOrderByField {}

    public final class OrderResult extends AbstractExpr implements CanOrderByField, CanLimit, CanExecute {}

    /**
     * Only this state offers offset, so an offset cannot be set in a chain without a limit.
     */
    public final class LimitResult extends AbstractExpr implements CanOffset, CanExecute {}

    public final class OffsetResult extends AbstractExpr implements CanExecute {}

    //------------------------------------------------------------------------------------------------------------------
    //                                                      SelectResult
    //------------------------------------------------------------------------------------------------------------------

    public interface SelectResult extends CanWhere, CanOrderBy, CanLimit, CanExecute {
    }

    //------------------------------------------------------------------------------------------------------------------
    //									 	 	 	 	 	 CAN...
    //------------------------------------------------------------------------------------------------------------------

    interface CanSelect extends Expr {

        /**
         * Adds no columns and leaves distinct as it was.
         */
        default SimpleSelectResult selectAll() {
            return getQuery().new SimpleSelectResult();
        }

        default SimpleSelectResult selectAllDistinct() {
            getQuery().distinct = true;
            return getQuery().new SimpleSelectResult();
        }

        /**
         * Rejects a null or empty array, clears distinct, then adds each name as a plain column in
         * order; select("a", "b") adds a, then b.
         */
        default SimpleSelectResult select(String... fieldNames) {
            checkNull(fieldNames);
            if (fieldNames.length < 1) {
                throw new IllegalArgumentException("at least one field is required");
            }
            getQuery().distinct = false;
            for (String fieldName : fieldNames) {
                getQuery().selectFields.add(new DirectField(fieldName));
            }
            return getQuery().new SimpleSelectResult();
        }

        /**
         * Same steps as select(String...) except distinct is set to true.
         */
        default SimpleSelectResult selectDistinct(String... fieldNames) {
            checkNull(fieldNames);
            if (fieldNames.length < 1) {
                throw new IllegalArgumentException("at least one field is required");
            }
            getQuery().distinct = true;
            for (String fieldName : fieldNames) {
                getQuery().selectFields.add(new DirectField(fieldName));
            }
            return getQuery().new SimpleSelectResult();
        }

        /**
         * Adds nothing itself; the returned state makes the caller add columns one at a time
         * through field().
         */
        default ComplexSelectResult select() {
            return getQuery().new ComplexSelectResult();
        }

        default ComplexSelectResult selectDistinct() {
            getQuery().distinct = true;
            return getQuery().new ComplexSelectResult();
        }
    }

    interface CanAs extends Expr {

        /**
         * Reachable only from SelectFieldResult, which always follows a field() call, so the list
         * is non-empty and size() - 1 points at that field.
         */
        default AsResult as(String fieldName) {
            checkNull(fieldName);
            List<Field> fields = getQuery().selectFields;
            fields.get(fields.size() - 1).setAssignedName(fieldName);
            return getQuery().new AsResult();
        }
    }

    interface CanSelectField extends Expr {

        default SelectFieldResult field(String fieldName) {
            checkNull(fieldName);
            getQuery().selectFields.add(new DirectField(fieldName));
            return getQuery().new SelectFieldResult();
        }

        /**
         * A computed column with no source fields: the supplier is stored with an empty source
         * list and the given data type.
         */
        default SelectFieldResult field(Supplier<?> function, String dataType) {
            checkNull(function);
            checkNull(dataType);
            getQuery().selectFields.add(new DerivedField(asList(), dataType, function));
            return getQuery().new SelectFieldResult();
        }

        /**
         * Source names are stored as a list in argument order together with the function and its
         * declared type; in each overload the function's arity matches the number of names, one to
         * four.
         */
        default SelectFieldResult field(String sourceFieldName, SerializableFunction<?, ?> function, String dataType) {
            checkNull(sourceFieldName);
            checkNull(function);
            checkNull(dataType);
            getQuery().selectFields.add(new DerivedField(asList(sourceFieldName), dataType, function));
            return getQuery().new SelectFieldResult();
        }

        default SelectFieldResult field(String sourceFieldName1, String sourceFieldName2, SerializableBiFunction<?, ?, ?> function, String dataType) {
            checkNull(sourceFieldName1);
            checkNull(sourceFieldName2);
            checkNull(function);
            checkNull(dataType);
            getQuery().selectFields.add(new DerivedField(asList(sourceFieldName1, sourceFieldName2), dataType, function));
            return getQuery().new SelectFieldResult();
        }

        default SelectFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, SerializableFunction3<?, ?, ?, ?> function, String dataType) {
            checkNull(sourceFieldName1);
            checkNull(sourceFieldName2);
            checkNull(sourceFieldName3);
            checkNull(function);
            checkNull(dataType);
            getQuery().selectFields.add(new DerivedField(asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
            return getQuery().new SelectFieldResult();
        }

        default SelectFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, SerializableFunction4<?, ?, ?, ?, ?> function, String dataType) {
            checkNull(sourceFieldName1);
            checkNull(sourceFieldName2);
            checkNull(sourceFieldName3);
            checkNull(sourceFieldName4);
            checkNull(function);
            checkNull(dataType);
            getQuery().selectFields.add(new DerivedField(asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
            return getQuery().new SelectFieldResult();
        }
    }

    interface CanWhere extends Expr {

        /**
         * Stores the condition string with its parameters as a BasicCondition; passing no
         * parameters gives an empty list. It replaces any earlier string condition but does not
         * touch extendedCondition.
         */
        default WhereResult where(String conditionString, Object... conditionParameters) {
            checkNull(conditionString);
            getQuery().basicCondition = new BasicCondition(conditionString, asList(conditionParameters));
            return getQuery().new WhereResult();
        }

        /**
         * The predicate forms store the field names in argument order with a predicate of matching
         * arity, replacing any earlier extended condition.
         */
        default WhereResult where(String fieldName, Predicate<?> predicate) {
            checkNull(fieldName);
            checkNull(predicate);
            getQuery().extendedCondition = new ExtendedCondition(asList(fieldName), predicate);
            return getQuery().new WhereResult();
        }

        default WhereResult where(String fieldName1, String fieldName2, BiPredicate<?,?> predicate) {
            checkNull(fieldName1);
            checkNull(fieldName2);
            checkNull(predicate);
            getQuery().extendedCondition = new ExtendedCondition(asList(fieldName1, fieldName2), predicate);
            return getQuery().new WhereResult();
        }

        default WhereResult where(String fieldName1, String fieldName2, String fieldName3, Predicate3<?,?,?> predicate) {
            checkNull(fieldName1);
            checkNull(fieldName2);
            checkNull(fieldName3);
            checkNull(predicate);
            getQuery().extendedCondition = new ExtendedCondition(asList(fieldName1, fieldName2, fieldName3), predicate);
            return getQuery().new WhereResult();
        }

        default WhereResult where(String fieldName1, String fieldName2, String fieldName3, String fieldName4, Predicate4<?,?,?,?> predicate) {
            checkNull(fieldName1);
            checkNull(fieldName2);
            checkNull(fieldName3);
            checkNull(fieldName4);
            checkNull(predicate);
            getQuery().extendedCondition = new ExtendedCondition(asList(fieldName1, fieldName2, fieldName3, fieldName4), predicate);
            return getQuery().new WhereResult();
        }
    }

    interface CanOrderBy extends Expr {

        /**
         * Rejects a null or empty array, then appends each name as an ascending key in order;
         * orderBy("a", "b") adds a, then b.
         */
        default SimpleOrderByResult orderBy(String... fieldNames) {
            checkNull(fieldNames);
            if (fieldNames.length < 1) {
                throw new IllegalArgumentException("at least one field is required");
            }
            for (String fieldName : fieldNames) {
                getQuery().orderByFields.add(new DirectField(fieldName).setDescending(false));
            }
            return getQuery().new SimpleOrderByResult();
        }

        /**
         * Same as orderBy(String...), but every key it adds is marked descending.
         */
        default SimpleOrderByResult orderByDesc(String... fieldNames) {
            checkNull(fieldNames);
            if (fieldNames.length < 1) {
                throw new IllegalArgumentException("at least one field is required");
            }
            for (String fieldName : fieldNames) {
                getQuery().orderByFields.add(new DirectField(fieldName).setDescending(true));
            }
            return getQuery().new SimpleOrderByResult();
        }

        /**
         * Adds nothing; the returned state requires at least one field() before limit or execute.
         */
        default ComplexOrderByResult orderBy() {
            return getQuery().new ComplexOrderByResult();
        }
    }

    interface CanOrderByField extends Expr {

        /**
         * Adds the key without calling setDescending, so its direction is whatever DirectField
         * starts with until asc() or desc() sets it.
         */
        default OrderByFieldResult field(String fieldName) {
            checkNull(fieldName);
            getQuery().orderByFields.add(new DirectField(fieldName));
            return getQuery().new OrderByFieldResult();
        }

        /**
         * Unlike the select side there is no Supplier overload here, so each computed sort key
         * names one to four source fields.
         */
        default OrderByFieldResult field(String sourceFieldName, SerializableFunction<?, ?> function, String dataType) {
            checkNull(sourceFieldName);
            checkNull(function);
            checkNull(dataType);
            getQuery().orderByFields.add(new DerivedField(asList(sourceFieldName), dataType, function));
            return getQuery().new OrderByFieldResult();
        }

        default OrderByFieldResult field(String sourceFieldName1, String sourceFieldName2, SerializableBiFunction<?, ?, ?> function, String dataType) {
            checkNull(sourceFieldName1);
            checkNull(sourceFieldName2);
            checkNull(function);
            checkNull(dataType);
            getQuery().orderByFields.add(new DerivedField(asList(sourceFieldName1, sourceFieldName2), dataType, function));
            return getQuery().new OrderByFieldResult();
        }

        default OrderByFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, SerializableFunction3<?, ?, ?, ?> function, String dataType) {
            checkNull(sourceFieldName1);
            checkNull(sourceFieldName2);
            checkNull(sourceFieldName3);
            checkNull(function);
            checkNull(dataType);
            getQuery().orderByFields.add(new DerivedField(asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
            return getQuery().new OrderByFieldResult();
        }

        default OrderByFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, SerializableFunction4<?, ?, ?, ?, ?> function,
                String dataType) {
            checkNull(sourceFieldName1);
            checkNull(sourceFieldName2);
            checkNull(sourceFieldName3);
            checkNull(sourceFieldName4);
            checkNull(function);
            checkNull(dataType);
            getQuery().orderByFields.add(new DerivedField(asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
            return getQuery().new OrderByFieldResult();
        }
    }

    interface CanOrder extends Expr {

        /**
         * Reachable only after an order-by field() call, so the last entry exists; the direction
         * is set on that entry.
         */
        default OrderResult asc() {
            List<Field> fields = getQuery().orderByFields;
            fields.get(fields.size() - 1).setDescending(false);
            return getQuery().new OrderResult();
        }

        default OrderResult desc() {
            List<Field> fields = getQuery().orderByFields;
            fields.get(fields.size() - 1).setDescending(true);
            return getQuery().new OrderResult();
        }
    }

    interface CanLimit extends Expr {

        /**
         * Zero is accepted and only negatives throw; calling it again on an earlier expression
         * overwrites the stored value.
         */
        default LimitResult limit(int limit) {
            if (limit < 0) {
                throw new IllegalArgumentException("limit is negative: " + limit);
            }
            getQuery().limit = limit;
            return getQuery().new LimitResult();
        }
    }

    interface CanOffset extends Expr {

        /**
         * Zero is accepted and negatives throw before the field is written, so a rejected call
         * leaves the query unchanged.
         */
        default OffsetResult offset(int offset) {
            if (offset < 0) {
                throw new IllegalArgumentException("offset is negative: " + offset);
            }
            getQuery().offset = offset;
            return getQuery().new OffsetResult();
        }
    }

    public interface CanExecute extends Expr {

        /**
         * Every state that can run the query routes through here, so all execution lives in the
         * subclass's execute.
         */
        default QueryResult<RecordsetCursor> execute() throws RecordsetException {
            return getQuery().execute();
        }

        /**
         * Unwraps execute()'s result, and toRecordset() builds on this method, so each call of
         * either runs the query once more.
         */
        default RecordsetCursor toCursor() throws RecordsetException {
            return execute().getResult();
        }

        default Recordset toRecordset() throws RecordsetException {
            return toCursor().toRecordset();
        }
    }
}
