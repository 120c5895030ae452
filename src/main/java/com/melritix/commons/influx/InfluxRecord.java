package com.melritix.commons.influx;

import com.melritix.commons.influx.impl.InfluxConversions;

import java.util.List;

/**
 * One point of a query result: the series columns, then the series tags, as named fields. Field
 * indices are 1-based. Looking up an unknown field name gives null, as does a field without a
 * value; the typed getters convert the raw value and throw InfluxException when it does not
 * convert.
 */
public interface InfluxRecord {

	/** Name of the column that holds the point's time. */
	String TIME_FIELD_NAME = "time";

	int getFieldCount();

	List<String> getFieldNames();

	boolean hasField(int fieldIndex);

	boolean hasField(String fieldName);

	boolean hasFieldValue(int fieldIndex);

	boolean hasFieldValue(String fieldName);

	String getFieldName(int fieldIndex) throws InfluxException;

	Object getObject(int fieldIndex) throws InfluxException;

	Object getObject(String fieldName) throws InfluxException;

	default String getString(String fieldName) throws InfluxException {
		return InfluxConversions.toString(getObject(fieldName));
	}

	default Long getLong(String fieldName) throws InfluxException {
		return InfluxConversions.toLong(getObject(fieldName));
	}

	default Integer getInteger(String fieldName) throws InfluxException {
		return InfluxConversions.toInteger(getObject(fieldName));
	}

	default Double getDouble(String fieldName) throws InfluxException {
		return InfluxConversions.toDouble(getObject(fieldName));
	}

	default Boolean getBoolean(String fieldName) throws InfluxException {
		return InfluxConversions.toBoolean(getObject(fieldName));
	}

	default boolean getBooleanPrimitive(String fieldName) throws InfluxException {
		return InfluxConversions.toBooleanPrimitive(getRequiredObject(fieldName));
	}

	default int getIntegerPrimitive(String fieldName) throws InfluxException {
		return InfluxConversions.toIntegerPrimitive(getRequiredObject(fieldName));
	}

	default Long getTimeMillis(String fieldName) throws InfluxException {
		return InfluxConversions.toTimeMillis(getObject(fieldName));
	}

	/**
	 * @return the point's time, in epoch milliseconds
	 */
	default long getTimeMillis() throws InfluxException {
		return InfluxConversions.toTimeMillisPrimitive(getRequiredObject(TIME_FIELD_NAME));
	}

	/**
	 * The primitive getters cannot give null, so a missing field or value is an error.
	 */
	default Object getRequiredObject(String fieldName) throws InfluxException {
		Object value = getObject(fieldName);
		if (value == null) {
			throw new InfluxException(hasField(fieldName) ? "no value for field: " + fieldName : "no such field: " + fieldName);
		}
		return value;
	}
}
