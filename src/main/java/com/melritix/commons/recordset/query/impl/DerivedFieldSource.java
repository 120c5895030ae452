/*
 * Wraps a caller-supplied function of zero to four arguments, together with the (field name,
 * recordset index) pairs it reads and the data type it yields, so that it can serve as a field
 * source. getFieldReader looks up each field's position once and then returns a reader. For each
 * record, that reader pulls the argument values from the readers list at the stored recordset
 * indexes and applies the function. resolveSourceRecordsets and getIndexedFieldSpec use the same
 * pairs to pick the recordsets involved and to build an index spec. The position of each pair in
 * the list fixes which function argument it feeds.
 */
package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.Function3;
import com.melritix.commons.function.Function4;
import com.melritix.commons.function.SerializableBiFunction;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.function.SerializableFunction3;
import com.melritix.commons.function.SerializableFunction4;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.index.DerivedIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.util.ValidationUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

/**
 * Defines a source field which is derived from other source fields via external function
 */
@Immutable
public final class DerivedFieldSource implements FieldSource {
	
	// ================================================================================================================
	// PRIVATE FIELDS
	// ================================================================================================================
	
	private final List<ImmutablePair<String, Integer>> fields;
	private final String dataType;
	/**
	 * Held untyped. Its real interface must match the number of pairs in fields: Supplier for 0,
	 * Function for 1, BiFunction for 2, Function3 for 3 and Function4 for 4. getFieldReader picks
	 * its cast from that count alone.
	 */
	private final Object function;
	
	// ================================================================================================================
	// PUBLIC CONSTRUCTORS & BUILDER METHODS
	// ================================================================================================================
	
	/**
	 * Constructor
	 * 
	 * @param fields - list of field names along with the recordset to which each field belongs
	 * @param dataType - data type of the derived field (i.e. the return type of 'function')
	 * @param function - function that returns the derived value; function can have 0 to 4 parameters
	 */
	public DerivedFieldSource(List<ImmutablePair<String, Integer>> fields, String dataType, Object function) {
		ValidationUtils.checkNull(fields);
		ValidationUtils.checkNull(dataType);
		ValidationUtils.checkNull(function);
		
		this.fields = CollectionUtils.toImmutableList(fields);
		this.dataType = dataType;
		this.function = function;
	}
	
	// ================================================================================================================
	// PUBLIC GETTERS
	// ================================================================================================================
	
	public List<String> getSourceFieldNames() {
		// Names come back in pair order with the recordset indexes dropped, so the same name taken
		// from two recordsets appears twice.
		return fields.stream().map(ImmutablePair::getFirst).collect(ImmutableCollectors.toImmutableList());
	}
	
	public String getDataType() {
		return dataType;
	}
	
	public Object getFunction() {
		return function;
	}
	
	// ================================================================================================================
	// PUBLIC METHODS
	// ================================================================================================================
	
	@Override
	public String getDataType(List<Recordset> recordsets) {
		// The argument is not consulted, because the type is fixed at construction.
		return this.dataType;
	}
	
	@SuppressWarnings("resource")
	@Override
	public List<Recordset> resolveSourceRecordsets(List<Recordset> recordsets) {
		ValidationUtils.checkNull(recordsets);
		
		// Collected in a set, so a recordset used by several fields is returned once. For example,
		// pairs (a,1), (b,0), (c,1) yield indexes {0,1}. The result follows the set's iteration
		// order, not the field order.
		Set<Integer> recordsetIndexes = new HashSet<>();
		for (ImmutablePair<String, Integer> field : fields) {
			recordsetIndexes.add(field.getSecond());
		}
		
		return recordsetIndexes.stream().map(recordsets::get).collect(ImmutableCollectors.toImmutableList());
	}

