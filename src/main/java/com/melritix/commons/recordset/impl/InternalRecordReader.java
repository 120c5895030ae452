/*
 * Reads the value of the record field selected by an integer index.
 */
package com.melritix.commons.recordset.impl;

public interface InternalRecordReader {
	public Object getFieldValue(final int fieldIndex);
}
