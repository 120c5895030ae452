package com.melritix.commons.recordset.impl;

import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;

import net.jcip.annotations.Immutable;

/**
 * Represents a definition of a data type inside the Recordset.
 */
@Immutable
public final class DataType<T> {

	private final String dataTypeName;
	private final Class<T> clazz;
	private final Comparator<T> comparator;

	/**
	 * Creates a new DataType.
	 * @param dataTypeName
	 * @param clazz
	 * @param comparator
	 */
	public DataType(String dataTypeName, Class<T> clazz, Comparator<T> comparator) {
		ValidationUtils.checkNull(dataTypeName);
		ValidationUtils.checkNull(clazz);
		ValidationUtils.checkNull(comparator);
		this.dataTypeName = dataTypeName;
		this.clazz = clazz;
		this.comparator = comparator;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public Class<T> getClazz() {
		return clazz;
	}

	public Comparator<T> getComparator() {
		return comparator;
	}

}
