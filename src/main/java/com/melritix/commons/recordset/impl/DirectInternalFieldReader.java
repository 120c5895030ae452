package com.melritix.commons.recordset.impl;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

/**
 * An implementation of InternalFieldReader that works by means of a StorageAccessor.
 *
 */
final class DirectInternalFieldReader implements InternalFieldReader {

	private final StorageAccessor accessor;

	/**
	 * Returns the stored value as is, with no function applied, unlike DerivedInternalFieldReader.
	 */
	public DirectInternalFieldReader(StorageAccessor accessor) {
		ValidationUtils.checkNull(accessor);
		this.accessor = accessor;
	}

	@Override
	public Object readFieldValue(List<Object> record) {
		return accessor.getFieldValue(record);
	}

}
