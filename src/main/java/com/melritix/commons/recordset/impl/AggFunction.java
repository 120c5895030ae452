/*
 * Immutable description of one aggregation: a name, the data type names of its inputs and result,
 * their Java classes, and a step function that folds one element into a running aggregate.
 * AggregatingRecordsetAppender uses the element class to type-check incoming values. It then calls
 * the function with the previously stored aggregate, or null, and the new element.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.util.ValidationUtils;

import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * Represents an aggregation function that's a part of a RecordStructure.
 *
 */
@Immutable
public final class AggFunction<E,A> {

	private final String           functionName;
	private final String           elementDataType;
	private final String           aggregatedDataType;
	private final Class<E>         elementClass;
	private final Class<A>         aggregatedClass;
	/**
	 * Called as (currentAggregate, element) and returns the new aggregate; the first argument may
	 * be null when no earlier record with the key exists.
	 */
	private final BiFunction<A,E,A> function;
	private final boolean          nullable;

	/**
	 * Every argument except nullable must be non-null.
	 */
	public AggFunction(String functionName, String elementDataType, String aggregatedDataType, Class<E> elementClass, Class<A> aggregatedClass, BiFunction<A,E,A> function, boolean nullable) {
		ValidationUtils.checkNull(functionName);
		ValidationUtils.checkNull(elementDataType);
		ValidationUtils.checkNull(aggregatedDataType);
		ValidationUtils.checkNull(elementClass);
		ValidationUtils.checkNull(aggregatedClass);
		ValidationUtils.checkNull(function);

		this.functionName       = functionName;
		this.elementDataType    = elementDataType;
		this.aggregatedDataType = aggregatedDataType;
		this.elementClass       = elementClass;
		this.aggregatedClass    = aggregatedClass;
		this.function           = function;
		this.nullable           = nullable;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getElementDataType() {
		return elementDataType;
	}

	public String getAggregatedDataType() {
		return aggregatedDataType;
	}

	public Class<E> getElementClass() {
		return elementClass;
	}

	public Class<A> getAggregatedClass() {
		return aggregatedClass;
	}

	public BiFunction<A,E,A> getFunction() {
		return function;
	}

	public boolean isNullable() {
		return nullable;
	}

}
