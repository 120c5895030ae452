package com.melritix.commons.recordset.query;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.Function3;
import com.melritix.commons.function.Function4;
import com.melritix.commons.function.Predicate3;
import com.melritix.commons.function.Predicate4;
import com.melritix.commons.recordset.QueryResult;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.query.impl.DerivedField;
import com.melritix.commons.recordset.query.impl.ExtendedCondition;
import com.melritix.commons.recordset.query.impl.Field;
import com.melritix.commons.recordset.query.impl.basic_cond.BasicCondition;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Fluent builder for an update. The state classes at the bottom allow only this order: update(),
 * then one or more set(...), then an optional where(...), then execute(). All states share this
 * one query instance, so every step writes into the same fields.
 */
public abstract class UpdateQuery {
	
	protected BasicCondition basicCondition;
	protected ExtendedCondition extendedCondition;
	/**
	 * Entries are appended in call order. Setting the same field twice adds a second entry and
	 * does not replace the first.
	 */
	protected List<ImmutablePair<String, Field>> setFields = new ArrayList<>();
	
	// ================================================================================================================
	// ABSTRACT & INTERFACE METHODS
	// ================================================================================================================
	
	protected abstract String getDataType(String fieldName) throws FieldNotFoundException;
	protected abstract QueryResult<Void> execute() throws RecordsetException;
	
	// ================================================================================================================
	// EXPRESSION INTERFACES
	// ================================================================================================================
	
	private interface Expr {
		UpdateQuery getQuery();
	}
	
	interface CanUpdate extends Expr {
		default UpdateResult update() {
			// The inner-class instance is created on getQuery(), so the next state is bound to
			// this same query and not to a fresh one.
			return getQuery().new UpdateResult();
		}
	}
	
	interface CanSet extends Expr {
		
		/**
		 * Assigns the given update field a constant value
		 * 
		 * @param updateFieldName - name of field to update
		 * @param fieldValue - constant value to set
		 * @return SetResult
		 */
		default SetResult set(String updateFieldName, Object fieldValue) {
			ValidationUtils.checkNull(updateFieldName);

			// The type is looked up before anything is appended. An unknown field name therefore
			// leaves setFields unchanged, and the FieldNotFoundException propagates out of set().
			String dataType = getQuery().getDataType(updateFieldName);

			// The constant becomes a zero-argument Supplier with an empty source list, which the
			// field source treats as arity 0. fieldValue is not null-checked, so null is a valid
			// constant.
			Supplier<Object> function = () -> fieldValue;
			DerivedField deriveField = new DerivedField(Arrays.asList(), dataType, function);
			getQuery().setFields.add(new ImmutablePair<String, Field>(updateFieldName, deriveField));

			return getQuery().new SetResult();
		}

		/**
		 * Assigns the given update field the value of an expression which is derived from 1 existing field
		 * 
		 * @param updateFieldName - name of field to update
		 * @param sourceFieldName - source field
		 * @param function - function that contains the formula for the expression
		 * @return SetResult
		 */
		default <T> SetResult set(String updateFieldName, String sourceFieldName, Function<T, ?> function) {
			ValidationUtils.checkNull(updateFieldName);
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);

			String dataType = getQuery().getDataType(updateFieldName);
			// One source name means arity 1, so the function must be a Function. The number of
			// names decides which functional type is cast to when values are read.
			DerivedField deriveField = new DerivedField(Arrays.asList(sourceFieldName), dataType, function);
			getQuery().setFields.add(new ImmutablePair<String, Field>(updateFieldName, deriveField));

			return getQuery().new SetResult();
		}
		
		/**
		 * Assigns the given update field the value of an expression which is derived from 2 existing fields
		 * 
		 * @param updateFieldName - name of field to update
		 * @param sourceFieldName1 - 1st source field
		 * @param sourceFieldName2 - 2nd source field
		 * @param function - function that contains the formula for the expression
		 * @return SetResult
		 */
		default SetResult set(String updateFieldName, String sourceFieldName1, String sourceFieldName2, BiFunction<?, ?, ?> function) {
			ValidationUtils.checkNull(updateFieldName);
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);

