package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.Recordset;

/**
 * Identifies a field in order to receive data.
 */
public interface FieldTarget 
{
	/**
	 * Creates an object capable of writing field values into some recordset.
	 */ 
	FieldWriter getFieldWriter(Recordset recordset);
}
