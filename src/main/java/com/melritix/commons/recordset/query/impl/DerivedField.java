package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.ex.FieldNotWritableException;
import com.melritix.commons.recordset.impl.AggFunction;
import com.melritix.commons.recordset.impl.RecordsetImplUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Used to specify a recordset field which is derived from other recordset fields via external function
 */
public final class DerivedField extends Field {
	
	// ================================================================================================================
	// PRIVATE CONSTANTS
	// ================================================================================================================
	
	private static final String ANONYMOUS_NAME = "unnamed";
	
	// ================================================================================================================
	// PRIVATE FIELDS
	// ================================================================================================================
	
	private final List<String> sourceFieldNames;
	private final String dataType;
	private final Object function;
	
	// ================================================================================================================
	// PUBLIC CONSTRUCTORS & BUILDER METHODS
	// ================================================================================================================
	
	/**
	 * @param sourceFieldNames - list of existing field names (optionally qualified with a recordset alias) from which this field is derived
	 * @param dataType - data type of this derived field
	 * @param function - an externally provided function which is used to obtain the value of this field
	 */
	public DerivedField(List<String> sourceFieldNames, String dataType, Object function) {
		// No aggregation function.
		this(null, sourceFieldNames, dataType, function);
	}
	
	/**
	 * @param aggFunction - aggregation function (may be null)
	 * @param sourceFieldNames - list of existing field names (optionally qualified with a recordset alias) from which this field is derived
	 * @param dataType - data type of this derived field (before aggregation)
	 * @param function - an externally provided function which is used to obtain the value of this field
	 */
	public DerivedField(String aggFunction, List<String> sourceFieldNames, String dataType, Object function) {
		// aggFunction is not checked and may be null. The function's shape must match the number
		// of source names: 0 means Supplier, and 1 to 4 mean Function, BiFunction, Function3 or
		// Function4.
		ValidationUtils.checkNull(sourceFieldNames);
		ValidationUtils.checkNull(dataType);
		ValidationUtils.checkNull(function);
		
		this.aggFunction = aggFunction;
		this.sourceFieldNames = CollectionUtils.toImmutableList(sourceFieldNames);
		this.dataType = dataType;
		this.function = function;
	}
	
	// ================================================================================================================
	// PUBLIC METHODS
	// ================================================================================================================
	
	@Override
	public String getDataType(List<RecordsetWithAlias> recordsets) {
		ValidationUtils.checkNull(recordsets);
		// The type is fixed at construction and does not depend on the recordsets, which are only
		// null-checked.
		return this.dataType;
	}

	@Override
	public FieldSource createFieldSource(List<RecordsetWithAlias> recordsets) {
		ValidationUtils.checkNull(recordsets);
		
		// Each name, optionally alias-qualified, becomes a (simple name, recordset index) pair.
		// The list order is kept, so the function's parameters follow sourceFieldNames order.
		List<ImmutablePair<String, Integer>> fields = sourceFieldNames.stream().map(
			fieldName -> RecordsetImplUtils.resolveField(fieldName, recordsets)
		).collect(Collectors.toList());
		
		return new DerivedFieldSource(fields, dataType, function);
	}
	
	@Override
	public FieldTarget createFieldTarget(List<RecordsetWithAlias> recordsets) {
		// Creating the target succeeds. The exception is thrown only when a value is actually
		// written.
		return recordset -> (writer, value) -> {
			throw new FieldNotWritableException("can't write to a field which is derived from a function");
		};
	}
	
	/**
	 * Obtains the description of the field that will be written to the destination recordset
	 * <p>
	 * The description is created based on the given information about the destination file
	 * 
	 * @param recordsets - list of existing recordsets
	 * @param existingFieldNames - set of field names for the destination recordset
	 * @param provider - recordset provider from which definitions for aggregation functions are obtained
	 * @return FieldDef
	 */
	@Override
	public FieldDef getDestField(List<RecordsetWithAlias> recordsets, Set<String> existingFieldNames, RecordsetProvider provider) {
		ValidationUtils.checkNull(recordsets);
		ValidationUtils.checkNull(existingFieldNames);
		ValidationUtils.checkNull(provider);

		String fieldName = resolveDestFieldName(existingFieldNames);

		String dataType = this.dataType;
		Object defaultValue = null;
		boolean nullable;

		// With aggregation, the type and nullability come from the aggregation function looked up
		// for the pre-aggregation type. Assigned nullability and default are ignored, and the
		// default stays null.
		if (this.aggFunction != null) {
			AggFunction<?, ?> aggFunction = provider.getAggregationFunction(this.aggFunction, dataType);
			dataType = aggFunction.getAggregatedDataType();
			nullable = aggFunction.isNullable();
		} else {
			// Without aggregation there is no source FieldDef to inherit from, so nullable
			// defaults to true and the default value to null unless they were assigned.
			nullable = assignedNullable != null ? assignedNullable : true;
			defaultValue = assignedDefaultValueHolder != null ? assignedDefaultValueHolder.get() : null;
		}

		return new FieldDef(fieldName, dataType, nullable, defaultValue);
	}
	
	// ================================================================================================================
	// PRIVATE METHODS
	// ================================================================================================================

	/**
	 * Determines the name of the field that will be added to the destination recordset
	 * <p>
	 * The name is resolved as follows:
	 * <ul>
	 * <li> if the field's destination name is explicitly specified (=> assignedName field is not null),
	 *      this used without any validation
	 * <li> else try to generate an anonymous name (prefixed with the aggregation function, if any), and check
	 *      whether that name is already being used within the set of fields of the destination recordset
	 * <li> if that name is already being used, a symbol that makes it unique within the destination recordset
	 *      is generated and appended to the name
	 * </ul>
	 * 
	 * @param existingFieldNames - set of field names for the destination recordset
	 * @return String
	 */
	private String resolveDestFieldName(Set<String> existingFieldNames) {
		ValidationUtils.checkNull(existingFieldNames);
		
		// An assigned name is returned even if it is already in existingFieldNames.
		if (this.assignedName != null) {
			return this.assignedName;
		}
		
		// Example: aggFunction "sum" gives the base "sum_unnamed". With no aggregation the base is
		// "unnamed". Either base is then made unique against existingFieldNames.
		String baseName = this.aggFunction != null ? String.format("%s_%s", this.aggFunction, ANONYMOUS_NAME) : ANONYMOUS_NAME;
		return RecordsetImplUtils.generateUnusedSymbol(baseName, existingFieldNames::contains);
	}

}