	@SuppressWarnings("unchecked")
	@Override
	public FieldReader getFieldReader(List<Recordset> recordsets) {
		ValidationUtils.checkNull(recordsets);
		
		// The number of source fields selects which functional interface function is cast to
		// below.
		int arity = fields.size();
		int[] recordsetIndexes = new int[arity];
		int[] fieldIndexes = new int[arity];

		// dereference the fields and obtain their recordset- respectively field indexes
		for (int i = 0; i < arity; i++) {
			// Name-to-index lookups happen here once per call, so the returned readers only index
			// arrays per record. For example, pairs (price,1), (qty,0) give recordsetIndexes [1,0]
			// and fieldIndexes holding each name's position in recordsets 1 and 0.
			ImmutablePair<String, Integer> pair = fields.get(i);
			String fieldName = pair.getFirst();
			int recordsetIndex = pair.getSecond();
			recordsetIndexes[i] = recordsetIndex;
			Recordset recordset = recordsets.get(recordsetIndex);
			fieldIndexes[i] = recordset.getFieldIndex(fieldName);
		}

		if (arity == 0) {
			// With no source fields, the supplier's value is returned for every record, and unlike
			// the other arities its exceptions are not wrapped.
			Supplier<Object> f = (Supplier<Object>) function;
			return readers -> {
				return f.get();
			};
		
		} else if (arity == 1) {
			Function<Object, Object> f = (Function<Object, Object>) function;
			return readers -> {
				// The readers list is indexed with the same recordset indexes used against
				// recordsets, so both lists must be in the same order.
				Object value0 = readers.get(recordsetIndexes[0]).getFieldValue(fieldIndexes[0]);
				Object value;
				try {
					value = f.apply(value0);
				} catch (Exception e) {
					// Any exception thrown by the function surfaces as a RecordsetException with
					// the original as its cause. Failures while reading field values occur outside
					// the try and are not wrapped.
					throw new RecordsetException("exception in externally provided function", e);
				}
				return value;
			};
			
		} else if (arity == 2) {
			BiFunction<Object, Object, Object> f = (BiFunction<Object, Object, Object>) function;
			return readers -> {
				Object value0 = readers.get(recordsetIndexes[0]).getFieldValue(fieldIndexes[0]);
				Object value1 = readers.get(recordsetIndexes[1]).getFieldValue(fieldIndexes[1]);
				Object value;
				try {
					value = f.apply(value0, value1);
				} catch (Exception e) {
					throw new RecordsetException("exception in externally provided function", e);
				}
				return value;
			};
			
		} else if (arity == 3) {
			Function3<Object, Object, Object, Object> f = (Function3<Object, Object, Object, Object>) function;
			return readers -> {
				Object value0 = readers.get(recordsetIndexes[0]).getFieldValue(fieldIndexes[0]);
				Object value1 = readers.get(recordsetIndexes[1]).getFieldValue(fieldIndexes[1]);
				Object value2 = readers.get(recordsetIndexes[2]).getFieldValue(fieldIndexes[2]);
				Object value;
				try {
					value = f.apply(value0, value1, value2);
				} catch (Exception e) {
					throw new RecordsetException("exception in externally provided function", e);
				}
				return value;
			};
			
		} else if (arity == 4) {
			Function4<Object, Object, Object, Object, Object> f = (Function4<Object, Object, Object, Object, Object>) function;
			return readers -> {
				Object value0 = readers.get(recordsetIndexes[0]).getFieldValue(fieldIndexes[0]);
				Object value1 = readers.get(recordsetIndexes[1]).getFieldValue(fieldIndexes[1]);
				Object value2 = readers.get(recordsetIndexes[2]).getFieldValue(fieldIndexes[2]);
				Object value3 = readers.get(recordsetIndexes[3]).getFieldValue(fieldIndexes[3]);
				Object value;
				try {
					value = f.apply(value0, value1, value2, value3);
				} catch (Exception e) {
					throw new RecordsetException("exception in externally provided function", e);
				}
				return value;
			};
					
		} else {
			// More than four source fields has no matching interface, so no reader can be built.
			throw new RuntimeException("unsupported arity: " + arity);
		}
	}

	@Override
	public IndexedFieldSpec getIndexedFieldSpec(boolean descending) {
		// Index specs receive field names only; the recordset index of each pair is not passed on.
		final List<String> fieldNames = fields.stream()
			.map(ImmutablePair::getFirst)
			.collect(ImmutableCollectors.toImmutableList());

		// Each arity casts function to the serializable variant of its interface, so a function
		// that does not implement that variant fails the cast with ClassCastException. Zero source
		// fields falls through to the default case.
		switch (fieldNames.size()) {

			case 1: {
				return DerivedIndexedFieldSpec.field(fieldNames.get(0), (SerializableFunction<?, String>) function, dataType)
					.withDescending(descending);
			}

			case 2: {
				return DerivedIndexedFieldSpec.field(fieldNames.get(0), fieldNames.get(1), (SerializableBiFunction<?, ?, String>) function, dataType)
					.withDescending(descending);
			}

			case 3: {
				return DerivedIndexedFieldSpec.field(fieldNames.get(0), fieldNames.get(1), fieldNames.get(2), (SerializableFunction3<?, ?, ?, String>) function, dataType)
					.withDescending(descending);
			}

			case 4: {
				return DerivedIndexedFieldSpec.field(fieldNames.get(0), fieldNames.get(1), fieldNames.get(2), fieldNames.get(3), (SerializableFunction4<?, ?, ?, ?, String>) function, dataType)
					.withDescending(descending);
			}

			default: {
				throw new RecordsetException("unsupported arity: " + fieldNames.size());
			}
		}
	}

	// ================================================================================================================
	// STANDARD METHODS
	// ================================================================================================================
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DerivedFieldSource)) return false;
		DerivedFieldSource dfs = (DerivedFieldSource) o;
		// Two sources are equal when their pairs match in the same order, their data types match
		// and their function objects are equal by the function's own equals.
		return Objects.equals(fields, dfs.fields) 
		    && Objects.equals(dataType, dfs.dataType) 
		    && Objects.equals(function, dfs.function);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the three values that equals compares, which keeps the two consistent.
		return Objects.hash(fields, dataType, function);
	}

}
