package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.impl.InternalRecordReader;

import java.util.List;

/**
 * Interface for field readers. See {@link FieldSource#getFieldReader(List)}.
 * 
 */
public interface FieldReader 
{
	/**
	 * Reads the value of a (virtual) field based on record readers that can access several recordsets.
	 * Readers to indices 0..n for n recordsets in a joined query must be present.
	 * 
	 * @param readers List of current readers that can be used for value retrieval.
	 */
	Object readFieldValue(List<? extends InternalRecordReader> readers);
}
