/*
 * Base for a field in a query definition. It holds an optional aggregation function name, optional
 * assigned name, nullability and default value for the output, and a sort direction. Subclasses
 * decide how the data type, source, target and output field definition are derived from the
 * query's aliased recordsets.
 */
package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.impl.AggFunction;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Set;

public abstract class Field {

	protected String aggFunction; 
	protected String assignedName;
	/**
	 * Uses a Boolean so that null can mean no nullability was assigned.
	 */
	protected Boolean assignedNullable;
	/**
	 * A null holder means no default was assigned. A holder that contains null means null was
	 * assigned explicitly as the default.
	 */
	protected ImmutableSingleton<Object> assignedDefaultValueHolder;
	
	protected boolean descending;
	
	public String getAggFunction()
	{
		return aggFunction;
	}
	
	public void setAssignedName(String assignedName)
	{
		this.assignedName = assignedName;
	}
	
	public void setAssignedNullable(Boolean assignedNullable)
	{
		this.assignedNullable = assignedNullable;
	}

	public void setAssignedDefaultValue(Object assignedDefaultValue)
	{
		this.assignedDefaultValueHolder = new ImmutableSingleton<>(assignedDefaultValue);
	}

	/**
	 * Returns this so that the call can be chained while the field is being built.
	 */
	public Field setDescending(boolean descending)
	{
		this.descending = descending;
		return this;
	}

	public boolean isDescending()
	{
		return descending;
	}
	
	public abstract String getDataType(List<RecordsetWithAlias> recordsets);
	
	/**
	 * Returns null when no aggregation function name is set. Otherwise it asks the provider for
	 * the function matching that name and this field's data type, which is computed from the given
	 * recordsets.
	 */
	public AggFunction<?, ?> getAggregationFunction(List<RecordsetWithAlias> recordsets, RecordsetProvider provider)
	{
		ValidationUtils.checkNull(recordsets);
		ValidationUtils.checkNull(provider);
		
		return 
			aggFunction != null ? 
				provider.getAggregationFunction(aggFunction, getDataType(recordsets)) :
				null;
	}
	
	public abstract FieldSource createFieldSource(List<RecordsetWithAlias> recordset);
	public abstract FieldTarget createFieldTarget(List<RecordsetWithAlias> recordset);
	
	public abstract FieldDef getDestField(List<RecordsetWithAlias> recordsets, Set<String> reservedFieldNames, RecordsetProvider provider);
}
