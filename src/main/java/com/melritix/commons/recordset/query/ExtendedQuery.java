/*
 * Builds a query over Recordset objects as a fluent chain: select, from, an optional join with
 * equality pairs, where, group by, having, order by, limit and offset. Running the query is left
 * to a subclass through the abstract execute. Each call returns a new inner-class stage object,
 * and the Can* interfaces that stage implements decide which calls may come next, so clause order
 * is checked at compile time. Every stage reaches the same enclosing ExtendedQuery through
 * getQuery. The interfaces' default methods write fields, conditions, join type, limit and offset
 * into that query's protected members, which execute reads once the chain reaches a stage
 * implementing CanExecute.
 */
package com.melritix.commons.recordset.query;

import com.melritix.commons.function.Function3;
import com.melritix.commons.function.Function4;
import com.melritix.commons.function.Predicate3;
import com.melritix.commons.function.Predicate4;
import com.melritix.commons.recordset.QueryResult;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.query.impl.DerivedField;
import com.melritix.commons.recordset.query.impl.DirectField;
import com.melritix.commons.recordset.query.impl.ExtendedCondition;
import com.melritix.commons.recordset.query.impl.Field;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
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
 * Holds the state of one query. A chain starts from an EmptyExpr, the only stage offering select,
 * which is created on an instance of a concrete subclass; every later stage is created on that
 * same instance.
 */
public abstract class ExtendedQuery {

	/**
	 * Common root of every Can* interface. The default methods keep no state of their own and
	 * reach the query only through getQuery.
	 */
	private interface Expr {
		/**
		 * Each call site uses the returned query both to mutate its lists and as the outer
		 * instance for the next stage, written as getQuery().new SomeResult().
		 */
		ExtendedQuery getQuery();
	}

	/**
	 * As a non-static inner class, each stage captures the ExtendedQuery that created it, so all
	 * stages of one chain share one set of lists and fields.
	 */
	private abstract class AbstractExpr implements Expr {
		/**
		 * Returns the enclosing instance itself. A stage object kept aside and used again later
		 * therefore still appends to the same query, not to a copy.
		 */
		@Override
		public ExtendedQuery getQuery() { return ExtendedQuery.this; }
	}

	// ================================================================================================

	public final class EmptyExpr extends AbstractExpr implements CanSelect {}

	/** select [distinct "field1", "field2", ...] ... */
	public final class SimpleSelectResult extends AbstractExpr implements CanFrom {}

	/**
	 * Returned by select() and selectDistinct() with no names. It offers only field and aggField,
	 * so at least one field must be added before from becomes reachable.
	 */
	public final class ComplexSelectResult extends AbstractExpr implements CanSelectField {}

	/** select [distinct] "field" ... */
	public final class SelectFieldResult extends AbstractExpr implements CanAs, CanNullable, CanDefault, CanSelectField, CanFrom {}

	/** select [distinct] "field" as "field" ... */
	public final class AsResult extends AbstractExpr implements CanNullable, CanDefault, CanSelectField, CanFrom {}

	/** select [distinct] "field" notNull ... and select [distinct] "field" nullable ... */
	public final class NullableResult extends AbstractExpr implements CanDefault, CanSelectField, CanFrom {}

	/** select [distinct] "field" [as "field"] default value ... */
	public final class DefaultResult extends AbstractExpr implements CanSelectField, CanFrom {}

	/** select ... from ... */
	public final class FromResult extends AbstractExpr implements CanJoin, CanWhere, CanGroupBy, CanOrderBy, CanLimit, CanExecute {}

	/** select ... cross join.... */
	public final class SimpleJoinResult extends AbstractExpr implements CanWhere, CanGroupBy, CanOrderBy, CanLimit, CanExecute {}

	/** select ... ___ join ... on */
	public final class ComplexJoinResult extends AbstractExpr implements CanOnEquals {}

	/** select ... ___ join ... on ... = ... */
	public final class SimpleOnEqualsResult extends AbstractExpr implements CanAndEquals, CanWhere, CanGroupBy, CanOrderBy, CanLimit, CanExecute {}

	/** select ... ___ join ... on ... */
	public final class ComplexOnEqualsResult extends AbstractExpr implements CanOnEqualsField1 {}

	/** select ... ___ join ... on ...- */
	public final class OnEqualsField1Result extends AbstractExpr implements CanOnEqualsField2 {}

	/** select ... ___ join ... on ... = ... */
	public final class OnEqualsField2Result extends AbstractExpr implements CanAndEquals, CanWhere, CanGroupBy, CanOrderBy, CanLimit, CanExecute {}

