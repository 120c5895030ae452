/*
 * Builds a delete through a fluent chain: the starting expression offers only delete(), its result
 * offers an optional where or immediate execution, and the where result offers only execution.
 * Each expression is an inner instance bound to this query, so where writes its condition into
 * this query's fields, and the subclass's execute reads them and returns a QueryResult without a
 * value. Executing straight after delete() leaves both condition fields null.
 */
package com.melritix.commons.recordset.query;

import com.melritix.commons.function.Predicate3;
import com.melritix.commons.function.Predicate4;
import com.melritix.commons.recordset.QueryResult;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.query.impl.ExtendedCondition;
import com.melritix.commons.recordset.query.impl.basic_cond.BasicCondition;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static java.util.Arrays.asList;

public abstract class DeleteQuery {

    /**
     * Filled by the string form of where, while the predicate forms fill extendedCondition; one
     * chain sets at most one of them.
     */
    protected BasicCondition basicCondition;
    protected ExtendedCondition extendedCondition;

    protected abstract QueryResult<Void> execute() throws RecordsetException;

    private interface Expr {

        /**
         * Internal use only
         */
        DeleteQuery getQuery();
    }

    //------------------------------------------------------------------------------------------------------------------
    //									 	 	 	 	 	 	 	EXPRESSION
    //------------------------------------------------------------------------------------------------------------------

    private abstract class AbstractExpr implements Expr {
        @Override
        public DeleteQuery getQuery() {
            return DeleteQuery.this;
        }
    }

    public final class EmptyExpr extends AbstractExpr implements CanDelete {}

    /**
     * Offers both where and execute, so a delete can run without any condition.
     */
    public final class DeleteResult extends AbstractExpr implements CanWhere, CanExecute {}

    /**
     * Has no CanWhere, so a chain carries a single condition.
     */
    public final class WhereResult extends AbstractExpr implements CanExecute {}

    //------------------------------------------------------------------------------------------------------------------
    //									 	 	 	 	 	 CAN...
    //------------------------------------------------------------------------------------------------------------------

    interface CanDelete extends Expr {
        default DeleteResult delete() {
            return getQuery().new DeleteResult();
        }
    }

    interface CanWhere extends Expr {

        /**
         * Stores the condition string with its parameters; passing no parameters gives an empty
         * list.
         */
        default WhereResult where(String conditionString, Object... conditionParameters) {
            checkNull(conditionString);
            getQuery().basicCondition = new BasicCondition(conditionString, asList(conditionParameters));
            return getQuery().new WhereResult();
        }

        /**
         * Field names keep argument order and the predicate's arity matches their count; the new
         * condition replaces any earlier extended one.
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

    interface CanExecute extends Expr {
        /**
         * Delegates to the subclass's execute; the Void type means the result carries no payload.
         */
        default QueryResult<Void> execute() throws RecordsetException {
            return getQuery().execute();
        }
    }
}
