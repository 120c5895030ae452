/*
 * An immutable query row that holds column names and values as parallel lists, with series tags
 * appended as extra string-valued fields after the columns. Index access is 1-based and
 * bounds-checked against those lists. Name access goes through a map that is built on first use
 * and is not serialized, so it is rebuilt after deserialization.
 */
package com.melritix.commons.influx.impl;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class InfluxRecordImpl implements InfluxRecord, Serializable {
	private final List<String> fieldNames;
	private final List<Object> fieldValues;

	/**
	 * Built lazily by ensureFieldMap. Two threads may each build an identical map; volatile makes
	 * the finished map visible to other threads.
	 */
	private transient volatile ImmutableMap<String, Object> fieldMap;

	public InfluxRecordImpl(Map<String, String> tagMap, List<String> fieldNames, List<Object> fieldValues) {
		ValidationUtils.checkNull(fieldNames);
		ValidationUtils.checkNull(fieldValues);

		// The size check keeps every name paired with exactly one value, which the index and name
		// lookups rely on.
		if (fieldNames.size() != fieldValues.size()) {
			throw new IllegalArgumentException(String.format("fieldNames and fieldValues are not of same size; was %,d vs. %,d", fieldNames.size(), fieldValues.size()));
		}

		if (tagMap == null || tagMap.isEmpty()) {
			// Without tags, these are read-only views of the caller's lists and are not copied.
			this.fieldNames = Collections.unmodifiableList(fieldNames);
			this.fieldValues = Collections.unmodifiableList(fieldValues);
		} else {
			ImmutableListBuilder<String> combinedFieldNames = new ImmutableListBuilder<>(fieldNames);
			ImmutableListBuilder<Object> combinedFieldValues = new ImmutableListBuilder<>(fieldValues);
			// Tags follow the columns, so columns [time, value] with tag host=a give names [time,
			// value, host], and index 3 returns "a".
			for (Map.Entry<String, String> entry : tagMap.entrySet()) {
				combinedFieldNames.add(entry.getKey());
				combinedFieldValues.add(entry.getValue());
			}
			this.fieldNames = combinedFieldNames.freeze();
			this.fieldValues = combinedFieldValues.freeze();
		}
	}

	@Override
	public int getFieldCount() {
		return fieldNames.size();
	}

	@Override
	public List<String> getFieldNames() {
		return fieldNames;
	}

	@Override
	public boolean hasField(int fieldIndex) {
		// Indexes are 1-based: with three fields, 1 through 3 are true and 0 or 4 are false.
		return fieldIndex >= 1 && fieldIndex <= fieldValues.size();
	}

	@Override
	public boolean hasField(String fieldName) {
		ValidationUtils.checkNull(fieldName);
		ensureFieldMap();
		return fieldMap.containsKey(fieldName);
	}

	@Override
	public boolean hasFieldValue(int fieldIndex) {
		// False both for an index out of range and for a field whose value is null.
		return fieldIndex >= 1 && fieldIndex <= fieldValues.size() && fieldValues.get(fieldIndex - 1) != null;
	}

	@Override
	public boolean hasFieldValue(String fieldName) {
		ValidationUtils.checkNull(fieldName);
		ensureFieldMap();
		// A missing name and a field whose value is null both return false here.
		return fieldMap.get(fieldName) != null;
	}

	@Override
	public String getFieldName(int fieldIndex) throws InfluxException {
		if (fieldIndex < 1 || fieldIndex > fieldValues.size()) {
			throw new InfluxException("no field with index " + fieldIndex);
		}

		return fieldNames.get(fieldIndex - 1);
	}

	@Override
	public Object getObject(int fieldIndex) throws InfluxException {
		if (fieldIndex < 1 || fieldIndex > fieldValues.size()) {
			throw new InfluxException("no field with index " + fieldIndex);
		}

		return fieldValues.get(fieldIndex - 1);
	}

	@Override
	public Object getObject(String fieldName) throws InfluxException {
		ValidationUtils.checkNull(fieldName);

		ensureFieldMap();
		// Unlike the index form, an unknown name returns null instead of throwing.
		return fieldMap.get(fieldName);
	}

	private void ensureFieldMap() {
		if (this.fieldMap == null) {
			ImmutableMapBuilder<String, Object> fieldMap = new ImmutableMapBuilder<>();
			for (int i = 0; i < fieldNames.size(); i++) {
				fieldMap.put(fieldNames.get(i), fieldValues.get(i));
			}
			this.fieldMap = fieldMap.freeze();
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("InfluxRecordImpl[");
		int count = getFieldCount();
		for (int i = 0; i < count; i++) {
			// Renders as InfluxRecordImpl[time="1"; value="2.5"], with every value quoted,
			// including null.
			buf.append(fieldNames.get(i)).append("=").append('"').append(fieldValues.get(i)).append("\"");
			if (i + 1 < count) {
				buf.append("; ");
			}
		}
		buf.append(']');
		return buf.toString();
	}
}