	/** ... on ... = ... and ... = ... */
	public final class SimpleAndEqualsResult extends AbstractExpr implements CanAndEquals, CanWhere, CanGroupBy, CanOrderBy, CanLimit, CanExecute {}

	/** ... on ... = ... and */
	public final class ComplexAndEqualsResult extends AbstractExpr implements CanOnEqualsField1 {}

	/** ... on ... = ... and ... */
	public final class AndEqualsField1Result extends AbstractExpr implements CanOnEqualsField2 {}

	/** ... on ... = ... and ... = ... */
	public final class AndEqualsField2Result extends AbstractExpr implements CanAndEquals, CanWhere, CanGroupBy, CanOrderBy, CanLimit, CanExecute {}

	/** select ... where ... */
	public final class WhereResult extends AbstractExpr implements CanGroupBy, CanOrderBy, CanLimit, CanExecute {}

	/** select ... group by "field1", "field2", ... */
	public final class SimpleGroupByResult extends AbstractExpr implements CanHaving, CanOrderBy, CanLimit, CanExecute {}

	/** select ... group by ... */
	public final class ComplexGroupByResult extends AbstractExpr implements CanGroupByField {}

	/** select ... group by "field", "field" */
	public final class GroupByFieldResult extends AbstractExpr implements CanGroupByField, CanHaving, CanOrderBy, CanLimit, CanExecute {}

	/** select ... having */
	public final class HavingResult extends AbstractExpr implements CanOrderBy, CanLimit, CanExecute {}

	/** select ... order by desc "field1", ... */
	public final class SimpleOrderByResult extends AbstractExpr implements CanLimit, CanExecute {}

	/** select ... order by ... */
	public final class ComplexOrderByResult extends AbstractExpr implements CanOrderByField {}

	/** select ... order by "field" */
	public final class OrderByFieldResult extends AbstractExpr implements CanOrderByField, CanOrder, CanLimit, CanExecute {}

	/** select ... order by "field" asc */
	public final class OrderResult extends AbstractExpr implements CanOrderByField, CanLimit, CanExecute {}

	/** select ... ___ join ... limit 1 */
	public final class LimitResult extends AbstractExpr implements CanOffset, CanExecute {}

	/** select ... ___ join ... limit 1 offset 1 */
	public final class OffsetResult extends AbstractExpr implements CanExecute {}

	// ================================================================================================

	interface CanSelect extends Expr {
		/**
		 * Appends one DirectField per name to selectFields, in argument order, and clears
		 * distinct. Both checks run before any state is touched, so an empty array leaves the
		 * query unchanged.
		 */
		default SimpleSelectResult select(String... fieldNames) {
			ValidationUtils.checkNull(fieldNames);
			// A call written as select() with no arguments binds to the no-argument overload,
			// because Java prefers a non-varargs match. This check therefore only catches an
			// explicitly passed empty array.
			if (fieldNames.length < 1) {
				throw new IllegalArgumentException("at least one field is required");
			}
			// Set explicitly to false here. The no-argument select() leaves the flag as it is,
			// which is false for a new query.
			getQuery().distinct = false;
			for (String fieldName : fieldNames) {
				getQuery().selectFields.add(new DirectField(fieldName));
			}
			// SimpleSelectResult offers only from, so names given here cannot be followed by as,
			// nullable or defaultValue.
			return getQuery().new SimpleSelectResult();
		}
		/**
		 * Same steps as select(String...), except that distinct is set to true; an empty array is
		 * rejected the same way before the flag changes.
		 */
		default SimpleSelectResult selectDistinct(String... fieldNames) {
			ValidationUtils.checkNull(fieldNames);
			if (fieldNames.length < 1) {
				throw new IllegalArgumentException("at least one field is required");
			}
			getQuery().distinct = true;
			for (String fieldName : fieldNames) {
				getQuery().selectFields.add(new DirectField(fieldName));
			}
			return getQuery().new SimpleSelectResult();
		}
		default ComplexSelectResult select() {
			return getQuery().new ComplexSelectResult();
		}
		default ComplexSelectResult selectDistinct() {
			// The flag is set as soon as this is called, before any field has been chosen through
			// the returned stage.
			getQuery().distinct = true;
			return getQuery().new ComplexSelectResult();
		}
	}