			String dataType = getQuery().getDataType(updateFieldName);
			DerivedField deriveField = new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function);
			getQuery().setFields.add(new ImmutablePair<String, Field>(updateFieldName, deriveField));

			return getQuery().new SetResult();
		}
		
		/**
		 * Assigns the given update field the value of an expression which is derived from 3 existing fields
		 * 
		 * @param updateFieldName - name of field to update
		 * @param sourceFieldName1 - 1st source field
		 * @param sourceFieldName2 - 2nd source field
		 * @param sourceFieldName3 - 3rd source field
		 * @param function - function that contains the formula for the expression
		 * @return SetResult
		 */
		default SetResult set(String updateFieldName, String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function) {
			ValidationUtils.checkNull(updateFieldName);
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);

			String dataType = getQuery().getDataType(updateFieldName);
			DerivedField deriveField = new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function);
			getQuery().setFields.add(new ImmutablePair<String, Field>(updateFieldName, deriveField));

			return getQuery().new SetResult();
		}
		
		/**
		 * Assigns the given update field the value of an expression which is derived from 4 existing fields
		 * 
		 * @param updateFieldName - name of field to update
		 * @param sourceFieldName1 - 1st source field
		 * @param sourceFieldName2 - 2nd source field
		 * @param sourceFieldName3 - 3rd source field
		 * @param sourceFieldName4 - 4th source field
		 * @param function - function that contains the formula for the expression
		 * @return SetResult
		 */
		default SetResult set(String updateFieldName, String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function) {
			ValidationUtils.checkNull(updateFieldName);
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);

			String dataType = getQuery().getDataType(updateFieldName);
			DerivedField deriveField = new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function);
			getQuery().setFields.add(new ImmutablePair<String, Field>(updateFieldName, deriveField));

			return getQuery().new SetResult();
		}
		
	}
	
	interface CanWhere extends Expr {
		
		/**
		 * Where operation
		 * 
		 * @param conditionString - condition referring to one or more recordset fields
		 * @param conditionParameters - parameters of the condition
		 */
		default WhereResult where(String conditionString, Object... conditionParameters) {
			ValidationUtils.checkNull(conditionString);
			// This replaces any earlier basicCondition and leaves extendedCondition untouched.
			// WhereResult does not expose CanWhere, so a chain can call where only once.
			getQuery().basicCondition = new BasicCondition(conditionString, Arrays.asList(conditionParameters));
			return getQuery().new WhereResult();
		}

		/**
		 * Where operation
		 * 
		 * @param fieldName - name of existing field
		 * @param predicate - condition listing the matching values
		 */
		default WhereResult where(String fieldName, Predicate<?> predicate) {
			ValidationUtils.checkNull(fieldName);
			ValidationUtils.checkNull(predicate);
			// The order of the names in the list is the order in which their values are passed to
			// the predicate.
			getQuery().extendedCondition = new ExtendedCondition(Arrays.asList(fieldName), predicate);
			return getQuery().new WhereResult();
		}
		
		/**
		 * Where operation
		 * 
		 * @param fieldName1 - name of 1st existing field
		 * @param fieldName2 - name of 2nd existing field
		 * @param predicate - condition succeeding for matching values
		 */
		default WhereResult where(String fieldName1, String fieldName2, BiPredicate<?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2), predicate);
			return getQuery().new WhereResult();
		}

		/**
		 * Where operation
		 * 
		 * @param fieldName1 - name of 1st existing field
		 * @param fieldName2 - name of 2nd existing field
		 * @param fieldName3 - name of 3rd existing field
		 * @param predicate - condition succeeding for matching values
		 */
		default WhereResult where(String fieldName1, String fieldName2, String fieldName3, Predicate3<?, ?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(fieldName3);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2, fieldName3), predicate);
			return getQuery().new WhereResult();
		}
		
		/**
		 * Where operation
		 * 
		 * @param fieldName1 - name of 1st existing field
		 * @param fieldName2 - name of 2nd existing field
		 * @param fieldName3 - name of 3rd existing field
		 * @param fieldName4 - name of 4th existing field
		 * @param predicate - condition succeeding for matching values
		 */
		default WhereResult where(String fieldName1, String fieldName2, String fieldName3, String fieldName4, Predicate4<?, ?, ?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(fieldName3);
			ValidationUtils.checkNull(fieldName4);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2, fieldName3, fieldName4), predicate);
			return getQuery().new WhereResult();
		}
	}

	interface CanExecute extends Expr {
		default QueryResult<Void> execute() throws RecordsetException {
			// Delegates to the query's own abstract execute(), so all state collected by set and
			// where is read there.
			return getQuery().execute();
		}
	}
	
	// ================================================================================================================
	// ORDER OF IMPLEMENTATION FOR UPDATE METHOD:
	// - update() : UpdateResult
	// - (define derived fields) : SetResult
	// - where([condition]) : WhereResult
	// - execute() : QueryResult<Void>
	// ================================================================================================================
	
	private abstract class AbstractExpr implements Expr {
		@Override
		public UpdateQuery getQuery() {
			// Every state object returns the enclosing query, which is how the default methods
			// reach shared state.
			return UpdateQuery.this;
		}
	}
	
	/**
	 * Starting state: only update() is available.
	 */
	public final class EmptyExpr extends AbstractExpr implements CanUpdate {}
	/**
	 * After update() only set(...) is offered, so at least one field must be set before where or
	 * execute.
	 */
	public final class UpdateResult extends AbstractExpr implements CanSet {}
	/**
	 * After a set, more fields can be set, or the chain can go to where or straight to execute.
	 */
	public final class SetResult extends AbstractExpr implements CanSet, CanWhere, CanExecute {}
	/**
	 * After where only execute() remains, so conditions can no longer be added or replaced.
	 */
	public final class WhereResult extends AbstractExpr implements CanExecute {}
	
}
