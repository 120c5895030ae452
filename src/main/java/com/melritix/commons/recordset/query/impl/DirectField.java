package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.impl.AggFunction;
import com.melritix.commons.recordset.impl.RecordsetImplUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Set;

/**
 * Used to specify a field which is a direct copy of the value that is in an existing 
 * field.
 */
public final class DirectField extends Field {

	// ================================================================================================================
	// PRIVATE FIELDS
	// ================================================================================================================
	
	private final String sourceFieldName;

	// ================================================================================================================
	// PUBLIC CONSTRUCTORS & BUILDER METHODS
	// ================================================================================================================
	
	/**
	 * Constructor
	 * 
	 * @param sourceFieldName - name of existing field (optionally qualified with a recordset alias)
	 */
	public DirectField(String sourceFieldName) {
		// No aggregation function.
		this(null, sourceFieldName);
	}
	
	/**
	 * Constructor
	 * 
	 * @param aggFunction - aggregation function (may be null)
	 * @param sourceFieldName - name of existing field (optionally qualified with a recordset alias)
	 */
	public DirectField(String aggFunction, String sourceFieldName) {
		// aggFunction is not checked and may be null.
		ValidationUtils.checkNull(sourceFieldName);
		this.aggFunction = aggFunction;
		this.sourceFieldName = sourceFieldName;
	}
	
	// ================================================================================================================
	// PUBLIC METHODS
	// ================================================================================================================
	
	@Override
	public String getDataType(List<RecordsetWithAlias> recordsets) {
		ValidationUtils.checkNull(recordsets);
		// Resolves an optionally qualified name, such as 'dev.sw', to the simple name 'sw' plus
		// the index of its recordset.
		ImmutablePair<String, Integer> field = RecordsetImplUtils.resolveField(this.sourceFieldName, recordsets);
		String simpleFieldName = field.getFirst();
		Recordset recordset = recordsets.get(field.getSecond()).getRecordset();
		FieldDef fieldDef = recordset.getField(simpleFieldName);
		return fieldDef.getDataType();
	}

	@Override
	public FieldSource createFieldSource(List<RecordsetWithAlias> recordsets) {
		ValidationUtils.checkNull(recordsets);
		ImmutablePair<String, Integer> field = RecordsetImplUtils.resolveField(this.sourceFieldName, recordsets);
		return new DirectFieldSource(field.getFirst(), field.getSecond());
	}
	
	@Override
	public DirectFieldTarget createFieldTarget(List<RecordsetWithAlias> recordsets) {
		ValidationUtils.checkNull(recordsets);
		// Only the simple name is kept, so the target writes by field name without the recordset
		// index.
		String resolvedFieldName = RecordsetImplUtils.resolveField(this.sourceFieldName, recordsets).getFirst();
		return new DirectFieldTarget(resolvedFieldName);
	}
	
	/**
	 * Obtains the description of the field that will be written to the destination recordset
	 * <p>
	 * The description is created based on the source field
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

		ImmutablePair<String, Integer> field = RecordsetImplUtils.resolveField(this.sourceFieldName, recordsets);
		String simpleFieldName = field.getFirst();
		Recordset recordset = recordsets.get(field.getSecond()).getRecordset();
		int fieldIndex = recordset.getFieldIndex(simpleFieldName);
		FieldDef fieldDef = recordset.getFields().get(fieldIndex);

		String fieldName = resolveDestFieldName(simpleFieldName, existingFieldNames);

		String dataType = fieldDef.getDataType();
		Object defaultValue = null;
		boolean nullable;

		// With aggregation, the type and nullability come from the aggregation function for the
		// source type. The source default and any assigned overrides are ignored, and the default
		// stays null.
		if (this.aggFunction != null) {
			AggFunction<?, ?> aggFunction = provider.getAggregationFunction(this.aggFunction, dataType);
			dataType = aggFunction.getAggregatedDataType();
			nullable = aggFunction.isNullable();
		} else {
			// Without aggregation, assigned values win, and otherwise the source field's
			// nullability and default are inherited.
			nullable = assignedNullable != null ? assignedNullable : fieldDef.isNullable();
			defaultValue = assignedDefaultValueHolder != null ? assignedDefaultValueHolder.get() : fieldDef.getDefaultValue();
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
	 * <li> else if the same simple field name is not yet used within the set of fields of the destination recordset
	 *      it is simply copied from the field name specified in the constructor
	 * <li> else if that name is already being used, a symbol that makes it unique within the destination recordset
	 *      is generated and appended to the name
	 * </ul>
	 * 
	 * @param simpleSourceFieldName - simple name of field in the source recordsets (example: 'sw' out of 'dev.sw')
	 * @param existingFieldNames - set of field names for the destination recordset
	 * @return String
	 */
	private String resolveDestFieldName(String simpleSourceFieldName, Set<String> existingFieldNames) {
		ValidationUtils.checkNull(simpleSourceFieldName);
		ValidationUtils.checkNull(existingFieldNames);
		
		// An assigned name is returned even if it is already in existingFieldNames.
		if (this.assignedName != null) {
			return this.assignedName;
		}
		
		// Example: aggFunction "max" with source 'dev.sw' gives the base "max_sw". With no
		// aggregation the base is "sw". Either base is then made unique against
		// existingFieldNames.
		String baseName = this.aggFunction != null ? String.format("%s_%s", this.aggFunction, simpleSourceFieldName) : simpleSourceFieldName;
		return RecordsetImplUtils.generateUnusedSymbol(baseName, existingFieldNames::contains);
	}

}