	/**
	 * Every overload appends exactly one Field to selectFields and returns SelectFieldResult,
	 * whose as, nullable and defaultValue act on that newly appended entry. Derived overloads pass
	 * the source names as a list in argument order, together with the dataType string and the
	 * function. Checks on all arguments run before the append.
	 */
	interface CanSelectField extends Expr {
		default SelectFieldResult field(String fieldName) {
			ValidationUtils.checkNull(fieldName);
			getQuery().selectFields.add(new DirectField(fieldName));
			return getQuery().new SelectFieldResult();
		}
		/**
		 * Builds a DerivedField with an empty source-name list, so no column name is tied to this
		 * field and only the supplier and dataType are stored.
		 */
		default SelectFieldResult field(Supplier<?> function, String dataType) {
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().selectFields.add(new DerivedField(Arrays.asList(new String[0]), dataType, function));
			return getQuery().new SelectFieldResult();
		}
		/**
		 * T only types the function at the call site; nothing here compares it with the real type
		 * of the named source field.
		 */
		default <T> SelectFieldResult field(String sourceFieldName, Function<T, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().selectFields.add(new DerivedField(Arrays.asList(sourceFieldName), dataType, function));
			return getQuery().new SelectFieldResult();
		}
		default <T, U> SelectFieldResult field(String sourceFieldName1, String sourceFieldName2, BiFunction<T, U, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			// The two-source form stores both names in the order given; the three- and four-source
			// forms below differ only in list length and function arity.
			getQuery().selectFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function));
			return getQuery().new SelectFieldResult();
		}
		default SelectFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().selectFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
			return getQuery().new SelectFieldResult();
		}
		default SelectFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().selectFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
			return getQuery().new SelectFieldResult();
		}

		/**
		 * Uses the two-argument DirectField constructor, pairing an aggregate function name with a
		 * column. The aggregate name is stored as given; no set of valid names is checked here.
		 */
		default SelectFieldResult aggField(String aggFunction, String fieldName) {
			ValidationUtils.checkNull(aggFunction);
			ValidationUtils.checkNull(fieldName);
			getQuery().selectFields.add(new DirectField(aggFunction, fieldName));
			return getQuery().new SelectFieldResult();
		}
		/**
		 * Combines both forms: the aggregate name, the source list, the dataType and the function
		 * all go into one DerivedField, with the aggregate name passed first.
		 */
		default SelectFieldResult aggField(String aggFunction, String sourceFieldName, Function<?, ?> function, String dataType) {
			ValidationUtils.checkNull(aggFunction);
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().selectFields.add(new DerivedField(aggFunction, Arrays.asList(sourceFieldName), dataType, function));
			return getQuery().new SelectFieldResult();
		}
		default SelectFieldResult aggField(String aggFunction, String sourceFieldName1, String sourceFieldName2, BiFunction<?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(aggFunction);
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().selectFields.add(new DerivedField(aggFunction, Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function));
			return getQuery().new SelectFieldResult();
		}
		default SelectFieldResult aggField(String aggFunction, String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(aggFunction);
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().selectFields.add(new DerivedField(aggFunction, Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
			return getQuery().new SelectFieldResult();
		}
		default SelectFieldResult aggField(String aggFunction, String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(aggFunction);
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().selectFields.add(new DerivedField(aggFunction, Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
			return getQuery().new SelectFieldResult();
		}
	}

	/**
	 * Renames the most recently added select field. SelectFieldResult is the only stage offering
	 * as, and it is returned right after an append, so selectFields holds at least one entry here.
	 */
	interface CanAs extends Expr {
		default AsResult as(String fieldName) {
			ValidationUtils.checkNull(fieldName);
			List<Field> fields = getQuery().selectFields;
			// For select().field("a").field("b").as("x"), the list is [a, b] and size() - 1 is 1.
			// So b gets the assigned name x and a keeps its own.
			fields.get(fields.size() - 1).setAssignedName(fieldName);
			return getQuery().new AsResult();
		}
	}

	/**
	 * Implemented by SelectFieldResult and AsResult, both reached only after a field was appended,
	 * so the last-entry lookup always finds an element.
	 */
	interface CanNullable extends Expr {
		default NullableResult notNull() {
			// notNull and nullable() are shorthands for nullable(false) and nullable(true).
			return nullable(false);
		}
		default NullableResult nullable() {
			return nullable(true);
		}
		default NullableResult nullable(boolean nullable) {
			List<Field> fields = getQuery().selectFields;
			// Only the last select field changes. NullableResult does not offer nullable again, so
			// within one chain link nullability is set at most once per field.
			fields.get(fields.size() - 1).setAssignedNullable(nullable);
			return getQuery().new NullableResult();
		}
	}

	/**
	 * Reachable from SelectFieldResult, AsResult and NullableResult, so a default can follow a
	 * name and a nullability setting but cannot precede them.
	 */
	interface CanDefault extends Expr {
		default DefaultResult defaultValue(Object defaultValue) {
			List<Field> fields = getQuery().selectFields;
			// Unlike the other select-field setters, defaultValue has no checkNull, so null is
			// passed on to setAssignedDefaultValue as given.
			fields.get(fields.size() - 1).setAssignedDefaultValue(defaultValue);
			return getQuery().new DefaultResult();
		}
	}

	/**
	 * The from recordset becomes element 0 of recordsetsWithAlias; a later join adds element 1.
	 */
	interface CanFrom extends Expr {
		default FromResult from(Recordset recordset) {
			// Passes a null alias, which the two-argument form accepts, since only the recordset
			// is checked.
			return from(recordset, null);
		}
		default FromResult from(Recordset recordset, String recordsetAlias) {
			ValidationUtils.checkNull(recordset);
			// The alias may be null. The RecordsetWithAlias pairs the recordset with its alias, in
			// the order the recordsets enter the query.
			getQuery().recordsetsWithAlias.add(new RecordsetWithAlias(recordset, recordsetAlias));
			return getQuery().new FromResult();
		}
	}

	/**
	 * Only FromResult implements this, and no join stage does. A chain therefore holds at most one
	 * join, and recordsetsWithAlias holds at most two entries, the from source first.
	 */
	interface CanJoin extends Expr {
		default SimpleJoinResult crossJoin(Recordset recordset) {
			return crossJoin(recordset, null);
		}
		default SimpleJoinResult crossJoin(Recordset recordset, String recordsetAlias) {
			ValidationUtils.checkNull(recordset);
			// joinType is overwritten rather than accumulated, which fits the one-join limit. A
			// query with no join keeps joinType null.
			getQuery().joinType = JoinType.CROSS;
			getQuery().recordsetsWithAlias.add(new RecordsetWithAlias(recordset, recordsetAlias));
			// SimpleJoinResult offers no onEquals, so a cross join never adds to joinFields.
			return getQuery().new SimpleJoinResult();
		}

		default ComplexJoinResult innerJoin(Recordset recordset) {
			return innerJoin(recordset, null);
		}
		/**
		 * Returns ComplexJoinResult, whose only move is onEquals. An inner join therefore cannot
		 * reach execute without at least one complete equality pair; the two outer joins below
		 * follow the same path.
		 */
		default ComplexJoinResult innerJoin(Recordset recordset, String recordsetAlias) {
			ValidationUtils.checkNull(recordset);
			getQuery().joinType = JoinType.INNER;
			getQuery().recordsetsWithAlias.add(new RecordsetWithAlias(recordset, recordsetAlias));
			return getQuery().new ComplexJoinResult();
		}

		default ComplexJoinResult leftOuterJoin(Recordset recordset) {
			return leftOuterJoin(recordset, null);
		}
		default ComplexJoinResult leftOuterJoin(Recordset recordset, String recordsetAlias) {
			ValidationUtils.checkNull(recordset);
			// LEFT_OUTER and RIGHT_OUTER are the two values for which JoinType.isOuter returns
			// true.
			getQuery().joinType = JoinType.LEFT_OUTER;
			getQuery().recordsetsWithAlias.add(new RecordsetWithAlias(recordset, recordsetAlias));
			return getQuery().new ComplexJoinResult();
		}

		default ComplexJoinResult rightOuterJoin(Recordset recordset) {
			return rightOuterJoin(recordset, null);
		}
		default ComplexJoinResult rightOuterJoin(Recordset recordset, String recordsetAlias) {
			ValidationUtils.checkNull(recordset);
			getQuery().joinType = JoinType.RIGHT_OUTER;
			getQuery().recordsetsWithAlias.add(new RecordsetWithAlias(recordset, recordsetAlias));
			return getQuery().new ComplexJoinResult();
		}
	}

	/**
	 * joinFields is a flat list in which entries 2k and 2k+1 form one equality. onEquals("a.id",
	 * "b.id") puts a.id at index 0 and b.id at index 1. A following andEquals("a.k", "b.k") puts
	 * its two names at indexes 2 and 3.
	 */
	interface CanOnEquals extends Expr {
		default ComplexOnEqualsResult onEquals() {
			// Starts a single equality built from two field calls. Nothing is appended until those
			// calls.
			return getQuery().new ComplexOnEqualsResult();
		}
		default SimpleOnEqualsResult onEquals(String fieldName1, String fieldName2) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			// fieldName1 is appended before fieldName2, so the first side of each pair sits at the
			// even index.
			getQuery().joinFields.add(new DirectField(fieldName1));
			getQuery().joinFields.add(new DirectField(fieldName2));
			return getQuery().new SimpleOnEqualsResult();
		}
	}

	/**
	 * Appends the first side of a pair and returns OnEqualsField1Result, which offers only the
	 * second side. A pair therefore cannot be left half-filled once execute is reachable.
	 */
	interface CanOnEqualsField1 extends Expr {
		default OnEqualsField1Result field(String fieldName) {
			ValidationUtils.checkNull(fieldName);
			getQuery().joinFields.add(new DirectField(fieldName));
			return getQuery().new OnEqualsField1Result();
		}
		/**
		 * Each derived overload appends one DerivedField carrying its sources, dataType and
		 * function, so either side of an equality may be a computed value.
		 */
		default OnEqualsField1Result field(String sourceFieldName, Function<?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName), dataType, function));
			return getQuery().new OnEqualsField1Result();
		}
		default OnEqualsField1Result field(String sourceFieldName1, String sourceFieldName2, BiFunction<?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function));
			return getQuery().new OnEqualsField1Result();
		}
		default OnEqualsField1Result field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
			return getQuery().new OnEqualsField1Result();
		}
		default OnEqualsField1Result field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
			return getQuery().new OnEqualsField1Result();
		}
	}

	/**
	 * Completes the pair started through CanOnEqualsField1. OnEqualsField2Result then allows
	 * andEquals for another pair, or the later clauses and execute.
	 */
	interface CanOnEqualsField2 extends Expr {
		default OnEqualsField2Result field(String fieldName) {
			ValidationUtils.checkNull(fieldName);
			getQuery().joinFields.add(new DirectField(fieldName));
			return getQuery().new OnEqualsField2Result();
		}
		default OnEqualsField2Result field(String sourceFieldName, Function<?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName), dataType, function));
			return getQuery().new OnEqualsField2Result();
		}
		default OnEqualsField2Result field(String sourceFieldName1, String sourceFieldName2, BiFunction<?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function));
			return getQuery().new OnEqualsField2Result();
		}
		default OnEqualsField2Result field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
			return getQuery().new OnEqualsField2Result();
		}
		default OnEqualsField2Result field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
			return getQuery().new OnEqualsField2Result();
		}
	}

	/**
	 * Adds further pairs in the same flat layout as onEquals. andEquals() returns
	 * ComplexAndEqualsResult, which offers the CanOnEqualsField1 methods, so its two sides then
	 * pass through OnEqualsField1Result and OnEqualsField2Result.
	 */
	interface CanAndEquals extends Expr {
		default ComplexAndEqualsResult andEquals() {
			return getQuery().new ComplexAndEqualsResult();
		}
		default SimpleAndEqualsResult andEquals(String fieldName1, String fieldName2) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			getQuery().joinFields.add(new DirectField(fieldName1));
			getQuery().joinFields.add(new DirectField(fieldName2));
			// SimpleAndEqualsResult offers andEquals again, so any number of pairs can be chained:
			// n calls add 2n entries.
			return getQuery().new SimpleAndEqualsResult();
		}
	}

	/**
	 * Appends one join field and returns AndEqualsField1Result, whose next step is a
	 * CanOnEqualsField2 field call that appends the second side.
	 */
	interface CanAndEqualsField1 extends Expr {
		default AndEqualsField1Result field(String fieldName) {
			ValidationUtils.checkNull(fieldName);
			getQuery().joinFields.add(new DirectField(fieldName));
			return getQuery().new AndEqualsField1Result();
		}
		default AndEqualsField1Result field(String sourceFieldName, Function<?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName), dataType, function));
			return getQuery().new AndEqualsField1Result();
		}
		default AndEqualsField1Result field(String sourceFieldName1, String sourceFieldName2, BiFunction<?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function));
			return getQuery().new AndEqualsField1Result();
		}
		default AndEqualsField1Result field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
			return getQuery().new AndEqualsField1Result();
		}
		default AndEqualsField1Result field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
			return getQuery().new AndEqualsField1Result();
		}
	}

	/**
	 * Appends one join field and returns AndEqualsField2Result, which, like OnEqualsField2Result,
	 * allows another andEquals or the later clauses.
	 */
	interface CanAndEqualsField2 extends Expr {
		default AndEqualsField2Result field(String fieldName) {
			ValidationUtils.checkNull(fieldName);
			getQuery().joinFields.add(new DirectField(fieldName));
			return getQuery().new AndEqualsField2Result();
		}
		default AndEqualsField2Result field(String sourceFieldName, Function<?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName), dataType, function));
			return getQuery().new AndEqualsField2Result();
		}
		default AndEqualsField2Result field(String sourceFieldName1, String sourceFieldName2, BiFunction<?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function));
			return getQuery().new AndEqualsField2Result();
		}
		default AndEqualsField2Result field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
			return getQuery().new AndEqualsField2Result();
		}
		default AndEqualsField2Result field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().joinFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
			return getQuery().new AndEqualsField2Result();
		}
	}

	/**
	 * The two kinds of where condition exclude each other: each overload sets its own field and
	 * nulls the other, so after any where call exactly one where field is non-null. WhereResult
	 * does not offer where again.
	 */
	interface CanWhere extends Expr {
		/**
		 * String condition with positional parameters, stored as a BasicCondition. Zero parameters
		 * give an empty list.
		 */
		default WhereResult where(String conditionString, Object... conditionParameters) {
			ValidationUtils.checkNull(conditionString);
			// Arrays.asList wraps the caller's array without copying it, so changing that array
			// after the call changes the stored parameters.
			getQuery().basicWhereCondition = new BasicCondition(conditionString, Arrays.asList(conditionParameters));
			getQuery().extendedWhereCondition = null;
			return getQuery().new WhereResult();
		}
		/**
		 * Predicate forms store the field names, in argument order, together with a predicate of
		 * matching arity, from one to four, in an ExtendedCondition.
		 */
		default WhereResult where(String fieldName, Predicate<?> predicate) {
			ValidationUtils.checkNull(fieldName);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedWhereCondition = new ExtendedCondition(Arrays.asList(fieldName), predicate);
			getQuery().basicWhereCondition = null;
			return getQuery().new WhereResult();
		}
		default WhereResult where(String fieldName1, String fieldName2, BiPredicate<?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedWhereCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2), predicate);
			getQuery().basicWhereCondition = null;
			return getQuery().new WhereResult();
		}
		default WhereResult where(String fieldName1, String fieldName2, String fieldName3, Predicate3<?, ?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(fieldName3);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedWhereCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2, fieldName3), predicate);
			getQuery().basicWhereCondition = null;
			return getQuery().new WhereResult();
		}
		default WhereResult where(String fieldName1, String fieldName2, String fieldName3, String fieldName4, Predicate4<?, ?, ?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(fieldName3);
			ValidationUtils.checkNull(fieldName4);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedWhereCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2, fieldName3, fieldName4), predicate);
			getQuery().basicWhereCondition = null;
			return getQuery().new WhereResult();
		}
	}

	/**
	 * orderBy and orderByDesc give one direction to every name in the call. Giving fields
	 * different directions needs the orderBy() route with asc or desc after each field.
	 */
	interface CanOrderBy extends Expr {
		default SimpleOrderByResult orderBy(String... fieldNames) {
			ValidationUtils.checkNull(fieldNames);
			if (fieldNames.length < 1) {
				throw new IllegalArgumentException("at least one field is required");
			}
			for (String fieldName : fieldNames) {
				// Direction is fixed here: orderBy("a", "b") appends a and b, both with descending
				// set to false.
				getQuery().orderByFields.add(new DirectField(fieldName).setDescending(false));
			}
			return getQuery().new SimpleOrderByResult();
		}
		default SimpleOrderByResult orderByDesc(String... fieldNames) {
			ValidationUtils.checkNull(fieldNames);
			if (fieldNames.length < 1) {
				throw new IllegalArgumentException("at least one field is required");
			}
			for (String fieldName : fieldNames) {
				// orderByDesc("a", "b") appends the same two entries, but with descending set to
				// true.
				getQuery().orderByFields.add(new DirectField(fieldName).setDescending(true));
			}
			return getQuery().new SimpleOrderByResult();
		}
		/**
		 * Returns ComplexOrderByResult, which offers only field, so at least one sort field is
		 * needed before limit or execute.
		 */
		default ComplexOrderByResult orderBy() {
			return getQuery().new ComplexOrderByResult();
		}
	}

	/**
	 * Fields added here get no direction from this code; asc or desc on the returned stage sets it
	 * on the last entry. When neither is called, the direction is whatever the Field holds by
	 * default.
	 */
	interface CanOrderByField extends Expr {
		default OrderByFieldResult field(String fieldName) {
			ValidationUtils.checkNull(fieldName);
			getQuery().orderByFields.add(new DirectField(fieldName));
			return getQuery().new OrderByFieldResult();
		}
		default OrderByFieldResult field(String sourceFieldName, Function<?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().orderByFields.add(new DerivedField(Arrays.asList(sourceFieldName), dataType, function));
			return getQuery().new OrderByFieldResult();
		}
		default OrderByFieldResult field(String sourceFieldName1, String sourceFieldName2, BiFunction<?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().orderByFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function));
			return getQuery().new OrderByFieldResult();
		}
		default OrderByFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().orderByFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
			return getQuery().new OrderByFieldResult();
		}
		default OrderByFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().orderByFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
			return getQuery().new OrderByFieldResult();
		}
	}

	/**
	 * Acts on the last orderByFields entry, which exists because OrderByFieldResult is returned
	 * only after an append. OrderResult offers field again but not asc or desc, so each field gets
	 * at most one direction call.
	 */
	interface CanOrder extends Expr {
		default OrderResult asc() {
			List<Field> fields = getQuery().orderByFields;
			// For orderBy().field("a").desc().field("b").asc(), size() - 1 is 0 after a and 1
			// after b, leaving [a descending, b ascending].
			fields.get(fields.size() - 1).setDescending(false);
			return getQuery().new OrderResult();
		}
		default OrderResult desc() {
			List<Field> fields = getQuery().orderByFields;
			fields.get(fields.size() - 1).setDescending(true);
			return getQuery().new OrderResult();
		}
	}

	/**
	 * Follows the same rules as orderBy: names are kept in call order, and an explicitly empty
	 * array is rejected before any append. having is offered only by the group-by stages.
	 */
	interface CanGroupBy extends Expr {
		default SimpleGroupByResult groupBy(String... fieldNames) {
			ValidationUtils.checkNull(fieldNames);
			if (fieldNames.length < 1) {
				throw new IllegalArgumentException("at least one field is required");
			}
			for (String fieldName : fieldNames) {
				getQuery().groupByFields.add(new DirectField(fieldName).setDescending(false));
			}
			return getQuery().new SimpleGroupByResult();
		}

		/**
		 * ComplexGroupByResult offers only field, so an empty group by cannot reach execute.
		 */
		default ComplexGroupByResult groupBy() {
			return getQuery().new ComplexGroupByResult();
		}
	}

	/**
	 * GroupByFieldResult offers field again, so group fields accumulate one call at a time, plain
	 * or derived, before having, order by, limit or execute.
	 */
	interface CanGroupByField extends Expr {
		default GroupByFieldResult field(String fieldName) {
			ValidationUtils.checkNull(fieldName);
			getQuery().groupByFields.add(new DirectField(fieldName));
			return getQuery().new GroupByFieldResult();
		}
		default GroupByFieldResult field(String sourceFieldName, Function<?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().groupByFields.add(new DerivedField(Arrays.asList(sourceFieldName), dataType, function));
			return getQuery().new GroupByFieldResult();
		}
		default GroupByFieldResult field(String sourceFieldName1, String sourceFieldName2, BiFunction<?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().groupByFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function));
			return getQuery().new GroupByFieldResult();
		}
		default GroupByFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, Function3<?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().groupByFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function));
			return getQuery().new GroupByFieldResult();
		}
		default GroupByFieldResult field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3, String sourceFieldName4, Function4<?, ?, ?, ?, ?> function, String dataType) {
			ValidationUtils.checkNull(sourceFieldName1);
			ValidationUtils.checkNull(sourceFieldName2);
			ValidationUtils.checkNull(sourceFieldName3);
			ValidationUtils.checkNull(sourceFieldName4);
			ValidationUtils.checkNull(function);
			ValidationUtils.checkNull(dataType);
			getQuery().groupByFields.add(new DerivedField(Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function));
			return getQuery().new GroupByFieldResult();
		}
	}

	/**
	 * Each overload writes only its own field, basicHavingCondition or extendedHavingCondition.
	 * HavingResult does not offer having again.
	 */
	interface CanHaving extends Expr {
		default HavingResult having(String conditionString, Object... conditionParameters) {
			ValidationUtils.checkNull(conditionString);
			// As in where, the parameter list is a view over the caller's varargs array.
			getQuery().basicHavingCondition = new BasicCondition(conditionString, Arrays.asList(conditionParameters));
			return getQuery().new HavingResult();
		}
		default HavingResult having(String fieldName, Predicate<?> predicate) {
			ValidationUtils.checkNull(fieldName);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedHavingCondition = new ExtendedCondition(Arrays.asList(fieldName), predicate);
			return getQuery().new HavingResult();
		}
		default HavingResult having(String fieldName1, String fieldName2, BiPredicate<?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedHavingCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2), predicate);
			return getQuery().new HavingResult();
		}
		default HavingResult having(String fieldName1, String fieldName2, String fieldName3, Predicate3<?, ?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(fieldName3);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedHavingCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2, fieldName3), predicate);
			return getQuery().new HavingResult();
		}
		default HavingResult having(String fieldName1, String fieldName2, String fieldName3, String fieldName4, Predicate4<?, ?, ?, ?> predicate) {
			ValidationUtils.checkNull(fieldName1);
			ValidationUtils.checkNull(fieldName2);
			ValidationUtils.checkNull(fieldName3);
			ValidationUtils.checkNull(fieldName4);
			ValidationUtils.checkNull(predicate);
			getQuery().extendedHavingCondition = new ExtendedCondition(Arrays.asList(fieldName1, fieldName2, fieldName3, fieldName4), predicate);
			return getQuery().new HavingResult();
		}
	}

	/**
	 * Only negative values are rejected; zero passes and is stored. limit stays null when this is
	 * never called, so "no limit" remains distinct from limit 0.
	 */
	interface CanLimit extends Expr {
		default LimitResult limit(int limit) {
			if (limit < 0) {
				throw new IllegalArgumentException("limit is negative: " + limit);
			}
			getQuery().limit = limit;
			return getQuery().new LimitResult();
		}
	}

	/**
	 * Reachable only from LimitResult, so an offset is never set without a limit.
	 * limit(10).offset(20) stores 10 and 20; offset(-1) throws before anything is stored.
	 */
	interface CanOffset extends Expr {
		default OffsetResult offset(int offset) {
			if (offset < 0) {
				throw new IllegalArgumentException("offset is negative: " + offset);
			}
			getQuery().offset = offset;
			return getQuery().new OffsetResult();
		}
	}

	/**
	 * Both methods delegate to the query's abstract execute, so calling them on any executable
	 * stage runs the whole query built so far.
	 */
	interface CanExecute extends Expr {
		default QueryResult<Recordset> execute() throws RecordsetException {
			return getQuery().execute();
		}
		/**
		 * Unwraps the QueryResult through getResult. A RecordsetException from execute propagates
		 * unchanged.
		 */
		default Recordset toRecordset() throws RecordsetException {
			return execute().getResult();
		}
	}

	// ================================================================================================

	protected final List<RecordsetWithAlias> recordsetsWithAlias = new ArrayList<>();

	/**
	 * null until a join method runs. Each join method overwrites it with its own type.
	 */
	protected JoinType joinType;
	/**
	 * false by default. Written by select(String...), selectDistinct(String...) and
	 * selectDistinct().
	 */
	protected boolean distinct;

	/**
	 * Entries in the order added. as, nullable and defaultValue edit only the last entry.
	 */
	protected final List<Field> selectFields = new ArrayList<>();
	/**
	 * Flat list of equality pairs: the first side of each pair at an even index, the second at the
	 * following odd index.
	 */
	protected final List<Field> joinFields = new ArrayList<>();
	/**
	 * Filled by groupBy(String...) in one call or by repeated field calls after groupBy().
	 */
	protected final List<Field> groupByFields = new ArrayList<>();
	/**
	 * Filled by orderBy, orderByDesc or repeated field calls. asc and desc edit the last entry.
	 */
	protected final List<Field> orderByFields = new ArrayList<>();

	/**
	 * After any where call, exactly one of this and extendedWhereCondition is non-null; both are
	 * null if where was never called.
	 */
	protected BasicCondition basicWhereCondition;
	protected ExtendedCondition extendedWhereCondition;

	/**
	 * Each having overload sets one of these two fields and leaves the other as it was.
	 */
	protected BasicCondition basicHavingCondition;
	protected ExtendedCondition extendedHavingCondition;

	/**
	 * null means limit was never called; otherwise the value is zero or more.
	 */
	protected Integer limit;
	/**
	 * null unless offset followed limit; otherwise zero or more.
	 */
	protected Integer offset;

	// ================================================================================================

	protected abstract QueryResult<Recordset> execute() throws RecordsetException;

	// ================================================================================================

	protected enum JoinType {
		/**
		 * One value per join method: crossJoin, innerJoin, leftOuterJoin and rightOuterJoin.
		 */
		CROSS, INNER, LEFT_OUTER, RIGHT_OUTER;

		/**
		 * Returns true for LEFT_OUTER and RIGHT_OUTER; CROSS and INNER fall to default and give
		 * false.
		 */
		public boolean isOuter() {
			switch (this) {
			case LEFT_OUTER:
			case RIGHT_OUTER:
				return true;
			default:
				return false;
			}
		}
	}
}
