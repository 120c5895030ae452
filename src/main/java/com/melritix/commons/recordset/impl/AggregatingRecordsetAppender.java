/*
 * Buffers one record's field values and, on commit, merges them into the recordset keyed by its
 * unique primary index. If a record with the same key exists, each aggregated field's stored value
 * and new value are combined by that field's AggFunction and the record is updated. Otherwise the
 * new values are combined with nulls and inserted. Every field must be either a key field of that
 * index or an aggregated field. Callers set values and then commit, which clears the buffer, and
 * any structural change after construction invalidates the appender.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidFieldValueException;
import com.melritix.commons.recordset.ex.InvalidRecordWriterException;
import com.melritix.commons.recordset.ex.RecordConstraintException;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.index.DirectIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * An implementation of an appender that aggregates record values.
 *
 */
@NotThreadSafe
final class AggregatingRecordsetAppender implements RecordWriter {

	private final RecordStructure structure;
	private final RecordStore     records;
	private final IndexedContainer   index;
	/**
	 * Structure version at construction; checkVersion compares against it on every write and
	 * commit.
	 */
	private final int             recordStructureVersion;
	/**
	 * All-null list used as the previous values when no record with the key exists yet.
	 */
	private final List<Object>    emptyRecord;
	private final RecordBuffer    buffer;
	private final List<AggFunction<?,?>> aggFunctions;

