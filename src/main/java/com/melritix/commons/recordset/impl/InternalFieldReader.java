/*
 * Contract for extracting one field's value from a record held as a list of objects.
 */
package com.melritix.commons.recordset.impl;

import java.util.List;

interface InternalFieldReader {
	public Object readFieldValue(final List<Object> record);
}
