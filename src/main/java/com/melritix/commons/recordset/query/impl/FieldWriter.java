package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.impl.InternalRecordWriter;

/**
 * Represents a writer of field data. Returned by <code>FieldTarget.getFieldWriter()</code> in a
 * context of specific recordset.
 * 
 */
public interface FieldWriter 
{
	/**
	 * Writes a field value to a record writer.
	 * 
	 * @param recordWriter A record writer to write field data to.
	 * @param value A value object that must be of correct type.
	 */
	void writeFieldValue(InternalRecordWriter recordWriter, Object value);
}