	/**
	 * Creates a new AggregatingRecordsetAppender.
	 *
	 * @param structure
	 * @param records
	 * @param aggFunctions
	 * @throws RecordConstraintException
	 *             if the structure has no fields
	 * @throws RecordsetException
	 *             if there is no unique primary index with direct indexed
	 *             fields on the Recordset
	 * @throws IllegalArgumentException
	 *             if sizes of {@code structure} or {@code aggFunctions} don't
	 *             match
	 */
	public AggregatingRecordsetAppender(RecordStructure structure, RecordStore records, List<AggFunction<?,?>> aggFunctions) throws RecordConstraintException {
		ValidationUtils.checkNull(structure);
		ValidationUtils.checkNull(records);
		ValidationUtils.checkNull(aggFunctions);

		List<Field> fields = structure.getFields();
		// The size check comes first, so two empty lists pass it and reach the empty-fields check.
		if (aggFunctions.size() != fields.size()) {
			throw new IllegalArgumentException(String.format("aggFunctions size must match fields size (%s != %s)", aggFunctions.size(), fields.size()));
		}
		if (fields.isEmpty()) {
			throw new RecordConstraintException("cannot create appender (must have at least one field)");
		}

		this.structure = structure;
		this.records = records;
		this.recordStructureVersion = structure.getRecordStructureVersion();

		IndexDef primaryIndex = records.getPrimaryIndex();
		if (primaryIndex != null && primaryIndex.isUnique()) {
			Set<String> indexedFields = new HashSet<>();
			for (IndexedFieldSpec indexedField : primaryIndex.getFields()) {
				// A single non-direct field in the primary index rejects the whole index, since
				// the key field names are needed below.
				if (!(indexedField instanceof DirectIndexedFieldSpec)) {
					throw new RecordsetException("aggregating appender requires a unique primary index with direct indexed fields");
				}
				indexedFields.add(((DirectIndexedFieldSpec) indexedField).getFieldName());
			}
			index = (IndexedContainer) records.getPrimaryContainer();

			// Starts from the structure's defaults; aggregated positions are then nulled so that
			// an unset aggregated field reaches its function as null.
			List<Object> defaultRecord = new ArrayList<>(structure.getDefaultRecord());

			// every field must be either a key field or an aggregated field; aggregated fields start out null
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				boolean aggregated = (aggFunctions.get(i) != null);
				boolean indexed = indexedFields.contains(field.getFieldName());

				if (aggregated) {
					if (indexed) {
						throw new RecordsetException("field is both a key field and an aggregated field: " + field.getFieldName());
					} else {
						// make value null
						defaultRecord.set(i, null);
					}
				} else {
					// For example, with key field region and a summed total, adding a note field
					// that has no function and is outside the index fails here.
					if (!indexed) {
						throw new RecordsetException("field is neither a key field nor an aggregated field: " + field.getFieldName());
					}
				}
			}

			this.emptyRecord = Collections.nCopies(fields.size(), null);
			this.buffer = new RecordBuffer(fields.size(), defaultRecord);
			this.aggFunctions = CollectionUtils.toImmutableList(aggFunctions);
		} else {
			throw new RecordsetException("aggregating appender requires a unique primary index");
		}
	}

	@Override
	public void setFieldValue(String fieldName, Object value) {
		setFieldValue(structure.getFieldIndex(fieldName), value);
	}

	@Override
	public void setFieldValue(int fieldIndex, Object value) {
		checkVersion();
		if ((fieldIndex < 0 || fieldIndex >= structure.getFields().size())) {
			throw new FieldNotFoundException("no field with index: " + fieldIndex);
		}

		AggFunction<?,?> aggFunction = aggFunctions.get(fieldIndex);
		// Key fields get the full Field check. Aggregated fields only need the exact element class
		// here, with null allowed, because nullability is checked after aggregation in commit.
		if (aggFunction == null) {
			Field field = structure.getFields().get(fieldIndex);
			field.checkConstraints(value);
		} else {
			// Exact class match: for an element class of Integer, a Long value is rejected even
			// though both are numbers.
			if (value != null && !aggFunction.getElementClass().equals(value.getClass())) {
				Field field = structure.getFields().get(fieldIndex);
				throw new InvalidFieldValueException(
						String.format("cannot store value of type %s into an aggregation field %s(%s) for field %s",
							value.getClass().getName(),
							aggFunction.getFunctionName(),
							aggFunction.getElementDataType(),
							field.getFieldName()));
			}
		}
		buffer.setFieldValue(fieldIndex, value);
	}

	@Override
	public void commit() {
		checkVersion();

		// Probes the primary container with a snapshot of the buffer; a non-null result is the
		// stored record to merge into.
		Record match = index.findMatching(buffer.copyToRecord());

		if (match != null) {
			// The buffer is overwritten in place with the merged values: a stored total of 10 and
			// a buffered 5 under a sum function leave 15 in the buffer.
			aggregateRecord(match.getFieldValues(), buffer);
			// Runs after aggregation so that a null on a non-nullable field is caught before
			// storing, whether it came from a function result or from a key field that was never
			// set.
			validateNullability(buffer);
			records.update(match, buffer);
		} else {
			// With no match, each function receives null as its first argument, so it must handle
			// that case.
			aggregateRecord(emptyRecord, buffer);
			validateNullability(buffer);
			records.insert(buffer.copyToRecord());
		}

		clear();
	}

	/*
	 * Aggregates values of matched record with values of current buffer using aggregation
	 * functions on each field.
	 *
	 * param record1 values of matched record (or a list of nulls)
	 * param record2 values of currently inserted record
	 */
	private void aggregateRecord(List<Object> record1, RecordBuffer record2) {
		ValidationUtils.checkNull(record1);
		ValidationUtils.checkNull(record2);
		for (int fieldIndex = 0; fieldIndex < structure.getFields().size(); fieldIndex++) {
			AggFunction<?,?> aggFunction = aggFunctions.get(fieldIndex);
			if (aggFunction != null) {
				Object aggValue;
				try {
					Object value1 = record1.get(fieldIndex);
					Object value2 = record2.getFieldValue(fieldIndex);
					// apply aggregation to null values too
					aggValue = ((BiFunction<Object,Object,Object>)aggFunction.getFunction()).apply(value1, value2);
				} catch (Exception e) {
					// Any exception from the function, including a ClassCastException, is wrapped
					// with the function name and element type.
					throw new RecordsetException(
							String.format("exception in aggregation function: %s(%s)",
								aggFunction.getFunctionName(),
								aggFunction.getElementDataType()),
							e);
				}

				// When applying an aggregation, we check aggregated value with constraints defined by the Field
				// parameter. (nullability and type)
				Field field = structure.getFields().get(fieldIndex);
				// The result must match the field's data type exactly and respect its nullability.
				field.checkConstraints(aggValue);
				record2.setFieldValue(fieldIndex, aggValue);
			}
		}
	}

	private void validateNullability(RecordBuffer buffer) throws InvalidFieldValueException {
		ValidationUtils.checkNull(buffer);
		List<Field> fields = structure.getFields();
		for (int storageIndex = 0; storageIndex < fields.size(); storageIndex++) {
			FieldDef fieldDef = fields.get(storageIndex).getFieldDef();
			if (! fieldDef.isNullable() && buffer.getFieldValue(storageIndex) == null) {
				throw new InvalidFieldValueException("field not nullable: " + fieldDef.getFieldName());
			}
		}
	}

	@Override
	public void clear() {
		buffer.clear();
	}

	private void checkVersion() throws InvalidRecordWriterException {
		if (recordStructureVersion != structure.getRecordStructureVersion()) {
			throw new InvalidRecordWriterException("appender invalidated due to structural changes in the underlying recordset");
		}
	}

}
