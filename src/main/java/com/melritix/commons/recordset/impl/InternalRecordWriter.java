/*
 * Writes a value into the record field selected by an integer index.
 */
package com.melritix.commons.recordset.impl;

public interface InternalRecordWriter {
	public void setFieldValue(final int fieldIndex, final Object value);
}
