package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;

/**
 * The most common type of field target, references an existing field in a recordset by its name.
 * 
 */
public final class DirectFieldTarget implements FieldTarget 
{
	private final String fieldName;

	/**
	 * Creates a field target from the provided field name.
	 * 
	 * @param fieldName A non-<code>null</code> name of the field for which this target is created.
	 */
	public DirectFieldTarget(String fieldName)
	{
		ValidationUtils.checkNull(fieldName);
		
		this.fieldName = fieldName;
	}

	/**
	 * Returns the name of the field for which this target has been created.
	 */
	public String getFieldName()
	{
		return fieldName;
	}

	@Override
	public FieldWriter getFieldWriter(Recordset recordset)
	{
		ValidationUtils.checkNull(recordset);
		
		// The field index is resolved once here, so the writer is bound to this recordset's field
		// layout.
		final int fieldIndex = recordset.getFieldIndex(fieldName);
		
		// The value is written by index with no type conversion, so the caller must supply a value
		// of the field's type.
		return (writer, value) -> writer.setFieldValue(fieldIndex, value);
	}
}
